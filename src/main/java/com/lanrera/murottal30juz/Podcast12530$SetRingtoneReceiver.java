/*
 * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the list screen is
 * started. It matches both by action name and leaves the screen unchanged for either.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12530$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast12530 activity;

	public Podcast12530$SetRingtoneReceiver(final Podcast12530 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
