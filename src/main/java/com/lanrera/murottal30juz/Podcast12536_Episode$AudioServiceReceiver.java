/*
 * Mirrors the audio service's playback on the episode screen. STATE_CHANGED drives the buttons,
 * status, ticker and seek bar only when it comes from player type 2 and the playlist's current
 * item is the shown track; any other state change resets the progress display to stopped.
 * POSITION_CHANGED moves the seek bar and saves the position in the cache, TRACK_CHANGED switches
 * the shown track, and ERROR sets the error status while the service is bound.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12536_Episode$AudioServiceReceiver
  extends BroadcastReceiver
{
  final Podcast12536_Episode episode;
  
  public Podcast12536_Episode$AudioServiceReceiver(Podcast12536_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
    {
      String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
      int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
      AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
      // Only follow the state when it belongs to the track shown here
      if ((playerType == 2) && (episode.playlist != null) && (currentItem != null) && (episode.playlist.getCurrentIndex() == episode.currentTrack) && (AudioItem.isSame(currentItem, episode.playlist.getCurrentItem())))
      {
        // Enum.valueOf throws NullPointerException if the STATE extra is missing and
        // IllegalArgumentException if it is not a PlayerState name.
        PlayerState playerState = PlayerState.valueOf(state);
        episode.updateButtons(playerState == PlayerState.Playing);
        if (playerState == PlayerState.Playing)
        {
          episode.syncPlaybackUi();
          episode.startTicker();
          // resolveState keeps any status the cache holds for the uri, such as DOWNLOADED, and
          // falls back to PLAYING only when the cache reports NONE or is unbound.
          CacheStatus cacheStatus = episode.resolveState(episode.getCurrentUri(), CacheStatus.PLAYING);
          episode.setStatus(cacheStatus);
        }
        else if (playerState == PlayerState.Paused)
        {
          episode.stopTicker();
          episode.setStatus(CacheStatus.PAUSED);
        }
        else if (playerState == PlayerState.Stopped)
        {
          // A stop puts the seek bar and time back to 0:00.
          episode.resetProgressUi();
          episode.startTicker();
          episode.setStatus(episode.resolveState(episode.getCurrentUri(), CacheStatus.STOPPED));
        }
        else if (playerState == PlayerState.Preparing)
        {
          episode.startTicker();
          if (episode.playlist != null)
          {
            AudioItem item = episode.playlist.getItem(episode.currentTrack);
            // An uncached downloadable track that is still preparing is being streamed, so the
            // status reads buffering.
            if ((item != null) && (item.isDownloadable()) && ((episode.audioCache == null) || (!episode.audioCache.hasFile(item.getUri())))) {
              episode.setStatusText(episode.getString(R.string.buffering));
            }
          }
        }
        if (PlayerState.valueOf(state) == PlayerState.Playing) {
          // Refreshes whether the go-to-current-track item is shown, now that playback has
          // started.
          episode.updateGotoMenuItem();
        }
      }
      else
      {
        // The state belongs to another player or track, so this screen shows its own track as not
        // playing.
        episode.resetProgressUi();
        episode.updateButtons(false);
        episode.startTicker();
      }
    }
    else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
    {
      String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
      // isCurrentTrack rejects a null or empty FILE extra.
      if (episode.isCurrentTrack(uri))
      {
        int seekPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
        if (episode.getSeekBar() != null)
        {
          episode.seekBar.setProgress(seekPosition);
          episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        }
        if (episode.audioCache != null) {
          // The stored position is what restoreSavedProgress and later plays start from.
          episode.audioCache.setProgress(uri, seekPosition);
        }
      }
    }
    else if (!"com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    {
      if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action))
      {
        int trackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
        // A missing extra gives -1; showTrack returns without change when the playlist has no item
        // at that index.
        if (trackIndex != episode.currentTrack) {
          episode.showTrack(trackIndex);
        }
      }
      else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
      {
        // The error status is set only while the audio service is bound.
        if (episode.audioService != null) {
          episode.setStatus(CacheStatus.ERROR);
        }
      }
    }
  }
}
