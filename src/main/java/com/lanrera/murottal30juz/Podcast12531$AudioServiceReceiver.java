/*
 * Follows the audio service's broadcasts for the podcast list screen, but only while the service
 * plays this screen's playlist. State changes redraw the rows, position ticks move the seek bar
 * and the elapsed-time text, and an error message replaces the track title. The seek bar is found
 * in onStart and cleared in onStop, so position ticks change nothing while it is null.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12531$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast12531 activity;
    
    public Podcast12531$AudioServiceReceiver(Podcast12531 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {            
        String action = intent.getAction();
        
        // This is false while the service is unbound or no playlist is loaded, so broadcasts that
        // come before the bind completes, or that concern another playlist, are dropped.
        if(this.activity.isPlayingThisPlaylist())
        {              
            if("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
                int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
                
                // Rows draw the player state, so each state change redraws the list.
                BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
                if(listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                if(this.activity.seekBar != null)
                {
                    // The position is in milliseconds, and a broadcast without it moves the bar to
                    // 0.
                    int trackPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
                    // The bar's scale is the track's length, in milliseconds like the position.
                    if(this.activity.audioService != null)
                        this.activity.seekBar.setMax(this.activity.audioService.getDuration());
                    this.activity.seekBar.setProgress(trackPosition);
                    
                    // The time view is looked up on the first tick and kept in the activity, so
                    // later ticks skip findViewById.
                    String time = TimeFormatter.formatMillis(trackPosition);
                    if(this.activity.timeCurrentView == null)
                        this.activity.timeCurrentView = (TextView)this.activity.findViewById(R.id.time_current);
                    if(this.activity.timeCurrentView != null)
                        this.activity.timeCurrentView.setText(time);
                }
            }
            else if("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
            {
                // The message replaces the title line and is kept in statusText, which
                // onSaveInstanceState stores so the message returns after recreation.
                String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
                if(message != null)
                    this.activity.showTrackTitle(message);
            }
        }
    }
}
