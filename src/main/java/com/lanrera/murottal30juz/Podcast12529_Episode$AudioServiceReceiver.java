package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Implements a broadcast receiver to track the state of audio media that is playing */
public class Podcast12529_Episode$AudioServiceReceiver extends BroadcastReceiver 
{
  /** The activity */
  final Podcast12529_Episode episode;
  
  /**
   * Creates a new audio service receiver for an activity
   * @param episode the activity to update when audio states change
   */
  public Podcast12529_Episode$AudioServiceReceiver(Podcast12529_Episode episode) {
      super();
      
      this.episode = episode;
  }
  
  @Override 
  public void onReceive(Context context, Intent intent) { 
      // check for broadcasted messages
      String action = intent.getAction();
      
      if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
	     	  String stateName = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
	     	  // Missing or unknown state names drop the broadcast.
	     	  PlayerState state = parseState(stateName);
	     	  if (state == null) {
	     		  return;
	     	  }
		  	  // A state counts only for player type 2 when the player's current item is the track
		  	  // shown. Any other state resets this screen to the not-playing display.
		  	  int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
		   	  AudioItem currentItem = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
		   	  
		   	  // only process the state if it is for this player and the current track
		   	  if ((playerType == 2) && (episode.playlist != null) && (currentItem != null) &&
		   			  (episode.playlist.getCurrentIndex() == episode.currentTrack) &&
		   			  AudioItem.isSame(currentItem, episode.playlist.getCurrentItem())) {
		   		  
		   		  episode.updatePlayButtons(state == PlayerState.Playing);
		   		  
		   		  // Matches the player-state block in loadTrack; keep both in step.
		   		  if (state == PlayerState.Playing) {
		   			  episode.updateSeekBar();
		   			  
		   			  episode.startTimer();
		   			  
		   			  // show the playing status unless the file has another status
		   			  episode.updateStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.PLAYING));
		   			  
		   		  } else if (state == PlayerState.Paused) {
		   			  episode.stopTimer();
		   			  episode.updateStatus(CacheStatus.PAUSED);
		   		  } else if (state == PlayerState.Stopped) {
		   			  episode.resetProgress();
		   			  episode.stopTimer();
		   			  
		   			  // show the stopped status unless the file has another status
		   			  episode.updateStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.STOPPED));
		   			  
		   		  } else if (state == PlayerState.Preparing) {						
		   			  episode.startTimer();
		   			  
		   			  if (episode.playlist != null) {
		   				  AudioItem nextItem = episode.playlist.getItem(episode.currentTrack);
		   				  if ((nextItem != null) && nextItem.isDownloadable()) {
		   					  // show buffering unless the file is already cached
		   					  if ((episode.audioCacheService == null) || (!episode.audioCacheService.hasFile(nextItem.getUri()))) {
		   						  episode.setStatusText(episode.getString(R.string.buffering));
		   					  }
		   				  }
		   			  }
		   		  }
		   		  
		   		  // The goto current track item is refreshed only when playback starts.
		   		  if (state == PlayerState.Playing) {
		   			  episode.updateMenuVisibility();
		   		  }
		   	  } else {
		   		  // reset the progress and timer
		   		  episode.resetProgress();
		   		  episode.updatePlayButtons(false);
		   		  episode.stopTimer();
		   	  }
		   	  
      } else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
    	  // update the seek bar position for the broadcasted track
   			String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
   			if (episode.isCurrentTrack(file)) {
   				// The position is in milliseconds. It is also stored in the cache so the shown
   				// track can resume from there.
   				int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);

   				if (episode.getSeekBar() != null) {
   					// update the progress 
   					episode.seekBar.setProgress(position);

   					episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
   				}
   				
   				// update the progress on the cache service
   				if (episode.audioCacheService != null) {
   					episode.audioCacheService.setProgress(file, position);
   				}
   			}
      } else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    	  
      } else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
    	  // -1 when the extra is missing. A track equal to currentTrack is not reloaded.
    	  int track = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
    	  
    	  // load the new track if it differs from the current one
    	  if (track != episode.currentTrack) {
    		episode.loadTrack(track);
    	  }
      
      } else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {    	
          // Errors are shown only while the audio service is bound.
          if (episode.audioService != null) {
              // display the error
              episode.updateStatus(CacheStatus.ERROR);
          }
      }
  }

  /** Converts a state name to a player state, or null if the name is not a known state */
  private static PlayerState parseState(String stateName) {
      // Returns null for a missing or unknown name so the caller can drop the broadcast.
      if (stateName == null) {
          return null;
      }
      try {
          return PlayerState.valueOf(stateName);
      } catch (IllegalArgumentException e) {
          return null;
      }
  }
}
