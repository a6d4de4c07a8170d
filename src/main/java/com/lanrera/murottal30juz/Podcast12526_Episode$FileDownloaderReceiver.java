/*
 * Shows the file downloader's progress, cancellation and error broadcasts for the current track on
 * the episode screen. Each branch first checks that FROM_URI is non-empty and equals the episode's
 * getCurrentUri(). It then sets the status text and shows or hides the episode's shared
 * downloadProgress bar, which it looks up lazily. Last, it refreshes the download menu items.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * The FileDownloader receiver. This receiver tracks download
 * progress, cancellation and errors for the current episode.
 *
 */
public class Podcast12526_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	/** The episode activity instance. */
	final Podcast12526_Episode episode;
	
	/**
	 * Instantiates a new file downloader receiver.
	 *
	 * @param episode the episode
	 */
	public Podcast12526_Episode$FileDownloaderReceiver(Podcast12526_Episode episode) {
		super();
		// Keeps the activity whose status text, progress bar and menu items each branch updates.
		this.episode = episode;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {

				// Both extras default to 0 when absent. A total of 0 means the size is unknown and
				// picks the else branch.
				long bytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);

				if (totalBytes > 0) {
					episode.setStatusMessage(TimeFormatter.formatDownloadProgress(context, bytes, totalBytes, 
							context.getString(R.string.downloading_x_of_y_bytesize)));

					// Max and progress go through the same toKilobytes conversion, so the bar's
					// scale matches. When bytes reach totalBytes, mb equals totalMb and the bar
					// goes GONE; while mb < totalMb it stays VISIBLE.
					int mb = TimeFormatter.toKilobytes(bytes);
					int totalMb = TimeFormatter.toKilobytes(totalBytes);
					
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalMb);
						episode.downloadProgress.setProgress(mb);
						episode.downloadProgress.setVisibility(mb < totalMb ? View.VISIBLE : View.GONE);
					}
				} else {
					// With no known total, only the byte count is shown and the bar is left as it
					// was.
					episode.setStatusMessage(TimeFormatter.formatDownloadedBytes(context, bytes, 
							context.getString(R.string.downloading_x_bytesize)));
				}
				
				// The menu is refreshed on each progress broadcast, so Cancel and Download follow
				// the cache's current status.
				episode.updateDownloadMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {

			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {

				// A cancelled download hides the bar, so a stale partial bar is not left on
				// screen.
				episode.setStatusText(CacheStatus.CANCELLED);
				
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {

			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A non-empty error message is shown inside the error_message format; otherwise
				// the generic ERROR label is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				// The bar is hidden after an error, the same as after a cancel.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
			}
		}
	}
}
