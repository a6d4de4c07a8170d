/*
 * Mirrors the player service's broadcasts onto the podcast list screen, but only while the player
 * holds a playlist equivalent to the screen's, so broadcasts about other playlists are ignored.
 * State changes redraw the rows, position changes move the seek bar and the elapsed time text, and
 * errors replace the title line. The screen registers it in onStart and unregisters it in onStop,
 * where it also clears seekBar.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Receiver for AudioService broadcast intents.
 */
public class Podcast12521$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The list screen whose views and fields each broadcast updates; set once by the constructor.
     */
    final Podcast12521 activity;

    public Podcast12521$AudioServiceReceiver(Podcast12521 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingCurrentPlaylist is false while no player is bound or no playlist is loaded, and
        // then every broadcast is dropped.
        if (activity.isPlayingCurrentPlaylist()) {
            if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.lanrera.murottal30juz.extra.STATE");
                int player = intent
                        .getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
                BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
                if (baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();
            } else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until onStart looks it up again, so position
                // updates are skipped in between.
                if (activity.seekBar != null) {
                    int pos = intent
                            .getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
                    // The bar's scale is the track's length, in milliseconds like the position.
                    if (activity.audioService != null)
                        activity.seekBar.setMax(activity.audioService.getDuration());
                    activity.seekBar.setProgress(pos);
                    // The time view is looked up on first use and kept in the screen's field; a
                    // layout without time_current leaves it null and only the text update is
                    // skipped.
                    if (activity.currentTimeView == null)
                        activity.currentTimeView = (TextView) activity
                                .findViewById(R.id.time_current);
                    if (activity.currentTimeView != null)
                        activity.currentTimeView.setText(TimeFormatter
                                .formatMillis(pos));
                }
            } else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The message, even an empty one, also becomes statusText, which is saved with
                    // the instance state and shown again by onCreate.
                    activity.setTitleText(errorMessage);
                }
            }
        }
    }
}
