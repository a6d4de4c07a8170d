/*
 * Turns broadcasts from the audio cache service into changes on the episode screen it was built
 * with. Each action is checked in turn. All but LOADED carry a file name that must equal the
 * screen's current track URI, so news about other tracks is dropped. A matching event sets the
 * status label, hides the download bar and refreshes the download menu items. For a finished
 * download with autoplay set, it also records PLAYING, with any known position, and starts the
 * audio service on the current track. The screen registers this receiver in onStart and
 * unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12524_Episode.StatusResetTask;

// Receiver to handle messages from the AudioCacheService
public class Podcast12524_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose fields and views this receiver changes; it is set once, at construction.
	 */
	final Podcast12524_Episode episode;
	public Podcast12524_Episode$AudioCacheServiceReceiver(Podcast12524_Episode episode) {
		this.episode = episode;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();	
		// LOADED names the cache data file that finished loading, not a track. It is matched
		// against the same file name that the screen asks the cache to load and save.
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			if (file != null && file.equals("Podcast12524_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			// Both null and empty names are skipped. getCurrentFile returns an empty string when
			// no track is shown, so the length check also stops an empty name from matching that
			// case.
			if (filename != null && filename.length() > 0) {
				if (filename.equals(episode.getCurrentFile())) {
					episode.updateMenuItems();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (filename != null && filename.length() > 0) {
				if (filename.equals(episode.getCurrentFile())) {
					// Clear the progress bar.
					if (episode.downloadProgress == null) {
						// The bar view is looked up only once and kept in the screen's field,
						// which the file downloader receiver also fills and uses.
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
					// AUTOPLAY defaults to false, so a broadcast without this extra only marks the
					// track DOWNLOADED.
					boolean autoplay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent audioIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
								episode.getApplicationContext(), AudioService.class);
						// Update the status to Playing.
						episode.setStatusText(CacheStatus.PLAYING);
						if (filename != null && episode.audioCache != null && episode.playlist != null) {
							// -1 means no position is known because the audio service is not
							// bound, or holds another track. In that case only the status is stored.
							int progress = -1;
							// The position is read only when the service's current item is the
							// shown track. A position from another track is therefore never stored
							// against this file.
							if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.trackIndex))) {
								progress = episode.audioService.getPosition();
							}
							if (progress != -1) {
								episode.audioCache.setItemProgressStatus(filename, progress, CacheStatus.PLAYING);
							} else {
								episode.audioCache.setItemStatus(filename, CacheStatus.PLAYING);
							}
						}

						// Playback
						audioIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
								episode.trackIndex);
						// Player type 2 is the value the audio service receiver requires before it
						// reacts to state changes, so playback started here is reported back to
						// this screen.
						audioIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						// This starts the service and binds to it if it is not bound yet; if it is
						// already bound, the seek bar is refreshed at once.
						episode.startAndBindService(audioIntent);
					} else {
						// Update the status to Downloaded
						episode.setStatusText(CacheStatus.DOWNLOADED);
						if (filename != null && episode.audioCache != null && episode.playlist != null) {
							int progress = -1;
							if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.trackIndex))) {
								progress = episode.audioService.getPosition();
							}
							if (progress != -1) {
								episode.audioCache.setItemProgressStatus(filename, progress, CacheStatus.DOWNLOADED);
							} else {
								episode.audioCache.setItemStatus(filename, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (filename != null && filename.length() > 0) {
				if (filename.equals(episode.getCurrentFile())) {
					// The deleted label replaces the status text until StatusResetTask puts back
					// the status that the cache holds for the track shown at that time.
					episode.showStatusMessage(context.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// The deleted message stays for 4500 ms (4.5 seconds) before
						// StatusResetTask runs.
						episode.handler.postDelayed(new StatusResetTask(this), 4500);
					}
					// The toast is shown in addition to the label, for the long duration.
					Toast.makeText(episode,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (filename != null && filename.length() > 0) {
				if (filename.equals(episode.getCurrentFile())) {
					episode.setStatusText(CacheStatus.CANCELLED);
					episode.updateMenuItems();
				}
			}	
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (filename != null && filename.length() > 0) {
				if (filename.equals(episode.getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown inside the error_message
					// format; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.showStatusMessage(context.getString(R.string.error_message,
								errorMessage));
					} else {
						episode.setStatusText(CacheStatus.ERROR);
					}
					episode.updateMenuItems();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE names its file under the FILE extra, not under FROM_URI as the other
			// cache events do.
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			if (filename != null && filename.length() > 0) {
				if (filename.equals(episode.getCurrentFile())) {
					String status = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
					if (status != null) {
						// The STATUS string must be the exact name of a CacheStatus constant, for
						// example "DOWNLOADED" for CacheStatus.DOWNLOADED; any other string makes
						// valueOf throw IllegalArgumentException.
						CacheStatus statusValue = CacheStatus.valueOf(status);
						episode.setStatusText(statusValue);
						episode.updateMenuItems();
					}
				}
			}
		}
	
	}
}
