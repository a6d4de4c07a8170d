/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop; neither broadcast changes the screen or
 * shows a message.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives events from the SetRingtoneService.
 */ 
public class Podcast12537$SetRingtoneReceiver extends BroadcastReceiver
{
	final Podcast12537 activity;
	
	public Podcast12537$SetRingtoneReceiver(Podcast12537 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		String action = intent.getAction();
		
    	if (!"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) 
	 	{ 
    		"com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action);
	 	}
	}
}
