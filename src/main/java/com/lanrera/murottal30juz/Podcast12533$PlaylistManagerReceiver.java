/*
 * Takes the playlist manager's broadcasts for the list screen. A loaded or expanded playlist
 * becomes the screen's playlist, gets repeat OFF and the screen's current shuffle mode, and is
 * matched to what the player is playing before the list redraws. Only the loaded case then saves
 * it back. A failed load starts an expansion, and an expansion error stops the refresh spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12533$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Podcast12533 activity;

	public Podcast12533$PlaylistManagerReceiver(Podcast12533 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Decided before the screen's playlist is replaced. It stays true when the player has no
		// playlist or one equal to the old playlist. It is false when no player is bound or the
		// player holds another playlist, and then the player is left alone.
		boolean servicePlayingThisPlaylist = true;
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))
				servicePlayingThisPlaylist = false;
			// The repeat mode is always reset to OFF here, whatever the menu had chosen; shuffle
			// keeps the screen's current mode.
			RepeatMode repeatMode = Podcast12533.getDefaultRepeatMode();
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			// The manager hands the playlist over through its static getCurrentPlaylist, not
			// through the broadcast intent; a null there leaves everything unchanged.
			Playlist loadedPlaylist = Podcast12533_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				// The playlist field must already hold the loaded playlist here, because
				// syncServicePlaylist compares the player's playlist with it.
				Podcast12533.syncServicePlaylist(this.activity, this.activity.playlist);
				Podcast12533.refreshListView(this.activity, this.activity.getListView());
				// Saved back through the manager, which gets the playlist from savePlaylist's
				// setCurrentPlaylist call.
				this.activity.savePlaylist();
				if (servicePlayingThisPlaylist)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.reset();
				}
				Podcast12533.isLoadLogging();
				Podcast12533.isDebugLogging();
				Podcast12533.isUserInitiated();
				this.activity.invalidateOptionsMenu();
			}
		}
		else if ("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No saved playlist could be loaded, so the manager is asked to build one from the
			// track resources.
			this.activity.expandPlaylist();
		}
		else if ("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))
				servicePlayingThisPlaylist = false;
			RepeatMode repeatMode = Podcast12533.getDefaultRepeatMode();
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			Playlist loadedPlaylist = Podcast12533_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				Podcast12533.syncServicePlaylist(this.activity, this.activity.playlist);
				Podcast12533.refreshListView(this.activity, this.activity.getListView());
				if (servicePlayingThisPlaylist)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.reset();
				}
				Podcast12533.isUserInitiated();
				this.activity.invalidateOptionsMenu();
			}
			// The spinner stops whether or not a playlist came back.
			this.activity.hideRefreshProgress();
		}
		else if (!"com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlaylistStatus constant.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus)
				{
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
