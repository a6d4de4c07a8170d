/*
 * Listens, while the list screen is started, for the ringtone service's RINGTONE_SET and ERROR
 * broadcasts; it reads only the action and leaves the screen's state as it is.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12523$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12523 activity;
	
	public Podcast12523$SetRingtoneReceiver(Podcast12523 podcast) {
		activity = podcast;
	}
	
	@Override
	public void onReceive( Context context, Intent intent ) {
		String action = intent.getAction();
		if( !"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			"com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals( action );
		}
	}
}
