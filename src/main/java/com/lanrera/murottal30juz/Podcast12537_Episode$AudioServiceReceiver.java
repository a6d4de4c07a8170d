/*
 * Keeps the episode screen's controls in step with broadcasts from the audio player service: play
 * state, position, track changes and errors. A player state is applied only for player type 2, the
 * type the episode uses, and only when the service's current item is the track on screen. Any
 * other state change resets the seek bar, shows the play button and stops the blinking time.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12537_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12537_Episode episode;
	
	public Podcast12537_Episode$AudioServiceReceiver(Podcast12537_Episode episode) {
		super();
		
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// estado alterado: modifique o ícone de reprodução entre Reproduzir / Pausar
		
		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
			
			boolean isPlayer = playerType == 2;
			
			// All checks must hold; for example, a service playing playlist index 4 while the
			// screen shows track 3 falls into the reset branch.
			if (isPlayer && episode.playlist != null && currentItem != null && (episode.playlist.getCurrentIndex()) == episode.currentTrack && AudioItem.isSame(currentItem, episode.playlist.getCurrentItem())) {
				// state must name a PlayerState constant, since valueOf fails on null or an
				// unknown name.
				Podcast12537_Episode.accessApplyPlayerState(episode, PlayerState.valueOf(state));
				
				if (PlayerState.valueOf(state) == PlayerState.Playing) {
					episode.updateMenuVisibility();
				}
			} else {
				episode.resetProgress();
				Podcast12537_Episode.accessResetButtons(episode);
				episode.hideSpinner();
			}
		} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			
			if (episode.isCurrentFile(file)) {
				// Each reported position is also stored in the cache service, so a later play
				// resumes from the last reported point.
				int pos = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
				
				if (episode.getSeekBar() != null) {			
					episode.seekBar.setProgress(pos);
					
					episode.setCurrentTime(TimeFormatter.formatMillis(pos));
				}
				
				if (episode.audioCacheService != null) {
					episode.audioCacheService.setProgress(file, pos);
				}
			}
		} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {	
			// Nao Necessario
		} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
						
			// An index equal to the shown track is skipped; anything else, including -1 for a
			// missing extra, is passed on to showTrack.
			if (trackIndex != episode.currentTrack) {
				Podcast12537_Episode.accessShowTrack(episode, trackIndex);
			}
		} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				Podcast12537_Episode.accessUpdateStatus(episode, CacheStatus.ERROR);
			}
		}
	}
}
