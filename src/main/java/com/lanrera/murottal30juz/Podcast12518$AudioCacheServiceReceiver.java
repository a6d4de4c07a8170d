/*
 * Turns audio-cache broadcasts into updates on the podcast list screen. Status changes and the
 * loading of this screen's own cache file redraw the list rows, and the cache load also starts a
 * fresh CacheLoadTask. A download that finishes, or is already cached, with AUTOPLAY set hands the
 * playlist to the audio service and plays that track. Deleting a file of a track in this playlist
 * shows a toast, and error broadcasts show their message. The receiver reads and writes the
 * activity's playlist, audioService and cacheLoadTask fields directly; it is registered in onStart
 * and unregistered in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12518.CacheLoadTask;

/**
 * Broadcast receiver for getting notifications from {@link AudioCacheService} broadcasts.
 */
public class Podcast12518$AudioCacheServiceReceiver extends BroadcastReceiver {
  /** Containing activity. */
  final Podcast12518 podcast;

  /**
   * Creates a new broadcast receiver for {@link AudioCacheService} broadcasts.
   *
   * @param podcastActivity The containing activity.
   */
  public Podcast12518$AudioCacheServiceReceiver(Podcast12518 podcastActivity) {
    super();

    podcast = podcastActivity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final Podcast12518 podcast = this.podcast;

    String intentAction = intent.getAction();
    if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
      // We've got a change in the cache item's status.
      BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
      // The adapter is null until the playlist has first been put in the list, so early broadcasts
      // are skipped.
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
        "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
      // A missing or empty FROM_URI names no track, so the broadcast is ignored.
      String trackUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if ((trackUri != null) && (trackUri.length() > 0)) {
        int playlistPos = -1;
        if (podcast.playlist != null) {
          // A URI outside this screen's playlist gives -1, so downloads started from other screens
          // never play here.
          playlistPos = podcast.playlist.indexOfUri(trackUri);
        }

        // AUTOPLAY defaults to false, so a plain download is only reported through STATUS_CHANGE
        // redraws.
        if ((playlistPos != -1) &&
            intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false)) {
          // Play the newly downloaded file.

          if (podcast.audioService != null) {
            // When bound, the service is switched to this playlist and set to start on its own
            // before the PLAY intent arrives.
            podcast.audioService.setPlaylist(podcast.playlist);
            podcast.audioService.reset();
            podcast.audioService.setAutoStart(true);
          }

          // The intent also reaches an unbound service, since startService creates it;
          // bindAudioService then binds unless a bind is done or pending.
          Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, podcast, AudioService.class);
          i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", playlistPos);
          i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

          podcast.startService(i);
          podcast.bindAudioService();
        }
      }
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(intentAction)) {
      String trackUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if ((trackUri != null) && (trackUri.length() > 0)) {
        // Only deletions of this playlist's tracks are shown.
        if ((podcast.playlist != null) && (podcast.playlist.indexOfUri(trackUri) != -1)) {
          Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(intentAction)) {
      String fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
      // Other cache files are ignored. Only this activity's cache file starts CacheLoadTask,
      // which onStop cancels.
      if ((fileName != null) && fileName.equals("Podcast12518_cache.dat")) {
        // cancel(true) stops the previous task, and a new instance is made because an AsyncTask
        // can run only once.
        if (podcast.cacheLoadTask != null)
          podcast.cacheLoadTask.cancel(true);
        podcast.cacheLoadTask = new CacheLoadTask(podcast);
        if (podcast.cacheLoadTask != null) {
          podcast.cacheLoadTask.execute();
        }

        BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(intentAction)) {
      // An empty or missing message shows nothing.
      String errorMessage =
        intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

      if ((errorMessage != null) && (errorMessage.length() > 0)) {
        Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
      }
    }
  }
}
