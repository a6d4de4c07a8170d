/*
 * Reflects the file downloader's broadcasts for the shown track on the episode screen. Progress
 * broadcasts write a byte-count status text and drive the download progress bar in kilobytes,
 * while cancel and error broadcasts set the status and hide the bar. Each branch that acts ends by
 * refreshing the options menu items. Broadcasts whose FROM_URI is empty or names another episode
 * are ignored.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Receiver for state changes sent by the file downloader.
 */		
public class Podcast12532_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast12532_Episode activity;

    public Podcast12532_Episode$FileDownloaderReceiver(Podcast12532_Episode episode) {
        this.activity = episode;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		/* Source of our event. */
		String action = intent.getAction();
		if("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String downloadUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if((downloadUri != null) &&
					(downloadUri.length() > 0) &&
					(downloadUri.equals(this.activity.getCurrentUri()))) {
				// Both extras default to 0 when absent; a total of 0 or less is treated as an
				// unknown size.
				long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0), total = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
				if(total > 0) {
					// With a known total the text shows the bytes downloaded so far against the
					// total, formatted with the downloading_x_of_y_bytesize string.
					this.activity.setStatusText(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
					// toKilobytes turns the long byte counts into int values, the type that
					// ProgressBar's setMax and setProgress take.
					int progressInt = TimeFormatter.toKilobytes(progress);
					int totalInt = TimeFormatter.toKilobytes(total);

					if(this.activity.downloadProgress == null) {
						this.activity.downloadProgress = (ProgressBar)this.activity.findViewById(R.id.download_progress);
					}
					if(this.activity.downloadProgress != null) {
						this.activity.downloadProgress.setMax(totalInt);
						this.activity.downloadProgress.setProgress(progressInt);	
						// The bar hides once progress reaches the total; 1024 of 2048 KB keeps it
						// visible, and 2048 of 2048 KB sets it to GONE.
						this.activity.downloadProgress.setVisibility(
								(progressInt < totalInt) ? View.VISIBLE : View.GONE);
					}
				} else {
					// For an unknown total only the bytes downloaded so far are shown, and the
					// progress bar is left as it was.
					this.activity.setStatusText(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				
				this.activity.updateMenuItems();
			}
		} else if("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String downloadUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if((downloadUri != null) &&
					(downloadUri.length() > 0) &&
					(downloadUri.equals(this.activity.getCurrentUri()))) {
				
				// A cancelled download shows the CANCELLED label and hides the bar, so no partial
				// progress is left on screen.
				this.activity.setPlaybackStatus(CacheStatus.CANCELLED);
				if(this.activity.downloadProgress == null) {
					this.activity.downloadProgress = (ProgressBar)this.activity.findViewById(R.id.download_progress);
				}
				if(this.activity.downloadProgress != null) {
					this.activity.downloadProgress.setVisibility(View.GONE);
				}
				
				this.activity.updateMenuItems();
			}
		} else if("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
			String downloadUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if((downloadUri != null) &&
					(downloadUri.length() > 0) &&
					(downloadUri.equals(this.activity.getCurrentUri()))) {
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A non-empty message is shown through the error_message format; otherwise the
				// generic ERROR label is used.
				if((errorMessage != null) && (errorMessage.length() > 0)) {
					this.activity.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					this.activity.setPlaybackStatus(CacheStatus.ERROR);
				}
				if(this.activity.downloadProgress == null) {
					this.activity.downloadProgress = (ProgressBar)this.activity.findViewById(R.id.download_progress);
				}
				if(this.activity.downloadProgress != null) {
					this.activity.downloadProgress.setVisibility(View.GONE);
				}
				
				this.activity.updateMenuItems();
			}
		}
	}
}
