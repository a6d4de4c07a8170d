/*
 * Mirrors the audio service's playback broadcasts on the list screen, but only while the service
 * plays from the same playlist the screen shows; any other broadcast is dropped before its action
 * is compared. State changes redraw the rows, position changes move the seek bar and the
 * current-time label, and errors replace the track title text.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12520$AudioServiceReceiver extends BroadcastReceiver {
  
  public Podcast12520$AudioServiceReceiver(Podcast12520 podcast) {
	  super();
	this.podcast = podcast;
  }

final Podcast12520 podcast;

@Override
public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if (podcast.isPlayingFromPlaylist()) {
  if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
	String state = 
	  intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
	int index = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",0);
	BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
	if (adapter!=null) {
	  adapter.notifyDataSetChanged();
	}
  }
  else
  if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
	// seekBar is null between onStop and the next onStart, so position updates are ignored then.
	if (podcast.seekBar!=null) {
	    int seekPosition = 
		  intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
	    // The bar's scale is the track's length, in milliseconds like the position.
	    if (podcast.audioService!=null)
	    	podcast.seekBar.setMax(podcast.audioService.getDuration());
	    podcast.seekBar.setProgress(seekPosition);
	    String timeText = TimeFormatter.formatMillis(seekPosition);
	    // The label is looked up once and then kept in the field.
	    if (podcast.timeCurrentView==null)
	    	podcast.timeCurrentView = 
	    		(TextView)podcast.findViewById(R.id.time_current);
	    if (podcast.timeCurrentView!=null)
		    podcast.timeCurrentView.setText(timeText);
		}
	}
	else
	if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	} else	if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
	} 
    else	if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
	    String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
	    // A broadcast without a message leaves the title unchanged.
	    if (errorMessage!=null) {
		  podcast.setTrackTitle(errorMessage);
	    }
	}
  }
}
}
