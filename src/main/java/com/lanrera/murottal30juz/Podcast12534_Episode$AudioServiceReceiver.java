/*
 * Mirrors the AudioService player onto the Podcast12534_Episode screen it holds. STATE_CHANGED
 * updates the buttons, seek bar, blink timer and status only when four things hold: the broadcast
 * is for player type 2, the playlist's current index is the screen's track, and the reported item
 * equals the playlist's current item. Any other state broadcast clears the screen's progress and
 * shows the play button. POSITION_CHANGED moves the seek bar and stores the position in the cache.
 * TRACK_CHANGED loads the reported track, and ERROR shows the error status while a service is
 * bound.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12534_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12534_Episode episode;

	public Podcast12534_Episode$AudioServiceReceiver(Podcast12534_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			final int playerType = intent.getIntExtra(
					"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			final AudioItem currentItem = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
			if ((playerType == 2)
					&& (episode.playlist != null)
					&& (currentItem != null)
					&& (episode.playlist.getCurrentIndex() == episode.currentTrack)
					&& (AudioItem.isSame(currentItem, episode.playlist
							.getCurrentItem()))) {
				// Enum.valueOf throws if the STATE extra is missing or not a PlayerState name.
				PlayerState s = PlayerState.valueOf(state);
				episode.updatePlayButtons(s == PlayerState.Playing);
				// These branches match the ones loadTrack runs on the service's current state, so
				// a broadcast and a fresh load leave the screen looking the same.
				if (s == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.startTimer();
					episode.showStatus(episode.resolveStatus(episode.getCurrentUri(),
							CacheStatus.PLAYING));
				} else if (s == PlayerState.Paused) {
					episode.stopTimer();
					episode.showStatus(CacheStatus.PAUSED);
				} else if (s == PlayerState.Stopped) {
					episode.resetProgress();
					episode.startTimer();
					episode.showStatus(episode.resolveStatus(episode.getCurrentUri(),
							CacheStatus.STOPPED));
				} else if (s == PlayerState.Preparing) {
					episode.startTimer();
					if (episode.playlist != null) {
						AudioItem trackItem = episode.playlist
								.getItem(episode.currentTrack);
						if (trackItem != null) {
							// Buffering text is shown only for downloadable items that the cache
							// does not already hold, or when the cache is unbound.
							if (trackItem.isDownloadable()) {
								if (episode.audioCache == null
										|| !episode.audioCache.hasFile(trackItem
												.getUri())) {
									episode.showStatusText(episode
											.getString(R.string.buffering));
								}
							}
						}
					}
				}
				if (s == PlayerState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				// A state for another player type, item or track resets this screen to 0:00 and
				// shows play, since its track is not the one playing.
				episode.resetProgress();
				episode.updatePlayButtons(false);
				episode.startTimer();
			}
		} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED"
				.equals(action)) {
			String path = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			// isCurrentFile rejects a null or empty path, so a broadcast without the FILE extra is
			// ignored.
			if (episode.isCurrentFile(path)) {
				int position = intent
						.getIntExtra(
								"com.lanrera.murottal30juz.extra.SEEK_POSITION",
								0);
				// getSeekBar fills the seekBar field on first use, so the field is non-null past
				// this check.
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(TimeFormatter
							.formatMillis(position));
				}
				if (episode.audioCache != null) {
					episode.audioCache.setProgress(path, position);
				}
			}
		} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			// Nothing to update for the now-playing text on this screen.
		} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED"
				.equals(action)) {
			int track = intent
					.getIntExtra(
							"com.lanrera.murottal30juz.extra.TRACK_INDEX",
							-1);
			// A broadcast for the track already shown does nothing, so repeats do not redraw the
			// screen; a missing extra yields -1.
			if (track != episode.currentTrack) {
				episode.loadTrack(track);
			}
		} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
			// ERROR is shown only while a service is bound to this screen.
			if (episode.audioService != null) {
				episode.showStatus(CacheStatus.ERROR);
			}
		}
	}
}
