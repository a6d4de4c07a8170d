/*
 * Reacts to the playlist manager service's broadcasts for the list screen. A loaded or expanded
 * playlist is read from the manager's static current playlist. It is given the default repeat mode
 * and the screen's playback order, synced with the audio service, and shown in the list; a loaded
 * one is also saved back. When no saved playlist could be loaded, the screen asks for an expansion
 * instead. An expansion error hides the refresh spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12529$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast12529 podcast;

	public Podcast12529$PlaylistManagerReceiver(Podcast12529 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast12529 podcast = this.podcast;
		final String status;
		final String action = intent.getAction();
		boolean playing;

		if ("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is worked out before the playlist field is replaced. It is true when a bound
			// service has no playlist yet, or holds the same playlist as the screen's old one;
			// only then is the service moved onto the new instance and reset.
			playing = (podcast.audioService != null) && ((podcast.audioService.getPlaylist() == null) || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
			final RepeatMode repeatMode = Podcast12529.defaultRepeatMode();
			final ShuffleMode shuffleMode = podcast.getPlaybackOrder();
			Playlist playlist = Podcast12529_PlaylistManager.getCurrentPlaylist();

			if (playlist != null) {
				podcast.playlist = playlist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);
				// syncPlaylistWithService may copy the service's current track and player state
				// into the new playlist, and hands that playlist to the service, before the list
				// is rebuilt from it.
				Podcast12529.syncPlaylistWithService(podcast, podcast.playlist);
				Podcast12529.refreshList(podcast, podcast.getListView());
				podcast.savePlaylist();
				if (playing) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.reset();
				}
				Podcast12529.isAutoplayOnLoad();
				Podcast12529.isDebugBuild();
				Podcast12529.isAlbumPlayback();
				podcast.invalidateOptionsMenu();
			}
		} else if ("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist to load, the screen rebuilds one from the resource arrays;
			// the answer comes back here as PLAYLIST_EXPANDED or ERROR.
			podcast.expandPlaylist();
		} else if ("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			playing = (podcast.audioService != null) && ((podcast.audioService.getPlaylist() == null) || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
			final RepeatMode repeatMode = Podcast12529.defaultRepeatMode();
			final ShuffleMode shuffleMode = podcast.getPlaybackOrder();
			Playlist playlist = Podcast12529_PlaylistManager.getCurrentPlaylist();

			if (playlist != null) {
				podcast.playlist = playlist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);
				Podcast12529.syncPlaylistWithService(podcast, podcast.playlist);
				Podcast12529.refreshList(podcast, podcast.getListView());
				if (playing) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.reset();
				}
				Podcast12529.isAlbumPlayback();
				podcast.invalidateOptionsMenu();
			}
			// The spinner is hidden even when the manager has no playlist to give, so a failed
			// expansion does not leave it turning.
			podcast.hideRefreshProgress();
		} else if (!"com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.ERROR".equals(action)) {
			status = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant.
				PlaylistStatus response = PlaylistStatus.valueOf(status);
				switch (response) {
					case ERROR_EXPANDING:
						podcast.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
