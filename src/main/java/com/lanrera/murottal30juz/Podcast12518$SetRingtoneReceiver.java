package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for getting notifications from {@link SetRingtoneService} broadcasts.
 */
public class Podcast12518$SetRingtoneReceiver extends BroadcastReceiver {
  /** Containing activity. */
  final Podcast12518 podcast;

  /**
   * Creates a new broadcast receiver for {@link SetRingtoneService} broadcasts.
   *
   * @param podcastActivity The containing activity.
   */
  public Podcast12518$SetRingtoneReceiver(Podcast12518 podcastActivity) {
    super();

    podcast = podcastActivity;
  }

  /**
   * Receives the two SetRingtoneService actions registered in onStart. Neither one changes any
   * activity state in this handler.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String intentAction = intent.getAction();

    if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
    }
    else if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(intentAction)) {
    }
  }
}
