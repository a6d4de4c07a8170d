/*
 * Shows download progress that the file downloader broadcasts for the episode's current track.
 * Only PROGRESS, CANCELLED and ERROR are handled, and each only when FROM_URI equals the current
 * file. Cancel and error hide the progress bar, and every handled event refreshes the download
 * menu.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12537_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12537_Episode episode;
	
	public Podcast12537_Episode$FileDownloaderReceiver(Podcast12537_Episode episode) {
		super();
		
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
				long max = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
				
				// A total of 0 means the size is unknown, so only the byte count is shown and the
				// bar is left as it is; with a known total, both the text and the bar are updated.
				if (max > 0) {
					episode.setStatusText(TimeFormatter.formatDownloadProgress(context,
							progress,
							max,
							context.getString(R.string.downloading_x_of_y_bytesize)));
					
					// Both values go through the same conversion, so the bar's progress and max
					// share one unit and fit the int-based ProgressBar calls.
					int progressInKilobytes = TimeFormatter.toKilobytes(progress);
					int maxInKilobytes = TimeFormatter.toKilobytes(max);
					
					Podcast12537_Episode.accessShowDownloadProgress(episode, progressInKilobytes, maxInKilobytes);
				} else {
					episode.setStatusText(TimeFormatter.formatDownloadedBytes(context,
							progress,
							context.getString(R.string.downloading_x_bytesize)));
				}	
				
				episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				Podcast12537_Episode.accessUpdateStatus(episode, CacheStatus.CANCELLED);
				
				Podcast12537_Episode.accessHideDownloadProgress(episode);
				
				episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				
				if (errorMessage != null && errorMessage.length() > 0) {
					// The downloader's own message is shown when present, else the generic ERROR
					// label.
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					Podcast12537_Episode.accessUpdateStatus(episode, CacheStatus.ERROR);
				}
				
				Podcast12537_Episode.accessHideDownloadProgress(episode);
				
				episode.updateDownloadMenu();
			}
		}
	}
}
