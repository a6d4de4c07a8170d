/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for the list screen, which
 * registers it in onStart and drops it in onStop. onReceive reads the action and changes nothing
 * on the screen.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12534$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast12534 activity;

	public Podcast12534$SetRingtoneReceiver(Podcast12534 owner) {
		this.activity = owner;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Neither broadcast is shown to the user.
		if (!"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
			"com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action);
		}
	}
}
