/*
 * Handles the cache service's broadcasts for the podcast list screen, which registers this
 * receiver in onStart and unregisters it in onStop. A status change redraws the rows. A finished
 * or already-cached download of a track in the screen's playlist can start that track when the
 * request asked for autoplay. Deleting such a track's file shows a toast. Once the screen's own
 * cache file has loaded, a track-info lookup left pending by a recreation resumes and the rows
 * redraw. Errors that carry a message are toasted. All work goes through the activity's
 * package-visible fields, on the main thread where registered receivers run.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12531.PendingMetadataFetchTask;

public class Podcast12531$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose list, playlist and services this receiver reads and drives. The reference
     * is strong, so the receiver must be unregistered before the screen goes away, as onStop does.
     */
    final Podcast12531 activity;
    
    public Podcast12531$AudioCacheServiceReceiver(Podcast12531 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // Rows draw each track's cache status, so any status change redraws the visible rows.
            // The adapter stays null until the playlist has been shown, and the check skips the
            // redraw then.
            BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
            if(listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
        else if("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // The broadcast is matched to a track only by this URI, so a missing or empty URI ends
            // the handling.
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
                // A result of -1, when the URI belongs to another playlist or no playlist is
                // loaded yet, makes the broadcast do nothing here.
                int trackIndex = this.activity.playlist != null ? this.activity.playlist.indexOfUri(fromUri) : -1;
                if(trackIndex != -1)
                {
                    // The screen's download-and-play intent sets AUTOPLAY to true, and its plain
                    // download sets it to false. A false value leaves the row update to the
                    // STATUS_CHANGE broadcast.
                    boolean autoPlay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                    if(autoPlay)
                    {
                        // The service is pointed at this playlist and reset, with auto-start on,
                        // before the PLAY intent arrives. Without this step, the track index below
                        // would be read against whatever list the service held before.
                        if(this.activity.audioService != null)
                        {
                            this.activity.audioService.setPlaylist(this.activity.playlist);
                            this.activity.audioService.reset();
                            this.activity.audioService.setAutoStart(true);
                        }
                        
                        // PLAY goes out through startService even when the service is not bound
                        // yet. startAudioService then binds, so the screen's service field is
                        // filled once the connection arrives.
                        Intent playTrackIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.activity,
                            AudioService.class);
                        playTrackIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
                        playTrackIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                        this.activity.startService(playTrackIntent);
                        this.activity.startAudioService();
                    }
                }
            }
        }
        else if("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
                // The toast only appears when the deleted file belongs to a track in this screen's
                // playlist.
                if(this.activity.playlist != null && this.activity.playlist.indexOfUri(fromUri) != -1)
                    Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();                    
            }
        }
        else if("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
            // The filename tells which cache file finished loading. Only this screen's file, the
            // one CacheServiceConnection queues after binding, is acted on.
            if(filename != null && filename.equals("Podcast12531_cache.dat"))
            {
                // The cache has now been read, so a lookup restored from saved state can go on.
                // The task reopens the progress dialog that starts it.
                this.activity.metadataTask = new PendingMetadataFetchTask(this.activity);
                if(this.activity.metadataTask != null)
                    this.activity.metadataTask.execute();
                
                BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
                if(listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }
        else if("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
        {
        }
        else if("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
        {
            // An error without text shows nothing.
            String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
            if(message != null && message.length() > 0)
                Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
