/*
 * Shows byte-level download progress from the file downloader on the episode screen. Each
 * broadcast is matched against the screen's current track URI and ignored otherwise. Progress with
 * a known total updates both the status text and the progress bar in kilobytes. Cancellation and
 * errors show a status, hide the bar and refresh the download menu items.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12515_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast12515_Episode episode;

    /**
     * @param episode The activity to update.
     */
    public Podcast12515_Episode$FileDownloaderReceiver(Podcast12515_Episode episode) {
        super();
        this.episode = episode;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentUri())) {
				// Not ours
				return;
			}
			long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
			long total = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
			// A total of 0, which is also the default when the extra is missing, means the size is
			// unknown. In that case only the downloaded byte count is shown, and the progress bar
			// keeps its last state.
			if (total > 0) {
				episode.setStatusText(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
				// Both byte counts are converted to int kilobyte values before they reach the
				// ProgressBar. updateDownloadProgress hides the bar once the progress reaches the
				// total.
				int actualProgress = TimeFormatter.toKilobytes(progress);
				int actualTotal = TimeFormatter.toKilobytes(total);
				Podcast12515_Episode.updateDownloadProgress(episode, actualProgress, actualTotal);
			} else {
				episode.setStatusText(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
			}
			// The menu is refreshed on every progress broadcast, so the cancel item follows the
			// cache's DOWNLOADING status as it changes.
			episode.updateDownloadMenu();
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentUri())) {
				// Not ours
				return;
			}
			Podcast12515_Episode.displayStatus(episode, CacheStatus.CANCELLED);
			Podcast12515_Episode.hideDownloadProgress(episode);
			episode.updateDownloadMenu();
		} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentUri())) {
				// Not ours
				return;
			}
			String error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
			// A non-empty message is shown in the error_message format; otherwise the generic
			// ERROR label is shown.
			if (error != null && error.length() > 0) {
				episode.setStatusText(context.getString(R.string.error_message, error));
			} else {
				Podcast12515_Episode.displayStatus(episode, CacheStatus.ERROR);
			}
			Podcast12515_Episode.hideDownloadProgress(episode);
			episode.updateDownloadMenu();
		}
	}
}
