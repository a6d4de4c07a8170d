/*
 * Turns the audio cache service's broadcasts into updates on the episode screen it is built with.
 * onReceive switches on the intent action. The LOADED action is matched against the cache file
 * name, and every other action against the screen's current track URI, so news about other tracks
 * is dropped. Each handled action updates the status text and the download menu items. A
 * DOWNLOADED or ALREADY_IN_CACHE broadcast may also start playback. A DELETED broadcast posts a
 * StatusClearer on the screen's handler to restore the cache status later.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Registered by the episode screen in onStart for eight AudioCache actions and unregistered in
 * onStop, so it only fires while the screen is started.
 */
public class Podcast12523_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose package-private fields and methods every branch reads and calls.
	 */
	final Podcast12523_Episode episode;
	
	public Podcast12523_Episode$AudioCacheServiceReceiver(Podcast12523_Episode episode) {
		super();

		// Set a reference to the episode
		this.episode = episode;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	// LOADED carries a file name, not a URI: only the cache file this screen asks the service
    	// to load on connect and to save in onStop counts here.
    	if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
        	if ((fileName != null) && fileName.equals("Podcast12523_cache.dat")) {
	        	// Update menu items
	        	this.episode.updateMenuItems();
        	}	
    	}
    	else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
        	// getCurrentUri gives "" when no track is shown, so the length test keeps an empty or
        	// missing extra from ever matching.
        	if ((uri != null) && (uri.length() > 0) && uri.equals(this.episode.getCurrentUri())) {
	        	// Update menu items
	        	this.episode.updateMenuItems();
        	}	    		
    	}
    	else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
        	if ((uri != null) && (uri.length() > 0) && uri.equals(this.episode.getCurrentUri())) {
		        // The finished or already cached download no longer needs the progress bar, so it
		        // is hidden before the menu is refreshed.
		        this.episode.hideDownloadProgress();
	        	// Update menu items
	        	this.episode.updateMenuItems();

	        	// The extra defaults to false, so a broadcast without it only marks the track
	        	// DOWNLOADED.
	        	boolean autoPlay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
	        	if (autoPlay) {
                    // Start player
                    Intent playIntent = new Intent(
                    		"com.lanrera.murottal30juz.audio.action.PLAY", 
                    		null, 
                    		this.episode.getApplicationContext(), 
                    		AudioService.class);
    		    	// PLAYING is shown and stored in the cache before the play request goes out,
    		    	// using the same track index and player type 2 that playTrack sends.
    		    	this.episode.showStatus(CacheStatus.PLAYING);
    		    	this.episode.updateCacheStatus(uri, CacheStatus.PLAYING);
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", this.episode.currentTrackIndex);
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    this.episode.startAudioService(playIntent);			        		
	        	}
	        	else {
	        		this.episode.showStatus(CacheStatus.DOWNLOADED);
	        		this.episode.updateCacheStatus(uri, CacheStatus.DOWNLOADED);
	        	}
        	}	    		
    	}
    	else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
        	if ((uri != null) && (uri.length() > 0) && uri.equals(this.episode.getCurrentUri())) {
        		// The deleted message stays up for 4.5 seconds, after which the StatusClearer puts
        		// the track's cache status back.
        		this.episode.setStatusMessage(context.getString(R.string.status_deleted));
	        	
				// handler is a final field set when the screen is built, so this check only guards
				// the call.
				if (this.episode.handler != null) {
					this.episode.handler.postDelayed(new StatusClearer(this), 4500);
				}
    			// The screen itself is the Context for the toast.
    			Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        	}	    		
    	}
    	else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
        	if ((uri != null) && (uri.length() > 0) && uri.equals(this.episode.getCurrentUri())) {
        		this.episode.showStatus(CacheStatus.CANCELLED);
	        	// Update menu items
	        	this.episode.updateMenuItems();
        	}	    		
    	}
    	else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
        	if ((uri != null) && (uri.length() > 0) && uri.equals(this.episode.getCurrentUri())) {
        		// A non-empty message from the service is shown inside the error_message text;
        		// otherwise the generic ERROR label is used.
        		String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
        		if ((message != null) && (message.length() > 0)) {
        			this.episode.setStatusMessage(context.getString(R.string.error_message, message));
        		} else {
        			this.episode.showStatus(CacheStatus.ERROR);
        		}
	        	// Update menu items
	        	this.episode.updateMenuItems();
        	}	    		
    	}
    	else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE names its track in the FILE extra rather than FROM_URI.
            String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
        	if ((uri != null) && (uri.length() > 0) && uri.equals(this.episode.getCurrentUri())) {
	            String statusString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
	        	if (statusString != null) {
		    		// valueOf throws IllegalArgumentException when the string is not one of the
		    		// CacheStatus constant names.
		    		CacheStatus status = CacheStatus.valueOf(statusString);
		    		this.episode.showStatus(status);
			    	// Update menu items
			    	this.episode.updateMenuItems();
	        	}	    		    			
        	}
    	}	    		
    }

    /** Replaces the "deleted" label with the track's cache status. */
    static final class StatusClearer implements Runnable {
        /**
         * Reaches the screen through the receiver, which is held for as long as the posted
         * runnable waits.
         */
        private final Podcast12523_Episode$AudioCacheServiceReceiver receiver;

        StatusClearer(Podcast12523_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // Reads the current URI at run time, so if another track was loaded during the delay,
            // that track's status is shown instead.
            receiver.episode.refreshStatus(receiver.episode.getCurrentUri());
        }
    }
}
