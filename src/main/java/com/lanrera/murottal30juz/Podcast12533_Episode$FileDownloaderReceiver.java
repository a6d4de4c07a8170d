/*
 * Shows the file downloader's progress, cancellation and errors for the screen's current track,
 * matched by its FROM_URI extra. PROGRESS writes a byte count into the status text and drives the
 * download bar, which is looked up lazily into the field shared with the cache receiver. CANCELLED
 * and ERROR set the status and hide the bar. Each handled action ends by refreshing the download
 * menu items.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12533_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String url = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl())) {
				long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
				// A total of 0, which is also the default when the extra is missing, means the
				// size is unknown. In that case only the bytes received so far are shown, and the
				// bar is left as it is.
				if (total > 0) {
					episode.setStatusText(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

					// ProgressBar takes int values for max and progress, so both long byte counts
					// go through the same toKilobytes scaling before use.
					int progress_scaled = TimeFormatter.toKilobytes(progress);
					int total_scaled = TimeFormatter.toKilobytes(total);

					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(total_scaled);
						episode.downloadProgress.setProgress(progress_scaled);
						// The bar stays visible only while progress is below total. Once the
						// scaled values are equal, for example at the last PROGRESS broadcast, it
						// is hidden.
						episode.downloadProgress.setVisibility(
							progress_scaled < total_scaled ? View.VISIBLE : View.GONE);
					}
				} else {
					episode.setStatusText(TimeFormatter.formatDownloadedBytes(context, progress,
						context.getString(R.string.downloading_x_bytesize)));
				}

				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl())) {

				episode.setStatus(CacheStatus.CANCELLED);

				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl())) {

				String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A non-empty message is shown through the error_message format. Otherwise the
				// generic ERROR label is used.
				if (message != null && message.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, message));
				} else {
					episode.setStatus(CacheStatus.ERROR);
				}

				// The bar is hidden on error as on cancel, so a stale partial bar does not remain.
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

	final Podcast12533_Episode episode;

	public Podcast12533_Episode$FileDownloaderReceiver(Podcast12533_Episode episode) {
		this.episode = episode;
	}
}
