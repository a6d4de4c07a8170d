/*
 * Turns file downloader broadcasts into download feedback on the episode screen. While a download
 * runs it shows progress text and a kilobyte-based progress bar, and it hides that bar on cancel
 * or error. Each branch acts only when the FROM_URI extra equals the screen's current track URL,
 * then calls updateMenuItems so the download, cancel and delete entries follow.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * FileDownloaderReceiver is a BroadcastReceiver implementation for listening for status updates
 * from the FileDownloader.
 */
public class Podcast12518_Episode$FileDownloaderReceiver extends BroadcastReceiver {
  /**
   * The screen whose status line, progress bar and menus this receiver updates.
   */
  final Podcast12518_Episode episode;

  public Podcast12518_Episode$FileDownloaderReceiver(Podcast12518_Episode episode) {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null action matches no branch and is ignored.
    final String intentAction = intent.getAction();

    if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
      // Broadcast sent when the download makes progress.
      String audioItem = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      // An empty URI is skipped because an empty getCurrentUrl, as when no track is shown, would
      // otherwise match it.
      if (audioItem != null && audioItem.length() > 0) {
        if (audioItem.equals(episode.getCurrentUrl())) {
          // Both byte counts default to 0 when their extra is missing.
          long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
          // A total of 0, such as a missing TOTAL_BYTES, is treated as an unknown size: only the
          // downloaded byte count is shown, and the bar is left as it is.
          if (total > 0) {
            String message = TimeFormatter
                .formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
            episode.setStatusMessage(message);
            // The bar takes int values, so both byte counts go through TimeFormatter.toKilobytes
            // before being used as progress and max.
            int progressValue = TimeFormatter.toKilobytes(progress);
            int totalValue = TimeFormatter.toKilobytes(total);
            if (episode.downloadProgress == null) {
              episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
            }
            if (episode.downloadProgress != null) {
              episode.downloadProgress.setMax(totalValue);
              episode.downloadProgress.setProgress(progressValue);
              // Once progress reaches the total, for example 5120 of 5120, the bar hides; anything
              // less keeps it visible.
              if (progressValue < totalValue) {
                episode.downloadProgress.setVisibility(View.VISIBLE);
              } else {
                episode.downloadProgress.setVisibility(View.GONE);
              }
            }
          } else {
            String message = TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
            episode.setStatusMessage(message);
          }
          episode.updateMenuItems();
        }
      }
    } else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
      // Broadcast sent when a download is cancelled.
      String audioItem = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if (audioItem != null && audioItem.length() > 0) {
        if (audioItem.equals(episode.getCurrentUrl())) {
          // The cancelled label replaces any progress text, and the bar is hidden so a stale
          // partial bar does not stay on screen.
          episode.showStatus(CacheStatus.CANCELLED);
          if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
          }
          if (episode.downloadProgress != null) {
            episode.downloadProgress.setVisibility(View.GONE);
          }
          episode.updateMenuItems();
        }
      }
    } else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(intentAction)) {
      // Broadcast sent when an error occurs in the download service.
      String audioItem = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
      if (audioItem != null && audioItem.length() > 0) {
        if (audioItem.equals(episode.getCurrentUrl())) {
          String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
          // A non-empty error text from the downloader is shown inside the error string; otherwise
          // the generic ERROR label is used.
          if (errorMessage != null && errorMessage.length() > 0) {
            episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            episode.showStatus(CacheStatus.ERROR);
          }
          // Lazy lookup as in the other branches, so the bar can be hidden even if no progress
          // broadcast found it.
          if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
          }
          if (episode.downloadProgress != null) {
            episode.downloadProgress.setVisibility(View.GONE);
          }
          episode.updateMenuItems();
        }
      }
    }
  }
}
