package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's static playlist. They set repeat
 * to OFF and reapply shuffle, sync the service, rebuild the adapter and refresh the options menu.
 * Only PLAYLIST_LOADED also saves it back. PLAYLIST_SAVED is ignored.
 */
public class Podcast12534$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast12534 activity;

	public Podcast12534$PlaylistManagerReceiver(Podcast12534 owner) {
		this.activity = owner;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Computed before activity.playlist is replaced, so it compares against the old
			// playlist. A service with no playlist counts as playing it.
			boolean alreadyPlayingPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist));
			// Try to get the playlist manager's playlist instance, if there
			// is one.
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist manager = Podcast12534_PlaylistManager.getPlaylist();
			if (manager != null) {
				// Use the playlist manager's instance instead of the one we
				// have now.
				activity.playlist = manager;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				// Inform the service of the new playlist.
				activity.syncServicePlaylist(activity.playlist);
				// If we have a list adapter (and even if we don't), tell it
				// we have a (new/updated) playlist.
				activity.setupListAdapter(activity.getListView());
				// Save the loaded playlist.
				activity.savePlaylist();
				// Hand the playlist to the service if it was using this
				// playlist.
				if (alreadyPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}
				activity.invalidateOptionsMenu();
			}
		} else if ("com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// If we couldn't load the cached data, expand the playlist.
			activity.expandPlaylist();
		} else if ("com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean alreadyPlayingPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist manager = Podcast12534_PlaylistManager.getPlaylist();
			if (manager != null) {
				activity.playlist = manager;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				// Inform the service of the new playlist.
				activity.syncServicePlaylist(activity.playlist);
				// If we have a list adapter (and even if we don't), tell it
				// we have a (new/updated) playlist.
				activity.setupListAdapter(activity.getListView());
				// Hand the playlist to the service if it was using this
				// playlist.
				if (alreadyPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}
				activity.invalidateOptionsMenu();
			}
			// Hidden even when the manager had no playlist to hand over.
			activity.hideRefreshProgress();
		} else if (!"com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
			String statusName = intent
					.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
