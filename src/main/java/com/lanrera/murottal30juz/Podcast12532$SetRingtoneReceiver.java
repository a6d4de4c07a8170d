/*
 * Receives the ringtone service's set and error broadcasts for the Podcast12532 screen; neither
 * outcome changes the screen.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12532$SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * The screen that registers this receiver in onStart and unregisters it in onStop.
     */
    final Podcast12532 activity;

    public Podcast12532$SetRingtoneReceiver( Podcast12532 _activity ) {
        activity = _activity;
    }

	@Override
    public void onReceive( Context context, Intent intent ) {
		String action = intent.getAction();

		if ( "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
        } else if ( "com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals( action ) ) {
        }
    }
}
