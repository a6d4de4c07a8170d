/*
 * Shows progress, cancellation and errors from the file downloader on the episode screen, acting
 * only on broadcasts whose FROM_URI is the current track. Progress appears as status text and,
 * when the total size is known, on the download progress bar that this receiver shares with the
 * cache receiver through the episode's field. Each handled case ends by refreshing the download
 * menu items.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12536_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12536_Episode episode;

	public Podcast12536_Episode$FileDownloaderReceiver(Podcast12536_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentUri()))) {
				long progressBytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0L);

				// The TOTAL_BYTES extra defaults to 0, so a missing or zero total shows only the
				// downloaded amount and leaves the bar untouched.
				if (totalBytes > 0L) {
					String statusText = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					episode.setStatusText(statusText);

					// Both byte counts go through the same conversion, so the bar's int max and
					// progress keep the same ratio.
					int progressInt = TimeFormatter.toKilobytes(progressBytes);
					int totalInt = TimeFormatter.toKilobytes(totalBytes);

					if (episode.downloadProgress == null)
						episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalInt);
						episode.downloadProgress.setProgress(progressInt);
						// The bar hides once progress reaches the total; for example, max 5000
						// with progress 5000 gives GONE.
						episode.downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
					}
				}
				else {
					String statusText = TimeFormatter.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
					episode.setStatusText(statusText);
				}

				episode.updateDownloadMenus();
			}
		}
		else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentUri()))) {
				// The CANCELLED label replaces the progress text.
				episode.setStatus(CacheStatus.CANCELLED);

				if (episode.downloadProgress == null)
					episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);

				episode.updateDownloadMenus();
			}
		}
		else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentUri()))) {
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					String statusText = context.getString(R.string.error_message, errorMessage);
					episode.setStatusText(statusText);
				} else {
					episode.setStatus(CacheStatus.ERROR);
				}

				// The bar is hidden after an error, so a partial value does not stay on screen.
				if (episode.downloadProgress == null)
					episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateDownloadMenus();
			}
		}
	}
}
