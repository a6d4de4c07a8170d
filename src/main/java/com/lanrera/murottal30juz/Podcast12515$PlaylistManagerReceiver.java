/*
 * Applies the playlist manager's results to the list screen. A loaded or expanded playlist becomes
 * the screen's playlist, gets repeat OFF and the screen's shuffle mode, is synced to the audio
 * service and shown in the list. A missing or stale saved file starts an expansion from the
 * bundled resources instead. The refresh spinner that expansion started is hidden when the
 * expansion finishes or fails.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12515$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast12515 activity;
    
    public Podcast12515$PlaylistManagerReceiver(
            Podcast12515 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean setPlaylist = true;
            // Evaluates as audioService == null || (holds a playlist && that playlist differs from
            // the screen's). So the playlist is handed over again below only when the service is
            // bound and either holds none or holds the one this screen had before the replacement.
            // Example: the service is playing another screen's playlist, so setPlaylist stays
            // false and that playback is left alone.
            if (activity.audioService == null ||
                    activity.audioService.getPlaylist() != null &&
                    !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                setPlaylist = false;
            }
            RepeatMode repeat = RepeatMode.OFF;
            // Read before activity.playlist is replaced, so the shuffle mode carries over from the
            // screen's previous playlist, or else from the service, or else SEQUENTIAL.
            ShuffleMode shuffle = activity.getShuffleMode();
            // The manager hands its result through this static holder, not through the broadcast;
            // a null result leaves the screen unchanged.
            Playlist playlist = Podcast12515_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setShuffleMode(shuffle);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // Only the load path saves here; the expand path asked the manager to save with
                // SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (setPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                // Rebuilds the options menu, whose current-track item depends on the playlist.
                activity.invalidateOptionsMenu();
            }
        }
        else if ("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file: the playlist is built from the resource arrays, which ends in
            // PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        }
        else if ("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean setPlaylist = true;
            if (activity.audioService == null ||
                    activity.audioService.getPlaylist() != null &&
                    !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                setPlaylist = false;
            }
            RepeatMode repeat = RepeatMode.OFF;
            ShuffleMode shuffle = activity.getShuffleMode();
            Playlist playlist = Podcast12515_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setShuffleMode(shuffle);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if (setPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                activity.invalidateOptionsMenu();
            }

            // Hidden even when no playlist came back, so the spinner does not outlive the
            // expansion.
            activity.hideRefreshProgress();
        }
        else if ("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            /* do nothing */
        }
        else if ("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra(
                    "com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Only ERROR_EXPANDING is acted on, to stop the spinner that
                // expandPlaylist started.
                PlaylistStatus status = PlaylistStatus
                        .valueOf(statusString);
                switch (status) {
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
