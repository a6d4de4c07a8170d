/*
 * Turns audio cache broadcasts into updates on the episode screen it was built with. Each branch
 * first checks that the broadcast's URL (FROM_URI, or FILE for status changes) is non-empty and
 * equals the shown track's URL, so news about other tracks is dropped. LOADED is the exception: it
 * is matched by cache file name. A finished or already cached download hides the progress bar,
 * then either starts playback through the audio service or records the track as downloaded.
 * Deletes, cancels, errors and status changes rewrite the status line, and most branches end by
 * recomputing the download menu.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12517_Episode.ClearStatusRunnable;

public class Podcast12517_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12517_Episode episode;

	public Podcast12517_Episode$AudioCacheServiceReceiver(
			Podcast12517_Episode episode) {
		this.episode = episode;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String fileUrl;

		// LOADED names a cache file, not a track. Only this podcast's file, the one
		// AudioCacheConnection queues for loading, refreshes the menu, since what is cached
		// decides which download items show.
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String file = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");

			if ((file != null)
					&& (file.equals("Podcast12517_cache.dat"))) {
				this.episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			fileUrl = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

			// getCurrentFileUrl gives "" when no track is shown, and the length check keeps an
			// empty extra from matching it.
			if ((fileUrl != null) && (fileUrl.length() > 0)
					&& (fileUrl.equals(this.episode.getCurrentFileUrl()))) {
				this.episode.updateDownloadMenu();
			}
		} else if (("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED"
				.equals(action))
				|| ("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE"
						.equals(action))) {
			fileUrl = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

			if ((fileUrl != null) && (fileUrl.length() > 0)
					&& (fileUrl.equals(this.episode.getCurrentFileUrl()))) {
				// The bar is looked up once and kept in the screen's field, which
				// FileDownloaderReceiver fills the same way. Without the view, the field stays
				// null and the bar steps are skipped.
				if (this.episode.downloadProgress == null) {
					this.episode.downloadProgress = ((ProgressBar) this.episode
							.findViewById(R.id.download_progress));
				}

				if (this.episode.downloadProgress != null) {
					this.episode.downloadProgress.setVisibility(View.GONE);
				}

				this.episode.updateDownloadMenu();

				// AUTOPLAY defaults to false, so a broadcast without the extra only marks the
				// track downloaded.
				if (intent.getBooleanExtra(
						"com.lanrera.murottal30juz.extra.AUTOPLAY", false)) {
					Intent playIntent = new Intent(
							"com.lanrera.murottal30juz.audio.action.PLAY", null,
							this.episode.getApplicationContext(),
							AudioService.class);
					this.episode.showStatus(CacheStatus.PLAYING);

					if ((fileUrl != null)
							&& (this.episode.audioCacheService != null)
							&& (this.episode.playlist != null)) {
						// -1 means there is no live position: the player is unbound or is on
						// another item. In that case only the status is stored and any saved
						// position stays. Example: the player is on this item at 42000 ms, so
						// setItemProgressStatus(url, 42000, PLAYING) keeps both.
						int progress = -1;

						if (this.episode.audioService != null && AudioItem.isSame(this.episode.audioService.getCurrentItem(), this.episode.playlist.getItem(this.episode.trackIndex))) {
							progress = this.episode.audioService.getPosition();
						}

						if (progress != -1) {
							this.episode.audioCacheService
									.setItemProgressStatus(fileUrl, progress,
											CacheStatus.PLAYING);
						} else {
							this.episode.audioCacheService.setItemStatus(
									fileUrl, CacheStatus.PLAYING);
						}
					}

					// The request carries the shown index and player type 2, the type
					// AudioServiceReceiver requires before state broadcasts may change this
					// screen.
					playIntent
							.putExtra(
									"com.lanrera.murottal30juz.extra.TRACK_INDEX",
									this.episode.trackIndex);
					playIntent.putExtra(
							"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					this.episode.startAudioService(playIntent);
				} else {
					this.episode.showStatus(CacheStatus.DOWNLOADED);

					if ((fileUrl != null)
							&& (this.episode.audioCacheService != null)
							&& (this.episode.playlist != null)) {
						int progress = -1;

						if (this.episode.audioService != null && AudioItem.isSame(this.episode.audioService.getCurrentItem(), this.episode.playlist.getItem(this.episode.trackIndex))) {
							progress = this.episode.audioService.getPosition();
						}

						if (progress != -1) {
							this.episode.audioCacheService
									.setItemProgressStatus(fileUrl, progress,
											CacheStatus.DOWNLOADED);
						} else {
							this.episode.audioCacheService.setItemStatus(
									fileUrl, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED"
				.equals(action)) {
			fileUrl = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

			if ((fileUrl != null)
					&& (fileUrl.length() > 0)
					&& (fileUrl.equals(this.episode.getCurrentFileUrl()))) {
				// The deleted message is temporary. The runnable posted below replaces it after
				// 4500 ms with the cache status of whichever track is shown by then.
				this.episode.setStatusMessage(context
						.getString(R.string.status_deleted));

				if (this.episode.handler != null) {
					this.episode.handler.postDelayed(
							new ClearStatusRunnable(this), 4500L);
				}

				Toast.makeText(this.episode,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				this.episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED"
				.equals(action)) {
			fileUrl = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

			if ((fileUrl != null) && (fileUrl.length() > 0)
					&& (fileUrl.equals(this.episode.getCurrentFileUrl()))) {
				this.episode.showStatus(CacheStatus.CANCELLED);
				this.episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR"
				.equals(action)) {
			fileUrl = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

			if ((fileUrl != null) && (fileUrl.length() > 0)
					&& (fileUrl.equals(this.episode.getCurrentFileUrl()))) {
				String errorMessage = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

				// A non-empty ERROR_MESSAGE is shown through the error_message format string.
				// Otherwise the generic ERROR label is used.
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					this.episode.setStatusMessage(context.getString(
							R.string.error_message,
							new Object[] { errorMessage }));
				} else {
					this.episode.showStatus(CacheStatus.ERROR);
				}

				this.episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE"
				.equals(action)) {
			fileUrl = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FILE");

			if ((fileUrl != null) && (fileUrl.length() > 0)
					&& (fileUrl.equals(this.episode.getCurrentFileUrl()))) {
				String status = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");

				if (status != null) {
					// STATUS must be a CacheStatus constant name, because Enum.valueOf throws
					// IllegalArgumentException for any other string. A missing extra leaves the
					// screen and menu unchanged.
					CacheStatus newStatus = CacheStatus.valueOf(status);
					this.episode.showStatus(newStatus);
					this.episode.updateDownloadMenu();
				}
			}
		}
	}
}
