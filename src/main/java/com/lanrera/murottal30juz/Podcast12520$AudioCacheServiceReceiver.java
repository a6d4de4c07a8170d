/*
 * Turns the audio cache service's broadcasts into updates on the list screen it was built with.
 * Status changes and the loading of this screen's cache file redraw the rows. A finished or
 * already cached download of a listed track starts playing it when the request asked for autoplay.
 * Deletions of listed tracks and error messages are toasted. It reads and writes the screen's
 * package-level fields directly, and the screen registers it in onStart and unregisters it in
 * onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12520.CacheLoadTask;

public class Podcast12520$AudioCacheServiceReceiver extends BroadcastReceiver {
  
  public Podcast12520$AudioCacheServiceReceiver(Podcast12520 podcast) {
	  super();
	this.podcast = podcast;
  }

final Podcast12520 podcast;

@Override
public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    // The adapter is null until updateListAdapter installs one, so a broadcast that arrives
    // earlier only skips the redraw.
    BaseAdapter wrapper = (BaseAdapter)podcast.getListAdapter();
    if (wrapper!=null) {
      wrapper.notifyDataSetChanged();
    }
  }
  else
  if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	  "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    String fromUri = 
      intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    if (fromUri!=null && fromUri.length() > 0) {
      int trackIndex = -1;
		if (podcast.playlist!=null) {
			trackIndex = podcast.playlist.indexOfUri(fromUri);
		}
      // A URI missing from the playlist, or no playlist at all, leaves trackIndex at -1, so
      // nothing is played.
      if (trackIndex!=-1) {
        boolean autoPlay = 
          intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
        if (autoPlay) {
          // play now
        	if (podcast.audioService!=null) {
                // A bound service is given this playlist and reset before the PLAY intent goes
                // out, so TRACK_INDEX is read against the list it was found in. With no bound
                // service only the intent is sent.
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.reset();
                podcast.audioService.setAutoStart(true);
        	}
            Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY",
            null, podcast,
    		    AudioService.class);
            i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
            		trackIndex);
			i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
            podcast.startService(i);
            // Binds the service only if this screen is neither bound nor already binding.
            podcast.startAudioService();
        }
      }
    }    
  }
  else
  if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
    String fromUri = 
      	intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    if (fromUri!=null && fromUri.length() > 0) {
      if (podcast.playlist!=null && 
          	podcast.playlist.indexOfUri(fromUri) != -1) {
        Toast.makeText(podcast,
          R.string.downloaded_file_deleted,
          Toast.LENGTH_LONG).show();
      }
    }
  }
  else
  if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
    String fileName = 
      intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
    if (fileName!=null && fileName.equals("Podcast12520_cache.dat")) {
      // A running load task is cancelled before it is replaced, so only the newest one reaches
      // onPostExecute, which clears the field.
      if (podcast.cacheLoadTask!=null)
        podcast.cacheLoadTask.cancel(true);
      podcast.cacheLoadTask = new CacheLoadTask(podcast);
       if (podcast.cacheLoadTask!=null) {
         podcast.cacheLoadTask.execute();
      }
      BaseAdapter wrapper = (BaseAdapter)podcast.getListAdapter();
      if (wrapper!=null) {
        wrapper.notifyDataSetChanged();
      }
    }
  }
  else if("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
    // do nothing
  }
  else
  if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
	String errorMessage = 
      	intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
    if (errorMessage!=null && errorMessage.length() > 0) {
      Toast.makeText(podcast,
    	errorMessage,
        Toast.LENGTH_LONG).show();
    }    
  }
}
}
