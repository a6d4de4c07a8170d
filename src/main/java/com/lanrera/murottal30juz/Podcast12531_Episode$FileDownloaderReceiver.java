/*
 * Mirrors file-download broadcasts for the shown episode. Progress updates the status text and the
 * download progress bar, while cancel and error set the status and hide the bar. Each branch acts
 * only when FROM_URI equals the screen's current URL, and each ends by refreshing the download
 * menu so its download, cancel and delete items follow the new state. Other actions, including the
 * DOWNLOADED action the screen also registers for this receiver, match no branch and do nothing.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12531_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    final Podcast12531_Episode episode;

    public Podcast12531_Episode$FileDownloaderReceiver(Podcast12531_Episode episode)
    {
        this.episode = episode;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                if (fromUri.equals(episode.getCurrentUrl()))
                {
                    long progressBytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown: only the downloaded byte count is
                    // shown and the progress bar keeps its previous state.
                    if (totalBytes > 0)
                    {
                        String progressMessage = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        episode.setStatusText(progressMessage);
                        // ProgressBar takes int values, so both byte counts go through
                        // TimeFormatter.toKilobytes before they reach the bar.
                        int progress = TimeFormatter.toKilobytes(progressBytes);
                        int max = TimeFormatter.toKilobytes(totalBytes);
                        if (episode.downloadProgress == null)
                        {
                            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgress != null)
                        {
                            // max is set before progress so that setProgress is not clamped to an
                            // older, smaller max.
                            episode.downloadProgress.setMax(max);
                            episode.downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max: 512 of 2048 keeps it
                            // visible, 2048 of 2048 hides it.
                            episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String progressMessage = TimeFormatter.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        episode.setStatusText(progressMessage);
                    }
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                if (fromUri.equals(episode.getCurrentUrl()))
                {
                    CacheStatus status = CacheStatus.CANCELLED;
                    episode.showStatus(status);
                    // The bar is looked up lazily as in the other branches; a cancelled download
                    // hides it so no partial progress stays on screen.
                    if (episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                if (fromUri.equals(episode.getCurrentUrl()))
                {
                    String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
                    // As in the cache receiver, a non-empty service message is shown inside
                    // error_message, and an empty or absent one falls back to the ERROR status
                    // label.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        episode.showStatus(CacheStatus.ERROR);
                    }
                    if (episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateDownloadMenu();
                }
            }
        }
    }
}
