/*
 * Mirrors the audio service's playback broadcasts on the episode screen. State changes drive the
 * play/pause buttons, the blinking time, the seek bar and the status label. Position changes move
 * the seek bar and are saved in the cache as the track's position. A track change makes the screen
 * show the new track, and an error shows the error status. A state change counts only for player
 * type 2, when the playlist's current index is the shown track and the broadcast item is that
 * playlist's current item. Any other state change resets the controls to a not-playing look.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12530_Episode$AudioServiceReceiver extends BroadcastReceiver {
	
	final Podcast12530_Episode episode;
	
	public Podcast12530_Episode$AudioServiceReceiver(final Podcast12530_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
    		String stateExtra = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
    		
    		// A missing type reads as 0, which fails the type 2 test below, so such broadcasts
    		// fall through to the reset branch.
    		int type = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
    		AudioItem item = (AudioItem) intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
    		
    		if (type == 2 && episode.playlist != null && item != null 
    				&& episode.playlist.getCurrentIndex() == episode.currentTrack
    				&& AudioItem.isSame(item, episode.playlist.getCurrentItem())) {
			
	    		// STATE must be a PlayerState constant name; a null or unknown value makes valueOf
	    		// throw.
	    		PlayerState playerState = PlayerState.valueOf(stateExtra);
	
	    		episode.updateButtons(playerState == PlayerState.Playing);
	    		
	    		if (playerState == PlayerState.Playing) {
	    			episode.syncProgress();
	
	    			episode.hideProgressIndicator();
	
	    			// resolveStatus prefers the cache's status for the URI and falls back to
	    			// PLAYING only when the cache reports NONE or is unbound. A downloaded track,
	    			// for example, keeps showing DOWNLOADED.
	    			episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
	    		} else if (playerState == PlayerState.Paused) {
	    			episode.showProgressIndicator();
	    			episode.showStatus(CacheStatus.PAUSED);
	    		} else if (playerState == PlayerState.Stopped) {
	    			episode.resetProgress();
	    			episode.hideProgressIndicator();
	    			episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
	    		} else if (playerState == PlayerState.Preparing) {
	    			episode.hideProgressIndicator();
	
	    			Playlist currentPlaylist = episode.playlist;
	    			if (currentPlaylist != null) {
	    				AudioItem currentItem  = currentPlaylist.getItem(episode.currentTrack);
	    				if (currentItem != null) {
	    					// "Buffering" is shown only for a remote item that the bound cache
	    					// does not hold, or when no cache is bound to ask.
	    					if (currentItem.isRemote() && (episode.audioCache == null
	    							|| (episode.audioCache != null && !episode.audioCache.hasFile(currentItem.getUri())))) {
	    						episode.setStatusText(episode.getString(R.string.buffering));
	    					}
	    				}
	    			}
	    		}
	            if (PlayerState.valueOf(stateExtra) == PlayerState.Playing) {
	            	episode.updateGotoItem();
	            }
    		} else {
    			// Another player type, playlist or track owns this event, so the screen shows a
    			// stopped look; the service itself is not touched.
    			episode.resetProgress();
    			episode.updateButtons(false);
    			episode.hideProgressIndicator();
    		}
    	} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
			String fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			// isCurrentFile rejects a null or empty name, so a broadcast without FILE never moves
			// the bar.
			if (episode.isCurrentFile(fileName)) {
        		// Positions are in milliseconds, the same unit as the seek bar's maximum, which is
        		// set from the duration times 1000 or from the service's duration.
        		int value = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
    			if (episode.getSeekBar() != null) {
    				episode.seekBar.setProgress(value);
    				episode.setCurrentTimeText(TimeFormatter.formatMillis(value));
    			}
    			// Store progress in cache
    			if (episode.audioCache != null) {
    				episode.audioCache.setProgress(fileName, value);
    			}
			}
    	} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
    		int newTrackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
    		// Only a different index makes the screen switch. playTrack does nothing when the
    		// playlist has no item at that index, for example for the default of -1.
    		if (newTrackIndex != episode.currentTrack) {
    			episode.playTrack(newTrackIndex);
    		}
    	} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
    		// The error is shown only while the screen is bound to the service.
    		if (episode.audioService != null) {
    			episode.showStatus(CacheStatus.ERROR);
    		}
    	}

	}

}
