/*
 * Hears the ringtone service's outcome broadcasts while the list screen is started; neither the
 * success broadcast nor the error broadcast changes anything on the screen.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12515$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast12515 activity;
    
    public Podcast12515$SetRingtoneReceiver(
            Podcast12515 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do once the sound is set
        }
        else if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
