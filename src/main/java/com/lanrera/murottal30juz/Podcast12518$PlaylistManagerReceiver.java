/*
 * Applies the playlist manager service's results to the podcast list screen. A loaded or expanded
 * playlist replaces the activity's playlist, taking the current play order and repeat OFF. It is
 * then synced to the audio service and rebound to the list adapter, and the options menu is
 * rebuilt. A loaded playlist is also saved back; an expanded one is not. A failed load starts an
 * expansion. The end of an expansion, or an expansion error, hides the refresh spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for getting notifications from {@link Podcast12518_PlaylistManager} broadcasts.
 */
public class Podcast12518$PlaylistManagerReceiver extends BroadcastReceiver {
  /** Containing activity. */
  final Podcast12518 podcast;

  /**
   * Creates a new broadcast receiver for {@link Podcast12518_PlaylistManager} broadcasts.
   *
   * @param podcastActivity The containing activity.
   */
  public Podcast12518$PlaylistManagerReceiver(Podcast12518 podcastActivity) {
    super();

    podcast = podcastActivity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final Podcast12518 podcast = this.podcast;
    String intentAction = intent.getAction();

    if ("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
      // Worked out before the playlist is replaced, so it compares the service against the old
      // playlist: true when the service has no playlist or the same one.
      boolean audioServicePlaying = (podcast.audioService != null) &&
        ((podcast.audioService.getPlaylist() == null) ||
         podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
      // syncAudioServicePlaylist later replaces this with the service's repeat mode when the
      // service already holds a playlist.
      RepeatMode repeatMode = RepeatMode.OFF;
      // Read before the swap, so the new playlist keeps the old one's shuffle mode; see
      // getPlayOrder.
      ShuffleMode playOrder = podcast.getPlayOrder();
      // The manager hands its result over through a static slot; null leaves the screen unchanged.
      Playlist newPlaylist = Podcast12518_PlaylistManager.getCurrentPlaylist();

      if (newPlaylist != null) {
        podcast.playlist = newPlaylist;
        podcast.playlist.setRepeatMode(repeatMode);
        podcast.playlist.setShuffleMode(playOrder);
        podcast.syncAudioServicePlaylist(podcast.playlist);
        podcast.updateListAdapter(podcast.getListView());
        // Writes the loaded playlist back to the JSON file through the manager.
        podcast.savePlaylist();

        // The service, already bound to the old playlist or to none, is moved to the new one.
        if (audioServicePlaying) {
          podcast.audioService.setPlaylist(podcast.playlist);
          podcast.audioService.reset();
        }

        // Lets onPrepareOptionsMenu recheck the "current track" item against the new playlist.
        podcast.invalidateOptionsMenu();
      }
    }
    else if ("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
      // Rebuilds the playlist from the resource arrays; the result arrives as PLAYLIST_EXPANDED.
      podcast.expandPlaylist();
    }
    else if ("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
      boolean audioServicePlaying = (podcast.audioService != null) &&
        ((podcast.audioService.getPlaylist() == null) ||
         podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
      RepeatMode repeatMode = RepeatMode.OFF;
      ShuffleMode playOrder = podcast.getPlayOrder();
      Playlist newPlaylist = Podcast12518_PlaylistManager.getCurrentPlaylist();

      if (newPlaylist != null) {
        podcast.playlist = newPlaylist;
        podcast.playlist.setRepeatMode(repeatMode);
        podcast.playlist.setShuffleMode(playOrder);
        podcast.syncAudioServicePlaylist(podcast.playlist);
        podcast.updateListAdapter(podcast.getListView());

        if (audioServicePlaying) {
          podcast.audioService.setPlaylist(podcast.playlist);
          podcast.audioService.reset();
        }

        podcast.invalidateOptionsMenu();
      }

      // Runs even when no playlist came back, so the spinner never stays up.
      podcast.hideRefreshProgress();
    }
    else if ("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
    }
    else if ("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
      String errorStatus = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");

      if (errorStatus != null) {
        // valueOf throws IllegalArgumentException on a status name the enum lacks.
        PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

        switch (status) {
        // Only an expansion error ends the refresh spinner; other error statuses leave the screen
        // as it is.
        case ERROR_EXPANDING:
          podcast.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
