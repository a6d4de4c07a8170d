/*
 * Turns the cache service's broadcasts into updates of the episode screen: its status text, its
 * download bar, its menu items and the cache's stored status for the track. Most actions are
 * applied only when their FROM_URI extra equals the screen's current track URL, so broadcasts
 * about other items are dropped. STATUS_CHANGE matches on its FILE extra instead, and LOADED
 * matches on the screen's cache file name. The receiver reads and writes the activity's fields
 * directly (audioCache, audioService, playlist, currentTrack, downloadProgress) and checks the
 * service fields for null before using them, because they are only set while the bindings made in
 * onStart are connected.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12533_Episode.DelayedStatusRunnable;

public class Podcast12533_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED answers the queueLoad call that AudioCacheConnection makes for
		// Podcast12533_cache.dat. Only that file refreshes the menu, because the download, cancel
		// and delete entries depend on the cached state it brings in.
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			if (filename != null && filename.equals("Podcast12533_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			// getCurrentUrl returns "" when no track is shown, so the length check keeps an empty
			// extra from matching that case.
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl())) {
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl())) {
				// The bar is looked up once and kept in the activity field, which the downloader
				// receiver shares. A layout without the view leaves the field null, and the hide
				// is then skipped.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateMenuItems();

				// With autoplay, the item is marked PLAYING and playback starts on the shown
				// track. The service's current position is stored together with the status; -1 (no
				// bound service, or one on another track) stores only the status.
				boolean autoplay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				if (autoplay) {
					Intent service_intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
						episode.getApplicationContext(), AudioService.class);

					episode.setStatus(CacheStatus.PLAYING);
					// Recording the status needs both the cache and the playlist. Without them
					// only the on-screen label changes, and playback still starts.
					if (uri != null && episode.audioCache != null && episode.playlist != null) {
						int progress = -1;
						if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
							progress = episode.audioService.getPosition();
						}
						if (progress != -1) {
							episode.audioCache.setItemProgressStatus(
								uri, progress, CacheStatus.PLAYING);
						} else {
							episode.audioCache.setItemStatus(uri, CacheStatus.PLAYING);
						}
					}

					// PLAYER_TYPE 2 is the only type the audio receiver accepts in STATE_CHANGED,
					// so the states of this playback come back to the screen. startAudioService
					// also binds the service when no binding exists yet.
					service_intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.currentTrack);
					service_intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					episode.startAudioService(service_intent);
				} else {
					// Without autoplay, the item is shown and recorded as DOWNLOADED, keeping any
					// position the player holds for this same track.
					episode.setStatus(CacheStatus.DOWNLOADED);
					if (uri != null && episode.audioCache != null && episode.playlist != null) {
						int progress = -1;
						if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
							progress = episode.audioService.getPosition();
						}
						if (progress != -1) {
							episode.audioCache.setItemProgressStatus(
								uri, progress, CacheStatus.DOWNLOADED);
						} else {
							episode.audioCache.setItemStatus(uri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl())) {

				// The "deleted" text stays for 4.5 seconds. DelayedStatusRunnable then replaces it
				// with whatever status the cache holds for the track at that moment.
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					episode.handler.postDelayed(new DelayedStatusRunnable(this), 4500L);
				}
				Toast.makeText(episode,
					context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl())) {

				episode.setStatus(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl())) {

				String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A non-empty message is shown through the error_message format. A missing or
				// empty one falls back to the generic ERROR label.
				if (message != null && message.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, message));
				} else {
					episode.setStatus(CacheStatus.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			// STATUS_CHANGE carries the URL in FILE rather than FROM_URI.
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentUrl())) {
				String status_str = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
				if (status_str != null) {
					// valueOf throws IllegalArgumentException for any text that is not a
					// CacheStatus constant name, and NullPointerException for null, which the
					// check above rules out.
					CacheStatus status = CacheStatus.valueOf(status_str);
					episode.setStatus(status);
					episode.updateMenuItems();
				}
			}
		}
	}

	/**
	 * Set once by the constructor and also read by DelayedStatusRunnable to reach the screen.
	 */
	final Podcast12533_Episode episode;

	public Podcast12533_Episode$AudioCacheServiceReceiver(Podcast12533_Episode episode) {
		this.episode = episode;
	}
}
