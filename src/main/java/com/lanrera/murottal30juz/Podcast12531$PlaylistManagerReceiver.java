/*
 * Reacts to the playlist manager service's answers for the podcast list screen. A loaded or
 * expanded playlist is taken from the manager's static current playlist. It replaces the screen's
 * playlist, gets repeat off and the screen's play order, is synchronized with the audio service
 * and redrawn. An answer that nothing could be loaded starts an expansion from the track
 * resources, and an expansion error stops the refresh spinner. The audio service follows the new
 * playlist only when it had none or was already playing this one.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12531$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast12531 activity;
    
    public Podcast12531$PlaylistManagerReceiver(Podcast12531 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // This must be worked out before the playlist field is replaced, because the
            // comparison needs the old playlist. It is true when the service is bound and holds
            // either no playlist or this same one.
            boolean followPlayback = this.activity.audioService != null &&
                (this.activity.audioService.getPlaylist() == null ||
                    this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            
            // Repeat starts off for each delivered playlist. The shuffle mode is read from the
            // playlist about to be replaced, or from the service, so the user's order carries
            // over.
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = this.activity.getPlayOrder();
            // The manager leaves its result in a static slot. Null means nothing usable came back,
            // and the screen keeps its old playlist.
            Playlist newPlaylist = Podcast12531_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                // Keeps the service's current track selected in the new list and copies over the
                // service's repeat mode.
                this.activity.synchronizeService(this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                // A load is followed by a save through the manager service. The expanded branch
                // below skips this step because expandPlaylist already asks the manager to save
                // after expanding.
                this.activity.savePlaylist();
                
                if(followPlayback)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.reset();
                }
                
                // The options menu is rebuilt so the go-to-current item and the share intent
                // reflect the new playlist.
                this.activity.invalidateOptionsMenu();
            }
        }
        else if("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved playlist could be loaded, so it is rebuilt from the track resources. That
            // answer comes back as PLAYLIST_EXPANDED.
            this.activity.expandPlaylist();
        }
        else if("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean followPlayback = this.activity.audioService != null &&
                (this.activity.audioService.getPlaylist() == null ||
                    this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = this.activity.getPlayOrder();
            Playlist newPlaylist = Podcast12531_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.synchronizeService(this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                
                if(followPlayback)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.reset();
                }
                
                this.activity.invalidateOptionsMenu();
            }

            // The spinner stops even when no playlist came back.
            this.activity.hideRefreshIndicator();
        }
        else if("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusName = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
            if(statusName != null)
            {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch(status)
                {
                    // Only an expansion error leaves anything to undo here, the refresh spinner.
                    // Other statuses are passed over.
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshIndicator();
                        break;
                        
                    default:
                        break;
                }
            }
        }
    }
}
