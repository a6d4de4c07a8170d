/*
 * Follows the audio service's playback broadcasts for the podcast list screen. It acts only while
 * the service holds the screen's own playlist, as isPlayingPlaylist reports, and drops broadcasts
 * about any other list. State changes redraw the rows. Position changes move the seek bar and the
 * current-time text. An error's message replaces the track title.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12517$AudioServiceReceiver extends BroadcastReceiver {
final Podcast12517 podcast;

public Podcast12517$AudioServiceReceiver(Podcast12517 podcast12517) {
        super();
        this.podcast = podcast12517;
    }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The playlist check comes before the action, so a state or position from another list
            // never moves this screen's bar or rows.
            if (podcast.isPlayingPlaylist()) {
                if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String newState =
                        intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");

                    int playerType =
                        intent.getIntExtra(
                            "com.lanrera.murottal30juz.extra.PLAYER_TYPE",
                            0
                        );

                    BaseAdapter baseAdapter = (BaseAdapter) podcast.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }

                else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Current position has changed
                    if (podcast.seekBar != null) {
                        // The position defaults to 0 when the extra is absent; for example, 83000
                        // sets the bar's progress to 83000 and the time text to
                        // TimeFormatter.formatMillis(83000).
                        int currentPos =
                            intent.getIntExtra(
                                "com.lanrera.murottal30juz.extra.SEEK_POSITION",
                                0
                            );
                        // The bar's scale is the track's length, in milliseconds like the position.
                        if (podcast.audioService != null) {
                            // The maximum is set again on each position update, so the range
                            // follows the track the service is on; with no bound service the
                            // previous maximum is kept.
                            podcast.seekBar.setMax(podcast.audioService.getDuration());
                        }
                        podcast.seekBar.setProgress(currentPos);

                        podcast.setCurrentTimeText(TimeFormatter.formatMillis(currentPos));
                    }
                }

                else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to do
                }

                else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }

                else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                        intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        // setTrackTitle also stores the text in statusText, so the error stays
                        // visible after the screen is recreated.
                        podcast.setTrackTitle(errorMessage);
                    }
                }
            }
        }

}
