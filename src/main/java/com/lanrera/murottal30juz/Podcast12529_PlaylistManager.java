/*
 * Handles playlist requests in turn on a worker thread: LOAD reads a stored playlist and rejects
 * it when too old, EXPAND turns the current playlist into a fuller one using four string-array
 * resources, and SAVE writes the current playlist to a file. Every step stores a PlaylistStatus in
 * a field and in private shared preferences, so other components can poll it through readStatus.
 * Outcomes are reported only by broadcast. The loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist has to happen first. CANCEL is
 * caught in onStartCommand before it is queued.
 */
package com.lanrera.murottal30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Podcast12529_PlaylistManager extends IntentService {

    /**
     * Static, so it survives each service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; a request replaces it only after a load or expansion succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, may mark it cancelled
     * while the worker still uses it.
     */
    private volatile PlaylistStorage     store;
    /**
     * Left set after its EXPAND request finishes, so a later LOAD also checks its cancelled flag.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by CANCEL and never reset. From then on, every LOAD with a filename and every
     * EXPAND with a current playlist handled by this instance ends as cancelled.
     */
    private volatile boolean           cancelled;
    /**
     * broadcastError and PLAYLIST_NOT_LOADED read this copy, and onDestroy checks it so a save in
     * progress is spared.
     */
    private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;

    public Podcast12529_PlaylistManager() {
        super("Podcast12529_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	/**
	 * Gives back the playlist only when the read neither fails nor finds it too old. Otherwise it
	 * returns null and leaves the reason in status: NOT_FOUND, STALE or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMS) {
		Playlist playlist = null;
		
		store = new PlaylistStorage();
        if (store != null) {
            try {
            	// Captured before the read, so the age is measured from the start of the request.
            	long now = System.currentTimeMillis();
                store.load(this, playlistFilename);
                
                // When the store is cancelled, status is left as the caller set it, usually
                // LOADING; a failure reported without throwing gives ERROR_LOADING.
                if (!store.isCancelled()) {
                	if (!store.isFailed()) {
                        long timestamp    = store.timestamp;
                        long elapsedTime  = ((now - timestamp));
                        // A maxAgeMS at or below zero disables the age check. With the default
                        // 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE. A
                        // timestamp ahead of now makes the elapsed time negative and is also
                        // STALE.
                        if ((maxAgeMS <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMS))) {
                        	playlist = store.getPlaylist(this);
                        	if (playlist != null)
                        		setStatus(PlaylistStatus.FRESH);
                        	else
                        		setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        else
                        	setStatus(PlaylistStatus.STALE);
                	}
                	else
                		setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                // Must stay above the IOException catch, since FileNotFoundException extends
                // IOException; that order is what gives a missing file NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return playlist;
	}
	
	/**
	 * Returns the status last stored by any instance, from any Context, or UNKNOWN when none is
	 * stored. The preferences name has to match the one used in setStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
	    final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lanrera.murottal30juz.Podcast12529.PlaylistManager", Context.MODE_PRIVATE);
	    if ((prefs != null) && (prefs.contains("STATUS")))
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    
	    return (status);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all lead to
	 * ERROR_SAVING. Each sends an error broadcast with the filename, possibly null. PLAYLIST_SAVED
	 * is sent only after a completed write.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
	    	setStatus(PlaylistStatus.SAVING);
			
			store = new PlaylistStorage(playlist);
	        if (store == null)
	            return;
	        try {
	            store.save(this, playlistFilename);
	            setStatus(PlaylistStatus.SAVED);
	            
	            // Broadcast.
	            final Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", playlistFilename);
	            sendBroadcast(broadcastIntent);

	            return;
	        }
	        catch (IOException exception) {
	        	exception.printStackTrace();
	        }
		}
        
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Every status change goes through here, so the field and the preferences agree. commit is
	 * synchronous, so readStatus called straight after returns the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

	    final SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.Podcast12529.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putString("STATUS", newStatus.name());
		        editor.commit();
	    	}
	    }
    }
	
	/**
	 * The STATUS extra is read from the field, which is why each caller sets the status
	 * beforehand. Filename and playlist ID are put only when not null, so either may be missing
	 * for receivers.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		// Broadcast.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
        	broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
        // A store that is saving is not touched. A load still pending or running gets its state
        // set to CANCELLED directly, while the builder is stopped through cancel().
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning()))
            store.state = TaskState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	final String action = intent != null ? intent.getAction() : null; 
        
        if ((intent != null) && ("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.action.LOAD".equals(action))) {
        	// Written before the filename is checked, so isLoadingOrExpanding holds for the whole
        	// request.
        	setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
            // If the extra is absent, a playlist older than one day counts as STALE.
            final long   maxAgeMS = intent.getLongExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            
        	if ((playlistFilename == null) || ("".equals(playlistFilename))) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(playlistFilename, null);
        	}
        	else {
	            final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMS);
	            
	            // Evaluated after loadPlaylist returns, so a CANCEL arriving during the read
	            // overrides any outcome, even a successful load.
	            if ((cancelled) ||
	                ((store != null) && (store.isCancelled())) ||
	                ((expander != null) && (expander.isCancelled()))) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(playlistFilename, null);
	            }
	            else {
	        		if (playlist != null) {
		        		// Broadcast that we have a playlist.
		                final Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Assigned before the broadcast, so receivers calling getCurrentPlaylist
		                // see the new playlist.
		                currentPlaylist = playlist;
		            	broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", playlistFilename);
		                sendBroadcast(broadcastIntent);
	        		}
	        		else {
	        			// Broadcast that the request failed.
		                final Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// At this point the status is NOT_FOUND, STALE or ERROR_LOADING, because a
		            	// cancelled store went to the branch above.
		            	broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
		            	broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", playlistFilename);
		                sendBroadcast(broadcastIntent);
	        		}
	            }
        	}
        }
        else if ((intent != null) && ("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.action.EXPAND".equals(action))) {
        	setStatus(PlaylistStatus.EXPANDING);

        	final Playlist basePlaylist = currentPlaylist;
        	Playlist playlist = null;
        	String   playlistID = null;
        	
        	boolean savePlaylist = false;
        	// Without a current playlist, the request falls through to ERROR_EXPANDING, with no
        	// filename or ID in the broadcast.
        	if (basePlaylist != null) {
	        	playlistID = basePlaylist.getId();
	        	
	            // All four array IDs must be supplied; 0 is not a valid resource ID, and
	            // getStringArray throws Resources.NotFoundException for it, which ends in ERROR_EXPANDING.
	            final int titlesResID      = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID",       0);
	            final int descriptionsResID= intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            final int trackTypesResID  = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
	            final int filesResID       = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID",        0);
	            final String playlistFilename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
	            
	            // A null filename also passes here, since null does not equal the empty string. If
	            // SAVE_AFTER_EXPANDING is set, the later save then reports ERROR_SAVING.
	            if (!"".equals(playlistFilename))
	            	savePlaylist = intent.getBooleanExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            
	        	// Captured once, so the reporting step below sees the same value even if CANCEL
	        	// arrives mid-build, and a cancellation is broadcast only once.
	        	final boolean cancelledBeforeBuild = cancelled;
	        	if (cancelledBeforeBuild) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, basePlaylist.getId());
	        	}
	        	else if (basePlaylist != null) {
		            final Resources resources = getResources();
		            if (resources != null) {
		            	// Stored in the field before the arrays are read, so onStartCommand can
		            	// cancel it during the build.
		            	expander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getTitle());
		            	if (expander != null) {
		            		try {
				            final String[] filenames        = resources.getStringArray(filesResID);
				            final String[] titles           = resources.getStringArray(titlesResID);
				            final String[] descriptions     = resources.getStringArray(descriptionsResID);
				            final String[] trackTypes       = resources.getStringArray(trackTypesResID);
			                // Tracks come from the resource arrays. ID, title, description,
			                // author, category and image URL are taken from the base playlist.
			                playlist = expander.setDescription(basePlaylist.getDescription())
			                                   .setAuthor(basePlaylist.getAuthor())
			                                   .setCategory(basePlaylist.getCategory())
			                                   .setImageUrl(basePlaylist.getImageUrl())
			                                   .setTracks(filenames, titles, descriptions, trackTypes)
			                                   .build();
		            		}
		            		catch (Resources.NotFoundException notFoundException) {
		            			notFoundException.printStackTrace();
		            			playlist = null;
		            		}
		            	}
		            }
	        	}
	                
	        	if (cancelledBeforeBuild) {
	        		// Already reported as cancelled above.
	        	}
	        	else if ((expander != null) && (expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistID);
	            }
	            else {
		        	if (playlist != null) {
		        		// PLAYLIST_EXPANDED goes out before any save result. The save then moves
		        		// the status to SAVED or ERROR_SAVING and sends its own broadcast.
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		// Broadcast that we have a playlist.
		                final Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist replaces the base, so a later SAVE writes it.
		                currentPlaylist = playlist;
		                if (playlist != null)
		                	broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
		                sendBroadcast(broadcastIntent);
		            
		                if (savePlaylist)
		                	savePlaylist(playlist, playlistFilename);
		        	}
		            else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistID);
		            }
	            }
        	}
        	else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
        	}
        }
        else if ((intent != null) && ("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.action.SAVE".equals(action))) {
        	// SAVE writes the current playlist. If there is none, or no filename, savePlaylist
        	// reports ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	
 	        final Playlist basePlaylist = currentPlaylist;
	        final String playlistFilename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
        	
        	savePlaylist(basePlaylist, playlistFilename);
        }
        else if ((intent != null) && ("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.action.CANCEL".equals(action))) {
        	// Do nothing.
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startID) {
    	// CANCEL is handled here on the main thread because onHandleIntent takes requests one
    	// after another and would reach it only after the running one ends. The intent is still
    	// queued by super.onStartCommand, and onHandleIntent ignores it.
    	if ((intent != null) && ("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
    		cancelled = true;
    		
    		if (store != null)
    			store.state = TaskState.CANCELLED;
    		
    		if (expander != null)
    			expander.cancel();

    		stopSelf();
    	}
    	
    	return (super.onStartCommand(intent, flags, startID));
    }
}
