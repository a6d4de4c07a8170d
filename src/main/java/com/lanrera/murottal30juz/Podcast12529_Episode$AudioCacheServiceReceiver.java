/*
 * Keeps the episode screen in step with broadcasts from the audio cache service. Most actions
 * carry a URI and act only when it equals the screen's current track URL, so events for other
 * tracks are ignored; LOADED matches the podcast's cache file name instead. Finished or
 * already-cached downloads hide the progress bar, refresh the download menu, then either start
 * playback or mark the item DOWNLOADED, saving the player position only when the player holds this
 * same track. The receiver reads and writes the activity's package-private fields directly; the
 * activity registers it in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/** Implements a receiver for tracking changes to cached audio items */
public class Podcast12529_Episode$AudioCacheServiceReceiver extends BroadcastReceiver 
{
  /** The activity */
  final Podcast12529_Episode episode;
  
  /**
   * Creates a new cache service receiver for an activity
   * @param episode the activity to update when the download state changes for an item
   */
  public Podcast12529_Episode$AudioCacheServiceReceiver(Podcast12529_Episode episode) {
      super();
      
      this.episode = episode;
  }
  
  @Override 
  public void onReceive(Context context, Intent intent) { 
      // check for broadcasted messages
      String action = intent.getAction();
      
      // LOADED carries a file name, not a URI, and is compared to the same name the activity
      // passes to queueLoad and startSave, so loads of other cache files leave the menu alone.
      if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
    	  
    	  String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
  		
  		  if ((file != null) && file.equals("Podcast12529_cache.dat")) {
  			  
  			  // show the menu option again
  			  episode.updateDownloadMenu();
  		  }
    	  
      } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    	  // update the UI for the downloading state
    	  String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    	  // The length check stops an empty URI from matching the empty string that getCurrentUrl
    	  // returns when no track item exists.
    	  if ((uri != null) && (uri.length() > 0)) {
    		  String currentUri = episode.getCurrentUrl();
    		  if (uri.equals(currentUri)) {
    			  episode.updateDownloadMenu();
    		  }
    	  }
      } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) || 
    		  "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    	  String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    	  if ((uri != null) && (uri.length() > 0)) {
    		  String currentUri = episode.getCurrentUrl();
    		  if (uri.equals(currentUri)) {
    			  // hide the download progress
    			  if (episode.downloadProgress == null) {
    				  // The bar is looked up once and stored in the activity's field, which
    				  // FileDownloaderReceiver also fills and uses.
    				  episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
    			  }
    			  if (episode.downloadProgress != null) {
    				  episode.downloadProgress.setVisibility(View.GONE);
    			  }
    			  
    			  // show the menu option again
    			  episode.updateDownloadMenu();
    			  
    			  // play the downloaded file if requested
    			  boolean autoPlay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
    			  // AUTOPLAY defaults to false, so a broadcast without the extra only marks the
    			  // item downloaded.
    			  if (autoPlay) {
    				    Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, 
    				    		episode.getApplicationContext(), AudioService.class);
    					
    					// show the playing status
    					episode.updateStatus(CacheStatus.PLAYING);
    					
    					// update the progress
    					if ((uri != null) && (episode.audioCacheService != null) && 
    							(episode.playlist != null)) {
    						// -1 stands for no known position because the audio service is
    						// unbound or holds another track. In that case only the status is stored.
    						int progress = -1;
    						// The position comes from the player only when its current item is
    						// this screen's track; for example, with the player on track 3 and the
    						// screen on track 5, progress stays -1 and only the status is stored,
    						// so track 3's position is not written under track 5's URI.
    						if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
    							progress = episode.audioService.getPosition();
    						}
    						
    						if (progress != -1) {
    	    			        episode.audioCacheService.setItemProgressStatus(uri, progress, CacheStatus.PLAYING);
    						} else {
    							// just set the status
    							episode.audioCacheService.setItemStatus(uri, CacheStatus.PLAYING);
    						}
    			        }

    				    // TRACK_INDEX and PLAYER_TYPE 2 match the extras startPlayback sends, and
    				    // AudioServiceReceiver only handles state broadcasts whose player type is
    				    // 2.
    				    playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
    				    		episode.currentTrack);
    				    
    					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
    				    
    				    // startAudioIntent starts the service and binds to it if it is not yet
    				    // bound; otherwise it refreshes the seek bar.
    				    episode.startAudioIntent(playIntent);
    				    
    			  } else {
    				  
    				  // show the download status
    				  episode.updateStatus(CacheStatus.DOWNLOADED);
    				  
    				  // update the progress
    				  if ((uri != null) && (episode.audioCacheService != null) && 
    						  (episode.playlist != null)) {
    					  // Same position rule as the autoplay branch, here stored with
    					  // DOWNLOADED.
    					  int progress = -1;
    					  if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
    						  progress = episode.audioService.getPosition();
    					  }
    					  if (progress != -1) {
    						  episode.audioCacheService.setItemProgressStatus(uri, progress, CacheStatus.DOWNLOADED);
    					  } else {
    						  // just set the status
    						  episode.audioCacheService.setItemStatus(uri, CacheStatus.DOWNLOADED);
    					  }
    				  }
    			  }
    		  }
    	  }      
      } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
    	  
    	  String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    	  if ((uri != null) && (uri.length() > 0)) {
    		  String currentUri = episode.getCurrentUrl();
    		  if (uri.equals(currentUri)) {
    			  // show the status
    			  episode.setStatusText(context.getString(R.string.status_deleted));
    		        	  
    			  // clear the status message in a few seconds
    			  if (episode.handler != null) {
    				  // The runnable reads the activity through this receiver 4500 ms later and
    				  // shows the status of whatever track is current then, which may no longer be
    				  // the deleted one.
    				  episode.handler.postDelayed(new ClearStatusRunnable(this), 
    						  4500);
    			  }
    			    
    			  Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    		  }
    	  }
      } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
    	  
    	  String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    	  if ((uri != null) && (uri.length() > 0)) {
    		  String currentUri = episode.getCurrentUrl();
    		  if (uri.equals(currentUri)) {
    			  episode.updateStatus(CacheStatus.CANCELLED);
    			  
    			  // update the download menu items
    			  episode.updateDownloadMenu();
    		  }	    		  
    	  }
      } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
    	  
    	  String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    	  if ((uri != null) && (uri.length() > 0)) {
    		  String currentUri = episode.getCurrentUrl();
    		  if (uri.equals(currentUri)) {
    			  // A non-empty message is shown through the error_message format; a null or empty
    			  // message falls back to the generic ERROR label.
    			  String error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
    			  if ((error != null) && (error.length() > 0)) {
    				  episode.setStatusText(context.getString(R.string.error_message, error));
    			  } else {
    				  episode.updateStatus(CacheStatus.ERROR);
    			  }
    			  episode.updateDownloadMenu();
    		  }
    	  }
      } else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    	  
    	  // STATUS_CHANGE names the item in the FILE extra rather than FROM_URI, but matches it
    	  // against the same current URL.
    	  String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
    	  if ((file != null) && (file.length() > 0)) {
    		  String currentUri = episode.getCurrentUrl();
    		  if (file.equals(currentUri)) {
    			  String status = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
    			  if (status != null) {
    				  // update the cache status
    				  CacheStatus cacheStatus;
    				  // A status name that is not a CacheStatus constant makes the receiver return
    				  // before any UI change.
    				  try {
    					  cacheStatus = CacheStatus.valueOf(status);
    				  } catch (IllegalArgumentException e) {
    					  return;
    				  }
    				  episode.updateStatus(cacheStatus);
    				  
    				  // update the download menu items
    				  episode.updateDownloadMenu();
    			  }
    		  }
    	  }
      }
  }

  /** Replaces the "deleted" label with the shown track's cache status. */
  static final class ClearStatusRunnable implements Runnable {
      /**
       * Holds the receiver rather than the activity and reaches the activity through the
       * receiver's episode field when it runs.
       */
      private final Podcast12529_Episode$AudioCacheServiceReceiver receiver;

      ClearStatusRunnable(Podcast12529_Episode$AudioCacheServiceReceiver receiver) {
          this.receiver = receiver;
      }

      @Override
      public void run() {
          // updateCacheStatus does nothing while the cache service is unbound, so in that case the
          // deleted label stays on screen.
          receiver.episode.updateCacheStatus(receiver.episode.getCurrentUrl());
      }
  }
}
