/*
 * Reacts to the audio cache service's broadcasts for the podcast list screen, which registers it
 * in onStart and unregisters it in onStop. Status changes, and the LOADED broadcast for this
 * screen's own cache file, redraw the list rows. A finished or already cached download that asked
 * for autoplay hands the screen's playlist to the player and starts the matching track. Deletions
 * and errors become toasts. It works only through the screen's package-visible fields such as
 * playlist, audioService and trackInfoTask.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12521.TrackInfoTask;

/**
 * Receiver for AudioCacheService broadcast intents.
 */
public class Podcast12521$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The list screen whose fields and methods every handled broadcast reads or changes; set once
     * by the constructor.
     */
    final Podcast12521 activity;

    public Podcast12521$AudioCacheServiceReceiver(Podcast12521 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The adapter exists only after setupList has run, for example not while an expandable
            // playlist is still loading, so a null adapter simply skips the redraw.
            BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
            if (baseAdapter != null)
                baseAdapter.notifyDataSetChanged();
        } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String from_uri = intent
                    .getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            // An absent or empty URI cannot match any track, so the broadcast is ignored.
            if (from_uri != null && from_uri.length() > 0) {
                // With no playlist the index is forced to -1, the value the code treats as a URI
                // that is not in the playlist, so nothing plays.
                int index = activity.playlist != null ?
                        activity.playlist.indexOfUri(from_uri) : -1;
                // Only downloads flagged AUTOPLAY start playback; when a download is started by
                // intent, the download-and-play context item sends true and the plain download
                // item sends false.
                if (index != -1 && intent.getBooleanExtra(
                        "com.lanrera.murottal30juz.extra.AUTOPLAY", false)) {
                    // Start or resume play
                    if (activity.audioService != null) {
                        // The bound player, if any, is given this screen's playlist and reset with
                        // auto start before the PLAY intent, so TRACK_INDEX is read against this
                        // playlist.
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.reset();
                        activity.audioService.setAutoStart(true);
                    }
                    Intent playIntent = new Intent(
                            "com.lanrera.murottal30juz.audio.action.PLAY",
                            null, activity, AudioService.class);
                    playIntent.putExtra(
                            "com.lanrera.murottal30juz.extra.TRACK_INDEX",
                            index);
                    playIntent.putExtra(
                            "com.lanrera.murottal30juz.extra.PLAYER_TYPE",
                            2);
                    // The PLAY intent is sent even when no player is bound; bindAudioService then
                    // binds unless a bind is already done or pending.
                    activity.startService(playIntent);
                    activity.bindAudioService();
                }
            }
        } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
            String from_uri = intent
                    .getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (from_uri != null && from_uri.length() > 0) {
                if (activity.playlist != null) {
                    int index = activity.playlist.indexOfUri(from_uri);
                    if (index != -1) {
                        Toast.makeText(activity, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent
                    .getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
            // Only the LOADED broadcast for the file that CacheConnection queues restarts the
            // track info task; other loaded files are ignored.
            if (fileName != null &&
                    fileName.equals("Podcast12521_cache.dat")) {
                // Fetch metadata file
                if (activity.trackInfoTask != null)
                    activity.trackInfoTask.cancel(true);
                activity.trackInfoTask = new TrackInfoTask(
                        activity);
                if (activity.trackInfoTask != null) {
                    activity.trackInfoTask.execute();
                }
                BaseAdapter baseAdapter = (BaseAdapter) activity
                        .getListAdapter();
                if (baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();
            }
        } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent
                    .getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                // Null or empty messages are dropped, so no blank toast appears.
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

}
