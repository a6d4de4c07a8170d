/*
 * Reflects file download broadcasts for the shown track on the episode screen: progress text and
 * bar, cancellation and errors. Broadcasts whose FROM_URI differs from the shown track's uri are
 * ignored, and each handled one ends by refreshing the download menu items.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12527_Episode$FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast12527_Episode episode;

		public Podcast12527_Episode$FileDownloaderReceiver(Podcast12527_Episode activity) {
			episode = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
	    		String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
	    			long progressBytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0L);
	    			long totalBytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0L);
	    			// A total of 0 means the size is unknown: only the downloaded amount is shown
	    			// and the bar is left as it is. With a known total both counts go to the bar
	    			// in kilobytes, since the bar takes int values; the bar hides itself once
	    			// progress reaches the total.
	    			if (totalBytes > 0) {
	    				episode.setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
		    			int progressInt = TimeFormatter.toKilobytes(progressBytes);
		    			int totalInt = TimeFormatter.toKilobytes(totalBytes);
		    			Podcast12527_Episode.updateDownloadProgress(episode, progressInt, totalInt);
	    			}
	    			else {
	    				episode.setStatusText(TimeFormatter.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
	    			}
	    			episode.updateDownloadItems();
	    		}
			}
			else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
	    		String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
	    			Podcast12527_Episode.showCacheStatus(episode, CacheStatus.CANCELLED);
	    			Podcast12527_Episode.hideDownloadProgress(episode);
	    			episode.updateDownloadItems();
	    		}
			}
			else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
	    		String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
	    		if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
	    			String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
	    			// A non-empty message is shown through the error_message format; otherwise the
	    			// generic ERROR label is used.
	    			if (message != null && message.length() > 0) {
	    				episode.setStatusText(context.getString(R.string.error_message, message));
	    			}
	    			else {
		    			Podcast12527_Episode.showCacheStatus(episode, CacheStatus.ERROR);
	    			}
	    			// The bar is hidden on error as on cancellation, so no partial progress stays
	    			// on screen.
	    			Podcast12527_Episode.hideDownloadProgress(episode);
	    			episode.updateDownloadItems();
	    		}
			}
		}
		
	}
