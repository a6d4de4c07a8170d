/*
 * Shows file-downloader progress, cancellation and errors for the track the episode screen shows,
 * using the same current-URI guard as the cache receiver. DOWNLOADED is in this receiver's filter
 * but matches no branch here; completion is handled by the cache receiver, which hides the
 * progress bar. Each handled event ends by refreshing the download menu items so that download,
 * cancel and delete match the new state.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12535_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	public Podcast12535_Episode$FileDownloaderReceiver(Podcast12535_Episode episode)
	{
		super();
		this.episode = episode;
	}

	final Podcast12535_Episode episode;

	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri())))
			{
				// Both extras default to 0 when absent, which routes the event to the unknown-size
				// branch.
				long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0L);
				long total = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0L);

				// A positive total means the size is known, so a formatted "x of y" text and a
				// progress bar are shown. With total 0 only the downloaded byte count is shown and
				// the bar is left as it was.
				if (total > 0L)
				{
					episode.setStatusText(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

					// Both values go through TimeFormatter.toKilobytes so they fit the int range
					// of ProgressBar; showDownloadProgress hides the bar once progress reaches
					// max.
					int downloadedProgress = TimeFormatter.toKilobytes(progress);
					int max = TimeFormatter.toKilobytes(total);

					Podcast12535_Episode.showDownloadProgress(episode, downloadedProgress, max);

				}
				else
				{
					episode.setStatusText(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				// Refreshed on every tick so the cancel item appears as soon as the cache reports
				// DOWNLOADING.
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri())))
			{
				Podcast12535_Episode.showStatus(episode, CacheStatus.CANCELLED);

				Podcast12535_Episode.hideDownloadProgress(episode);

				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri())))
			{
				String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A missing or empty message falls back to the generic ERROR label.
				if ((message != null) && (message.length() > 0))
				{
					episode.setStatusText(context.getString(R.string.error_message, new Object[] { message }));
				}
				else
				{
					Podcast12535_Episode.showStatus(episode, CacheStatus.ERROR);
				}

				// The bar is hidden after an error so a stale partial progress is not left on
				// screen.
				Podcast12535_Episode.hideDownloadProgress(episode);

				episode.updateDownloadMenuItems();
			}

		}

	}

}
