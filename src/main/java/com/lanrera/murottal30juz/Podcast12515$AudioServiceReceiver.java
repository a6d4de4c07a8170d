/*
 * Keeps the list screen in step with the audio service's broadcasts, but only while the service is
 * playing this screen's playlist; while the service plays another playlist, or is unbound, every
 * broadcast is ignored. A state change redraws the rows. A position change moves the seek bar and
 * the elapsed-time label. An error message replaces the track title text through setStatusText.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12515$AudioServiceReceiver extends
        BroadcastReceiver {
    final Podcast12515 activity;
    
    public Podcast12515$AudioServiceReceiver(
            Podcast12515 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist is false while audioService is null or holds a different playlist, so
        // every branch below is skipped then.
        boolean isPlaylist = activity.isPlayingPlaylist();
        if (isPlaylist) {
            if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String state = intent
                        .getStringExtra("com.lanrera.murottal30juz.extra.STATE");
                int mode = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
                        0);

                // Refresh the list to show the new state
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // A screen without a seek bar skips the whole position update, including the time
                // label.
                if (activity.seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.lanrera.murottal30juz.extra.SEEK_POSITION",
                            0);
                    // The bar's scale is the track's length, in milliseconds like the position.
                    if (activity.audioService != null) {
                        activity.seekBar.setMax(activity.audioService.getDuration());
                    }
                    // The same millisecond value drives both the bar and the label; for example a
                    // position of 65000 sets progress 65000 and is formatted by
                    // TimeFormatter.formatMillis for the label.
                    activity.seekBar.setProgress(pos);
                    String buffer = TimeFormatter
                            .formatMillis(pos);
                    // The label is looked up once and then kept in the screen's field.
                    if (activity.timeCurrentView == null) {
                        activity.timeCurrentView = (TextView) activity
                                .findViewById(R.id.time_current);
                    }
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView
                                .setText(buffer);
                    }
                }
            }
            else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Nothing to update here
            }
            else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to update here
            }
            else if ("com.lanrera.murottal30juz.broadcast.ERROR"
                    .equals(action)) {
                String error = intent
                        .getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
                // A null message leaves the current status text in place.
                if (error != null) {
                    activity.setStatusText(error);
                }
            }
        }
    }
}
