/*
 * Follows the file downloader's broadcasts for the track the episode screen shows. PROGRESS
 * rewrites the status line with the bytes received and, when the total is known, also fills the
 * download progress bar; CANCELLED and ERROR set the status and hide that bar. Each branch acts
 * only when FROM_URI equals the screen's current URI, and each ends by refreshing the download
 * menu items.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12514_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
	final Podcast12514_Episode episode;
	
	public Podcast12514_Episode$FileDownloaderReceiver(Podcast12514_Episode episode) {
		this.episode = episode;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			// Update the download progress bar.
			
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentUri()))
				{
					long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the received byte count is
					// shown and the bar is left as it is.
					if (max > 0)
					{
						episode.setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so both long byte counts go through
						// toKilobytes before use.
						int progI = TimeFormatter.toKilobytes(progress);
						int maxI = TimeFormatter.toKilobytes(max);
						if (episode.downloadProgress == null)
						{
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null)
						{
							episode.downloadProgress.setMax(maxI);
							episode.downloadProgress.setProgress(progI);
							// The bar shows while progI is below maxI and hides as soon as the two
							// are equal, e.g. on the last PROGRESS broadcast of a download.
							episode.downloadProgress.setVisibility(progI < maxI ? View.VISIBLE : View.GONE);
						}
					} else
					{
						episode.setStatusMessage(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					// Update the download/cancel download options.
					episode.updateDownloadMenuItems();
				}
			}
			
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentUri()))
				{
					// Unlike the cache receiver's CANCELLED branch, this one also hides the
					// progress bar.
					episode.showStatus(CacheStatus.CANCELLED);
	    			// Hide the download progress bar.
					if (episode.downloadProgress == null)
					{
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {episode.downloadProgress.setVisibility(View.GONE);}
					
					// Update the download/cancel download options.
					episode.updateDownloadMenuItems();
				}
			}
			
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action))
		{
			
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// Same message rule as the cache receiver: a non-empty text goes into
						// error_message, otherwise the generic ERROR label is shown.
						episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else
					{
						// Show the full error message.
						episode.showStatus(CacheStatus.ERROR);
					}
	    			// Hide the download progress bar.
					if (episode.downloadProgress == null)
					{
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {episode.downloadProgress.setVisibility(View.GONE);}
					
					// Update the download/cancel download options.
					episode.updateDownloadMenuItems();
				}
			}
			
		}
	}
}
