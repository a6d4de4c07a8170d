package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Broadcast receiver for getting notifications from {@link AudioService} broadcasts.
 */
public class Podcast12518$AudioServiceReceiver extends BroadcastReceiver {
  /** Containing activity. */
  final Podcast12518 podcast;

  /**
   * Creates a new broadcast receiver for {@link AudioService} broadcasts.
   *
   * @param podcastActivity The containing activity.
   */
  public Podcast12518$AudioServiceReceiver(Podcast12518 podcastActivity) {
    super();

    podcast = podcastActivity;
  }

  /**
   * Handles AudioService broadcasts only while registered, between onStart and onStop.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String intentAction = intent.getAction();

    // If we aren't playing our track list in the audio service, ignore UI update commands.
    if (podcast.isPlayingThisPlaylist()) {
      if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(intentAction)) {
        String stateString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
        int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);

        // Refresh the list so the track rows show the new state.

        BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(intentAction)) {
        // Position updates need the seek bar, which onStop clears. The time view is looked up
        // lazily and shows the same position formatted.
        if (podcast.progressSeekBar != null) {
          int seekPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
          // The bar's scale is the track's length, in milliseconds like the position.
          if (podcast.audioService != null)
            podcast.progressSeekBar.setMax(podcast.audioService.getDuration());
          podcast.progressSeekBar.setProgress(seekPosition);

          if (podcast.currentTimeView == null) {
            podcast.currentTimeView = (TextView)podcast.findViewById(R.id.time_current);
          }
          if (podcast.currentTimeView != null) {
            podcast.currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
          }
        }
      }
      else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
      }
      else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(intentAction)) {
      }
      else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(intentAction)) {
        // Any non-null error message, even an empty one, replaces the status text.
        String errorMessage =
          intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          podcast.setStatusText(errorMessage);
        }
      }
    }
  }
}
