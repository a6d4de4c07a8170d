/*
 * Turns broadcasts from the audio cache service into updates on the episode screen it was built
 * for. Each action reads a uri extra (for LOADED, a file name) and acts only when it names the
 * screen's current track, so broadcasts about other tracks are ignored. The receiver reads and
 * writes the episode's fields directly (progress bar, cache, playlist, handler) and calls its
 * status and menu methods. The screen registers it in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12536_Episode.EpisodeStatusResetRunnable;

public class Podcast12536_Episode$AudioCacheServiceReceiver
  extends BroadcastReceiver
{
  /**
   * The screen whose views and fields every broadcast updates; EpisodeStatusResetRunnable later
   * reads it through this field.
   */
  final Podcast12536_Episode episode;
  
  public Podcast12536_Episode$AudioCacheServiceReceiver(Podcast12536_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
    {
      // LOADED carries a file name instead of a uri, and only this screen's own cache file
      // triggers a menu refresh.
      String fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
      if ((fileName != null) && (fileName.equals("Podcast12536_cache.dat"))) {
        episode.updateDownloadMenus();
      }
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action))
    {
      String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      // getCurrentUri returns "" when there is no playlist or item, so an empty or missing extra
      // can never count as the current track.
      if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri())))
      {
        episode.updateDownloadMenus();
      }
    }
    else if (("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
    {
      // DOWNLOADED and ALREADY_IN_CACHE are handled alike, because in both cases the file is now
      // in the cache.
      String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri())))
      {
        // Hide the progress bar
        if (episode.downloadProgress == null) {
          // The bar is looked up once and kept in the episode field, where FileDownloaderReceiver
          // also finds it.
          episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateDownloadMenus();
        // AUTOPLAY is true for download-and-play requests, so the finished track starts playing
        // from the cache.
        if (intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false))
        {
          Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
          episode.setStatus(CacheStatus.PLAYING);
          if ((uri != null) && (episode.audioCache != null) && (episode.playlist != null))
          {
            int progress;
            // The service position is used only when the service's current item is this screen's
            // track; otherwise a position from another track would be stored against this uri.
            if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
              progress = episode.audioService.getPosition();
            } else {
              progress = -1;
            }
            // -1 means no service position is available for this track, so only the status is stored.
            if (progress != -1) {
              episode.audioCache.setItemProgressStatus(uri, progress, CacheStatus.PLAYING);
            } else {
              episode.audioCache.setItemStatus(uri, CacheStatus.PLAYING);
            }
          }
          playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.currentTrack);
          // Player type 2 is the value AudioServiceReceiver requires before it follows a state
          // change.
          playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
          // Starts the service and binds it if not yet bound; if it is already bound, the playback
          // UI is synced at once.
          episode.startAndBindService(playIntent);
          // Returning here keeps the DOWNLOADED status below from replacing PLAYING.
          return;
        }
        // Without autoplay, the same position rule stores DOWNLOADED instead of PLAYING.
        episode.setStatus(CacheStatus.DOWNLOADED);
        if ((uri != null) && (episode.audioCache != null) && (episode.playlist != null))
        {
          int progress;
          if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
            progress = episode.audioService.getPosition();
          } else {
            progress = -1;
          }
          if (progress != -1) {
            episode.audioCache.setItemProgressStatus(uri, progress, CacheStatus.DOWNLOADED);
          } else {
            episode.audioCache.setItemStatus(uri, CacheStatus.DOWNLOADED);
          }
        }
      }
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
    {
      String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri())))
      {
        episode.setStatusText(context.getString(R.string.status_deleted));
        if (episode.handler != null) {
          // The deleted text stays for 4500 ms, and then EpisodeStatusResetRunnable replaces it
          // with the cache's current status for the track.
          episode.handler.postDelayed(new EpisodeStatusResetRunnable(this), 4500L);
        }
        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
    {
      String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri())))
      {
        episode.setStatus(CacheStatus.CANCELLED);
        episode.updateDownloadMenus();
      }
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
    {
      String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri())))
      {
        // A non-empty message is shown through the error_message format string; with no message,
        // the generic ERROR label is shown.
        String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
        if ((errorMessage != null) && (errorMessage.length() > 0))
        {
          String statusText = context.getString(R.string.error_message, errorMessage);
          episode.setStatusText(statusText);
        }
        else
        {
          episode.setStatus(CacheStatus.ERROR);
        }
        episode.updateDownloadMenus();
      }
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    {
      // STATUS_CHANGE names the track in the FILE extra, not FROM_URI.
      String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri())))
      {
        String statusString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
        if (statusString != null)
        {
          // valueOf needs the exact name of a CacheStatus constant; any other string throws
          // IllegalArgumentException out of onReceive.
          CacheStatus status = CacheStatus.valueOf(statusString);
          episode.setStatus(status);
          episode.updateDownloadMenus();
        }
      }
    }
  }
}
