/*
 * Turns the audio cache service's broadcasts into updates of the episode screen it holds: the
 * status text, the download progress bar and the options menu. Apart from the load notice, each
 * branch first compares the broadcast's URI with the track shown and drops events for any other
 * track. A finished download with the autoplay flag set records the track's status and position in
 * the cache, then starts the audio service on the current track; without the flag it records
 * DOWNLOADED instead. A deletion shows a message that a posted task replaces after a delay.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12528_Episode.StatusResetTask;

/**
 * The screen registers this in onStart and unregisters it in onStop, so it only runs while the
 * screen is started.
 */
public class Podcast12528_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	public Podcast12528_Episode$AudioCacheServiceReceiver(Podcast12528_Episode episode) {
		super();
		this.episode = episode;
	}

	final Podcast12528_Episode episode;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only a load of the file name the screen queues on connecting to the cache refreshes the
		// menu; a load under any other file name is ignored.
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String file =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			if (file != null
					&& file.equals("Podcast12528_cache.dat"))
				this.episode.updateOptionsMenu();
		}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			// The length check matters: getCurrentUri returns an empty string when no track is
			// loaded, so an empty extra would otherwise match it.
			if (uri != null && uri.length() > 0) {
				if (uri.equals(this.episode.getCurrentUri()))
					this.episode.updateOptionsMenu();
			}
		}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& uri.equals(this.episode.getCurrentUri())) {
				// The progress bar is looked up once and kept on the screen; a layout without it
				// leaves the field null, which the next check allows for.
				if (this.episode.downloadProgress == null)
					this.episode.downloadProgress = (ProgressBar) this.episode
							.findViewById(R.id.download_progress);
				
				if (this.episode.downloadProgress != null)
					this.episode.downloadProgress
							.setVisibility(View.GONE);
				
				this.episode.updateOptionsMenu();
				// The flag travels with the download request: the screen sets it to true for
				// download-and-play and to false for a plain download.
				boolean played =
						intent.getBooleanExtra(
								"com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				if (played) {
					Intent playIntent =
							new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
									this.episode.getApplicationContext(),
									AudioService.class);
					this.episode
							.showStatus(CacheStatus.PLAYING);
					if (uri != null && this.episode.audioCache != null
							&& this.episode.playlist != null) {
						// A position of -1 means no service is bound, or it holds another track. In that case only the status
						// is stored and the saved progress is kept.
						int pos =
								this.episode.audioService != null && AudioItem.isSame(this.episode.audioService.getCurrentItem(), this.episode.playlist.getItem(this.episode.currentTrack)) ? this.episode.audioService
										.getPosition() : -1;
						// Example: the service is on this track at 42000 ms, so the cache gets
						// position 42000 and PLAYING in one call.
						if (pos != -1)
							this.episode.audioCache.setItemProgressStatus(
									uri, pos, CacheStatus.PLAYING);
						else
							this.episode.audioCache.setItemStatus(uri,
									CacheStatus.PLAYING);
					}
					
					// These are the same track index and player type as every other play request
					// from this screen; the state receiver only acts on that player type.
					playIntent.putExtra(
							"com.lanrera.murottal30juz.extra.TRACK_INDEX",
							this.episode.currentTrack);
					playIntent.putExtra(
							"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
							2);
					// Starts the service, and binds to it if the screen isn't bound yet.
					this.episode.startAudioService(playIntent);
				}
				else {
					this.episode.showStatus(CacheStatus.DOWNLOADED);
					if (uri != null && this.episode.audioCache != null
							&& this.episode.playlist != null) {
						int pos =
								this.episode.audioService != null && AudioItem.isSame(this.episode.audioService.getCurrentItem(), this.episode.playlist.getItem(this.episode.currentTrack)) ? this.episode.audioService
										.getPosition() : -1;
						if (pos != -1)
							this.episode.audioCache.setItemProgressStatus(
									uri, pos,
									CacheStatus.DOWNLOADED);
						else
							this.episode.audioCache.setItemStatus(uri,
									CacheStatus.DOWNLOADED);
					}
				}
			}
		}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String uri =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& uri.equals(this.episode.getCurrentUri())) {
				this.episode.showStatusMessage(context
						.getString(R.string.status_deleted));
				// After 4.5 seconds StatusResetTask swaps the deleted message for whatever status
				// the cache then holds.
				if (this.episode.handler != null)
					this.episode.handler
							.postDelayed(new StatusResetTask(this),
									4500L);
				
				Toast.makeText(this.episode,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& uri.equals(this.episode.getCurrentUri())) {
				this.episode.showStatus(CacheStatus.CANCELLED);
				this.episode.updateOptionsMenu();
			}
		}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			String uri =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0
					&& uri.equals(this.episode.getCurrentUri())) {
				String error =
						intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A non-empty message from the service is shown inside the error string; otherwise
				// the generic error label is used.
				if (error != null && error.length() > 0)
					this.episode.showStatusMessage(context.getString(
							R.string.error_message, error));
				else
					this.episode.showStatus(CacheStatus.ERROR);
				
				this.episode.updateOptionsMenu();
			}
		}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String uri =
					intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			if (uri != null && uri.length() > 0
					&& uri.equals(this.episode.getCurrentUri())) {
				String reason =
						intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
				if (reason != null) {
					// valueOf throws IllegalArgumentException for a string that isn't the exact
					// name of a CacheStatus constant, and nothing here catches it.
					CacheStatus status = CacheStatus.valueOf(reason);
					this.episode.showStatus(status);
					this.episode.updateOptionsMenu();
				}
			}
		}
	}
}
