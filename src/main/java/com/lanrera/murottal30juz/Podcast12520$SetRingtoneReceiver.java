/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the list
 * screen, which registers one instance in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12520$SetRingtoneReceiver extends BroadcastReceiver {
  
  public Podcast12520$SetRingtoneReceiver(Podcast12520 podcast) {
	  super();
	this.podcast = podcast;
  }

final Podcast12520 podcast;

@Override
public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
  }
  else
  if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action)) {
  }
}
}
