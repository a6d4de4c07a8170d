/*
 * Copies the audio service's broadcasts onto the list screen, but only while the service plays the
 * screen's own playlist, so broadcasts about another playlist leave the screen untouched. A state
 * change redraws the rows, a position change moves the seek bar and the elapsed-time label, and an
 * error text replaces the track title.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12513$AudioServiceReceiver
    extends BroadcastReceiver
{
    final Podcast12513 activity;

    public Podcast12513$AudioServiceReceiver(final Podcast12513 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final Podcast12513 activity = this.activity;
        String action = intent.getAction();
        // False while the service is unbound or the screen has no playlist, so every branch below
        // is skipped in those cases.
        if (activity.isPlayingThisPlaylist())
        {
            if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
                int playerType =
                    intent.getIntExtra(
                        "com.lanrera.murottal30juz.extra.PLAYER_TYPE",
                        0
                    );
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek bar and time view
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra(
                        "com.lanrera.murottal30juz.extra.SEEK_POSITION",
                        0
                    );
                    // The bar's scale is the track's length, in milliseconds like the position.
                    if (activity.audioService != null)
                        activity.seekBar.setMax(activity.audioService.getDuration());
                    // The position extra defaults to 0, so a broadcast without it puts the bar
                    // back at the start.
                    activity.seekBar.setProgress(position);
                    // The label is looked up the first time a position arrives and then reused.
                    if (activity.currentTimeView == null)
                    {
                        activity.currentTimeView = (TextView)activity.findViewById(
                            R.id.time_current
                        );
                    }
                    if (activity.currentTimeView != null)
                        activity.currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra(
                    "com.lanrera.murottal30juz.extra.ERROR_MESSAGE"
                );
                // A null error leaves the current title in place.
                if (error != null)
                    activity.showTrackTitle(error);
            }
        }
    }
}
