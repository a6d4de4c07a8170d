/*
 * Keeps the episode screen's play and pause buttons, status, timer and seek bar in step with the
 * audio service's broadcasts. STATE_CHANGED is applied in full only for player type 2, and only
 * when its item is the playlist's current item and that index is the track shown. Any other state
 * resets the progress and shows the play button. POSITION_CHANGED moves the seek bar and stores
 * the position in the cache, TRACK_CHANGED switches the screen to the service's new track, and
 * ERROR sets the error status while the service is bound.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12533_Episode$AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {

			String state_str = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			int player_type = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");

			// All four checks must hold. For example, if the service plays index 3 while the
			// screen shows index 5, the else branch runs and the screen shows a stopped control.
			if (player_type == 2 &&
				episode.playlist != null && item != null &&
				episode.playlist.getCurrentIndex() == episode.currentTrack &&
				AudioItem.isSame(item, episode.playlist.getCurrentItem())) {

				// state_str must be the name of a PlayerState constant, or valueOf throws.
				PlayerState state = PlayerState.valueOf(state_str);

				episode.updatePlayPauseButtons(state == PlayerState.Playing);

				if (state == PlayerState.Playing) {
					episode.updateProgressDisplay();
					episode.showTimerView();
					// getStatusOrDefault keeps a cache status such as STREAMING or DOWNLOADED when
					// the cache has one. It falls back to PLAYING only when the cache reports NONE
					// or is unbound.
					episode.setStatus(episode.getStatusOrDefault(
						episode.getCurrentUrl(), CacheStatus.PLAYING));
				} else if (state == PlayerState.Paused) {
					episode.pauseProgressTimer();
					episode.setStatus(CacheStatus.PAUSED);
				} else if (state == PlayerState.Stopped) {
					episode.resetProgress();
					episode.showTimerView();
					episode.setStatus(episode.getStatusOrDefault(
						episode.getCurrentUrl(), CacheStatus.STOPPED));
				} else if (state == PlayerState.Preparing) {
					episode.showTimerView();

					if (episode.playlist != null) {
						AudioItem play_item = episode.playlist.getItem(episode.currentTrack);
						// "Buffering" is shown only for remote items whose file is not in the
						// cache. It is also shown when the cache is unbound, because then nothing
						// can be confirmed as cached.
						if (play_item != null && play_item.isRemote()) {
							if (episode.audioCache == null ||
								!episode.audioCache.hasFile(play_item.getUri())) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				}

				if (PlayerState.valueOf(state_str) == PlayerState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				// Reached for another player type, another track, a null item or no playlist.
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.showTimerView();
			}
		} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			if (episode.isCurrentTrack(file)) {
				int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
				// Positions are milliseconds, the unit that playTrack and updateProgressDisplay
				// use for the seek bar's maximum.
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				}
				if (episode.audioCache != null) {
					episode.audioCache.setProgress(file, position);
				}
			}
		} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
			int track_index = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
			// A missing extra gives -1. The equality check avoids redrawing the track already
			// shown, and playTrack returns without change when no playlist or item exists for the
			// index.
			if (track_index != episode.currentTrack) {
				episode.playTrack(track_index);
			}
		} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				episode.setStatus(CacheStatus.ERROR);
			}
		}
	}

	final Podcast12533_Episode episode;

	public Podcast12533_Episode$AudioServiceReceiver(Podcast12533_Episode episode) {
		this.episode = episode;
	}
}
