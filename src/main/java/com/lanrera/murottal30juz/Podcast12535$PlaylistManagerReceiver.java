/*
 * Applies the playlist manager's results to the track list screen. A loaded or expanded playlist
 * is taken from the manager's static slot, given repeat mode OFF and the screen's current shuffle
 * mode, handed to the player service and bound to the list. A load that found nothing starts an
 * expansion, and an expansion that ends, either well or with ERROR_EXPANDING, stops the refresh
 * spinner. Only a loaded playlist is saved again here, since the expand request already asks the
 * manager to save after expanding.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12535$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast12535 activity;

	public 
	Podcast12535$PlaylistManagerReceiver(Podcast12535 activity) {
		this.activity = activity;
	}
	
	@Override
	public void 
	onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the screen's playlist is replaced: the player counts as following
			// this screen when it is bound and either holds no playlist or holds the same one as
			// the old list. Example: a bound player holding another list gives false, and the new
			// list is not forced onto it below.
			boolean playlistActive = null != activity.audioService && (null == activity.audioService.getPlaylist() || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			Playlist newPlaylist = Podcast12535_PlaylistManager.getPlaylist();
			if (null != newPlaylist) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				// syncServicePlaylist copies the player's current track and state into the new
				// list before the adapter shows it.
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
				activity.savePlaylist();
				
				if (playlistActive) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}

				// Rebuild the action bar menu for the new playlist
				activity.invalidateOptionsMenu();
			}
		} else if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so build it again
			activity.expandPlaylist();
		} else if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same test as for a loaded playlist, again made against the list that is about to be
			// replaced.
			boolean playlistActive = null != activity.audioService && (null == activity.audioService.getPlaylist() || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			Playlist newPlaylist = Podcast12535_PlaylistManager.getPlaylist();
			if (null != newPlaylist) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
				
				if (playlistActive) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}

				// Rebuild the action bar menu for the new playlist
				activity.invalidateOptionsMenu();
			}
			// Runs even when the manager has no playlist, so the spinner never stays up after an
			// expansion ends.
			activity.hideRefreshSpinner();
		} else if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Ignore
		} else if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
			if (null != statusString) {
				// valueOf throws IllegalArgumentException if the status string names no
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshSpinner();
					break;
				default:
					break;
				}
			}
		}
	}
}
