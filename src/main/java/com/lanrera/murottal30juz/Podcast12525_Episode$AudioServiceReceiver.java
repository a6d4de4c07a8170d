/*
 * Handles the audio service's broadcasts for one Podcast12525_Episode activity: player state
 * changes, position ticks, track changes and errors. A state change applies only when it comes
 * from player type 2 and concerns the track shown. It then sets the play/pause buttons, starts or
 * stops the progress timer and picks the status label. A state change from anywhere else resets
 * the bar and shows play. Position broadcasts move the seek bar and are also stored in the cache
 * as the track's progress, which later plays use as their start point.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12525_Episode$AudioServiceReceiver extends BroadcastReceiver 
{      
	public Podcast12525_Episode$AudioServiceReceiver(Podcast12525_Episode e)
	{
		super();
		
		episode = e;
	}
	
	/**
	 * The activity whose views, timers and service references the branches drive.
	 */
	final Podcast12525_Episode episode;
	
  @Override
  public void onReceive(Context context, Intent intent) 
  {
	  String action = intent.getAction();
  
    if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
    {
  	  String stateString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
  	  // A missing type reads as 0, so such a broadcast always takes the reset branch.
  	  int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
  	  AudioItem item = (AudioItem)intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
  	  
  	  // Only player type 2 counts, and only when the playlist's current index is the shown track
  	  // and the reported item matches the playlist's current item. Any other state change resets the
  	  // bar and shows play.
  	  if (playerType == 2 && episode.playlist != null && item != null
  			  && episode.playlist.getCurrentIndex() == episode.currentTrack && AudioItem.isSame(item, episode.playlist.getCurrentItem()))  
	    	{
	    		// The state extra must be the exact name of a PlayerState constant for valueOf to
	    		// accept it.
	    		PlayerState state = PlayerState.valueOf(stateString);
	    		
	    		// Only Playing shows the pause button. Paused, Stopped and Preparing all show
	    		// play.
	    		episode.updateButtons(state == PlayerState.Playing);
	    		
	      	if (state == PlayerState.Playing)
	      	{
	      		episode.syncSeekBar();
	      		
	      		episode.startProgressTimer();
	      		
	      		// The cache status wins unless it is NONE. For example, a DOWNLOADED track keeps
	      		// showing DOWNLOADED while it plays, and only an unknown track shows PLAYING.
	      		CacheStatus status = episode.generateStatus(episode.getCurrentUri(), CacheStatus.PLAYING);
	      		
	      		episode.showStatus(status);
	      	}
	      	else if (state == PlayerState.Paused)
	      	{
	      		episode.stopProgressTimer();
	      		
	      		episode.showStatus(CacheStatus.PAUSED);
	      	}
	      	else if (state == PlayerState.Stopped)
	      	{
	      		// A stop moves the bar back to 0 and the time to 0:00 before the label is updated.
	      		episode.resetProgress();
	      		
	      		episode.stopProgressTimer();
	      		
	      		CacheStatus status = episode.generateStatus(episode.getCurrentUri(), CacheStatus.STOPPED);
	      		
	      		episode.showStatus(status);
	      	}
	      	else if (state == PlayerState.Preparing)
	      	{
	      		episode.startProgressTimer();
	      		
	      		if (episode.playlist != null)
		      	{
		      		AudioItem playItem;
		      		playItem = episode.playlist.getItem(episode.currentTrack);
		      		
		      		// Buffering is shown only for remote items that the cache cannot serve from a
		      		// local file.
		      		if (playItem != null && playItem.isRemote() && 
		      				(episode.audioCache == null || !episode.audioCache.hasFile(playItem.getUri())))
		      		{
		      			episode.showStatusText(episode.getString(R.string.buffering));
		      		}
		      	}
	      	}
	      	
	      	// Only a Playing state re-checks the "go to current track" menu entry.
	      	if (PlayerState.valueOf(stateString) == PlayerState.Playing)
					{
      			episode.updateMenuVisibility();
					}
	      }	
  	  else
  	  {
  		  // A state change for another player, playlist or track: the screen shows this track as
  		  // not playing.
  		  episode.resetProgress();
		      	episode.updateButtons(false);
		      	episode.stopProgressTimer();
  	  }
    }
    else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
    {
  	  String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
  	  
			if (episode.isCurrentFile(uri))
			{
				// A missing position reads as 0, which puts the bar at its start.
				int seekPos = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
    		
				// getSeekBar fills the seekBar field if needed, so the field is non-null when it
				// is used directly below.
				if (episode.getSeekBar() != null)
				{
					episode.seekBar.setProgress(seekPos);
						
						episode.setCurrentTime(TimeFormatter.formatMillis(seekPos));
				}
				
				if (episode.audioCache != null)
					episode.audioCache.setProgress(uri, seekPos);
			}
  	}
  	else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				
			}
    else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action))
    {
    		// A missing index reads as -1. The track is reloaded only when the index differs from
    		// the one shown.
    		int newTrackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
    		
    		if (newTrackIndex != episode.currentTrack)
    			episode.loadTrack(newTrackIndex);
    }
    else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
    {
  	  // The error label is shown only while the activity is bound to the audio service.
  	  if (episode.audioService != null)
    		episode.showStatus(CacheStatus.ERROR);
    }
  
  }
}
