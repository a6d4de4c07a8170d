/*
 * Applies the playlist manager service's results to the list screen. The manager hands a playlist
 * over through its static getCurrentPlaylist, not in the intent. A loaded or expanded playlist
 * becomes the screen's playlist with repeat off and the screen's shuffle order, is synced with the
 * audio service and bound to the list; a loaded one is also saved back. A missing saved playlist
 * starts an expansion, and a failed expansion stops the refresh spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12523$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast12523 activity;
	
	public Podcast12523$PlaylistManagerReceiver(Podcast12523 podcast) {
		activity = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Set to false when no player is bound or when it holds a different playlist; a player
		// with no playlist keeps it true, and then receives the new list and is reset.
		boolean isPlayingPlaylist = true;
		String action = intent.getAction();
		if( "com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( 
				action ) ) {
			// The comparison uses the screen's old playlist, before it is replaced by the loaded
			// one.
			if( activity.audioService == null || activity.audioService.getPlaylist() != null 
					&& !activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) {
				isPlayingPlaylist = false;
			}
			
			RepeatMode repeatMode = RepeatMode.OFF;
			// Read before the playlist is replaced, so the order comes from the old playlist, else
			// the service, else SEQUENTIAL.
			ShuffleMode shuffleMode = activity.playbackOrder();
			Playlist loaded = Podcast12523_PlaylistManager
					.getCurrentPlaylist();
			if( loaded != null ) {
				activity.playlist = loaded;
				activity.playlist.setRepeatMode( repeatMode );
				activity.playlist.setShuffleMode( shuffleMode );
				// Keeps the service's current track when it is already playing this list.
				activity.syncServicePlaylist( activity.playlist );
				activity.bindListAdapter( activity.getListView() );
				// savePlaylist also makes this list the manager's current playlist before the save
				// starts.
				activity.savePlaylist();
				if( isPlayingPlaylist ) {
					activity.audioService.setPlaylist( activity.playlist );
					activity.audioService.reset();
				}
				
				activity.invalidateOptionsMenu();
			}
		}
		else if( "com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( 
				action ) ) {
			// No saved copy could be used, so the playlist is built again from the track
			// resources.
			activity.expandPlaylist();
		}
		else if( "com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( 
				action ) ) {
			if( activity.audioService == null || activity.audioService.getPlaylist() != null 
					&& !activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) {
				isPlayingPlaylist = false;
			}
			
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.playbackOrder();
			Playlist expanded = Podcast12523_PlaylistManager
					.getCurrentPlaylist();
			if( expanded != null ) {
				activity.playlist = expanded;
				activity.playlist.setRepeatMode( repeatMode );
				activity.playlist.setShuffleMode( shuffleMode );
				activity.syncServicePlaylist( activity.playlist );
				activity.bindListAdapter( activity.getListView() );
				if( isPlayingPlaylist ) {
					activity.audioService.setPlaylist( activity.playlist );
					activity.audioService.reset();
				}
				
				activity.invalidateOptionsMenu();
			}
			
			// The spinner stops whether or not an expanded playlist came back.
			activity.hideRefreshing();
		}
		else if( !"com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( 
				action ) ) {
			// PLAYLIST_SAVED needs nothing; ERROR carries the failed step's PlaylistStatus name,
			// and only a failed expansion needs the spinner stopped.
			if( "com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.ERROR".equals( 
					action ) ) {
				String statusName = intent
						.getStringExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.STATUS" );
				if( statusName != null ) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf( statusName );
					switch( status ) {
						case ERROR_EXPANDING:
						{
							activity.hideRefreshing();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
}
