/*
 * Mirrors the audio service's playback broadcasts on the list screen, but only while the service
 * holds this screen's playlist. State changes redraw the rows, position updates move the seek bar
 * and the time text, and errors go to the status line.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12528$AudioServiceReceiver extends BroadcastReceiver
{
   final Podcast12528 activity;

   public Podcast12528$AudioServiceReceiver(Podcast12528 inActivity)
   {
      activity = inActivity;
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      // only react to broadcasts about this activity's playlist
      if (activity.isPlayingThisPlaylist())
      {
         if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
         {
             String stateExtra = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
             int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
             BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
             if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
         {
            // progressBar is null between onStop and the next onStart, so position updates are
            // dropped while the bar is not set.
            if (activity.progressBar != null)
            {
               int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
               // The bar's scale is the track's length, in milliseconds like the position.
               if (activity.audioService != null)
                  activity.progressBar.setMax(activity.audioService.getDuration());
               activity.progressBar.setProgress(position);
               String timeStr = TimeFormatter.formatMillis(position);
               activity.setCurrentTimeText(timeStr);
            }
         }
         else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
         {
            String msg = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
            // A null message leaves the status line as it was; an empty one clears it.
            if (msg != null)
               activity.setStatusText(msg);
         }
      }
   }
}
