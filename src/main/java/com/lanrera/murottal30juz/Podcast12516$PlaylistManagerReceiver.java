package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class that receives broadcasts when the playlist manager service has loaded, expanded
 * or saved a playlist, or failed to.
 *
 */
public class Podcast12516$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * Holds the activity, so it must be unregistered in onStop, as the activity does.
	 */
	final Podcast12516 activity;
	
	public Podcast12516$PlaylistManagerReceiver(Podcast12516 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
			// Worked out before the playlist is replaced, because it compares the service with the
			// old playlist. A service with no playlist counts as showing it.
			boolean audioServiceStillShowsCurrentPlaylist = (activity.audioService != null)
				&& ((activity.audioService.getPlaylist() == null)
				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist foundPlaylist = Podcast12516_PlaylistManager.getCurrentPlaylist();
			if ( foundPlaylist != null ) {
				activity.playlist = foundPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				// The service playlist is synced before the list is redrawn, so the current track
				// carried over is the one displayed.
				activity.syncServicePlaylist(activity.playlist);

		        // Update the list adapter to show the newly loaded playlist.
				activity.updateListAdapter( activity.getListView() );
				
				// A loaded playlist is written back to the file; after expansion the manager has
				// already saved it.
				activity.savePlaylist();
								
				if ( audioServiceStillShowsCurrentPlaylist ) {
					activity.audioService.setPlaylist(activity.playlist);
					// Make sure all streams closed before refreshing the same playlist.
					activity.audioService.reset();
				}
				activity.invalidateOptionsMenu();
			}
		} else if ( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
			// No playlist file could be loaded, so expand the playlist from its resources.
			activity.expandPlaylist();
		} else if ( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
			boolean audioServiceStillShowsCurrentPlaylist = (activity.audioService != null)
				&& ((activity.audioService.getPlaylist() == null)
				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist foundPlaylist = Podcast12516_PlaylistManager.getCurrentPlaylist();
			if ( foundPlaylist != null ) {
				activity.playlist = foundPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);

		        // Update the list adapter to show the newly loaded playlist.
				activity.updateListAdapter( activity.getListView() );
				
				if ( audioServiceStillShowsCurrentPlaylist ) {
					activity.audioService.setPlaylist(activity.playlist);
					// Make sure all streams closed before refreshing the same playlist.
					activity.audioService.reset();
				}
				activity.invalidateOptionsMenu();
			}
			// Progress is hidden even when no playlist was delivered.
			activity.hideRefreshProgress();
		} else if ( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			// Nothing to do after the playlist is saved.
		} else if ( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.ERROR".equals(action) ) {
			String status = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
			if ( status != null ) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					// Only an expansion error stops the progress icon; other errors leave the UI
					// unchanged.
					activity.hideRefreshProgress();
					break;
				default:			   						   		
					break;
				}
			}
		}
    }
}
