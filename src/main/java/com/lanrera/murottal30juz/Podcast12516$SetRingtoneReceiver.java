package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class that receives broadcasts when the SetRingtoneService has set a ringtone
 * or couldn't set it.
 *
 */
public class Podcast12516$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Holds the activity, so it must be unregistered in onStop.
	 */
	final Podcast12516 activity;
	
	public Podcast12516$SetRingtoneReceiver(Podcast12516 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Both actions are recognized and no response is given to either.
		if ( "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			
		} else if ( "com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action) ) {
			
		}
	}
}
