/*
 * Receives the ringtone service's success and error broadcasts while the podcast list screen is
 * started. The screen registers this receiver in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12531$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast12531 activity;
    
    public Podcast12531$SetRingtoneReceiver(Podcast12531 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
