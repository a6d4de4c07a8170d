/*
 * Applies the playlist manager's results to the list screen. A loaded or expanded playlist is
 * taken from the manager's static current playlist and gets repeat off and the screen's shuffle
 * mode. It is then shown and handed to the audio service if the service is bound and holds no
 * playlist or the same one. A loaded one is also saved back. When nothing was loaded the screen
 * asks for an expansion, and an expansion or its error hides the refresh spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12528$PlaylistManagerReceiver extends BroadcastReceiver
{
   final Podcast12528 activity;
         
   public Podcast12528$PlaylistManagerReceiver(Podcast12528 inActivity)
   {
      activity = inActivity;
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
         // Decided before the screen's playlist is replaced, because isSamePlaylist compares
         // against the old list; true only when the service is bound and holds either no playlist
         // or this screen's.
         boolean playlistLoaded = activity.audioService != null && 
         (activity.audioService.getPlaylist() == null || 
         activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
         RepeatMode repeatMode = RepeatMode.OFF;
         ShuffleMode shuffleMode = activity.getShuffleMode();
         // The result comes through the manager's static current playlist, not the intent; null
         // leaves the screen untouched.
         Playlist newList = Podcast12528_PlaylistManager.getCurrentPlaylist();
         if (newList != null)
         {
            activity.playlist = newList;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);

            activity.applyPlaylist(activity.playlist);
            activity.refreshList(activity.getListView());
            activity.savePlaylist();
            if (playlistLoaded)
            {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.reset();
            }

            activity.invalidateOptionsMenu();
         }
      }
      else if ("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         activity.expandPlaylist();
      else if ("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
         boolean playlistLoaded = activity.audioService != null && (activity.audioService.getPlaylist() == null || 
         activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
         RepeatMode repeatMode = RepeatMode.OFF;
         ShuffleMode shuffleMode = activity.getShuffleMode();
         Playlist newList = Podcast12528_PlaylistManager.getCurrentPlaylist();
         if (newList != null)
         {
            activity.playlist = newList;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);

            activity.applyPlaylist(activity.playlist);
            activity.refreshList(activity.getListView());
            
            if (playlistLoaded)
            {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.reset();
            }
            
            activity.invalidateOptionsMenu();
         }
         // Hidden whether or not a playlist came back, so the spinner stops when the expansion
         // ends.
         activity.hideRefreshProgress();
      }
      else if ("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.ERROR".equals(action))
      {
         String state = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
         if (state != null)
         {
            // valueOf throws IllegalArgumentException for a name PlaylistStatus lacks; only
            // ERROR_EXPANDING has an effect here.
            final PlaylistStatus status = PlaylistStatus.valueOf(state);
            switch (status)
            {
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
