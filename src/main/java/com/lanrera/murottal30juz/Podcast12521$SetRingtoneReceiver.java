/*
 * Receives the set ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast list
 * screen, which registers it in onStart and unregisters it in onStop; both actions are matched and
 * cause no change.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for set ringtone service messages.
 */
public class Podcast12521$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast12521 activity;

    public Podcast12521$SetRingtoneReceiver(Podcast12521 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
