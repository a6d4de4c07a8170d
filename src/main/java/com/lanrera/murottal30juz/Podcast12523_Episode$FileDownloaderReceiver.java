/*
 * Reflects FileDownloader broadcasts about the episode screen's current track on that screen.
 * PROGRESS updates the status text, the download progress bar and the menu. CANCELLED and ERROR
 * replace the status, hide the bar and refresh the menu. Any broadcast whose FROM_URI differs from
 * the current URI is ignored, as is every other action.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Created and registered by the episode screen in onStart and unregistered in onStop.
 */
public class Podcast12523_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12523_Episode episode;
	
	public Podcast12523_Episode$FileDownloaderReceiver(Podcast12523_Episode episode) {
		super();

		// Set a reference to the episode
		this.episode = episode;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
    		// Download progress has changed
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
        	// An empty URI never matches, because getCurrentUri returns "" when no track is shown.
        	if ((uri != null) && (uri.length() > 0) && uri.equals(this.episode.getCurrentUri())) {
        		// Both counts default to 0 when the extra is missing.
        		long downloadProgress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
                long downloadSize = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
                // A total of 0 or less means the size is unknown, so only the bytes received so
                // far are shown and the progress bar is left as it was.
                if (downloadSize > 0) {
                	this.episode.setStatusMessage(TimeFormatter.formatDownloadProgress(context, downloadProgress, downloadSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                	// Both counts are converted with toKilobytes before they reach the bar. The
                	// bar hides itself once progress reaches the total.
                	this.episode.setDownloadProgress(TimeFormatter.toKilobytes(downloadProgress), TimeFormatter.toKilobytes(downloadSize));
                }
                else {
                	this.episode.setStatusMessage(TimeFormatter.formatDownloadedBytes(context, downloadProgress, context.getString(R.string.downloading_x_bytesize)));
                }
	        	// Update menu items
	        	this.episode.updateMenuItems();
        	}
    	}
    	else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
    		// Download was cancelled
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
        	if ((uri != null) && (uri.length() > 0) && uri.equals(this.episode.getCurrentUri())) {
        		this.episode.showStatus(CacheStatus.CANCELLED);
		        // A cancelled download leaves no progress to show, so the bar is hidden.
		        this.episode.hideDownloadProgress();
	        	// Update menu items
	        	this.episode.updateMenuItems();
        	}
    	}
    	else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
    		// Download failed
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
        	if ((uri != null) && (uri.length() > 0) && uri.equals(this.episode.getCurrentUri())) {
        		String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
        		// A non-empty message is wrapped in the error_message text; otherwise the generic
        		// ERROR label is shown.
        		if ((errorMessage != null) && (errorMessage.length() > 0)) {
        			this.episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));       			
        		} else {
        			this.episode.showStatus(CacheStatus.ERROR);
        		}
		        this.episode.hideDownloadProgress();
	        	// Update menu items
	        	this.episode.updateMenuItems();
        	}
    	}
    }
}
