/*
 * Handles three kinds of intent on the IntentService worker thread, one after another: LOAD reads
 * a playlist file, EXPAND adds tracks from string-array resources to the current playlist, and
 * SAVE writes that playlist out. Each result is announced by broadcast. Every status is also
 * committed to private SharedPreferences, where the static isLoadingOrExpanding-style checks read
 * it. A static field holds the current playlist, so EXPAND and SAVE depend on an earlier LOAD or
 * EXPAND having filled it. CANCEL is acted on in onStartCommand, ahead of the queue, by setting a
 * flag and cancelling the active store and builder.
 */
package com.lanrera.murottal30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12525_PlaylistManager extends IntentService {

    /**
     * Returns the shared playlist, which stays null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist assigns one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so every instance and caller sees the same playlist across service restarts within
     * the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Reassigned for every load and save. onStartCommand and onDestroy set its state from the main
     * thread, and volatile lets the worker thread see those writes.
     */
    private volatile PlaylistStorage store;
    /**
     * Holds the builder of the most recent EXPAND. The LOAD path also consults its cancelled
     * state.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this, and nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus. Error and not-loaded broadcasts take their STATUS extra from
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null unless the file loads and passes the age check. The reason is left in status:
     * NOT_FOUND, ERROR_LOADING or STALE. Status stays LOADING when the store reports itself
     * cancelled, and becomes ERROR_LOADING when the store reports itself failed.
     */
    private Playlist loadPlaylist(String strFileName, long maxAgeMilliseconds) {
    	Playlist playlist = null;
        
    	// Stored in the field, not a local, so a CANCEL or onDestroy can mark this load cancelled.
    	store = new PlaylistStorage();
        
        if (store != null) {
	        try {
	            // Sampled before reading, so the read time is not added to the computed age.
	            long currentTime = System.currentTimeMillis();
	            store.load(this, strFileName);
	            
	            if (!store.isCancelled() && !store.isFailed()) {
		            // If max age is set greater than 0 it indicates 
		            // the playlist timestamp should be validated.
		            long playlistAge = currentTime - store.timestamp;
		            // With maxAge 3600000 (one hour), a timestamp of 0 and a currentTime of
		            // 3600000 give an age of exactly 3600000, which is not greater than the limit,
		            // so the status is FRESH. A value one higher is STALE. A negative age also
		            // counts as STALE, and a maxAge of 0 or less disables the test.
		            if ((maxAgeMilliseconds > 0L) && 
		                ((playlistAge < 0L) || (playlistAge > maxAgeMilliseconds))) {
		                setStatus(PlaylistStatus.STALE);
		            } else {
			            playlist = store.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		            }
	            } else if (store.isFailed()) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return playlist;
    }
    
    /**
     * Returns UNKNOWN if no status was ever stored. A stored name that is no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = 
            contextWrapper.
                getSharedPreferences(
                    "com.lanrera.murottal30juz.Podcast12525.PlaylistManager", 
                    Context.MODE_PRIVATE);
        
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        
        return status;
    }

    /**
     * onHandleIntent calls this after each successful LOAD or EXPAND. A null argument clears the
     * playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast12525_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a new store, then sets SAVED and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    	else {
        	setStatus(PlaylistStatus.SAVING);
	    	
	    	// Kept in the field, where onDestroy checks it. onDestroy does not cancel the store
	    	// while status is SAVING.
	    	store = new PlaylistStorage(playlist);
	
	    	if (store != null) {
		        try {
		            store.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
	
		            Intent response = new Intent();
		            response.setAction("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            response.addCategory(Intent.CATEGORY_DEFAULT);
		            response.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
		            sendBroadcast(response);
		        } catch (IOException e) {
		            e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(filename, null);
		        }
	    	}
    	}
    }

    /**
     * commit is synchronous, so the status can be read back through loadStatus immediately. Both
     * methods must use the same preferences name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
    	
        SharedPreferences preferences = 
            getSharedPreferences(
                "com.lanrera.murottal30juz.Podcast12525.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	            editor.putString("STATUS", status.name());
	            editor.commit();
	        }
        }
    }
    
    /**
     * Broadcast playlist manager error containing current status, and filename
     * or playlist ID, depending on the function that broadcasted
     * the error.
     * 
     * @param filename Filename associated with possible failed LOAD/SAVE action
     * @param playlistID Playlist ID associated with possible failed EXPAND action
     */
    private void broadcastError(String filename, String playlistID) {
        Intent response = new Intent();
        response.setAction("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so setStatus must run before this for the extra to be correct.
        response.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	response.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
        	response.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(response);
    }

    /**
     * Based on the stored status, so it answers from the last setStatus call even when the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast12525_PlaylistManager() {
        super("Podcast12525_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the store is left running so the write can complete. Any other pending or
        // running store is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
            	store.state = TaskState.CANCELLED;
            }
        }
        
        // Stops an unfinished expansion when the service goes away.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread, once per queued intent, in order.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = 
                    intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86400000 ms, which is 24 hours.
                long maxAge = 
                    intent.getLongExtra(
                        "com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
                Playlist playlist = null;
            	if (filename != null && !"".equals(filename)) {
	                playlist = loadPlaylist(filename, maxAge);
	                // Checked after loadPlaylist because a CANCEL may arrive during the load. Any
	                // cancelled flag overrides the result with CANCELLED_LOADING.
	                if (cancelled || 
	                	(store != null && store.isCancelled()) || 
	                	(expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
	                else {
		                if (playlist != null) {
		                	if (playlist != null) {
		                        Intent response = new Intent();
		                        response.setAction("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                        response.addCategory(Intent.CATEGORY_DEFAULT);
		                        // Set before broadcasting, so a receiver calling
		                        // getCurrentPlaylist gets the new playlist.
		                        setCurrentPlaylist(playlist);
		                        response.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename); 
		                        sendBroadcast(response);
		                	}
		                }
		                else {
			                Intent response = new Intent();
			                response.setAction("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			                response.addCategory(Intent.CATEGORY_DEFAULT);
			                // STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND
			                // or ERROR_LOADING.
			                response.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
			                response.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
			                sendBroadcast(response);
		                }
	    			}
            	}
            	else {
            		// An empty or missing filename never reaches loadPlaylist and reports
            		// ERROR_LOADING.
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            	
                
            } else if ("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Requires a playlist from an earlier LOAD or EXPAND. Without one, the result is
                // ERROR_EXPANDING and the broadcast has no playlist ID.
                Playlist playlist = getCurrentPlaylist();
                String playlistID = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                	playlistID = playlist.getId();
	                // An absent ID defaults to 0. getStringArray throws
	                // Resources.NotFoundException for it, which ends in ERROR_EXPANDING.
	                int arrayResIDFiles = 
	                    intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", 0);
	                int arrayResIDTitles = 
	                    intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int arrayResIDDescriptions = 
	                    intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int arrayResIDTrackTypes =
	                    intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filename = null;
	                boolean saveAsFlag = false;
	                filename = 
	                	intent.getStringExtra(
	                		"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
	                // A null filename is not equal to the empty string, so it passes this test. If
	                // saving is requested, savePlaylist then reports ERROR_SAVING.
	                saveAsFlag = 
	                	(!"".equals(filename)) &&
	                    intent.getBooleanExtra(
	                    	"com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	                    	false);
	                // Skips building when a CANCEL arrived before this point.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.getId());
	                }
	                else {
	                if (playlist != null) {
		                Resources resources = getResources();
		                if (resources != null) {
			                // Stored in the field before build, where a CANCEL or onDestroy can
			                // reach it.
			                expander = 
			                	new PlaylistBuilder(playlist.getId(), playlist.getTitle());
			                if (expander != null) {
				                try {
				                String[] files = 
				                    resources.getStringArray(arrayResIDFiles);
				                String[] titles = 
				                    resources.getStringArray(arrayResIDTitles);
				                String[] descriptions =
				                    resources.getStringArray(arrayResIDDescriptions);
				                String[] trackTypes =
				                	resources.getStringArray(arrayResIDTrackTypes);
				                expandedPlaylist = 
				                    expander.setBaseUri(playlist.getBaseUri())
				                    .setTitle(playlist.getTitle())
				                    .setDescription(playlist.getDescription())
				                    .setImageUrl(playlist.getImageUrl())
				                    .setTracks(files, titles, descriptions, trackTypes)
				                    .build();
				                } catch (Resources.NotFoundException e) {
					                e.printStackTrace();
					                expandedPlaylist = null;
				                }
			                }
		                }
	                }
                
	                // A cancelled builder wins over any result, giving CANCELLED_EXPANDING.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistID);
	                }
	                else
	                if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);	
						
						if (expandedPlaylist != null) {
			                Intent response = new Intent();
			                response.setAction("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                response.addCategory(Intent.CATEGORY_DEFAULT);
			                // Replaces the shared playlist, so a later SAVE writes the expanded
			                // one.
			                setCurrentPlaylist(expandedPlaylist);
			                response.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId()); 
			                sendBroadcast(response);
						}

		                // Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
		                // before any save result.
		                if (saveAsFlag) {
		                	savePlaylist(expandedPlaylist, filename);
		                }
	                }
	                else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistID);
	                }
	                }
                }
                else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistID);
                }
            } else if ("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.action.SAVE".equals(action)) {
                // Writes the shared playlist. If none exists, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                String filename = 
                    intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
                ;
            }
            

        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Called on the main thread as each intent arrives, before queueing, which lets CANCEL
    	// reach work already in progress.
    	if (intent != null) {
    		String action = intent.getAction();
    		if ("com.lanrera.murottal30juz.Podcast12525.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			
    			if (store != null) {
    				store.state = TaskState.CANCELLED;
    			}

    			if (expander != null) {
    				expander.cancel();
    			}
                // Requests the service stop once the cancel flags are set, which leads to
                // onDestroy.
                stopSelf();
    		}
    	}
    	
    	// The CANCEL intent is still queued, where onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
