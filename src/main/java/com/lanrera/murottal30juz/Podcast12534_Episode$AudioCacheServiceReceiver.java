/*
 * Turns broadcasts from the audio cache service into updates on the Podcast12534_Episode screen it
 * was given, which it reads and changes directly. LOADED is matched by cache file name. Every
 * other action is ignored unless its URI extra is non-empty and equals the episode's current track
 * URI, so events for other tracks leave the screen alone. Download, cancel, error, delete and
 * status-change events update the status line, the download progress bar and the options menu. A
 * finished download with AUTOPLAY set also starts AudioService on the current track. The episode
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12534_Episode.StatusResetRunnable;

public class Podcast12534_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12534_Episode episode;

	public Podcast12534_Episode$AudioCacheServiceReceiver(Podcast12534_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED carries a cache file name rather than a track URI, and a load of any file other
		// than Podcast12534_cache.dat is ignored.
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String src = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			if (src != null && src.equals("Podcast12534_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			// Only the menu changes here; the progress text and bar come from
			// FileDownloaderReceiver's PROGRESS handling.
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The bar is looked up on first use and may still be null if the layout lacks it,
				// hence the second check.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode
							.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
				boolean autoPlay = intent.getBooleanExtra(
						"com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				// AUTOPLAY true comes, for example, from the download-and-play service intent that
				// the episode sends when the cache is not bound.
				if (autoPlay) {
					Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
							episode.getApplicationContext(), AudioService.class);
					// The status is shown before the cache write, so the screen changes even when
					// the cache or playlist is null.
					episode.showStatus(CacheStatus.PLAYING);
					if (uri != null && episode.audioCache != null && episode.playlist != null) {
						// -1 means no service is bound to this track to ask for a position, so only the status
						// is written.
						int progress = -1;
						// The position is read only when the bound service is on the same item as
						// the screen's track; otherwise another track's position would be saved
						// under this URI.
						if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
							progress = episode.audioService.getPosition();
						}
						// Example: the service is on this track at 42000 ms, so
						// setItemProgressStatus(uri, 42000, PLAYING) runs; the service is on a
						// different item, so progress stays -1 and only the PLAYING status is
						// stored.
						if (progress != -1) {
							episode.audioCache.setItemProgressStatus(uri, progress,
									CacheStatus.PLAYING);
						} else {
							episode.audioCache.setItemStatus(uri, CacheStatus.PLAYING);
						}
					}
					i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
							episode.currentTrack);
					i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
							2);
					// Starts the service, then binds it if not yet bound; if it is already bound,
					// the episode only refreshes its seek bar.
					episode.startAndBindService(i);
				} else {
					// Without autoplay, the same position-saving runs but records DOWNLOADED.
					episode.showStatus(CacheStatus.DOWNLOADED);
					if (uri != null && episode.audioCache != null && episode.playlist != null) {
						int progress = -1;
						if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
							progress = episode.audioService.getPosition();
						}
						if (progress != -1) {
							episode.audioCache.setItemProgressStatus(uri, progress,
									CacheStatus.DOWNLOADED);
						} else {
							episode.audioCache.setItemStatus(uri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The deleted label is temporary: the runnable posted below replaces it with the
				// track's cache status 4500 ms later.
				episode.showStatusText(context
						.getString(R.string.status_deleted));
				if (episode.uiHandler != null) {
					episode.uiHandler.postDelayed(new StatusResetRunnable(
									Podcast12534_Episode$AudioCacheServiceReceiver.this),
							4500);
				}
				Toast.makeText(episode,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.showStatus(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			String uri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				String message = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A non-empty error message from the service is shown inside the error_message
				// text; a missing or empty one falls back to the generic ERROR label.
				if (message != null && message.length() > 0) {
					episode.showStatusText(context.getString(
							R.string.error_message, message));
				} else {
					episode.showStatus(CacheStatus.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE names its track in the FILE extra, not FROM_URI.
			String path = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			if (path != null && path.length() > 0 && path.equals(episode.getCurrentUri())) {
				String statusStr = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
				if (statusStr != null) {
					// Enum.valueOf throws IllegalArgumentException unless the STATUS extra is
					// exactly a CacheStatus constant name.
					CacheStatus status = CacheStatus.valueOf(statusStr);
					episode.showStatus(status);
					episode.updateMenuItems();
				}
			}
		}
	}
}
