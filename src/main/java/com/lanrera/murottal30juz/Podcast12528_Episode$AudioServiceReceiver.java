/*
 * Keeps the episode screen in step with the audio service's broadcasts: player state, position,
 * track changes and errors. A state change is applied only when it comes from player type 2, the
 * playlist's current index is the track shown, and the broadcast's item matches that index's item.
 * Any other state change resets the seek bar and time and shows the play button. Position updates
 * move the seek bar and are also saved as the track's progress in the cache.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12528_Episode$AudioServiceReceiver extends BroadcastReceiver {
	
	public Podcast12528_Episode$AudioServiceReceiver(Podcast12528_Episode episode) {
		super();
		this.episode = episode;
	}

	final Podcast12528_Episode episode;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			int playerType =
					intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			AudioItem item =
					(AudioItem) intent
							.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
			if (playerType == 2
					&& this.episode.playlist != null
					&& item != null
					&& this.episode.playlist.getCurrentIndex() == this.episode.currentTrack
					&& AudioItem.isSame(item, this.episode.playlist
							.getCurrentItem())) {
				// valueOf throws for a null or unknown state name; the same string is parsed again
				// further down.
				PlayerState playerState =
						PlayerState.valueOf(state);
				this.episode
						.updatePlayPauseButtons(playerState == PlayerState.Playing);
				if (playerState == PlayerState.Playing) {
					this.episode.updateProgressUi();
					this.episode.hideLoading();
					this.episode.showStatus(this.episode
							.getStatusOrDefault(
									this.episode.getCurrentUri(),
									CacheStatus.PLAYING));
				}
				else if (playerState == PlayerState.Paused) {
					// Paused starts the loading indicator, whose tick blinks the current time.
					this.episode.showLoading();
					this.episode.showStatus(CacheStatus.PAUSED);
				}
				else if (playerState == PlayerState.Stopped) {
					this.episode.resetProgress();
					this.episode.hideLoading();
					this.episode.showStatus(this.episode
							.getStatusOrDefault(
									this.episode.getCurrentUri(),
									CacheStatus.STOPPED));
				}
				else if (playerState == PlayerState.Preparing) {
					this.episode.hideLoading();
					// Buffering is shown only for a downloadable item that the cache doesn't hold
					// yet, so one that plays from the network.
					if (this.episode.playlist != null) {
						item = this.episode.playlist
								.getItem(this.episode.currentTrack);
						if (item != null
								&& item.isDownloadable()
								&& (this.episode.audioCache == null || !this.episode.audioCache
										.hasFile(item.getUri())))
							this.episode.showStatusMessage(this.episode
									.getString(R.string.buffering));
					}
				}

				if (PlayerState.valueOf(state) == PlayerState.Playing)
					this.episode.updateGotoItem();
			}
			else {
				this.episode.resetProgress();
				this.episode.updatePlayPauseButtons(false);
				this.episode.hideLoading();
			}
		}
		else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			if (this.episode.isCurrentTrack(file)) {
				int pos = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
				if (this.episode.getSeekBar() != null) {
					// Positions are in milliseconds, the same unit as the seek bar's max that
					// loadTrack sets.
					this.episode.seekBar.setProgress(pos);
					this.episode.setCurrentTime(TimeFormatter.formatMillis(pos));
				}

				if (this.episode.audioCache != null)
					this.episode.audioCache.setProgress(file, pos);
			}
		}
		else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// nothing to update for this screen
		}
		else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
			int track =
					intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
			// -1 is the default when the extra is missing; loadTrack ignores an index that has no
			// item.
			if (track != this.episode.currentTrack)
				this.episode.loadTrack(track);
		}
		else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)
				&& this.episode.audioService != null)
			this.episode.showStatus(CacheStatus.ERROR);
	}
}
