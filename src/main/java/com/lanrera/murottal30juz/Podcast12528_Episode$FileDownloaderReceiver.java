/*
 * Reflects the file downloader's broadcasts for the track on screen. A progress broadcast rewrites
 * the status text, as bytes of a total when the size is known or as bytes so far when it isn't,
 * and moves the download progress bar, which works in kilobytes. Cancel and error broadcasts set
 * the status, hide the bar and refresh the options menu. Broadcasts for any other URI, or with an
 * empty one, are ignored.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12528_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
	public Podcast12528_Episode$FileDownloaderReceiver(Podcast12528_Episode episode) {
		super();
		this.episode = episode;
	}

	final Podcast12528_Episode episode;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(this.episode.getCurrentUri())) {
					long bytesDownloaded =
							intent.getLongExtra(
									"com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0L);
					long totalBytes =
							intent.getLongExtra(
									"com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0L);
					// A total of 0 means the size is unknown, which is also the default when the
					// extra is missing; the bar is left alone in that case.
					if (totalBytes > 0L) {
						this.episode.showStatusMessage(TimeFormatter
								.formatDownloadProgress(context, bytesDownloaded, totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both values go through the same kilobyte conversion, so the bar's max
						// and its progress share one unit.
						int progress =
								TimeFormatter.toKilobytes(bytesDownloaded);
						int total =
								TimeFormatter.toKilobytes(totalBytes);
						if (this.episode.downloadProgress == null)
							this.episode.downloadProgress =
									(ProgressBar) this.episode
											.findViewById(R.id.download_progress);

						if (this.episode.downloadProgress != null) {
							this.episode.downloadProgress.setMax(total);
							this.episode.downloadProgress
									.setProgress(progress);

							// The bar hides itself once progress reaches the total, for example
							// 2048 of 2048 kilobytes.
							this.episode.downloadProgress
									.setVisibility(progress < total ? View.VISIBLE
											: View.GONE);
						}
					}
					else
						this.episode.showStatusMessage(TimeFormatter
								.formatDownloadedBytes(context, bytesDownloaded,
										context.getString(R.string.downloading_x_bytesize)));

					// The menu is refreshed on every progress step, so the download, cancel and
					// delete items follow the cache status as the download goes on.
					this.episode.updateOptionsMenu();
				}
			}
		}
		else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& uri.equals(this.episode.getCurrentUri())) {
				this.episode.showStatus(CacheStatus.CANCELLED);
				if (this.episode.downloadProgress == null)
					this.episode.downloadProgress = (ProgressBar) this.episode
							.findViewById(R.id.download_progress);
				
				if (this.episode.downloadProgress != null)
					this.episode.downloadProgress.setVisibility(View.GONE);
				
				this.episode.updateOptionsMenu();
			}
		}
		else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& uri.equals(this.episode.getCurrentUri())) {
				String error =
						intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// Same rule as the cache receiver's error branch: the service's message when it is
				// non-empty, the generic error label otherwise.
				if (error != null && error.length() > 0)
					this.episode.showStatusMessage(context.getString(
							R.string.error_message, error));
				else
					this.episode.showStatus(CacheStatus.ERROR);
				
				if (this.episode.downloadProgress == null)
					this.episode.downloadProgress = (ProgressBar) this.episode
							.findViewById(R.id.download_progress);
				
				if (this.episode.downloadProgress != null)
					this.episode.downloadProgress.setVisibility(View.GONE);
				
				this.episode.updateOptionsMenu();
			}
		}
	}
}
