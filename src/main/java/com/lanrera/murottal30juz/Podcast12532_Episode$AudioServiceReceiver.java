/*
 * Mirrors the audio service's broadcasts on the episode screen. A state change is applied only
 * when it comes from player type 2, carries an item, and the activity's playlist is at the shown
 * track with the same item; it then sets the play and pause buttons, the seek bar, the blinking
 * time text and the status label, and any state change that fails this check resets those controls
 * to stopped. Position broadcasts move the seek bar and store the position with the cache service,
 * a track change re-renders the screen for the new index, and an error sets the error status while
 * the audio service is bound.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for state changes sent by the audio service.
 */		
public class Podcast12532_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast12532_Episode activity;

    public Podcast12532_Episode$AudioServiceReceiver(Podcast12532_Episode episode) {
        this.activity = episode;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		/* Source of our event. */
		String action = intent.getAction();
		/* 
		 * If this is a state changed notification, then update 
		 * the buttons and other status flags.
		 */
		if("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
			String playState = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			// A missing extra defaults to 0, which fails the player type 2 test below and leads to
			// the reset branch.
			int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			AudioItem currentItemInIntent = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
			/*
			 * Filter notifications for podcast items only.
			 */
			if((playerType == 2) &&
					(this.activity.playlist != null) &&
					(currentItemInIntent != null) &&
					(this.activity.playlist.getCurrentIndex() == this.activity.currentTrack) && 
					(AudioItem.isSame(currentItemInIntent, this.activity.playlist.getCurrentItem()))) {
				// valueOf throws if the state string is null or not the name of a PlayerState
				// constant.
				PlayerState status = PlayerState.valueOf(playState);
				this.activity.updatePlayPauseButtons((status == PlayerState.Playing));
				// resolveStatus lets a cache status win over the playing label; a track the cache
				// reports as DOWNLOADED shows that label, and one with status NONE shows PLAYING.
				if(status == PlayerState.Playing) {
					this.activity.updateProgress();
					this.activity.stopSpinner();
					this.activity.setPlaybackStatus(this.activity.resolveStatus(this.activity.getCurrentUri(), CacheStatus.PLAYING));
				} else if(status == PlayerState.Paused) {
					// While paused the spinner toggles the current time text between visible and
					// invisible, so the time blinks.
					this.activity.startSpinner();
					this.activity.setPlaybackStatus(CacheStatus.PAUSED);
				} else if(status == PlayerState.Stopped) {
					this.activity.resetProgress();
					this.activity.stopSpinner();
					this.activity.setPlaybackStatus(this.activity.resolveStatus(this.activity.getCurrentUri(), CacheStatus.STOPPED));
				} else if(status == PlayerState.Preparing) {
					this.activity.stopSpinner();
					if(this.activity.playlist != null) {
						AudioItem currentItem = this.activity.playlist.getItem(this.activity.currentTrack);
						if(currentItem != null) {
							if(currentItem.isRemote()) {
								// The buffering text is shown only for a remote item that the
								// cache does not already hold, or when no cache service is bound
								// to check.
								if(this.activity.cacheService == null || this.activity.cacheService.hasFile(currentItem.getUri()) == false) {
									this.activity.setStatusText(this.activity.getString(R.string.buffering));
								}
							}
						}
					}
				}
				// The go-to menu item depends on which index the playlist is playing, so its
				// visibility is rechecked once playback is running.
				if(PlayerState.valueOf(playState) == PlayerState.Playing) {
					this.activity.updateGotoVisibility();
				}
			} else {
				// A broadcast for another player type or another track leaves this screen in a
				// stopped state with the position at zero.
				this.activity.resetProgress();
				this.activity.updatePlayPauseButtons(false);
				this.activity.stopSpinner();
			}
			/*
			 * Update play position.
			 */
		} else if("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
			String currentItemUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			
			/*
			 * Did the item for this instance send the position message?
			 * If so, then update the pointer and current time.
			 */
			if(this.activity.isCurrentTrack(currentItemUri)) {
				// The position is in milliseconds, the same unit as the seek bar maximum that
				// showTrack sets from the duration in seconds times 1000.
				int currentPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
				if(this.activity.getSeekBar() != null) {
					this.activity.seekBar.setProgress(currentPosition);
					this.activity.setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				}
				if(this.activity.cacheService != null) {
					// Saving every reported position keeps the cache's progress current, so
					// restoreCachedProgress can bring it back later.
					this.activity.cacheService.setProgress(currentItemUri, currentPosition);
				}
			}
		} else if("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			/* Nothing to update. */
		} else if("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
			int newTrack = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
			/*
			 * Track changed?
			 */
			if(newTrack != this.activity.currentTrack) {
				this.activity.showTrack(newTrack);
			}
		} else if("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
			// The error label is shown only while the audio service is bound to this screen.
			if(this.activity.audioService != null) {
				this.activity.setPlaybackStatus(CacheStatus.ERROR);
			}
		}
	}
}
