/*
 * Receives the ringtone service's result broadcasts for the track list screen; both the set and
 * the error action are matched, and neither branch changes the screen.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12535$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12535 activity;
	
	public Podcast12535$SetRingtoneReceiver(Podcast12535 activity) {
		this.activity = activity;
	}
	
	@Override
	public void
	onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
		} else if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action)) {
			
		}
	}
	
}
