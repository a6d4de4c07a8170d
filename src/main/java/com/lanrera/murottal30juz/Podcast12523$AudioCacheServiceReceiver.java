/*
 * Turns the audio cache service's broadcasts into changes on the podcast list screen, which
 * creates this receiver with itself. A status change, or the load of the screen's own cache file,
 * redraws the rows through the list adapter. A deleted playlist track, or an error that carries a
 * message, shows a toast. A download that finished or was already cached and is marked AUTOPLAY
 * starts that track: the bound player gets the playlist and is reset, a PLAY request goes to
 * AudioService with the track's index, and the player is bound if it is not yet.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12523$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose list, playlist and bound services each broadcast acts on; set once at
	 * construction.
	 */
	final Podcast12523 activity;
	
	public Podcast12523$AudioCacheServiceReceiver(Podcast12523 podcast) {
		activity = podcast;
	}
	
	@Override
	public void onReceive( Context context, Intent intent ) {
		BaseAdapter listAdapter = null;
		String action = intent.getAction();
		if( "com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
			listAdapter = (BaseAdapter)activity.getListAdapter();
			if( listAdapter != null ) {
				listAdapter.notifyDataSetChanged();
			}
		} 
		else if( !"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals( action ) && 
				!"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
			// Reached for every action except STATUS_CHANGE, DOWNLOADED and ALREADY_IN_CACHE;
			// those last two fall through to the final else branch.
			if( "com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals( action ) ) {
				String fromUri = intent.getStringExtra( 
						"com.lanrera.murottal30juz.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 && activity.playlist != null && 
						activity.playlist.indexOfUri( fromUri ) != -1 ) {
					Toast.makeText( activity, R.string.downloaded_file_deleted, 
							Toast.LENGTH_LONG ).show();
				}
			} 
			else if( "com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals( action ) ) {
				String fileName = intent.getStringExtra( 
						"com.lanrera.murottal30juz.extra.FILENAME" );
				// Only this screen's cache file matters; startCacheLoad then resumes a track info
				// lookup left pending by a recreated screen.
				if( fileName != null && fileName.equals( "Podcast12523_cache.dat" ) ) {
					activity.startCacheLoad();
					
					listAdapter = (BaseAdapter)activity.getListAdapter();
					if( listAdapter != null ) {
						listAdapter.notifyDataSetChanged();
					}
				}
			} 
			else if( !"com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals( action ) ) {
				if( "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals( action ) ) {
					String text = intent.getStringExtra( 
							"com.lanrera.murottal30juz.extra.ERROR_MESSAGE" );
					if( text != null && text.length() > 0 ) {
						Toast.makeText( activity, text, Toast.LENGTH_LONG ).show();
					}
				}
			}
		} 
		else {
			// Only DOWNLOADED and ALREADY_IN_CACHE arrive here.
			String fromUri = intent.getStringExtra( 
					"com.lanrera.murottal30juz.extra.FROM_URI" );
			if( fromUri != null && fromUri.length() > 0 ) {
				int trackIndex = -1;
				if( activity.playlist != null ) {
					trackIndex = activity.playlist.indexOfUri( fromUri );
				}

				// A URI not in the playlist, or no playlist at all, leaves the index at -1 and
				// starts nothing.
				if( trackIndex != -1 && intent.getBooleanExtra( 
						"com.lanrera.murottal30juz.extra.AUTOPLAY", false ) ) {
					if( activity.audioService != null ) {
						activity.audioService.setPlaylist( activity.playlist );
						activity.audioService.reset();
						activity.audioService.setAutoStart( true );
					}
					
					Intent playerIntent = new Intent( "com.lanrera.murottal30juz.audio.action.PLAY", 
							null, activity, AudioService.class );
					playerIntent.putExtra( "com.lanrera.murottal30juz.extra.TRACK_INDEX", 
							trackIndex );
					playerIntent.putExtra( "com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2 );
					activity.startService( playerIntent );
					// Binds only when neither bound nor binding, so a player that is already
					// connected is left as it is.
					activity.bindPlayer();
				}
			}
		}
	}
}
