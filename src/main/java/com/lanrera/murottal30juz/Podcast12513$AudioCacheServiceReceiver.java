/*
 * Reacts to the audio cache service's broadcasts for the Podcast12513 list screen, which registers
 * this receiver in onStart and unregisters it in onStop. Status changes redraw the rows. A
 * finished or already cached download whose URI is in the screen's playlist starts that track when
 * the request asked for autoplay. Deleting a listed track shows a toast, and a cache error message
 * is shown as a toast. Loading this screen's cache file restarts any pending track-info lookup.
 * Every value it reads or changes lives in the activity's package-visible fields.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12513.TrackInfoLoader;

public class Podcast12513$AudioCacheServiceReceiver
    extends BroadcastReceiver
{
    final Podcast12513 activity;

    public Podcast12513$AudioCacheServiceReceiver(final Podcast12513 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final Podcast12513 activity = this.activity;
        String action = intent.getAction();
        if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // Change the overlay in the list
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String uri =
                intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            // A missing or empty URI can't be matched to a track, so the broadcast is ignored.
            if (uri != null && uri.length() > 0)
            {
                // -1 is the "not in this playlist" value that indexOfUri is checked against, so a
                // null playlist is handled like a URI that isn't listed.
                int trackIndex = -1;
                if (activity.playlist != null)
                    trackIndex = activity.playlist.indexOfUri(uri);
                if (trackIndex != -1)
                {
                    boolean autoplay =
                        intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                    // The autoplay extra defaults to false, so a plain download stops here with
                    // nothing more to do.
                    if (autoplay)
                    {
                        // A bound service gets this playlist and autostart before the PLAY intent,
                        // so the index found in the screen's playlist refers to the playlist the
                        // service now holds. An unbound service is started by the intent alone and
                        // bound right after.
                        if (activity.audioService != null)
                        {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.reset();
                            activity.audioService.setAutoStart(true);
                        }
                        Intent start = new Intent(
                            "com.lanrera.murottal30juz.audio.action.PLAY",
                            null,
                            activity,
                            AudioService.class
                        );
                        start.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
                        // Same player type value that bindPlayerService and the play button send.
                        start.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                        activity.startService(start);
                        // bindPlayerService returns without binding when serviceBound or
                        // bindPending is already set, so calling it after every autoplay start
                        // binds at most once.
                        activity.bindPlayerService();
                    }
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
        {
            String uri =
                intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (uri != null && uri.length() > 0)
            {
                boolean inPlaylist = false;
                if (activity.playlist != null)
                    inPlaylist = activity.playlist.indexOfUri(uri) != -1;

                // Deletions of URIs outside this playlist are silent.
                if (inPlaylist)
                {
                    Toast.makeText(
                        activity,
                        R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG
                    )
                        .show();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename =
                intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
            if (filename != null)
            {
                // Only this screen's cache file counts here, the one AudioCacheConnection queues
                // with queueLoad; LOADED broadcasts for other files are ignored.
                if (filename.equals("Podcast12513_cache.dat"))
                {
                    // A running loader is cancelled before a new one replaces it, so infoTask
                    // never refers to more than one loader.
                    if (activity.infoTask != null)
                        activity.infoTask.cancel(true);
                    activity.infoTask = new TrackInfoLoader(activity);
                    if (activity.infoTask != null)
                        activity.infoTask.execute();

                    // Change the overlay in the list
                    BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
        {
            String error =
                intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
            // Null or empty messages are dropped rather than showing a blank toast.
            if (error != null && error.length() > 0)
            {
                Toast.makeText(
                    activity,
                    error,
                    Toast.LENGTH_LONG
                )
                    .show();
            }
        }
    }
}
