/*
 * Updates the Podcast12532 screen from the audio player's broadcasts, but only while the player's
 * playlist matches the screen's; broadcasts for any other playlist are dropped. A state change
 * redraws the list, a position update moves the seek bar and the elapsed-time label, and a player
 * error replaces the track title line.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12532$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The screen that registers this receiver in onStart and unregisters it in onStop.
     */
    final Podcast12532 activity;

    public Podcast12532$AudioServiceReceiver( Podcast12532 _activity ) {
        activity = _activity;
    }

	@Override
    public void onReceive( Context context, Intent intent ) {

		String action = intent.getAction();
        // isPlayingThisPlaylist also needs a bound service and a playlist. Until the player is
        // bound, every broadcast is ignored.
        if ( activity.isPlayingThisPlaylist() ) {
            if ( "com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals( action ) ) {
                String playerState = intent.getStringExtra( "com.lanrera.murottal30juz.extra.STATE" );
                int playerType = intent.getIntExtra( "com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0 );
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if ( listAdapter != null ) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ( "com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals( action ) ) {
                // seekBar is null from onStop until the next onStart, so positions are skipped
                // while the screen is stopped.
                if ( activity.seekBar != null ) {
                    int seekPosition = intent.getIntExtra( "com.lanrera.murottal30juz.extra.SEEK_POSITION", 0 );
                    // The bar's scale is the track's length, in milliseconds like the position.
                    if ( activity.audioService != null ) {
                        activity.seekBar.setMax( activity.audioService.getDuration() );
                    }
                    // The progress uses the same unit as the maximum. For example, position 90000
                    // with a duration of 180000 puts the thumb halfway.
                    activity.seekBar.setProgress( seekPosition );
                    // The label is looked up once and kept in the screen's field. onStop does not
                    // clear it, unlike the seek bar.
                    if ( activity.currentTimeView == null ) {
                        activity.currentTimeView = (TextView) activity.findViewById( R.id.time_current );
                    }
                    if ( activity.currentTimeView != null ) {
                        String timeString = TimeFormatter.formatMillis( seekPosition );
                        activity.currentTimeView.setText( timeString );
                    }
                }
            } else if ( "com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            } else if ( "com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if ( "com.lanrera.murottal30juz.broadcast.ERROR".equals( action ) ) {
                String errorString = intent.getStringExtra( "com.lanrera.murottal30juz.extra.ERROR_MESSAGE" );
                // showTrackTitle also stores the text as statusText, so the error is restored when
                // the screen is recreated.
                if ( errorString != null ) {
                    activity.showTrackTitle( errorString );
                }
            }
        }
    }
}
