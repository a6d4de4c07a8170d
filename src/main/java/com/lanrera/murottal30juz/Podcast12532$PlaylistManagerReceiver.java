/*
 * Applies the playlist manager's results to the Podcast12532 screen. A loaded or expanded playlist
 * replaces the screen's playlist with repeat off and the current shuffle order, is synced with the
 * player and shown in the list. If the player was idle or on the old playlist, the new one becomes
 * the player's playlist. A failed load falls back to expanding the playlist from the bundled
 * resources, and the expand and error paths clear the refresh spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for events from the {@link Podcast12532_PlaylistManager}.
 *
 */
public class Podcast12532$PlaylistManagerReceiver extends BroadcastReceiver {

    final Podcast12532 activity;

    public Podcast12532$PlaylistManagerReceiver( Podcast12532 _activity ) {
        activity = _activity;
    }

	@Override
    public void onReceive( Context context, Intent intent ) {

		String action = intent.getAction();

		if ( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

			// This is worked out before the screen's playlist is replaced, because it compares the
			// player's playlist with the old one. A player holding no playlist also counts.
			boolean playingOldPlaylist = ( activity.audioService != null
					&& ( activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) );

			// On this path a new playlist always starts with repeat off. Shuffle keeps the order
			// read from the old playlist or from the player.
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getPlaybackOrder();

			// The manager hands the playlist over through a static field. If it is null, the
			// screen keeps its old playlist and nothing else changes.
			Playlist newPlaylist = Podcast12532_PlaylistManager.getCurrentPlaylist();

			if ( newPlaylist != null ) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode( repeatMode );
				activity.playlist.setShuffleMode( shuffleMode );

				// The sync runs before the list is updated, so the new playlist already carries
				// the player's current track and state when the rows are drawn.
				activity.syncWithAudioService( activity.playlist );

				activity.updateListAdapter( activity.getListView() );

				// A load writes the playlist back. The expand request already asks the manager to
				// save after expanding, so the expand branch does not.
				activity.savePlaylist();

				// Only a player that was idle or on the old playlist is switched, so playback of
				// some other playlist is left alone.
				if ( playingOldPlaylist ) {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.reset();
				}

                //Rebuild the menu so it reflects the new playlist.
                activity.invalidateOptionsMenu();
			}
		} else if ( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
			// No saved playlist could be used, so a fresh one is built and expanded. Its result
			// comes back here as PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

			boolean playingOldPlaylist = ( activity.audioService != null
					&& ( activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) );

			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getPlaybackOrder();

			Playlist newPlaylist = Podcast12532_PlaylistManager.getCurrentPlaylist();

			if ( newPlaylist != null ) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode( repeatMode );
				activity.playlist.setShuffleMode( shuffleMode );

				activity.syncWithAudioService( activity.playlist );

				activity.updateListAdapter( activity.getListView() );

				if ( playingOldPlaylist ) {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.reset();
				}

                //Rebuild the menu so it reflects the new playlist.
                activity.invalidateOptionsMenu();
			}

			// The spinner is cleared even when no playlist came back.
			activity.hideRefreshProgress();
		} else if ( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
        } else if ( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.ERROR".equals( action ) ) {
			String statusString = intent.getStringExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.STATUS" );
			if ( statusString != null ) {
				// valueOf throws IllegalArgumentException when the extra is not the name of a
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf( statusString );
				switch ( status ) {
					// Only a failed expand stops the spinner. Other error statuses change nothing
					// here.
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
