/*
 * Turns the player service's broadcasts into updates on the activity it was built with, but only
 * while that activity's playlist is the one the service holds. State changes redraw the list rows,
 * position ticks move the seek bar and the elapsed-time label, and errors replace the track title
 * text. The activity registers it in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A class that receives events from the AudioService.
 */ 
public class Podcast12537$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast12537 activity;
	
	public Podcast12537$AudioServiceReceiver(Podcast12537 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		String action = intent.getAction();
		
     	// Broadcasts about another playlist are dropped, since their position and state belong to
     	// tracks this list may not contain.
     	if (activity.isPlayingThisPlaylist())
     	{
    		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
	 	    {
		 	    	String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
		 	    	int playerType = intent.getIntExtra(
		 	    		"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 
		 	    		0);

		 	    	// Redraw the list.
		 	    	BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		 	    	if (adapter != null)
		 	    		adapter.notifyDataSetChanged();
	 	    }
    		else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
     		{
     			// The activity clears seekBar in onStop and looks it up again in onStart, so ticks
     			// arriving in between are skipped.
     			if (activity.seekBar != null)
     			{
		    		// A broadcast without the extra counts as position 0, which resets the bar and
		    		// shows zero time.
		    		int currentPosition = intent.getIntExtra(
		    			"com.lanrera.murottal30juz.extra.SEEK_POSITION", 
		    			0);
		    		// The bar's scale is the track's length, in milliseconds like the position.
		    		if (activity.audioService != null)
		    			activity.seekBar.setMax(activity.audioService.getDuration());
		    		activity.seekBar.setProgress(currentPosition);
		    		String currentTime = TimeFormatter.formatMillis(currentPosition);
	            	// The label is looked up once and kept; if the layout has no such view, each
	            	// tick looks again and only the bar moves.
	            	if (activity.currentTimeView == null)
	        			activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
		    		if (activity.currentTimeView != null)
		    		{
	    	    		activity.currentTimeView.setText(currentTime);
		    		}
     			}
     		}
    		else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
     		{
     		}
    		else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action))
     		{
     		}
    		else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
     		{
        	 	String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
        	 	// A null message leaves the title as it was; setTrackTitle also stores the text in
        	 	// statusText, which survives recreation.
        	 	if (errorMessage != null)
        	 		activity.setTrackTitle(errorMessage);
     		}
     	}
	}
}
