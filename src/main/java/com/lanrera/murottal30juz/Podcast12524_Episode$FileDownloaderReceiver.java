/*
 * Shows a file download's progress, cancellation and errors for the episode screen's current
 * track. The FROM_URI of each broadcast must equal the current track URI. Progress updates the
 * status text with a byte-count message and, when the total size is known, fills a progress bar
 * measured in kilobytes. Cancel and error hide the bar. Every handled event ends by refreshing the
 * download menu items, whose visibility depends on the download's state.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

// Receiver to handle messages from the file downloader
public class Podcast12524_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12524_Episode episode;
	public Podcast12524_Episode$FileDownloaderReceiver(Podcast12524_Episode episode) {
		this.episode = episode;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentFile())) {
					long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
					// A total of 0, which is also the default when the extra is missing, means the
					// size is unknown. In that case only the downloaded amount is shown and the
					// bar is left as it is.
					if (total > 0) {
						episode.showStatusMessage(TimeFormatter.formatDownloadProgress(context,
								progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							// Both byte counts go through the same conversion, so the bar's max
							// and its progress share one unit.
							int progressValue = TimeFormatter.toKilobytes(progress);
							int totalValue = TimeFormatter.toKilobytes(total);
							episode.downloadProgress.setMax(totalValue);
							episode.downloadProgress.setProgress(progressValue);
							// The bar hides itself once progress reaches the total, so a complete
							// download leaves no bar even before any later event arrives.
							episode.downloadProgress.setVisibility(progressValue < totalValue
								?  View.VISIBLE : View.GONE);
						}
					} else { 
						episode.showStatusMessage(TimeFormatter.formatDownloadedBytes(context,
								progress, context.getString(R.string.downloading_x_bytesize)));
					}
					episode.updateMenuItems();
				}
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentFile())) {
					episode.setStatusText(CacheStatus.CANCELLED);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown inside the error_message
					// format; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.showStatusMessage(context.getString(R.string.error_message,
								errorMessage));
					} else {
						episode.setStatusText(CacheStatus.ERROR);
					}
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}
			}
		}
	}
}
