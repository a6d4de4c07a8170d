package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Does nothing while the service plays another playlist or either side is missing. TRACK_CHANGED
 * and NOW_PLAYING_TEXT_CHANGED cause no update.
 */
public class Podcast12534$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast12534 activity;

	public Podcast12534$AudioServiceReceiver(Podcast12534 owner) {
		this.activity = owner;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Don't do anything unless we are playing a playlist.
		boolean playingPlaylist = activity.isPlayingPlaylist();
		if (playingPlaylist) {
			if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED"
					.equals(action)) {
				// Update the selected row with either a playing or a
				// paused icon.
				String stateName = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (activity.seekBar != null) {
					// Get new seek position and update seek bar.
					int time = intent.getIntExtra(
							"com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
					// A missing SEEK_POSITION extra reads as 0 and moves the bar to the start. The
					// text view shows the same value.
					// The bar's scale is the track's length, in milliseconds like the position.
					if (activity.audioService != null) {
						activity.seekBar.setMax(activity.audioService.getDuration());
					}
					activity.seekBar.setProgress(time);
					String timeString = TimeFormatter.formatMillis(time);
					// Change the status text to reflect track position.
					if (activity.timeCurrentView == null) {
						activity.timeCurrentView = (TextView) activity
								.findViewById(R.id.time_current);
					}
					if (activity.timeCurrentView != null) {
						activity.timeCurrentView.setText(timeString);
					}
				}

			} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to update.
			} else if (!"com.lanrera.murottal30juz.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.lanrera.murottal30juz.broadcast.ERROR"
							.equals(action)) {
				// Extract the error message and show it in the status line.
				String errorMessage = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setStatusText(errorMessage);
				}
			}
		}
	}
}
