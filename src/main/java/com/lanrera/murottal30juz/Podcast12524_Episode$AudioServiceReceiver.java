/*
 * Mirrors the audio service's player broadcasts on the episode screen. STATE_CHANGED updates the
 * buttons, seek bar, blinking time and status only when the event comes from player type 2 and
 * concerns the track this screen shows; otherwise it resets the progress display and shows the
 * play button. POSITION_CHANGED moves the seek bar and saves the position in the cache,
 * TRACK_CHANGED switches the shown track, and ERROR sets the error status.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12524_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12524_Episode episode;
	public Podcast12524_Episode$AudioServiceReceiver(Podcast12524_Episode episode) {
		this.episode = episode;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			int playerType = intent
					.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
							0);
			AudioItem item = intent
					.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
			// All five checks must hold: player type 2, a loaded playlist, an item in the
			// broadcast, the playlist's current index equal to the shown track, and the broadcast
			// item being the same as the playlist's current item.
			if (playerType == 2
					&& episode.playlist != null 
					&& item != null
					&& episode.playlist
							.getCurrentIndex() == episode.trackIndex
					&& AudioItem.isSame(item, episode.playlist.getCurrentItem())) {
				
				PlayerState playerState = PlayerState
						.valueOf(state);
				episode.setPlayPauseVisible(playerState == PlayerState.Playing);
				if (playerState == PlayerState.Playing) {
					episode.setupProgressBar();
					episode.showPlayingIndicator();
					episode.setStatusText(episode.resolveStatus(episode
							.getCurrentFile(),
							CacheStatus.PLAYING));
				} else if (playerState == PlayerState.Paused) {
					episode.showPausedIndicator();
					episode.setStatusText(CacheStatus.PAUSED);
					
				} else if (playerState == PlayerState.Stopped) {
					
					// Stopping rewinds the display to 0:00 and stops the blinking. The status
					// falls back to STOPPED, which setStatusText shows as an empty label, unless
					// the cache holds another status.
					episode.resetProgress();
					episode.showPlayingIndicator();
					episode.setStatusText(episode.resolveStatus(episode
							.getCurrentFile(),
							CacheStatus.STOPPED));
				} else if (playerState == PlayerState.Preparing) {
					episode.showPlayingIndicator();

					if (episode.playlist != null) {
						// Show the buffering message while an uncached
						// file is being prepared.
						AudioItem currentTrack = episode.playlist
								.getItem(episode.trackIndex);
						if (currentTrack != null
								&& currentTrack.isDownloadable()) {
							// The buffering text is shown only for a file that is not cached. When
							// no cache is bound, the file counts as uncached.
							if (episode.audioCache == null
									|| (episode.audioCache != null && !episode.audioCache
											.hasFile(currentTrack
													.getUri()))) {
								episode
										.showStatusMessage(episode
												.getString(R.string.buffering));
							}
						}
					}
					
					
				}
				// Only the Playing state rechecks whether the Go To Current Track item should be
				// visible.
				if (PlayerState.valueOf(state) == PlayerState.Playing) {
					episode.updateGotoTrackItem();
				}
			} else {
				episode.resetProgress();
				episode.setPlayPauseVisible(false);
				episode.showPlayingIndicator();
			}
		} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED"
				.equals(action)) {
			String file = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			if (episode.isCurrentFile(file)) {
				int newPosition = intent.getIntExtra(
						"com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					// getSeekBar stores the view in the seekBar field, so the field is set
					// whenever its result is non-null.
					episode.seekBar.setProgress(newPosition);
					episode.setCurrentTime(TimeFormatter
							.formatMillis(newPosition));
				}
				if (episode.audioCache != null) {
					episode.audioCache.setProgress(file, newPosition);
				}
			}

		} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			// Ignored on this screen.
		} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
			int newTrack = intent.getIntExtra(
					"com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
			// A TRACK_CHANGED naming the track already shown is skipped, so the view is not
			// rebuilt.
			if (newTrack != episode.trackIndex) {
				episode.showTrack(newTrack);
			}
		} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
			// The error status is shown only while the audio service is bound.
			if (episode.audioService != null) {
				episode.setStatusText(CacheStatus.ERROR);
			}
		}
	}
}
