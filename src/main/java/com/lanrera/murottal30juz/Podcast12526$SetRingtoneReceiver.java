/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the Podcast12526 screen it
 * holds, which registers it in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12526$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12526 podcast;
	
	public Podcast12526$SetRingtoneReceiver(Podcast12526 podcast) {
	    this.podcast = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action)) {
		}
	}
	
}
