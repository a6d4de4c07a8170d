/*
 * Applies the playlist manager service's results to the Podcast12526 screen. A loaded or expanded
 * playlist, taken from Podcast12526_PlaylistManager.getCurrentPlaylist, replaces the screen's
 * playlist with repeat off and the current shuffle mode, is synced with the audio service and
 * shown in the list. A failed load starts an expansion instead, and both a finished expansion and
 * an expansion error hide the refresh spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12526$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast12526 podcast;
	
	public Podcast12526$PlaylistManagerReceiver(Podcast12526 podcast) {
	    this.podcast = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			Playlist saved = null;
			// Worked out before the playlist is replaced: true when the service is bound and
			// either has no playlist or plays the old one, and then the service is handed the new
			// playlist after the swap.
			boolean wasPlaying = (podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			saved = Podcast12526_PlaylistManager.getCurrentPlaylist();
			if (saved != null) {
				podcast.playlist = saved;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);
				podcast.syncPlaylistWithService(podcast.playlist);
				podcast.updateListAdapter(podcast.getListView());
				// Only the loaded path saves here; the expand request built in expandPlaylist
				// already carries SAVE_AFTER_EXPANDING set to true.
				podcast.savePlaylist();

				if (wasPlaying) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.reset();
				}

				podcast.invalidateOptionsMenu();
			}
			
		} else if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no loaded playlist, it is built anew through expandPlaylist, which also shows
			// the refresh spinner.
			podcast.expandPlaylist();
		} else if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			Playlist saved = null;
			boolean wasPlaying = (podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = podcast.getShuffleMode();
			saved = Podcast12526_PlaylistManager.getCurrentPlaylist();
			if (saved != null) {
				podcast.playlist = saved;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleMode);
				podcast.syncPlaylistWithService(podcast.playlist);
				podcast.updateListAdapter(podcast.getListView());

				if (wasPlaying) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.reset();
				}

				podcast.invalidateOptionsMenu();
			}
			
			podcast.hideRefreshProgress();
		} else if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a status string that names no
				// PlaylistStatus constant.
				PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
				switch (statusEnum) {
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
