/*
 * Listens for the audio cache service's broadcasts on behalf of one Podcast12525_Episode activity
 * and brings its status label, download progress bar and download menu in line with them. Most
 * branches read the URI extra and act only when it equals the episode's current URI. LOADED
 * instead matches the cache file name. When a download finishes or the file is already cached, the
 * AUTOPLAY extra decides whether playback starts through AudioService or the track is marked
 * downloaded. Either way the new status is written back to the cache. The receiver has no state of
 * its own: it reads and writes the activity's package-visible fields directly, and the activity
 * registers it in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12525_Episode.StatusClearTask;

public class Podcast12525_Episode$AudioCacheServiceReceiver extends BroadcastReceiver 
{      
	public Podcast12525_Episode$AudioCacheServiceReceiver(Podcast12525_Episode e)
	{
		super();
		
		episode = e;
	}
	
	/**
	 * The activity whose fields (downloadProgress, audioCache, playlist, audioService,
	 * currentTrack, handler) every branch reads or changes directly.
	 */
	final Podcast12525_Episode episode;
	
  @Override
  public void onReceive(Context context, Intent intent) 
  {
	  String action = intent.getAction();
  
    // LOADED carries a file name, not a URI. "Podcast12525_cache.dat" is the name CacheConnection
    // queues for loading, so the download menu is refreshed once that saved cache data is in.
    if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
    {
  	  String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
  	  
  	  if (filename != null && filename.equals("Podcast12525_cache.dat"))
  		  episode.updateDownloadMenu();
    }
    else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action))
    {
	   		String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
	    		// The length check keeps an empty extra from matching the "" that getCurrentUri
	    		// returns when no track is loaded.
	    		if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
	    		{
	    			episode.updateDownloadMenu();
	    		}
    }
   	else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
 		{
 			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
 			
 			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
 			{
 				// The bar may not have been looked up yet, so it is found here on first use. It is
 				// hidden because the download is over.
 				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
  			
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				
				episode.updateDownloadMenu();
 				
 				// AUTOPLAY is set to true by the activity's download-and-play context entry when
 				// it has to go through a DOWNLOAD intent. It defaults to false.
 				if (intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false))
 				{
 					// The PLAY intent is built first, and TRACK_INDEX and PLAYER_TYPE 2 are added
 					// after the cache status is stored.
 					Intent serviceIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
 					episode.showStatus(CacheStatus.PLAYING);
 					
 					// Writing to the cache needs both the bound cache service and a playlist.
 					// Without them only the label changes.
 					if (uri != null && episode.audioCache != null && episode.playlist != null)
						{
							// -1 means no service position is known for this track, so only the status is stored
							// and the saved progress is kept.
							int seekPos = -1;
							
							// The service position is used only when the service's current item is
							// this track. For example, if the service is on another track, its
							// position belongs to that track, so only the status is stored.
							if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack)))
								seekPos = episode.audioService.getPosition();
							
							if (seekPos != -1)
								episode.audioCache.setItemProgressStatus(uri, seekPos, CacheStatus.PLAYING);
							else
								episode.audioCache.setItemStatus(uri, CacheStatus.PLAYING);
						}
 					
					serviceIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.currentTrack);
					serviceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					// startAudioIntent starts the service and binds to it if the activity is not
					// bound yet.
					episode.startAudioIntent(serviceIntent);
 				}
 				else
 				{
 					episode.showStatus(CacheStatus.DOWNLOADED);
 					
 					// Same bookkeeping as the autoplay branch, but the stored status is DOWNLOADED
 					// and no playback starts.
 					if (uri != null && episode.audioCache != null && episode.playlist != null)
 					{
 						int seekPos = -1;
							
						if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack)))
							seekPos = episode.audioService.getPosition();
						
						if (seekPos != -1)
							episode.audioCache.setItemProgressStatus(uri, seekPos, CacheStatus.DOWNLOADED);
						else
							episode.audioCache.setItemStatus(uri, CacheStatus.DOWNLOADED);
 					}
 				}
 			}
 		}
 		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
 		{
 			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
 			
 			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
 			{
 				// Shows the deleted label at once. The delayed task below puts the real cache
 				// status back.
 				episode.showStatusText(context.getString(R.string.status_deleted));		
  			
  			if (episode.handler != null)
  				episode.handler.postDelayed(new StatusClearTask(this), 4500L);
  			
  			Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
 			}	   			
 		}
 		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
 		{
 			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
 			
 			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
 			{
 				episode.showStatus(CacheStatus.CANCELLED);
 				episode.updateDownloadMenu();
 			}
 		}
 		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
 		{
 			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
 			
 			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
 			{
 				// A non-empty message is shown inside the error_message string. Otherwise the
 				// generic ERROR label is used.
 				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
 				
 				if (errorMessage != null && errorMessage.length() > 0)
 					episode.showStatusText(context.getString(R.string.error_message, errorMessage));
 				else
 					episode.showStatus(CacheStatus.ERROR);
 				
 				episode.updateDownloadMenu();
 			}
 		}
 		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
 		{
 			// STATUS_CHANGE carries its URI under the FILE extra, not FROM_URI as the other cache
 			// broadcasts do.
 			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
				
				if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
				{
					String status = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
					if (status != null)
					{
						// valueOf needs the extra to be the exact name of a CacheStatus constant;
						// any other string throws.
						CacheStatus stat = CacheStatus.valueOf(status);
						episode.showStatus(stat);
						episode.updateDownloadMenu();
					}
				}
 		}
  
  }
}
