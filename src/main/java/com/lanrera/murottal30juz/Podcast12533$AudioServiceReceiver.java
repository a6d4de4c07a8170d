/*
 * Updates the list screen from the player service's broadcasts, but only while that service holds
 * the screen's own playlist; broadcasts about other playlists are dropped. A state change redraws
 * the rows. A position change moves the seek bar and the elapsed-time text. An error message
 * replaces the track title text through setStatusText.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12533$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast12533 activity;

	public Podcast12533$AudioServiceReceiver(Podcast12533 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (this.activity.isPlayingThisPlaylist())
		{
			if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
				intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
				BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
			else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is null between onStop and the next onStart, so position broadcasts in
				// that gap move nothing.
				if (this.activity.seekBar != null)
				{
					// Example: a SEEK_POSITION of 65000 puts the bar at 65000 out of the player's
					// duration and shows that position through formatTime.
					int seekPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
					// The bar's scale is the track's length, in milliseconds like the position.
					if (this.activity.audioService != null)
						this.activity.seekBar.setMax(this.activity.audioService.getDuration());
					this.activity.seekBar.setProgress(seekPosition);
					Podcast12533.setTimeCurrentText(this.activity, Podcast12533.formatTime(seekPosition));
				}
				else
				{
					Podcast12533.isDebugLogging();
				}
			}
			else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				Podcast12533.isNowPlayingLogging();
			}
			else if (!"com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title text as it was.
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					Podcast12533.setStatusText(this.activity, errorMessage);
			}
		}
	}
}
