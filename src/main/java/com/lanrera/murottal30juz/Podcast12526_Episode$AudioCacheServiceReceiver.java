/*
 * Turns broadcasts from the audio cache service into updates on the episode screen. onReceive
 * branches on the intent action. Every branch except LOADED acts only when the URI extra is
 * non-empty and equals the episode's getCurrentUri(). The branches read and write the episode's
 * package-visible fields (downloadProgress, audioCache, playlist, audioService, currentTrack,
 * handler) and call its status-text and menu-refresh methods. On DOWNLOADED or ALREADY_IN_CACHE,
 * the receiver hides the download bar and records the new cache status. When the AUTOPLAY extra is
 * set, it also starts the audio service on the current track.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12526_Episode.StatusClearTask;

/**
 * The broadcast receiver for the audio cache service. There are
 * several different "file downloaded" notifications, so it checks
 * that each notification concerns the current episode before
 * taking any action.
 */
public class Podcast12526_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/** The episode activity instance. */
	final Podcast12526_Episode episode;
	
	/**
	 * Instantiates a new audio cache service receiver.
	 *
	 * @param episode the episode
	 */
	public Podcast12526_Episode$AudioCacheServiceReceiver(Podcast12526_Episode episode) {
		super();
		// Keeps the activity whose fields and methods each branch of onReceive updates.
		this.episode = episode;
	}
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each comparison puts the literal first, so an intent with no action matches no branch
		// and nothing changes.
		String action = intent.getAction();
		
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {

			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			// LOADED names a cache file, not a track, so only the file this screen loads and saves
			// refreshes the menu items.
			if (filename != null && filename.equals("Podcast12526_cache.dat")) {
				episode.updateDownloadMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String media = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			// The length check keeps an empty extra from matching the empty string that
			// getCurrentUri returns when there is no playlist or item.
			if (media != null && media.length() > 0 && media.equals(episode.getCurrentUri())) {
				episode.updateDownloadMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {

				// The bar is looked up once and kept on the episode. The second check covers a
				// layout without the view.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
				
				// AUTOPLAY defaults to false, so a broadcast without it takes the else branch and
				// only marks the track DOWNLOADED.
				boolean autoPlay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				if (autoPlay) {

					Intent playService = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
							episode.getApplicationContext(), AudioService.class);
					
					episode.setStatusText(CacheStatus.PLAYING);
					
					if (episode.audioCache != null && episode.playlist != null) {
						
						// A position of -1 means the audio service is not bound, or holds another track, so only the
						// status is stored and any saved progress is kept.
						int position = -1;
						// The position is read only when the bound service's current item is the
						// same as the playlist item at currentTrack, so another track's position
						// is never stored under this URI.
						if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
							position = episode.audioService.getPosition();
						}
						
						if (position != -1) {
							episode.audioCache.setItemProgressStatus(fromUri, position, CacheStatus.PLAYING);
						} else {
							episode.audioCache.setItemStatus(fromUri, CacheStatus.PLAYING);
						}
					}
					// PLAYER_TYPE 2 is the value the audio service receiver checks before it lets
					// state broadcasts update this screen.
					playService.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.currentTrack);
					playService.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					// Starts the service, then binds if it is not yet bound; otherwise it only
					// refreshes the seek bar.
					episode.startAudioService(playService);
				} else {
					// Without autoplay, the same position-or-status store runs with DOWNLOADED in
					// place of PLAYING.
					episode.setStatusText(CacheStatus.DOWNLOADED);

					if (episode.audioCache != null && episode.playlist != null) {
						
						int position = -1;
						if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
							position = episode.audioService.getPosition();
						}
						
						if (position != -1) {
							episode.audioCache.setItemProgressStatus(fromUri, position, CacheStatus.DOWNLOADED);
						} else {
							episode.audioCache.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				// The label is cleared later by StatusClearTask, which puts back the track's cache
				// status.
				episode.setStatusMessage(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					// The deleted message stays for 4500 ms before StatusClearTask runs, and only
					// if the handler exists.
					episode.handler.postDelayed(new StatusClearTask(this), 4500);
				}
				// The toast is shown whether or not the handler exists.
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				
				// Shows CANCELLED and refreshes the menu so Download can appear again.
				episode.setStatusText(CacheStatus.CANCELLED);
				episode.updateDownloadMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {

			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// A non-empty message is shown inside the error_message format; a missing or empty
				// one falls back to the ERROR label.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				episode.updateDownloadMenuItems();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			
			// STATUS_CHANGE carries its URI in the FILE extra rather than FROM_URI.
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				String status = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
				if (status != null) {
					// The STATUS extra holds the name of a CacheStatus constant, which valueOf
					// maps back to the enum.
					CacheStatus cacheStatus = CacheStatus.valueOf(status);
					episode.setStatusText(cacheStatus);
					episode.updateDownloadMenuItems();
				}
			}
		}
	}
}
