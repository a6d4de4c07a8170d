package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Relays audio service broadcasts to the episode screen: state, position and track changes, plus
 * errors.
 */
public class Podcast12523_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12523_Episode episode;
	
	public Podcast12523_Episode$AudioServiceReceiver(Podcast12523_Episode episode) {
		super();

		// Set a reference to the episode
		this.episode = episode;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
	    	int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
            // A state is applied only for player type 2, with the playlist's current index equal
            // to the shown track and the item matching the playlist's current item. Any other state
            // resets the screen to a stopped look.
            if ((playerType == 2) && (this.episode.playlist != null) && (currentItem != null) && (this.episode.playlist.getCurrentIndex() == this.episode.currentTrackIndex) && AudioItem.isSame(currentItem, this.episode.playlist.getCurrentItem())) {
            	// The STATE extra must be the exact name of a PlayerState constant, or valueOf
            	// throws IllegalArgumentException.
            	this.episode.updatePlayerState(PlayerState.valueOf(stateString));
                if (PlayerState.valueOf(stateString) == PlayerState.Playing) {
                    // An episode has started playing, update the goto item
                	this.episode.updateGotoItemVisibility();
                }	
            }
            else {
	        	this.episode.resetProgress();
                this.episode.setPlayingButtons(false);
                this.episode.stopLoading();
            }
    	}
    	else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
        	// Playback position has changed, update UI
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
        	if (this.episode.isCurrentFile(uri)) {
                int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
                
            	if (this.episode.getSeekBar() != null) {
                	this.episode.seekBar.setProgress(position);
                	this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
            	}
            	
            	if (this.episode.cacheService != null) {
            		// The position is also stored in the cache, so it can be restored when the
            		// screen is reopened.
            		this.episode.cacheService.setProgress(uri, position);
            	}
        	}
    	}
    	else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	// Track name has changed, nothing to update
    	}
    	else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
    		// Track changed, load new track
            int trackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
            // Reloads only when the index actually changed.
            if (trackIndex != this.episode.currentTrackIndex) {
            	this.episode.loadTrack(trackIndex);
            }
    	}
    	else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
    		// Errors are shown only while the audio service is bound.
    		if (this.episode.audioService != null) {
        		this.episode.showStatus(CacheStatus.ERROR);
    		}
    	}
    }
}
