/*
 * Keeps the episode screen's player controls in step with broadcasts from the audio service. A
 * state change is applied only when it concerns the track this screen shows, in player type 2. Any
 * other state change resets the seek bar and shows the play button. Position broadcasts for the
 * current file move the seek bar and time text and are stored in the cache as the resume point. A
 * track change makes the screen load the new track.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12515_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen being updated. Its playlist, current track, seek bar and cache are read directly.
     */
    final Podcast12515_Episode episode;

    /**
     * @param episode The activity to update.
     */
    public Podcast12515_Episode$AudioServiceReceiver(Podcast12515_Episode episode) {
        super();
        this.episode = episode;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
			String newState = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			AudioItem audioItem = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
			// Every condition must hold for the state to apply: player type 2, a playlist, an item
			// in the broadcast, the playlist's current index equal to the shown track, and the
			// broadcast item being the playlist's current item. A missing player type defaults to
			// 0 and so counts as another player.
			if (playerType != 2 || episode.playlist == null || audioItem == null || episode.playlist.getCurrentIndex() != episode.currentTrack || !AudioItem.isSame(audioItem, episode.playlist.getCurrentItem())) {
				// We are no longer playing this track; update the playback state.
				episode.resetProgress();
				Podcast12515_Episode.showPlayButton(episode);
				episode.stopBlinking();
				return;
			}
			// newState must be the exact name of a PlayerState constant; a null or unknown name
			// makes valueOf throw.
			PlayerState state = PlayerState.valueOf(newState);
			Podcast12515_Episode.updatePlayerState(episode, state);
			if (state == PlayerState.Playing) {
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			// isCurrentFile is false for a null or empty FILE extra, so such broadcasts change
			// nothing.
			if (episode.isCurrentFile(uri)) {
				// Set the time display
				int seekPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPosition);
					episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
				// Save the current playback position
				if (episode.audioCache != null) {
					// The position is saved even when the seek bar is missing, so a later play or
					// restoreProgress can resume from it.
					episode.audioCache.setProgress(uri, seekPosition);
				}
			}
		} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// The "now playing" text is not shown here
		} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
			// If this is a different episode than our current one, switch to it
			int newTrack = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
			// A missing index arrives as -1 and is passed on like any other index that differs
			// from the shown one.
			if (newTrack != episode.currentTrack) {
				Podcast12515_Episode.switchToTrack(episode, newTrack);
			}
		} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
			// The error label is shown only while the service is bound.
			if (episode.audioService != null) {
				Podcast12515_Episode.displayStatus(episode, CacheStatus.ERROR);
			}
		}
	}
}
