/*
 * Applies the playlist manager service's results to the list screen. A loaded or expanded
 * playlist, read from the manager's shared current-playlist slot, replaces the screen's playlist
 * with repeat off and the screen's shuffle mode. It is then synced with the audio service, shown
 * in the list, and handed to the service unless the service holds another playlist. A failed load
 * falls back to expanding the playlist from the track arrays, and the end of an expansion, whether
 * it worked or not, hides the refresh spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12513$PlaylistManagerReceiver
    extends BroadcastReceiver
{
    final Podcast12513 activity;

    public Podcast12513$PlaylistManagerReceiver(final Podcast12513 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Hand the new playlist to the service only if it isn't playing
            // another playlist
            boolean shouldSetPlaylist = true;
            // The check runs against the old activity.playlist, before it is replaced below, so it
            // compares the service's playlist with what the screen showed until now.
            if (activity.audioService == null)
                shouldSetPlaylist = false;
            else if (activity.audioService.getPlaylist() != null &&
                !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                shouldSetPlaylist = false;
            // Repeat is reset to OFF on every load, whatever the repeat preference holds.
            RepeatMode repeatMode = RepeatMode.OFF;
            // Read before the playlist is replaced, so the new playlist inherits the old one's
            // shuffle mode.
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Podcast12513_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // When the service holds a matching playlist, syncServicePlaylist overrides the
                // shuffle mode set above with the service's own and selects the service's current
                // track; a service holding a different playlist is left alone.
                activity.syncServicePlaylist(activity.playlist);
                // Reusing the adapter keeps the scroll position
                activity.refreshListAdapter(activity.getListView());
                // Only the LOADED path saves here; expandPlaylist asks for the expanded playlist
                // to be saved through SAVE_AFTER_EXPANDING.
                activity.savePlaylistToFile();
                if (shouldSetPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                activity.invalidateOptionsMenu();
            }
        }
        else if ("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No stored playlist could be used, so it is built afresh. expandPlaylist turns on the
            // refresh spinner, which the EXPANDED broadcast or an ERROR_EXPANDING error turns off.
            activity.expandPlaylist();
        }
        else if ("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Hand the new playlist to the service only if it isn't playing
            // another playlist
            boolean shouldSetPlaylist = true;
            if (activity.audioService == null)
                shouldSetPlaylist = false;
            else if (activity.audioService.getPlaylist() != null &&
                !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                shouldSetPlaylist = false;
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Podcast12513_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                // Reusing the adapter keeps the scroll position
                activity.refreshListAdapter(activity.getListView());
                if (shouldSetPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                activity.invalidateOptionsMenu();
            }
            // Hidden even when getCurrentPlaylist returned null, so the spinner doesn't stay on
            // after an expansion ends.
            activity.hideRefreshIndicator();
        }
        else if ("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // Nothing to do
        }
        else if ("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String strStatus = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
            if (strStatus != null)
            {
                // valueOf throws IllegalArgumentException for a name the PlaylistStatus enum
                // doesn't have.
                PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                switch (status)
                {
                    // Only a failed expansion needs UI work; other errors leave the screen as it
                    // is.
                    case ERROR_EXPANDING:
                        activity.hideRefreshIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
