/*
 * Mirrors the audio service's broadcasts on the list screen, but only while the service plays this
 * screen's playlist. A state change redraws the rows, a position change moves the seek bar and the
 * elapsed time text, and an error puts its message in the title line through showTitle.
 * Now-playing text and track changes need nothing here.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12523$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12523 activity;
	
	public Podcast12523$AudioServiceReceiver(Podcast12523 podcast) {
		activity = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// isPlayingPlaylist is false with no bound player or with another playlist, so those
		// broadcasts are dropped; it also means audioService is non-null inside this block.
		if( activity.isPlayingPlaylist() ) {
			if( "com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals( action ) ) {
				intent.getStringExtra( 
						"com.lanrera.murottal30juz.extra.STATE" );
				intent.getIntExtra( "com.lanrera.murottal30juz.extra.PLAYER_TYPE", 
						0 );
				BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
				if( baseAdapter != null ) {
					baseAdapter.notifyDataSetChanged();
				}
			} 
			else if( "com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals( action ) ) {
				// onStop sets the seek bar to null, and onStart looks it up again.
				if( activity.seekBar != null ) {
					int position = intent.getIntExtra( 
							"com.lanrera.murottal30juz.extra.SEEK_POSITION", 
							0 );
					// The bar's scale is the track's length, in milliseconds like the position.
					activity.seekBar.setMax( activity.audioService.getDuration() );
					activity.seekBar.setProgress( position );
					// The position is in milliseconds, and TimeFormatter.formatMillis turns it
					// into the shown text.
					activity.setCurrentTimeText( TimeFormatter.formatMillis( position ) );
				}
			}
			else 
			{
				if( "com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
					// The now-playing text is not shown in this list.
				} 
				else if( !"com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals( action ) ) {
					if( "com.lanrera.murottal30juz.broadcast.ERROR".equals( action ) ) {
						String text = intent.getStringExtra( 
								"com.lanrera.murottal30juz.extra.ERROR_MESSAGE" );
						if( text != null ) {
							activity.showTitle( text );
						}
					}
				}
			}
		}
	}
}
