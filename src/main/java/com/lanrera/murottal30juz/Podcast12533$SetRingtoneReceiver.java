/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the list screen, which
 * registers it in onStart and unregisters it in onStop; it only compares the action and changes
 * nothing on the screen.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12533$SetRingtoneReceiver extends BroadcastReceiver
{
	final Podcast12533 activity;

	public Podcast12533$SetRingtoneReceiver(Podcast12533 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action);
		}
	}
}
