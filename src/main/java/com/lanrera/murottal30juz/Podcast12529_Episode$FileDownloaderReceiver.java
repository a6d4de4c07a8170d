package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Updates the status text and download progress bar for the shown track from downloader
 * broadcasts. Broadcasts for any other URL are ignored.
 */
public class Podcast12529_Episode$FileDownloaderReceiver extends BroadcastReceiver 
{
  /** The activity */
  final Podcast12529_Episode episode;
  
  /**
   * Creates a new file downloader service receiver for an activity
   * @param episode the activity to update when the download state changes for an item
   */
  public Podcast12529_Episode$FileDownloaderReceiver(Podcast12529_Episode episode) {
      super();
      
      this.episode = episode;
  }
  
  @Override 
  public void onReceive(Context context, Intent intent) { 
      // check for broadcasted messages
      String action = intent.getAction();
       
      if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
      	
      	// update the status in the UI
  		String url = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
  		if ((url != null) && (url.length() > 0)) {
  			
  			// only update for the current track
  			String currentUrl = episode.getCurrentUrl();
  			if (url.equals(currentUrl)) {
  				
  				// update the progress
  				long progressValue = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
  				
  				// A TOTAL_BYTES of 0 means the size is unknown. Then only the downloaded bytes are
  				// shown and the progress bar is left alone.
  				long finalValue = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
  				
  				// display the progress against the total if the total file size is known
  				if (finalValue > 0) {
  					
  					episode.setStatusText(TimeFormatter.formatDownloadProgress(context, 
  							progressValue, finalValue, context.getString(R.string.downloading_x_of_y_bytesize)));
  					
  					// show the progress bar
  					int currentValue = TimeFormatter.toKilobytes(progressValue);
  		    		int maxValue = TimeFormatter.toKilobytes(finalValue);
  		    		
  		    		if (episode.downloadProgress == null) {
  		    			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
  		        	}
  		    		if (episode.downloadProgress != null) {
  		    			episode.downloadProgress.setMax(maxValue);
  		    			episode.downloadProgress.setProgress(currentValue);
  		    			
  		    			// if the progress has finished, hide the progress bar
  		    			boolean show = currentValue < maxValue;
  		    			episode.downloadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
  		    		}
  				} else {
  					episode.setStatusText(TimeFormatter.formatDownloadedBytes(context, 
  							progressValue, context.getString(R.string.downloading_x_bytesize)));
  				}
  				
  				// The menu is refreshed on every progress broadcast so the download and cancel
  				// options follow the status.
  				episode.updateDownloadMenu();
  			}
  		}
      } else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
      
      	String url = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
  		if ((url != null) && (url.length() > 0)) {
  			
  			String currentUrl = episode.getCurrentUrl();
  			if (url.equals(currentUrl)) {
     			  // update the status
     			 episode.updateStatus(CacheStatus.CANCELLED);
     			  
     			// hide the download progress
     			  if (episode.downloadProgress == null) {
      				  episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
    			  }
    			  if (episode.downloadProgress != null) {
    				  episode.downloadProgress.setVisibility(View.GONE);
    			  }
     			  
     			  // update the download menu items
     			  episode.updateDownloadMenu();
     		  }
      	}
      } else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
      
      	String url = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
  		if ((url != null) && (url.length() > 0)) {
      		String currentUrl = episode.getCurrentUrl();
      		if (url.equals(currentUrl)) {
      			String error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
  				if ((error != null) && (error.length() > 0)) {
    				  episode.setStatusText(context.getString(R.string.error_message, error));
    			  } else {
    				  episode.updateStatus(CacheStatus.ERROR);
    			  }
  				
  				// hide the download progress
    			if (episode.downloadProgress == null) {
      				  episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
    			  }
    			  if (episode.downloadProgress != null) {
    				  episode.downloadProgress.setVisibility(View.GONE);
    			  }
    			  
  				  episode.updateDownloadMenu();
      		}
      	}
      }
  }
}
