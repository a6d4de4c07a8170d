/*
 * Routes broadcasts from the audio cache service to the episode screen it was built with. LOADED
 * is matched by the cache file name. Every other action is matched by a file URI, and the
 * broadcast is dropped unless that URI equals the screen's current track URI. A matching broadcast
 * refreshes the status text, the download progress bar and the download menu items through the
 * screen's helpers. A finished or already cached download that carries the autoplay flag also
 * starts playback through the audio service.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12515_Episode.StatusClearRunnable;

/**
 * Receiver to handle updating the UI with status changes received
 * from the audio cache service.
 */
public class Podcast12515_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen that receives every update. StatusClearRunnable also reads this field to reach
     * the same screen.
     */
    final Podcast12515_Episode episode;

    /**
     * @param episode The activity to update.
     */
    public Podcast12515_Episode$AudioCacheServiceReceiver(Podcast12515_Episode episode) {
        super();
        this.episode = episode;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Update download status
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			// Only a load of the same file name that AudioCacheConnection queues and onStop saves
			// refreshes the menu; loads of other cache files are ignored.
			if (filename!=null && filename.equals("Podcast12515_cache.dat")) {
				episode.updateDownloadMenu();
			}
		}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    			// A missing or empty URI is rejected before the comparison, because getCurrentUri
    			// returns an empty string when no track is loaded and an empty URI would otherwise
    			// match it.
    			if (uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentUri())) {
    				// Not ours
    				return;
    			}
			episode.updateDownloadMenu();
		}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    			if (uri==null || uri.length()<=0 || !uri.equals(episode.getCurrentUri())) {
    				// Not ours
    				return;
    			}
			Podcast12515_Episode.hideDownloadProgress(episode);
    			episode.updateDownloadMenu();
    			// AUTOPLAY defaults to false, so only a request sent with the flag set plays; the
    			// unbound download-and-play menu path sends true. Without the flag, the status is
    			// shown and stored as DOWNLOADED.
    			if (intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false)) {
    				// Start playback
	    			Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
	    			// The status is shown and stored as PLAYING before the service is started.
	    			// saveCacheStatus also stores the service's position when the service holds
	    			// this track.
	    			Podcast12515_Episode.displayStatus(episode, CacheStatus.PLAYING);
	    			Podcast12515_Episode.saveCacheStatus(episode, uri, CacheStatus.PLAYING);
	    			// The track index and player type are the same ones play() sends, and the
	    			// audio receiver ignores state changes whose player type is not 2.
	    			i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.currentTrack);
	    			i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
	    			Podcast12515_Episode.startPlayback(episode, i);
    			} else {	
    				Podcast12515_Episode.displayStatus(episode, CacheStatus.DOWNLOADED);
    				Podcast12515_Episode.saveCacheStatus(episode, uri, CacheStatus.DOWNLOADED);
    			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
    			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    			if (uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentUri())) {
    				// Not ours
    				return;
    			}
			// The deleted label stays for 4.5 seconds. StatusClearRunnable then replaces it with
			// whatever status the cache reports for the current track at that moment.
			episode.setStatusText(context.getString(R.string.status_deleted));
			if (episode.handler != null) {
				episode.handler.postDelayed(new StatusClearRunnable(this), 4500);
			}
			Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			episode.updateDownloadMenu();
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    			if (uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentUri())) {
    				// Not ours
    				return;
    			}
			Podcast12515_Episode.displayStatus(episode, CacheStatus.CANCELLED);
			episode.updateDownloadMenu();
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
    			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
    			if (uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentUri())) {
    				// Not ours
    				return;
    			}
			String error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
			// A non-empty message from the service is shown in the error_message format; otherwise
			// the generic ERROR label is shown.
			if (error != null && error.length() > 0) {
				episode.setStatusText(context.getString(R.string.error_message, error));
			} else {
				Podcast12515_Episode.displayStatus(episode, CacheStatus.ERROR);
			}
			episode.updateDownloadMenu();
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			// This action names its file in the FILE extra rather than FROM_URI, but the same
    			// empty and mismatch checks apply.
    			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
    			if (uri == null || uri.length() <= 0 || !uri.equals(episode.getCurrentUri())) {
    				// Not ours
    				return;
    			}
			String statusCode = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
			if (statusCode == null) {
				// No status given
				return;
			}
			// valueOf throws IllegalArgumentException for a string that is not the exact name of a
			// CacheStatus constant.
			CacheStatus status = CacheStatus.valueOf(statusCode);
			Podcast12515_Episode.displayStatus(episode, status);
			episode.updateDownloadMenu();
		}
	}
}
