/*
 * Turns broadcasts from the audio cache service into updates on the episode screen it was built
 * with. LOADED is matched on the cache file name. Every other branch acts only when the URI in its
 * extra equals the screen's current track URL, so news about other tracks is dropped. Every branch
 * that matches calls updateMenuItems, so the download, cancel and delete entries follow the new
 * cache state. DOWNLOADED or ALREADY_IN_CACHE with the autoplay flag set also records PLAYING in
 * the cache and starts playback through the screen's startAudioService.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * AudioCacheServiceReceiver is a BroadcastReceiver implementation for listening for status updates
 * from the AudioCacheService.
 */
public class Podcast12518_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
 /**
  * The screen whose fields and views this receiver reads and writes directly, set once in the
  * constructor.
  */
 final Podcast12518_Episode episode;

  public Podcast12518_Episode$AudioCacheServiceReceiver(Podcast12518_Episode episode) {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null action matches none of the literal equals checks below, so such an intent is ignored.
    final String intentAction = intent.getAction();

    if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(intentAction)) {
      // Broadcast sent when the audio cache has loaded the specified disk file.
      String cacheFileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
      // This is the file name the cache connection asks the service to load on connect, so a
      // LOADED for any other file leaves the menu as it is.
      if (cacheFileName != null && cacheFileName.equals(Podcast12518_Episode.AUDIO_FILENAME)) {
        episode.updateMenuItems();
      }
    } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
      // Broadcast sent when the audio cache begins downloading the specified file.
      String audioItem = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      // An empty or missing URI is skipped before the comparison, because getCurrentUrl returns an
      // empty string when no track is shown and would otherwise match it.
      if (audioItem != null && audioItem.length() > 0) {
        if (audioItem.equals(episode.getCurrentUrl())) {
          episode.updateMenuItems();
        }
      }
    } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
        || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
      // Broadcast sent when the audio cache has finished downloading the specified file.
      String audioItem = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if (audioItem != null && audioItem.length() > 0) {
        if (audioItem.equals(episode.getCurrentUrl())) {
          // The progress bar is looked up lazily and kept in the screen's field, so it can be
          // hidden here even if no progress broadcast ever found it.
          if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
          }
          if (episode.downloadProgress != null) {
            episode.downloadProgress.setVisibility(View.GONE);
          }
          episode.updateMenuItems();
          // A missing AUTOPLAY extra counts as false, so a plain download only updates status and
          // menus.
          boolean autoplay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
          if (autoplay) {
            // The play intent is built here but sent only at the end, after the track index and
            // player type extras are added.
            Intent startIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
            episode.showStatus(CacheStatus.PLAYING);
            // The cache status is stored only while the cache service is bound and a playlist is
            // loaded.
            if (audioItem != null && episode.cacheService != null && episode.playlist != null) {
              // -1 stands for an unbound audio service, or one on another track. Then only the status is stored and saved
              // progress is left untouched.
              int position = (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.trackIndex))) ? episode.audioService.getPosition() : -1;
              // For example, if the bound player is on this track at 42000 ms, the cache gets
              // PLAYING together with progress 42000; with position -1 only the status changes.
              if (position != -1) {
                episode.cacheService.setItemProgressStatus(audioItem, position, CacheStatus.PLAYING);
              } else {
                episode.cacheService.setItemStatus(audioItem, CacheStatus.PLAYING);
              }
            }
            startIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.trackIndex);
            startIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
            episode.startAudioService(startIntent);
          } else {
            // Without autoplay the same bookkeeping runs with DOWNLOADED, so a player already on
            // this track keeps its position in the cache.
            episode.showStatus(CacheStatus.DOWNLOADED);
            if (audioItem != null && episode.cacheService != null && episode.playlist != null) {
              int position = (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.trackIndex))) ? episode.audioService.getPosition() : -1;
              if (position != -1) {
                episode.cacheService.setItemProgressStatus(audioItem, position, CacheStatus.DOWNLOADED);
              } else {
                episode.cacheService.setItemStatus(audioItem, CacheStatus.DOWNLOADED);
              }
            }
          }
        }
      }
    } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(intentAction)) {
      // Broadcast sent when the audio cache deletes the specified file.
      String audioItem = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if (audioItem != null && audioItem.length() > 0) {
        if (audioItem.equals(episode.getCurrentUrl())) {
          // The deleted message replaces whatever status text was showing.
          episode.setStatusMessage(context.getString(R.string.status_deleted));
          if (episode.handler != null) {
            // The reset runnable, given this receiver, runs 4500 ms later on the screen's handler.
            episode.handler.postDelayed(new Podcast12518_StatusResetRunnable(this), 4500);
          }
          // The toast uses the screen as its context and the receiver's context only for string
          // lookup.
          Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          episode.updateMenuItems();
        }
      }
    } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
      // Broadcast sent when a download is cancelled.
      String audioItem = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if (audioItem != null && audioItem.length() > 0) {
        if (audioItem.equals(episode.getCurrentUrl())) {
          episode.showStatus(CacheStatus.CANCELLED);
          episode.updateMenuItems();
        }
      }
    } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(intentAction)) {
      // Broadcast sent when an error occurs in the download service.
      String audioItem = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if (audioItem != null && audioItem.length() > 0) {
        if (audioItem.equals(episode.getCurrentUrl())) {
          String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            // A non-empty message from the service is formatted into the error string; a missing
            // or empty one falls back to the generic ERROR label.
            episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            episode.showStatus(CacheStatus.ERROR);
          }
          episode.updateMenuItems();
        }
      }
    } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
      // Broadcast action to indicate that the status of a cached file change.
      String audioItem = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
      // This action carries its file in the FILE extra, not FROM_URI.
      if (audioItem != null && audioItem.length() > 0) {
        if (audioItem.equals(episode.getCurrentUrl())) {
          String statusName = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
          if (statusName != null) {
            // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
            // constant, so the sender must pass an exact constant name such as PLAYING.
            CacheStatus status = CacheStatus.valueOf(statusName);
            episode.showStatus(status);
            episode.updateMenuItems();
          }
        }
      }
    }
  }

}
