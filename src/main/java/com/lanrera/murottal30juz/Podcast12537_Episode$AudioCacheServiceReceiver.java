/*
 * Turns broadcasts from the audio cache service into updates on the episode screen it was built
 * with. LOADED is matched on a file name. Every other action is acted on only when the broadcast's
 * URI, or for STATUS_CHANGE its FILE extra, equals the episode's current file. Null and empty
 * values are rejected before that comparison, so news about other tracks is ignored and a screen
 * with no track never matches. All branches except DELETED refresh the download menu, so the
 * download, cancel and delete items follow the new cache state. A finished download that carries
 * the autoplay flag goes on to start playback through the episode's static helpers.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12537_Episode.ClearStatusRunnable;

public class Podcast12537_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen this receiver updates; ClearStatusRunnable also reaches the screen through this
	 * field.
	 */
	final Podcast12537_Episode episode;
	
	public Podcast12537_Episode$AudioCacheServiceReceiver(Podcast12537_Episode episode) {
		super();
		
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			
			// LOADED is about a whole saved cache file rather than one track, so it is matched on
			// the file name the episode asks to load when the cache service connects.
			if (fileName != null && fileName.equals(Podcast12537_Episode.SAVED_CACHE_FILE_NAME)) {
				episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				// A download that has just ended, or was already cached, hides the progress bar
				// whichever way playback goes next.
				Podcast12537_Episode.accessHideDownloadProgress(episode);

				episode.updateDownloadMenu();
				
				// Defaults to false when the extra is absent; when true, the completed download
				// turns straight into playback of the episode's current track.
				boolean autoPlay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				
				if (autoPlay) {
					Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					
					// The status is shown and saved as PLAYING before the service is started, so
					// the label and the stored item status agree before the player reports back.
					Podcast12537_Episode.accessUpdateStatus(episode, CacheStatus.PLAYING);
					
					Podcast12537_Episode.accessSaveItemStatus(episode, fromUri, CacheStatus.PLAYING);
					
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.currentTrack);
					// Player type 2 is the value the episode puts on every play intent and the
					// only type AudioServiceReceiver applies state changes for.
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					
					Podcast12537_Episode.accessStartPlaybackService(episode, playIntent);
				} else {
					Podcast12537_Episode.accessUpdateStatus(episode, CacheStatus.DOWNLOADED);
					Podcast12537_Episode.accessSaveItemStatus(episode, fromUri, CacheStatus.DOWNLOADED);
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				episode.setStatusText(context.getString(R.string.status_deleted));
				
				if (episode.handler != null) {
					// After 4.5 seconds the "deleted" label is replaced by the track's cache
					// status; with no handler the label stays.
					episode.handler.postDelayed(new ClearStatusRunnable(this), 4500);
				}
				
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				Podcast12537_Episode.accessUpdateStatus(episode, CacheStatus.CANCELLED);
				
				episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				
				// A non-empty message from the service is shown as it is; otherwise the generic
				// ERROR label is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					Podcast12537_Episode.accessUpdateStatus(episode, CacheStatus.ERROR);
				}
				
				episode.updateDownloadMenu();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String filePath = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");

			if (filePath != null && filePath.length() > 0 && filePath.equals(episode.getCurrentFile())) {
				String status = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
				
				if (status != null) {
					// valueOf throws IllegalArgumentException when the extra names no CacheStatus
					// constant.
					CacheStatus statusEnum = CacheStatus.valueOf(status); 
					
					Podcast12537_Episode.accessUpdateStatus(episode, statusEnum);
					
					episode.updateDownloadMenu();
				}
			}
		}
	}
}
