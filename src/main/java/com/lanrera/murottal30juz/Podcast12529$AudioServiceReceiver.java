/*
 * Keeps the list screen in step with the audio service's broadcasts, but only while the service
 * holds the screen's own playlist. State changes redraw the rows, and position changes move the
 * seek bar and the current-time text. An error message becomes the status text. Broadcasts that
 * arrive before the bind completes, or that are about another playlist, are dropped.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12529$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12529 podcast;

	public Podcast12529$AudioServiceReceiver(Podcast12529 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override 
	public void onReceive(Context context, Intent intent) {
		final Podcast12529 activity = this.podcast;
		final String action = intent.getAction();

		// isPlaylistPlaying is false while audioService is null, so a broadcast that arrives
		// before the connection callback changes nothing here.
		if (activity.isPlaylistPlaying()) {
			if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
				final String audioState = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
				final int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);

					// The bar's scale is the track's length, in milliseconds like the position.
					if (activity.audioService != null)
						activity.seekBar.setMax(activity.audioService.getDuration());
					activity.seekBar.setProgress(seekPosition);
					// The same position goes through formatPosition to give the current-time text
					// beside the bar, so the two always show one value.
					Podcast12529.setCurrentTimeText(activity, Podcast12529.formatPosition(seekPosition));
				} else {
					Podcast12529.isDebugBuild();
				}
			} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Podcast12529.isNowPlayingTextShown();
			} else if (!"com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

				// A missing message leaves the status text as it was; it is kept in statusText and
				// saved across recreation.
				if (statusText != null)
					Podcast12529.showStatusText(activity, statusText);
			}
		}
	}
}
