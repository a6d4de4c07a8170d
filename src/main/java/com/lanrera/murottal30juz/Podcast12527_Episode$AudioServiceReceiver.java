/*
 * Reflects broadcasts from the audio service on the episode screen it was built with: player state
 * changes, position ticks, track changes and errors. Position ticks are also saved to the cache
 * service as the track's progress, so a later play of the track resumes there.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12527_Episode$AudioServiceReceiver extends BroadcastReceiver {
		final Podcast12527_Episode episode;

		public Podcast12527_Episode$AudioServiceReceiver(Podcast12527_Episode activity) {
			episode = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
        		String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
        		int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
        		AudioItem currentItem = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
        		// State changes apply only to player type 2, the type this screen's PLAY intents
        		// carry, and only while the playlist's current index is the shown track and holds
        		// the same item; otherwise the shown track is not the one the service reports on,
        		// so its progress, buttons and timer are reset.
        		if (playerType == 2 && episode.playlist != null && currentItem != null
        				&& episode.playlist.getCurrentIndex() == episode.trackIndex
        				&& AudioItem.isSame(currentItem, episode.playlist.getCurrentItem())
        		) {
            		Podcast12527_Episode.handlePlayerState(episode, PlayerState.valueOf(state));
					if (PlayerState.valueOf(state) == PlayerState.Playing) {
						episode.updateGotoItem();
					}
        		}
        		else {
        			episode.resetProgress();
                	Podcast12527_Episode.resetButtons(episode);
                	episode.stopTimer();
        		}
    		}
    		else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
	        	String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
	        	// isCurrentUri rejects null and empty uris, so a tick without a FILE extra is
	        	// dropped.
	        	if (episode.isCurrentUri(uri)) {
		        	int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
		        	if (episode.getSeekBar() != null) {
		        		episode.seekBar.setProgress(position);
		        		episode.setCurrentTime(TimeFormatter.formatMillis(position));
		        	}
		        	if (episode.cacheService != null) {
			    		episode.cacheService.setProgress(uri, position);
		        	}
	        	}
    		}
    		else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// ignored
    		}
    		else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
    			int trackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
    			// A different index reloads the screen for that track, keeping the view on
    			// whatever track the service moved to.
    			if (trackIndex != episode.trackIndex) { 
	    			Podcast12527_Episode.showTrack(episode, trackIndex);
    			}
    		}
    		else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
    			// The error label is shown only while the audio service is bound.
    			if (episode.audioService != null) {
    				Podcast12527_Episode.showCacheStatus(episode, CacheStatus.ERROR);
    			}
    		}
        }
    }
