/*
 * Turns the cache service's broadcasts into updates of the episode screen's status label, download
 * progress bar and download menu. Most actions name a source URI in an extra, and the receiver
 * acts only when that URI equals the screen's current track URI, so events for other tracks are
 * dropped. When a download ends or the file was already cached, it stores the new status in the
 * cache, with the player's position when the service holds this same track. If the broadcast asked
 * for autoplay, it also starts the audio service on the current track. After a deletion it posts a
 * StatusClearer that later puts the track's cache status back in the label.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12530_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose fields and views every branch reads and writes. The screen registers this
	 * receiver in onStart and unregisters it in onStop, so broadcasts only arrive while the screen
	 * is started.
	 */
	final Podcast12530_Episode episode;
	
	public Podcast12530_Episode$AudioCacheServiceReceiver(final Podcast12530_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	// LOADED names a file rather than a URI. Only a load of this podcast's own cache file
    	// refreshes the menu; loads of other files are ignored.
    	if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
    		String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
    		if (filename != null && filename.equals("Podcast12530_cache.dat")) {
    			episode.updateDownloadMenu();
    		}
    	} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    		String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    		// A null or empty URI is dropped. Without this check an empty URI would match
    		// getCurrentUri, which returns "" when no track is shown.
    		if (fromUri != null && fromUri.length() > 0) {
    			if (fromUri.equals(episode.getCurrentUri())) {
    				episode.updateDownloadMenu();
    			}
    		}
    	} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
    			|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    		String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    		if (fromUri != null && fromUri.length() > 0) {
    			if (fromUri.equals(episode.getCurrentUri())) {
    				// The bar may not have been looked up yet, for example when no PROGRESS
    				// broadcast arrived first, so it is found here. It is hidden because the
    				// transfer is over.
    				if (episode.downloadProgress == null) {
    					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
    				}
    				if (episode.downloadProgress != null) {
    					episode.downloadProgress.setVisibility(View.GONE);
    				}
    				episode.updateDownloadMenu();
    				
        			boolean autoplay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
        			
        			if (autoplay) {
        				// The intent is built now but sent only after TRACK_INDEX and PLAYER_TYPE
        				// 2 are added. Type 2 is the value AudioServiceReceiver requires before it
        				// treats a state change as this screen's.
        				Intent pi = new Intent("com.lanrera.murottal30juz.audio.action.PLAY",
        						null, episode.getApplicationContext(), AudioService.class);
        				episode.showStatus(CacheStatus.PLAYING);
        				if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
        					// -1 means the audio service is unbound or holds another track. The status is then stored
        					// without a position.
        					int currentProgress = -1;
        					// A position is read only when AudioItem.isSame reports that the
        					// service's current item and the shown track match, so another track's
        					// position is never stored under this URI.
        					if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
        						currentProgress = episode.audioService.getPosition();
        					}
        					if (currentProgress != -1) {
        						// Store the playback position together with the status
        						episode.audioCache.setItemProgressStatus(fromUri, currentProgress, CacheStatus.PLAYING);
        					} else {
        						episode.audioCache.setItemStatus(fromUri, CacheStatus.PLAYING);
        					}
        				}
        				pi.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.currentTrack);
    					pi.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
        				episode.startAudioService(pi);
        			} else {
        				// Without autoplay, the same bookkeeping runs with DOWNLOADED in place of
        				// PLAYING, and no intent is sent.
        				episode.showStatus(CacheStatus.DOWNLOADED);
        				if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
        					int currentProgress = -1;
        					if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
        						currentProgress = episode.audioService.getPosition();
        					}
        					if (currentProgress != -1) {
        						// Store the playback position together with the status
        						episode.audioCache.setItemProgressStatus(fromUri, currentProgress, CacheStatus.DOWNLOADED);
        					} else {
        						episode.audioCache.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
        					}
        				}
        			}
    			}
    		}
    	} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
    		String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    		if (fromUri != null && fromUri.length() > 0) {
    			if (fromUri.equals(episode.getCurrentUri())) {
    				// The "deleted" label stays for 4500 ms (4.5 s), then StatusClearer replaces
    				// it. Without a handler the label stays until the next status update.
    				episode.setStatusText(context.getString(R.string.status_deleted));
    				if (episode.handler != null) {
        				episode.handler.postDelayed(new StatusClearer(this), 4500);
    				}
    				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    				episode.updateDownloadMenu();
    			}
    		}
    	} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
    		String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    		if (fromUri != null && fromUri.length() > 0) {
    			if (fromUri.equals(episode.getCurrentUri())) {
    				episode.showStatus(CacheStatus.CANCELLED);
    				episode.updateDownloadMenu();
    			}
    		}
    	} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
    		String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    		if (fromUri != null && fromUri.length() > 0) {
    			if (fromUri.equals(episode.getCurrentUri())) {
    				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
    				// A non-empty message from the sender is placed inside the error_message
    				// string; otherwise the generic ERROR label is shown.
    				if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, errorMessage));
    				} else {
    					episode.showStatus(CacheStatus.ERROR);
    				}
    				episode.updateDownloadMenu();
    			}
    		}
    	} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    		// This action names the track in the FILE extra instead of FROM_URI, but it is
    		// compared with the current URI in the same way.
    		String fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
    		if (fileName != null && fileName.length() > 0) {
    			if (fileName.equals(episode.getCurrentUri())) {
    				String statusString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
    				if (statusString != null) {
    					// valueOf needs the exact name of a CacheStatus constant, such as
    					// "DOWNLOADED". Any other string throws IllegalArgumentException.
    					CacheStatus status = CacheStatus.valueOf(statusString);
    					episode.showStatus(status);
    					episode.updateDownloadMenu();
    				}
    			}
    		}
    	}

	}

	/** Replaces the "deleted" label with the shown track's cache status. */
	static final class StatusClearer implements Runnable {
		/**
		 * Holds the receiver and reaches the screen through the receiver's episode field.
		 */
		private final Podcast12530_Episode$AudioCacheServiceReceiver receiver;

		StatusClearer(Podcast12530_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// The URI is read when the task runs, not when it was posted. If the user moves to
			// another track during the 4.5 s delay, that track's status is shown; with no cache
			// bound, refreshStatus leaves the label as it is.
			receiver.episode.refreshStatus(receiver.episode.getCurrentUri());
		}
	}
}
