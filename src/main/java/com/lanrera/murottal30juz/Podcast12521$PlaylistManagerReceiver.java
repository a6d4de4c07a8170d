/*
 * Applies the playlist manager service's results to the podcast list screen. When a saved playlist
 * loads or the track resources finish expanding, it takes the manager's current playlist, forces
 * repeat OFF while keeping the screen's shuffle order, passes it to the player and rebuilds the
 * list. A playlist that failed to load falls back to expanding, and the end of an expansion,
 * successful or failed, stops the refresh spinner. After a load the playlist is saved again; after
 * an expansion it is not, because expandPlaylist already asks the manager to save.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for playlist manager service messages.
 */
public class Podcast12521$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast12521 activity;

    public Podcast12521$PlaylistManagerReceiver(Podcast12521 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            AudioService audioService = activity.audioService;
            // Computed before the screen's playlist is replaced, so the extra set-and-reset below
            // happens only when the player had no playlist or was holding the screen's old one.
            boolean isOldCurrentNeedUpdate = audioService != null &&
                    (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Repeat always restarts OFF for a freshly loaded playlist, whatever was saved; the
            // shuffle order comes from the screen's old playlist, else the player, else
            // SEQUENTIAL.
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getPlaybackOrder();
            Playlist newPlaylist = Podcast12521_PlaylistManager
                    .getCurrentPlaylist();
            // A null current playlist leaves the screen, the player and the menu as they were.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // updateServicePlaylist hands the playlist over only when the player has none or
                // holds an equivalent one; setupList then restores the saved scroll position.
                activity.updateServicePlaylist(activity.playlist);
                activity.setupList(activity.getListView());
                activity.savePlaylist();
                if (isOldCurrentNeedUpdate) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                activity.invalidateOptionsMenu();
            }
        } else if ("com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A saved playlist that could not be loaded is rebuilt by expanding the bundled track
            // resources, and the answer returns to this receiver.
            activity.expandPlaylist();
        } else if ("com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            AudioService audioService = activity.audioService;
            boolean isOldCurrentNeedUpdate = audioService != null &&
                    (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getPlaybackOrder();
            Playlist newPlaylist = Podcast12521_PlaylistManager
                    .getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.updateServicePlaylist(activity.playlist);
                activity.setupList(activity.getListView());
                if (isOldCurrentNeedUpdate) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                activity.invalidateOptionsMenu();
            }
            // The spinner stops even when no playlist came back, so a failed expansion does not
            // leave it running.
            activity.hideRefreshProgress();
        } else if ("com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent
                    .getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                PlaylistStatus status = PlaylistStatus
                        .valueOf(statusString);
                switch (status) {
                    // Only a failed expansion stops the spinner started by expandPlaylist; other
                    // error statuses change nothing here.
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
