/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the list screen is
 * started. The screen registers it in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12529$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12529 podcast;

	public Podcast12529$SetRingtoneReceiver(Podcast12529 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override 
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (!"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action);
		}
	}
}
