/*
 * Keeps the episode screen's controls in step with broadcasts from the audio service.
 * STATE_CHANGED is applied only when it comes from player type 2 and concerns the track the screen
 * shows; it then sets the play/pause buttons, the blinking time, the seek bar and the status, and
 * any other state change resets the controls to stopped. POSITION_CHANGED moves the seek bar and
 * stores the position in the cache service, and TRACK_CHANGED switches the screen to the new
 * track.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12514_Episode$AudioServiceReceiver extends BroadcastReceiver {
	
	final Podcast12514_Episode episode;
	
	public Podcast12514_Episode$AudioServiceReceiver(Podcast12514_Episode episode) {
		this.episode = episode;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
		{
			
			String stateString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			AudioItem trackItem = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
			
			// All three tests must hold. E.g. with the service on track 3 while the screen shows
			// track 5, getCurrentIndex() is 3, not 5, so the else branch resets the seek bar and
			// shows the play button.
			if (playerType == 2 &&
				episode.playlist != null && trackItem != null && episode.playlist.getCurrentIndex() == episode.currentTrack &&
				AudioItem.isSame(trackItem, episode.playlist.getCurrentItem()))
			{
				// STATE must name a PlayerState constant; Enum.valueOf throws for any other text
				// or for a missing extra.
				PlayerState state = Enum.valueOf(PlayerState.class, stateString);
				
				// Update the play/pause button.
				episode.updatePlayPauseButtons(state == PlayerState.Playing);

				if (state == PlayerState.Playing)
				{
					// updateSeekBar also schedules its once-a-second refresh while playing; the
					// blinking timer started in Preparing is stopped here.
					episode.updateSeekBar();
					episode.stopProgressTimer();
					// Update the status.
					CacheStatus cacheItem = episode.resolveCacheState(episode.getCurrentUri(), CacheStatus.PLAYING);
					episode.showStatus(cacheItem);
				} else 	if (state == PlayerState.Paused)
				{
					// Stop the current time.
					episode.stopProgressTimer();
					// Update the status.
					episode.showStatus(CacheStatus.PAUSED);
				} else 	if (state == PlayerState.Stopped)
				{
					// Reset the seek bar.
					episode.resetProgress();
					episode.stopProgressTimer();
					// Update the status.
					CacheStatus cacheItem = episode.resolveCacheState(episode.getCurrentUri(), CacheStatus.STOPPED);
					episode.showStatus(cacheItem);
				} else if (state == PlayerState.Preparing)
				{
					// Update the current time.
					episode.startProgressTimer();
					if (episode.playlist != null)
					{
						AudioItem item = episode.playlist.getItem(episode.currentTrack);
						if (item != null && item.isDownloadable())
						{
							// Buffering appears only for a downloadable track that the cache does
							// not hold yet; a cached file needs no network.
							if (episode.cacheService == null || !episode.cacheService.hasFile(item.getUri()))
							{
								// Show the message "Buffering..."
								episode.setStatusMessage(episode.getString(R.string.buffering));
							}
						}
					}
				}
				
				// Update the visibility of the goto current track menu item.
				if (PlayerState.valueOf(stateString) == PlayerState.Playing)
				{
					episode.updateGotoTrackMenu();
				}
			} else
			{
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				// Update the current time.
				episode.stopProgressTimer();
			}
							
		} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
		{
			
			String nowPlayingText = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			// If the position has changed for another item, don't bother responding to it.
			if (episode.isCurrentTrack(nowPlayingText))
			{
				// The position is in milliseconds, the same unit as the seek bar's max set by
				// showTrack and updateSeekBar.
				int seekPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null)
				{
					episode.seekBar.setProgress(seekPosition);
					episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
				if (episode.cacheService != null)
				{
					// Storing it lets showTrack and updateSeekBar restore the position from the
					// cache when the player is not on this track.
					episode.cacheService.setProgress(nowPlayingText, seekPosition);
				}
			}
							
		} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			// Do nothing for this broadcast.
		} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action))
		{
			// A missing extra gives -1; only a change of index redraws the screen through
			// showTrack.
			int trackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
			if (trackIndex != episode.currentTrack)
			{
				episode.showTrack(trackIndex);
			}									
		} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
		{
			
			// The error label is shown only while an audio service is bound.
			if (episode.audioService != null)
			{
				episode.showStatus(CacheStatus.ERROR);
			}
				
		}
	}
}
