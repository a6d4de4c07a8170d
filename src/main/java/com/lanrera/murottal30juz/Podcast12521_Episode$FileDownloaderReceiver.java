/*
 * Reflects the file downloader's progress, cancel and error broadcasts on the episode screen. Each
 * branch acts only when the FROM_URI extra equals the shown track's URL, so downloads of other
 * tracks are ignored. Progress updates the status text and the download progress bar shared with
 * AudioCacheServiceReceiver, while cancel and error hide that bar. Every handled event ends with
 * updateDownloadItems, so the download, cancel and delete menu items match the new state.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12521_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * The screen whose status text, downloadProgress bar and menu items this receiver changes. The
     * bar field stays null until one of the two receivers looks it up.
     */
    final Podcast12521_Episode episode;

    public Podcast12521_Episode$FileDownloaderReceiver(final Podcast12521_Episode episode)
    {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String                  action = intent.getAction();

        if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String              uri;

            uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

            // The length check keeps an empty extra from ever equalling getCurrentUrl(), which
            // returns an empty string when no track is shown.
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUrl()))
            {
                long            progressBytes, totalBytes;

                progressBytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
                totalBytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);

                // A total of zero or less means the size is not known. In that case only the
                // downloaded byte count is shown, and the bar keeps whatever state it had.
                if (totalBytes > 0)
                {
                    this.episode.setStatusText(TimeFormatter.formatDownloadProgress(context,
                                                                  progressBytes, totalBytes,
                                                        context.getString(
                                                            R.string.downloading_x_of_y_bytesize)));

                    int             progressValue, totalValue;

                    // ProgressBar takes int values, so both byte counts go through
                    // TimeFormatter.toKilobytes, keeping max and progress in the same unit.
                    progressValue = TimeFormatter.toKilobytes(progressBytes);
                    totalValue = TimeFormatter.toKilobytes(totalBytes);

                    if (this.episode.downloadProgress == null)
                    {
                        this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                    }

                    if (this.episode.downloadProgress != null)
                    {
                        this.episode.downloadProgress.setMax(totalValue);
                        this.episode.downloadProgress.setProgress(progressValue);
                        // The bar stays visible until progress reaches the total. For example, 300
                        // of 1200 keeps it shown, and 1200 of 1200 hides it.
                        this.episode.downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE :
                                                                              View.GONE);
                    }
                }
                else
                {
                    this.episode.setStatusText(TimeFormatter.formatDownloadedBytes(context,
                                                                  progressBytes,
                                                        context.getString(R.string.downloading_x_bytesize)));
                }

                // Refreshing the items on each progress event keeps the cancel item in step with
                // the cache's DOWNLOADING status.
                this.episode.updateDownloadItems();
            }
        }
        else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String          fileName;

            fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

            if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUrl()))
            {
                // The cancel also hides the bar, so no stale progress stays on screen after the
                // download has stopped.
                this.episode.showStatus(CacheStatus.CANCELLED);

                if (this.episode.downloadProgress == null)
                {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }

                if (this.episode.downloadProgress != null)
                {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateDownloadItems();
            }
        }
        else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action))
        {
            String          fileName;

            fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

            if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUrl()))
            {
                String          error;

                error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

                // Errors are shown the same way as in AudioCacheServiceReceiver: the message
                // inside error_message when one is given, otherwise the generic ERROR label.
                if (error != null && error.length() > 0)
                {
                    this.episode.setStatusText(context.getString(R.string.error_message, error));
                }
                else
                {
                    this.episode.showStatus(CacheStatus.ERROR);
                }

                // Like a cancel, an error hides the bar, because no further progress events are
                // expected for this download.
                if (this.episode.downloadProgress == null)
                {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }

                if (this.episode.downloadProgress != null)
                {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateDownloadItems();
            }
        }
    }
}
