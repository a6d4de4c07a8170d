/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the list screen, which
 * onStart registers and onStop unregisters; each action is matched by its full string, and neither
 * branch changes the screen.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12528$SetRingtoneReceiver extends BroadcastReceiver
{
   final Podcast12528 activity;
         
   public Podcast12528$SetRingtoneReceiver(Podcast12528 inActivity)
   {
      activity = inActivity;
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action))
      {
      }
   }
}
