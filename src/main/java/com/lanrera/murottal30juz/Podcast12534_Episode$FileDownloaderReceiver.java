/*
 * Turns FileDownloader broadcasts for the Podcast12534_Episode screen's current track into status
 * text, progress-bar changes and options-menu refreshes. Each action is ignored unless its
 * FROM_URI extra is non-empty and equals the episode's current URI. PROGRESS shows "x of y" text
 * and fills the bar when the total size is known, or only the downloaded amount when it is not.
 * CANCELLED and ERROR show their status and hide the bar.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12534_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12534_Episode episode;

	public Podcast12534_Episode$FileDownloaderReceiver(Podcast12534_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentUri())) {
				long bytesCompleted = intent
						.getLongExtra(
								"com.lanrera.murottal30juz.extra.PROGRESS_BYTES",
								0);
				long totalBytes = intent
						.getLongExtra(
								"com.lanrera.murottal30juz.extra.TOTAL_BYTES",
								0);
				// A total of 0 or less, which is also the default when the extra is missing, is
				// treated as an unknown size: only the downloaded amount is shown and the bar is
				// left as is.
				if (totalBytes > 0) {
					episode.showStatusText(TimeFormatter
							.formatDownloadProgress(
									context,
									bytesCompleted,
									totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both values go through TimeFormatter.toKilobytes so that the bar's int max
					// and progress use the same unit.
					int byteProgress = TimeFormatter
							.toKilobytes(bytesCompleted);
					int byteSize = TimeFormatter
							.toKilobytes(totalBytes);
					// The bar is looked up on first use and may stay null if the layout lacks it.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode
								.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(byteSize);
						episode.downloadProgress.setProgress(byteProgress);
						// The bar hides once progress reaches size. For example, 10240 of 10240
						// gives GONE and 5120 of 10240 gives VISIBLE.
						episode.downloadProgress
								.setVisibility(byteProgress < byteSize ? View.VISIBLE
										: View.GONE);
					}
				} else {
					episode.showStatusText(TimeFormatter
							.formatDownloadedBytes(
									context,
									bytesCompleted,
									context.getString(R.string.downloading_x_bytesize)));
				}
				// Refreshes the download, cancel and delete items, whose visibility depends on the
				// cache state that this progress reflects.
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentUri())) {
				episode.showStatus(CacheStatus.CANCELLED);
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode
							.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentUri())) {
				String message = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A non-empty message from the downloader is preferred; otherwise the generic
				// ERROR label is shown.
				if (message != null && message.length() > 0) {
					episode.showStatusText(context.getString(
							R.string.error_message, message));
				} else {
					episode.showStatus(CacheStatus.ERROR);
				}
				// A failed download leaves no progress to show, so the bar is hidden.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode
							.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
			}
		}
	}
}
