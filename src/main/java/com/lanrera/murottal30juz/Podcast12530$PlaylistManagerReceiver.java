/*
 * Takes the playlist manager's results into the list screen. LOADED and EXPANDED both adopt the
 * manager's current playlist with repeat off and the screen's shuffle order, hand it to the audio
 * service, rebind the list and refresh the options menu. LOADED also saves it, while EXPANDED
 * always hides the refresh progress. NOT_LOADED falls back to expandPlaylist, so a failed load
 * turns into an EXPAND request. An ERROR carrying ERROR_EXPANDING also hides the progress.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12530$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast12530 activity;

	public Podcast12530$PlaylistManagerReceiver(final Podcast12530 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the screen's playlist is replaced, so it compares the service with
			// the old playlist. A bound service with no playlist counts as ours, and an unbound
			// one never does.
			boolean isOurPlaylist = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() == null
			        || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

			// Every load resets repeat to OFF, while shuffle keeps the order the screen had before
			// the swap.
			RepeatMode playMode = RepeatMode.OFF;
			ShuffleMode playbackOrder = this.activity.getPlaybackOrder();
			final com.lanrera.murottal30juz.Playlist loadedPlaylist = Podcast12530_PlaylistManager
					.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(playMode);
				this.activity.playlist.setShuffleMode(playbackOrder);

				// syncServicePlaylist can return without handing over the playlist when the
				// service holds a different one. The isOurPlaylist step below then covers the case
				// where that was the screen's old playlist.
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.bindListAdapter(this.activity.getListView());

				// A loaded playlist is written straight back through the manager's SAVE action.
				this.activity.savePlaylist();

				if (isOurPlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.reset();
				}

				this.activity.invalidateOptionsMenu();
			}
		} else if ("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// Nothing could be loaded, so the playlist is rebuilt from the track resource arrays,
			// and that result arrives later as PLAYLIST_EXPANDED.
			this.activity.expandPlaylist();
		} else if ("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean isOurPlaylist = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() == null
			        || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

			RepeatMode playMode = RepeatMode.OFF;
			ShuffleMode playbackOrder = this.activity.getPlaybackOrder();
			final com.lanrera.murottal30juz.Playlist loadedPlaylist = Podcast12530_PlaylistManager
					.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(playMode);
				this.activity.playlist.setShuffleMode(playbackOrder);

				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.bindListAdapter(this.activity.getListView());

				if (isOurPlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.reset();
				}

				this.activity.invalidateOptionsMenu();
			}

			// Runs even when the manager had no playlist, so the refresh spinner stops after every
			// expand.
			this.activity.hideRefreshProgress();
		} else if ("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusString = intent
					.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				final PlaylistStatus status = PlaylistStatus
						.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
