/*
 * Keeps the episode screen in step with the audio player's broadcasts. A state change only counts
 * when it comes from player type 2, the playlist's current index equals the shown track, and the
 * broadcast item is the playlist's current item. Any other state change resets the seek bar, shows
 * the play button and stops the buffering blink. Position changes for the shown file move the seek
 * bar and are stored as the track's saved position, and a track change switches the screen to the
 * new index.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12517_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12517_Episode episode;

	public Podcast12517_Episode$AudioServiceReceiver(
			Podcast12517_Episode episode) {
		this.episode = episode;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
			String stateType = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			int playerType = intent.getIntExtra(
					"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = (AudioItem) intent
					.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");

			if ((playerType == 2)
					&& (this.episode.playlist != null)
					&& (currentItem != null)
					&& (this.episode.playlist.getCurrentIndex() == this.episode.trackIndex)
					&& (AudioItem.isSame(currentItem, this.episode.playlist.getCurrentItem()))) {
				// STATE must name a PlayerState constant; Enum.valueOf throws for anything else,
				// null included.
				PlayerState state = PlayerState.valueOf(stateType);
				// true hides play, shows pause and routes clicks on the button area to the pause
				// listener.
				this.episode.updatePlayPauseButtons(state == PlayerState.Playing);

				if (state == PlayerState.Playing) {
					// On Playing, updateSeekBar also starts the once-a-second position updater.
					// The status prefers the cache's own status, such as DOWNLOADED, over PLAYING.
					this.episode.updateSeekBar();
					this.episode.stopTimer();
					this.episode
							.showStatus(this.episode
									.resolveStatus(
											this.episode.getCurrentFileUrl(),
											CacheStatus.PLAYING));
				} else if (state == PlayerState.Paused) {
					this.episode.stopTimer();
					this.episode.showStatus(CacheStatus.PAUSED);
				} else if (state == PlayerState.Stopped) {
					this.episode.resetProgress();
					this.episode.stopTimer();
					this.episode
							.showStatus(this.episode
									.resolveStatus(
											this.episode.getCurrentFileUrl(),
											CacheStatus.STOPPED));
				} else if (state == PlayerState.Preparing) {
					// On Preparing, the current time starts blinking. A remote item that the cache
					// has not stored, or any remote item while the cache is unbound, is shown as
					// buffering.
					this.episode.startTimer();

					if (this.episode.playlist != null) {
						AudioItem playingItem = this.episode.playlist
								.getItem(this.episode.trackIndex);

						if ((playingItem != null)
								&& (playingItem.isRemote())
								&& ((this.episode.audioCacheService == null) || (!this.episode.audioCacheService
										.hasFile(playingItem.getUri())))) {
							this.episode.setStatusMessage(this.episode
									.getString(R.string.buffering));
						}
					}
				}

				// Only a Playing state refreshes the go-to-current-track item.
				if (PlayerState.valueOf(stateType) == PlayerState.Playing) {
					this.episode.updateGotoMenu();
				}
			} else {
				this.episode.resetProgress();
				this.episode.updatePlayPauseButtons(false);
				this.episode.stopTimer();
			}
		} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FILE");

			if (this.episode.isCurrentFile(file)) {
				int position = intent.getIntExtra(
						"com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);

				// getSeekBar looks the bar up on first use; after that the field is read directly.
				if (this.episode.getSeekBar() != null) {
					this.episode.seekBar.setProgress(position);
					this.episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
				}

				// The stored position lets updateProgressFor and updateSeekBar restore the bar
				// from the cache when the player is not on this track.
				if (this.episode.audioCacheService != null) {
					this.episode.audioCacheService.setProgress(file, position);
				}
			}
		} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Now-playing text changes need no update on this screen.
		} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex = intent
					.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);

			// The index is -1 when the extra is absent. showTrack changes nothing unless the
			// playlist has an item at that index.
			if (trackIndex != this.episode.trackIndex) {
				this.episode.showTrack(trackIndex);
			}
		} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)
				&& (this.episode.audioService != null)) {
			this.episode.showStatus(CacheStatus.ERROR);
		}
	}
}
