/*
 * Turns broadcasts from the audio cache service into updates on the episode screen that created
 * this receiver. onReceive switches on the intent action. The cache-loaded action is matched by a
 * fixed cache file name. Every other branch reads a URI extra and acts only when it is non-empty
 * and equals the URI of the track the screen is showing. Depending on the action, a branch
 * refreshes the options menu items, hides the download progress bar, sets the status text, records
 * a playback status and saved position with the cache service, or starts playback through the
 * audio service. The receiver reads and writes the activity's package-visible fields directly, so
 * it shares their state with the activity and its other receivers.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Receiver for state changes sent by the audio cache service.
 */		
public class Podcast12532_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Screen whose fields and methods every branch reads and updates; it is set once in the
     * constructor and never replaced.
     */
    final Podcast12532_Episode activity;

    public Podcast12532_Episode$AudioCacheServiceReceiver(Podcast12532_Episode episode) {
        this.activity = episode;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		/* Source of our event. */
		String action = intent.getAction();
		// A cache-loaded broadcast names a cache file rather than a track, so only a load of this
		// screen's own cache file refreshes the menu.
		if("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String cacheFileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			if((cacheFileName != null) && (cacheFileName.equals("Podcast12532_cache.dat"))) {
				this.activity.updateMenuItems();
			}
		} else if("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String downloadUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			// Only downloads of the shown episode change the menu; broadcasts about other episodes
			// fall through without any effect.
			if((downloadUri != null) &&
					(downloadUri.length() > 0) &&
					(downloadUri.equals(this.activity.getCurrentUri()))) {
				this.activity.updateMenuItems();
			}
		} else if("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String downloadUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if((downloadUri != null) &&
					(downloadUri.length() > 0) &&
					(downloadUri.equals(this.activity.getCurrentUri()))) {
				// The progress bar is looked up lazily and kept in the activity field;
				// findViewById yields null when the layout has no such view, hence the second
				// check.
				if(this.activity.downloadProgress == null) {
					this.activity.downloadProgress = (ProgressBar)this.activity.findViewById(R.id.download_progress);
				}
				if(this.activity.downloadProgress != null) {
					this.activity.downloadProgress.setVisibility(View.GONE);
				}					
				this.activity.updateMenuItems();
				// The extra defaults to false, so a finished download without it only marks the
				// item as downloaded and does not start playback.
				boolean autoplay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				if(autoplay) {
					// An explicit intent for AudioService carrying the shown track index and
					// player type 2; startAudioService starts the service and binds to it if no
					// binding exists yet.
					Intent playIntent = new Intent(
							"com.lanrera.murottal30juz.audio.action.PLAY", null, this.activity.getApplicationContext(), AudioService.class);
					this.activity.setPlaybackStatus(CacheStatus.PLAYING);
					if((downloadUri != null) && (this.activity.cacheService != null) && (this.activity.playlist != null)) {
						// -1 stands for no bound audio service, or one on another track. Then only the status is stored and
						// the saved progress is left alone.
						int progress = -1;
						// The service position is used only when its current item is the same as
						// the shown track, so a position from another track never overwrites this
						// episode's saved progress.
						if(this.activity.audioService != null && AudioItem.isSame(this.activity.audioService.getCurrentItem(), this.activity.playlist.getItem(this.activity.currentTrack))) {
							progress = this.activity.audioService.getPosition();
						}
						if(progress != -1) {				
							// Storing position and status together lets showTrack and
							// updateProgress restore the seek bar when the episode is shown again.
							this.activity.cacheService.setItemProgressStatus(downloadUri, progress, CacheStatus.PLAYING);	
						} else {
							this.activity.cacheService.setItemStatus(downloadUri, CacheStatus.PLAYING);	
						}
					}		
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", this.activity.currentTrack);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					this.activity.startAudioService(playIntent);

				} else {
					// Without autoplay the screen shows the downloaded label, and the cache entry
					// is updated exactly as in the autoplay branch, with the position included
					// only when the service is on this track.
					this.activity.setPlaybackStatus(CacheStatus.DOWNLOADED);
					if((downloadUri != null) && (this.activity.cacheService != null) && (this.activity.playlist != null)) {
						int progress = -1;
						if(this.activity.audioService != null && AudioItem.isSame(this.activity.audioService.getCurrentItem(), this.activity.playlist.getItem(this.activity.currentTrack))) {
							progress = this.activity.audioService.getPosition();
						}
						if(progress != -1) {				
							this.activity.cacheService.setItemProgressStatus(downloadUri, progress, CacheStatus.DOWNLOADED);	
						} else {
							this.activity.cacheService.setItemStatus(downloadUri, CacheStatus.DOWNLOADED);	
						}
					}	
				}
			}
		} else if("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String downloadUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if((downloadUri != null) &&
					(downloadUri.length() > 0) &&
					(downloadUri.equals(this.activity.getCurrentUri()))) {
				// The deleted message is cleared 4500 ms later by ClearStatusRunnable posted on
				// the activity's main handler.
				this.activity.setStatusText(context.getString(R.string.status_deleted));
				if(this.activity.handler != null) {
					this.activity.handler.postDelayed(new ClearStatusRunnable(), 4500);
				}
				// A long toast confirms the deletion in addition to the status line, which clears
				// itself.
				Toast.makeText(
						this.activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				this.activity.updateMenuItems();
			}
		} else if("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
			String downloadUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if((downloadUri != null) &&
					(downloadUri.length() > 0) &&
					(downloadUri.equals(this.activity.getCurrentUri()))) {
				this.activity.setPlaybackStatus(CacheStatus.CANCELLED);
				this.activity.updateMenuItems();
			}
		} else if("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			String downloadUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if((downloadUri != null) &&
					(downloadUri.length() > 0) &&
					(downloadUri.equals(this.activity.getCurrentUri()))) {
				// A non-empty message from the service is shown through the error_message format;
				// a missing or empty one falls back to the generic ERROR status label.
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				if((errorMessage != null) && (errorMessage.length() > 0)) {
					this.activity.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					this.activity.setPlaybackStatus(CacheStatus.ERROR);
				}
				this.activity.updateMenuItems();
			}
		} else if("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Status changes name the track in the FILE extra, not in FROM_URI as the other cache
			// actions do.
			String downloadUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			if((downloadUri != null) &&
					(downloadUri.length() > 0) &&
					(downloadUri.equals(this.activity.getCurrentUri()))) {
				String status = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
				if(status != null) {
					// valueOf requires the exact name of a CacheStatus constant, such as PLAYING,
					// and throws IllegalArgumentException for any other string.
					CacheStatus newStatus = CacheStatus.valueOf(status);
					this.activity.setPlaybackStatus(newStatus);	
					this.activity.updateMenuItems();
				}
			}
		}
	}

	/**
	 * Clears the status message.
	 */
	private class ClearStatusRunnable implements Runnable {
		@Override
		public void run() {
			// Empties the status line; it runs after the delay so that the deleted message stays
			// visible for a few seconds.
			activity.setStatusText("");
		}
	}

}
