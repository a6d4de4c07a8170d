/*
 * Reacts to the audio cache service's broadcasts on behalf of the list screen passed in. Status
 * changes and a loaded cache file for this screen redraw the rows. A finished or already-cached
 * download of a listed track starts it playing when the broadcast asks for auto-play. Deleting a
 * listed track shows a notice, and an error message is shown as a toast. Each branch reads the
 * screen's playlist and service fields directly, and those can be null while the services are
 * unbound.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12528$AudioCacheServiceReceiver extends BroadcastReceiver
{
   final Podcast12528 activity;
         
   public Podcast12528$AudioCacheServiceReceiver(Podcast12528 inActivity)
   {
      activity = inActivity;
   }
   
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
         // There is no adapter until refreshList first runs, for instance while the playlist
         // manager is still loading, so the redraw is skipped then.
         BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
      else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
         )
      {
         String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
         if (uri != null && uri.length() > 0)
         {
            // auto-play if the file was saved by download-and-play
            int index = -1;
            // indexOfUri gives -1 for a URI outside this playlist, and a null playlist leaves -1,
            // so downloads belonging to other lists never start playback here.
            if (activity.playlist != null)
               index = activity.playlist.indexOfUri(uri);
            // A plain download, with AUTOPLAY absent or false, changes nothing in this branch.
            if (index != -1 && intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false))
            {
               if (activity.audioService != null)
               {
                  // The bound service is given this list and reset before the PLAY intent, so the
                  // index in that intent refers to this screen's tracks.
                  activity.audioService.setPlaylist(activity.playlist);
                  activity.audioService.reset();
                  activity.audioService.setAutoStart(true);
               }
               // The PLAY intent is sent whether or not the service is bound; connectAudioService
               // then binds it, unless a bind is already done or pending.
               Intent play = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, activity, AudioService.class);
               play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
               play.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
               activity.startService(play);
               activity.connectAudioService();
            }
         }
      }
      else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
      {
         String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
         if (uri != null && uri.length() > 0)
         {
         if (activity.playlist != null)
         {
            final int index = activity.playlist.indexOfUri(uri);
            if (index != -1)
               Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
         }
         }
      }
      else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
      {
         String path = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
         // LOADED for any other file name is ignored. For this screen's file, startCacheLoad
         // replaces any running CacheLoadTask before the rows redraw.
         if (path != null && path.equals("Podcast12528_cache.dat"))
         {
            activity.startCacheLoad();
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
      else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
      {
         String msg = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
         if (msg != null && msg.length() > 0)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
      }
   }
}
