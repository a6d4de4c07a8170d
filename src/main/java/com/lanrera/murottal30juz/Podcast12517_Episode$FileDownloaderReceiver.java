/*
 * Shows the file downloader's progress for the shown track on the episode screen. Every branch
 * acts only when FROM_URI is non-empty and equals the shown track's URL. Progress broadcasts
 * rewrite the status line and drive the download progress bar when the total size is known; when
 * it is not, they show the bytes received so far. Cancel and error broadcasts report the outcome
 * and hide the bar, and each handled broadcast ends by recomputing the download menu.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12517_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12517_Episode episode;

	public Podcast12517_Episode$FileDownloaderReceiver(
			Podcast12517_Episode episode) {
		this.episode = episode;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		String fileUrl;

		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			fileUrl = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

			if ((fileUrl != null) && (fileUrl.length() > 0)
					&& (fileUrl.equals(this.episode.getCurrentFileUrl()))) {
				long progressBytes = intent.getLongExtra(
						"com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra(
						"com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0L);

				// A TOTAL_BYTES of 0, which is also the value when the extra is missing, means the
				// size is unknown. No bar can be scaled then, so only PROGRESS_BYTES is reported.
				if (totalBytes > 0L) {
					this.episode.setStatusMessage(TimeFormatter
							.formatDownloadProgress(context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));
					// ProgressBar takes int values, so both counts go through the same toKilobytes
					// conversion. The fill still shows the received share: 5,000,000 of 10,000,000
					// bytes fills half the bar.
					int progressSize = TimeFormatter
							.toKilobytes(progressBytes);
					int totalSize = TimeFormatter.toKilobytes(totalBytes);

					if (this.episode.downloadProgress == null) {
						this.episode.downloadProgress = ((ProgressBar) this.episode
								.findViewById(R.id.download_progress));
					}

					if (this.episode.downloadProgress != null) {
						this.episode.downloadProgress.setMax(totalSize);
						this.episode.downloadProgress.setProgress(progressSize);
						// The bar stays visible until the received size reaches the total, then
						// hides on that final progress broadcast.
						this.episode.downloadProgress
								.setVisibility(progressSize < totalSize ? View.VISIBLE
										: View.GONE);
					}
				} else {
					this.episode.setStatusMessage(TimeFormatter
							.formatDownloadedBytes(context, progressBytes,
									context.getString(R.string.downloading_x_bytesize)));
				}

				this.episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			fileUrl = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

			if ((fileUrl != null) && (fileUrl.length() > 0)
					&& (fileUrl.equals(this.episode.getCurrentFileUrl()))) {
				// A cancelled download leaves no bar behind: the bar is looked up if needed and
				// hidden.
				this.episode.showStatus(CacheStatus.CANCELLED);

				if (this.episode.downloadProgress == null) {
					this.episode.downloadProgress = ((ProgressBar) this.episode
							.findViewById(R.id.download_progress));
				}

				if (this.episode.downloadProgress != null) {
					this.episode.downloadProgress.setVisibility(View.GONE);
				}

				this.episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
			fileUrl = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

			if ((fileUrl != null) && (fileUrl.length() > 0)
					&& (fileUrl.equals(this.episode.getCurrentFileUrl()))) {
				String errorMessage = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

				// A non-empty ERROR_MESSAGE replaces the status through the error_message format.
				// Otherwise the generic ERROR label shows.
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					this.episode.setStatusMessage(context.getString(
							R.string.error_message,
							new Object[] { errorMessage }));
				} else {
					this.episode.showStatus(CacheStatus.ERROR);
				}

				if (this.episode.downloadProgress == null) {
					this.episode.downloadProgress = ((ProgressBar) this.episode
							.findViewById(R.id.download_progress));
				}

				if (this.episode.downloadProgress != null) {
					this.episode.downloadProgress.setVisibility(View.GONE);
				}

				this.episode.updateDownloadMenu();
			}
		}
	}
}
