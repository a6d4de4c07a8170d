package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AudioServiceReceiver is a BroadcastReceiver implementation for listening for status updates
 * from the AudioService.
 */
public class Podcast12518_Episode$AudioServiceReceiver extends BroadcastReceiver {
  /**
   * The episode activity whose views and fields these handlers update.
   */
  final Podcast12518_Episode episode;

  public Podcast12518_Episode$AudioServiceReceiver(Podcast12518_Episode episode) {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String intentAction = intent.getAction();

    if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(intentAction)) {
      // Handle state change in playback.
      String playerState = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
      int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
      AudioItem item = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
      // Only type-2 players count, and only when the playlist's current index is the displayed
      // track and the item matches the playlist's current item. Any other state change shows the
      // screen as not playing.
      if (playerType == 2 && episode.playlist != null && item != null
          && episode.playlist.getCurrentIndex() == episode.trackIndex && AudioItem.isSame(item, episode.playlist.getCurrentItem())) {
        // A missing STATE extra makes valueOf throw NullPointerException, and an unknown name
        // makes it throw IllegalArgumentException.
        PlayerState state = PlayerState.valueOf(playerState);
        episode.setPlayButtons(state == PlayerState.Playing);
        if (state == PlayerState.Playing) {
          episode.updateSeekBar();
          episode.stopProgressTimer();
          episode.showStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.PLAYING));
        } else if (state == PlayerState.Paused) {
          episode.stopProgressTimer();
          episode.showStatus(CacheStatus.PAUSED);
        } else if (state == PlayerState.Stopped) {
          episode.resetSeekBar();
          episode.stopProgressTimer();
          episode.showStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.STOPPED));
        } else if (state == PlayerState.Preparing) {
          episode.startProgressTimer();
          if (episode.playlist != null) {
            AudioItem playlistItem = episode.playlist.getItem(episode.trackIndex);
            if (playlistItem != null && playlistItem.isRemote()) {
              if (episode.cacheService == null || !episode.cacheService.hasFile(playlistItem.getUri())) {
                episode.setStatusMessage(episode.getString(R.string.buffering));
              }
            }
          }
        }
        if (PlayerState.valueOf(playerState) == PlayerState.Playing) {
          episode.updateGotoItem();
        }
      } else {
        episode.resetSeekBar();
        episode.setPlayButtons(false);
        episode.stopProgressTimer();
      }
    } else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(intentAction)) {
      // Handle changes in the current play position.
      String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
      if (episode.isCurrentUrl(file)) {
        // A missing position counts as 0. It is also stored in the cache, so restoreProgress can
        // resume from it later.
        int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
        if (episode.getSeekBar() != null) {
          episode.seekBar.setProgress(position);
          episode.setCurrentTime(TimeFormatter.formatMillis(position));
        }
        if (episode.cacheService != null) {
          episode.cacheService.setProgress(file, position);
        }
      }
    } else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
      // Nothing to update for a change of the now-playing text.
    } else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(intentAction)) {
      // Handle changes in the currently-playing track.
      int newIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
      // Reloads only when the index differs, which avoids redrawing the same track.
      if (newIndex != episode.trackIndex) {
        episode.loadTrack(newIndex);
      }
    } else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(intentAction)) {
      // Broadcast sent when an error occurs in the audio service.
      if (episode.audioService != null) {
        // Errors are shown only while the service is bound.
        episode.showStatus(CacheStatus.ERROR);
      }
    }
  }

}
