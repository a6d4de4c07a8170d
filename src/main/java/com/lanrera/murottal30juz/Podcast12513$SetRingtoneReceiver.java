/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the list screen, which
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12513$SetRingtoneReceiver
    extends BroadcastReceiver
{
    final Podcast12513 activity;

    public Podcast12513$SetRingtoneReceiver(final Podcast12513 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Both broadcasts are received but not acted upon
        String action = intent.getAction();
        if (!"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action);
    }
}
