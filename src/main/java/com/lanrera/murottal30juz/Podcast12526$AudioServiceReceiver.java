/*
 * Updates the Podcast12526 screen from the audio service's broadcasts, but only while
 * isPlayingPlaylist holds, so events about another playlist leave the screen alone. State changes
 * redraw the list rows, position changes move the seek bar and the elapsed-time label, and an
 * error message replaces the track title.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12526$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12526 podcast;
	
	public Podcast12526$AudioServiceReceiver(Podcast12526 podcast) {
	    this.podcast = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (podcast.isPlayingPlaylist()) {
			if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
				int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
				BaseAdapter listAdapter = (BaseAdapter)podcast.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
				if (podcast.seekBar != null) {
					int currentPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);

					// The bar's scale is the track's length, in milliseconds like the position.
					if (podcast.audioService != null) {
						podcast.seekBar.setMax(podcast.audioService.getDuration());
					}
					podcast.seekBar.setProgress(currentPosition);

					String formatted = TimeFormatter.formatMillis(currentPosition);
					// The time label is looked up once and kept in the screen's field; onStop
					// clears the seek bar and title view but not this one.
					if (podcast.currentTimeView == null) {
						podcast.currentTimeView = (TextView)podcast.findViewById(R.id.time_current);
					}
					if (podcast.currentTimeView != null) {
						podcast.currentTimeView.setText(formatted);
					}
				}
			} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// setTrackTitle also stores the text as statusText, so the error is kept in the
				// saved state and shown again after recreation.
				if (error != null) {
					podcast.setTrackTitle(error);
				}
			}
		}
	}

}
