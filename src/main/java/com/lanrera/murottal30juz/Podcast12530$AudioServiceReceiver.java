/*
 * Mirrors the audio service's broadcasts onto the list screen, but only while
 * isPlayingThisPlaylist() holds, so broadcasts about another playlist or an unbound service are
 * dropped. A state change redraws the rows. A position change moves the seek bar and the
 * current-time text. An error shows its message in the status line through showStatusText.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12530$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast12530 activity;

	public Podcast12530$AudioServiceReceiver(final Podcast12530 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// This test runs before any action is matched, so while the service plays another
		// playlist, even its errors are not shown.
		if (this.activity.isPlayingThisPlaylist()) {
			if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {

				final String stateName = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.STATE");

				int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);

				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
				// The screen sets seekBar in onStart and clears it in onStop, so a position
				// broadcast while stopped changes nothing.
				if (this.activity.seekBar != null) {
					final int seekPosition = intent.getIntExtra(
							"com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
					// The bar's scale is the track's length, in milliseconds like the position.
					if (this.activity.audioService != null) {
						this.activity.seekBar.setMax(this.activity.audioService.getDuration());
					}
					this.activity.seekBar.setProgress(seekPosition);
					// The current-time view is looked up lazily, once, and kept in the screen's
					// field.
					if (this.activity.timeCurrentView == null) {
						this.activity.timeCurrentView = (TextView) this.activity.findViewById(R.id.time_current);
					}
					if (this.activity.timeCurrentView != null) {
						this.activity.timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
					}
				}
			} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Ignored.
			} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignored.
			} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {

				final String error = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A null message is skipped. An empty one still replaces the status text.
				if (error != null) {
					this.activity.showStatusText(error);
				}
			}
		}
	}
}
