/*
 * Shows the file downloader's progress, cancel and error broadcasts for the episode activity's
 * current track. On progress it writes a byte count into the status label and fills the shared
 * download progress bar. When the total size is unknown it writes only the byte count. Cancel and
 * error both hide the bar, set the label and refresh the download menu. Like the other receivers,
 * it keeps no state of its own and works on the activity's fields.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12525_Episode$FileDownloaderReceiver extends BroadcastReceiver 
{      
	public Podcast12525_Episode$FileDownloaderReceiver(Podcast12525_Episode e)
	{
		super();
		
		episode = e;
	}
	
	/**
	 * The activity whose status label, downloadProgress bar and download menu are updated.
	 */
	final Podcast12525_Episode episode;
	
  @Override
  public void onReceive(Context context, Intent intent) 
  {
	  String action = intent.getAction();
  
   	if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action))
   	{
   		String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
   		
   		// Broadcasts for other URIs, and empty ones, are ignored, so downloads of other tracks do
   		// not touch this screen.
   		if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
   		{
	   		long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
	   		long total = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
	   		
	   		// A total of 0 or less means the size is unknown. That case skips the bar and shows
	   		// only the bytes received.
	   		if (total > 0)
	   		{
	   			episode.showStatusText(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
	   			
	   			// Both values go through TimeFormatter.toKilobytes because the bar takes only int
	   			// max and progress values, and the raw byte counts are long.
	   			int progressInt = TimeFormatter.toKilobytes(progress);
	   			int totalInt = TimeFormatter.toKilobytes(total);
	   			
	   			if (episode.downloadProgress == null)
	   				episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	   			
	   			if (episode.downloadProgress != null)
	   			{
	   				episode.downloadProgress.setMax(totalInt);
	   				episode.downloadProgress.setProgress(progressInt);
	   				
	   				// The bar stays visible until progress reaches the total, then it hides
	   				// itself.
	   				episode.downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
	   			}
	   		}
	   		else
	   		{
	   			episode.showStatusText(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
	   		}
	   		
	   		// Refreshed on every tick so that entries such as cancel follow the cache's status
	   		// while the download runs.
	   		episode.updateDownloadMenu();
   		}
   	}
		else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
			{
    			// A cancelled download leaves no partial progress shown: the bar is hidden and the
    			// menu refreshed.
    			episode.showStatus(CacheStatus.CANCELLED);
    			
    			if (episode.downloadProgress == null)
    				episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
    		
    			if (episode.downloadProgress != null)
    				episode.downloadProgress.setVisibility(View.GONE);
    			
    			episode.updateDownloadMenu();
			}
		}
		else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
			{
    			String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
    			
    			// An empty message falls back to the generic ERROR label.
    			if (errorMessage != null && errorMessage.length() > 0)
    				episode.showStatusText(context.getString(R.string.error_message, errorMessage));
    			else
    				episode.showStatus(CacheStatus.ERROR);
    			
    			if (episode.downloadProgress == null)
    				episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
    		
    			if (episode.downloadProgress != null)
    				episode.downloadProgress.setVisibility(View.GONE);
    			
    			episode.updateDownloadMenu();
			}
		}
  
  }
}
