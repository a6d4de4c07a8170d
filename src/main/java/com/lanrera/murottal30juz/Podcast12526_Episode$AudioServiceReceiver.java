package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This broadcast receiver receives playback state updates 
 * and play position updates from the audio service. It
 * also receives notification when the now-playing text 
 * has changed and when the playing track has changed.
 * The audio service also sends an explicit error
 * notification here, so we can respond to that as well.
 *
 */
public class Podcast12526_Episode$AudioServiceReceiver extends BroadcastReceiver {

	/** The episode activity instance. */
	final Podcast12526_Episode episode;
	
	/**
	 * Instantiates a new audio service receiver.
	 *
	 * @param episode the episode
	 */
	public Podcast12526_Episode$AudioServiceReceiver(Podcast12526_Episode episode) {
		super();
		this.episode = episode;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// The audio service reports to every screen, so each action is filtered to this episode.
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {

			String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
			
			// State is applied only for player type 2 when the playlist's current index is the
			// displayed track and the broadcast item is that same item. Any other state resets
			// this screen to idle.
			if (playerType == 2 && 
					episode.playlist != null && currentItem != null &&
					episode.playlist.getCurrentIndex() == episode.currentTrack &&
					AudioItem.isSame(currentItem, episode.playlist.getCurrentItem())) {
				
				// The state must be a PlayerState constant name; Enum.valueOf throws on null or an
				// unknown value.
				final PlayerState playerState = PlayerState.valueOf(state);
				
				episode.updatePlayButtons(playerState == PlayerState.Playing);
				if (playerState == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.hideProgressIndicator();
					episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
				} else if (playerState == PlayerState.Paused) {
					episode.showProgressIndicator();
					episode.setStatusText(CacheStatus.PAUSED);
				} else if (playerState == PlayerState.Stopped) {
					episode.resetProgress();
					episode.hideProgressIndicator();
					episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
				} else if (playerState == PlayerState.Preparing) {
					episode.hideProgressIndicator();
					if (episode.playlist != null) {
						AudioItem item = episode.playlist.getItem(episode.currentTrack);
						if (item != null && item.isRemote() && 
								(episode.audioCache == null || !episode.audioCache.hasFile(item.getUri()))) {
							// The audio service is buffering the stream.
							episode.setStatusMessage(episode.getString(R.string.buffering));
						}
					}
				}

				final PlayerState newPlayerState = PlayerState.valueOf(state);
				
				if (newPlayerState == PlayerState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				episode.resetProgress();
				episode.updatePlayButtons(false);
				episode.hideProgressIndicator();
			}
		} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {

			String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			// Positions for other files are ignored.
			if (!episode.isCurrentFile(file)) {
				return;
			}
			int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
			if (episode.getSeekBar() != null) {
				episode.seekBar.setProgress(position);
				episode.setCurrentTime(TimeFormatter.formatMillis(position));
			}
			if (episode.audioCache != null) {
				// The position is stored in milliseconds so reopening the episode restores the
				// seek bar there.
				episode.audioCache.setProgress(file, position);
			}
		} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
			// The now-playing text is not shown here.
		} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {

			int index = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
			// The screen follows the service to its new track unless it already shows it.
			if (index != episode.currentTrack) {
				episode.showTrack(index);
			}
		} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {

			// Errors are shown only while the service is bound.
			if (episode.audioService != null) {
				episode.setStatusText(CacheStatus.ERROR);
			}
		}
	}
}
