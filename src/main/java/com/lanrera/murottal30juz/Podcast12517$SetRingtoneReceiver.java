/*
 * Listens, for the podcast list screen it was built with, to the two broadcasts the ringtone
 * service sends, one after a sound is set and one on error, and tells them apart by action.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12517$SetRingtoneReceiver extends BroadcastReceiver {
final Podcast12517 podcast;

public Podcast12517$SetRingtoneReceiver(Podcast12517 podcast12517) {
        super();
        this.podcast = podcast12517;
    }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }

}
