/*
 * Keeps the track list's player controls in step with the audio service's broadcasts, but only
 * while the service's playlist is the one this screen shows. A state change redraws the rows, a
 * position change moves the seek bar and the elapsed-time text, and an error message replaces the
 * track title line.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12535$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12535 activity;
	
	public
	Podcast12535$AudioServiceReceiver(Podcast12535 activity) {
		this.activity = activity;
	}
	
	@Override
	public void 
	onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlaylistActive needs both a bound service and a playlist, so broadcasts about another
		// playlist change nothing here.
		if (activity.isPlaylistActive()) {
			if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
				intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);

				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (null != adapter) {
					// The adapter uses the player status to configure the list item, so simply
					// make the adapter reload itself.
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is set in onStart and cleared in onStop, so position updates that arrive
				// while the screen is stopped are dropped.
				if (null != activity.seekBar) {
					int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
					// The bar's scale is the track's length, in milliseconds like the position.
					if (null != activity.audioService) {
						activity.seekBar.setMax(activity.audioService.getDuration());
					}
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(Podcast12535.formatTime(position));
				}
			} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				if (null != message) {
					activity.showTrackTitle(message);
				}
			}
		}
	}
}
