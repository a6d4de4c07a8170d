/*
 * Turns the cache service's broadcasts into updates on the list screen it holds. Status changes
 * and a loaded cache file redraw the rows, and a loaded cache file also restarts the
 * TrackInfoTask, which can reopen a pending track-info lookup. A finished or already cached
 * download starts playback of that track only when its AUTOPLAY extra is true. Deletions and
 * errors are reported with toasts. The screen registers this receiver in onStart and unregisters
 * it in onStop, so it acts only while the screen is started.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12515.TrackInfoTask;

public class Podcast12515$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The list screen whose playlist, services, adapter and TrackInfoTask the branches below read
     * and replace.
     */
    final Podcast12515 activity;
    
    public Podcast12515$AudioCacheServiceReceiver(
            Podcast12515 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Podcast12515 audioListView = this.activity;
        String action = intent.getAction();
        // Redraws the rows so they pick up the new cache status; a screen without an adapter yet
        // skips this.
        if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra(
                    "com.lanrera.murottal30juz.extra.FROM_URI");
            // An empty or missing URI is ignored. indexOfUri gives -1 for a URI that is not in
            // this screen's playlist, and then nothing happens, so downloads for other playlists
            // do not start playback here.
            if (fromUri != null && fromUri.length() > 0) {
                int id = -1;
                if (activity.playlist != null) {
                    id = activity.playlist.indexOfUri(fromUri);
                }
                if (id != -1) {
                    boolean autoplay = intent.getBooleanExtra(
                            "com.lanrera.murottal30juz.extra.AUTOPLAY",
                            false);
                    // AUTOPLAY is false unless the download request set it, as the
                    // download-and-play context menu entry does.
                    if (autoplay) {
                        int trackNum = id;
                        // With the service not yet bound, the playlist is not handed over here.
                        // The PLAY intent still starts the service at TRACK_INDEX, and
                        // bindAudioService then binds it if no bind is done or pending.
                        if (activity.audioService != null) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.reset();
                            activity.audioService.setAutoStart(true);
                        }
                        Intent startService = new Intent("com.lanrera.murottal30juz.audio.action.PLAY",
                                null, activity, AudioService.class);
                        startService.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackNum);
                        startService.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
                                2);
                        activity.startService(startService);
                        activity.bindAudioService();
                    }
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra(
                    "com.lanrera.murottal30juz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                boolean inPlaylist = false;

                if (activity.playlist != null) {
                    if (activity.playlist.indexOfUri(fromUri) != -1) {
                        inPlaylist = true;
                    }
                }

                // Only a file belonging to this playlist is reported; deletions for other
                // playlists stay silent.
                if (inPlaylist) {
                    Toast.makeText(activity,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(
                    "com.lanrera.murottal30juz.extra.FILENAME");
            // Only the load of this screen's own cache file, queued by
            // AudioCacheServiceConnection, counts. Any TrackInfoTask still waiting is cancelled
            // first, so a pending track-info lookup is resumed at most once per load.
            if (filename != null &&
                    filename.equals(Podcast12515.CACHE_FILENAME)) {
                if (activity.infoTask != null) {
                    activity.infoTask.cancel(true);
                }
                activity.infoTask = new TrackInfoTask(activity);
                if (activity.infoTask != null) {
                    activity.infoTask.execute();
                }
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Nothing to do for a cancelled download
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
            // A null or empty message shows no toast.
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(audioListView, errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
