package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Class that receives broadcasts from the audio service when the player state, the
 * playing position, the now-playing text or the track changes, or an error occurs.
 *
 */
public class Podcast12516$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Holds the activity, so it must be unregistered in onStop, as the activity does.
	 */
	final Podcast12516 activity;
	
	public Podcast12516$AudioServiceReceiver(Podcast12516 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// Every broadcast is ignored unless the service is playing this activity's playlist.
		if ( activity.isPlayingCurrentPlaylist() ) {
			if ( "com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action) ) {
				String playerStateName = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
				final int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);

				// Redraw all the rows in the playlist.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}				
			} else if ( "com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( activity.seekBar != null ) {
					// The seek position defaults to 0 when the extra is missing.
					final int seekPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
					// The bar's scale is the track's length, in milliseconds like the position.
					if ( activity.audioService != null ) {
						activity.seekBar.setMax(activity.audioService.getDuration());
					}
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			} else if ( "com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// Nothing to update.
			} else if ( "com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ( "com.lanrera.murottal30juz.broadcast.ERROR".equals(action) ) {
				String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				if ( message != null ) {
					activity.setStatusText(message);
				}
			}
		}

	}
}
