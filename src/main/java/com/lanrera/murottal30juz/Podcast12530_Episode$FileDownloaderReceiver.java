/*
 * Shows the file downloader's transfer of the episode screen's current track. Byte counts become a
 * status text and a progress bar, and cancel or error broadcasts hide the bar and show the
 * outcome. Each broadcast is matched against the current track URI through its FROM_URI extra, and
 * broadcasts for other URIs are ignored. Each handled broadcast ends by refreshing the download
 * menu, so the download, cancel and delete entries follow the transfer.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12530_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12530_Episode episode;
	
	public Podcast12530_Episode$FileDownloaderReceiver(final Podcast12530_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
    		String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    		// A null or empty URI is dropped; an empty one would otherwise match the "" that
    		// getCurrentUri returns when no track is shown.
    		if (fromUri != null && fromUri.length() > 0) {
    			if (fromUri.equals(episode.getCurrentUri())) {
    				// Display status with progress
    		    	long contentLength = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
    		    	long totalLength = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
    		    	// When TOTAL_BYTES is missing or not positive, only the downloaded byte count
    		    	// is shown and the bar is left as it is.
    		    	if (totalLength > 0) {
    		    		episode.setStatusText(TimeFormatter.formatDownloadProgress(context, contentLength, totalLength,
    		    				context.getString(R.string.downloading_x_of_y_bytesize)));
    			    	// Both counts pass through the same toKilobytes conversion, giving the int
    			    	// values the ProgressBar takes while keeping their ratio.
    			    	int progress = TimeFormatter.toKilobytes(contentLength);
    			    	int max = TimeFormatter.toKilobytes(totalLength);

    		    		if (episode.downloadProgress == null) {
	    					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
    		    		}
	                	if (episode.downloadProgress != null) {
	    		    		episode.downloadProgress.setMax(max);
	    		    		episode.downloadProgress.setProgress(progress);
	        				// The bar hides once progress reaches max. For example, 2048 of 5120
	        				// keeps it visible, and 5120 of 5120 hides it.
	        				episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    		    		}
    		    	} else {
    		    		episode.setStatusText(TimeFormatter.formatDownloadedBytes(context, contentLength, 
    		    				context.getString(R.string.downloading_x_bytesize)));
    		    	}
        			episode.updateDownloadMenu();
    			}
    		}
    	} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
    		String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    		if (fromUri != null && fromUri.length() > 0) {
    			if (fromUri.equals(episode.getCurrentUri())) {
    				episode.showStatus(CacheStatus.CANCELLED);
    				// The bar is found here if no PROGRESS broadcast has looked it up yet, then
    				// hidden because the transfer has stopped.
    				if (episode.downloadProgress == null) {
    					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
    				}
    				if (episode.downloadProgress != null) {
    					episode.downloadProgress.setVisibility(View.GONE);
    				}
        			episode.updateDownloadMenu();
    			}
    		}
    	} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
    		String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    		if (fromUri != null && fromUri.length() > 0) {
    			if (fromUri.equals(episode.getCurrentUri())) {
    				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
    				// A non-empty message from the downloader goes inside the error_message
    				// string; otherwise the generic ERROR label is used.
    				if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, errorMessage));
    				} else {
    					episode.showStatus(CacheStatus.ERROR);
    				}
    				// Same lazy lookup as the cancel branch; the bar is hidden after a failure.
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
