/*
 * Performs one podcast's playlist jobs on the IntentService worker thread: LOAD reads a saved
 * playlist and judges its age, EXPAND turns the cached compact playlist plus four string-array
 * resources into a full one, and SAVE writes the cached playlist out. Every step stores a
 * PlaylistStatus in a field and in private SharedPreferences, which the static is...() helpers
 * read without needing a running instance. Outcomes are announced as DEFAULT-category broadcasts.
 * The static currentPlaylist links the jobs, so LOAD or setCurrentPlaylist must supply it before
 * EXPAND or SAVE, and CANCEL is handled in onStartCommand instead of the work queue.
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

public class Podcast12514_PlaylistManager extends IntentService {

	/**
	 * Written only on the worker thread by setStatus and read on the main thread by onDestroy,
	 * hence volatile. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name, so it
	 * must already hold the specific outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The builder of the latest EXPAND and the storage of the latest load or save, kept as fields
	 * so main-thread code can cancel them.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStorage store;
	/**
	 * Turned on by CANCEL and never turned off here; any LOAD or EXPAND the same instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by every instance in the process and kept after the service stops; written by LOAD,
	 * by a successful EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast12514_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super(Podcast12514_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads fileName through a new PlaylistStorage and returns the playlist only if its age, now
	 * minus store.timestamp, fits maxAgeMillis; every other path returns null with a status saying
	 * why. now is read before load, so load time counts toward the age. Example: maxAgeMillis
	 * 3600000 and a file saved 1800000 ms before gives FRESH; saved 7200000 ms before gives STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		
		// Placed in the field before load() so onStartCommand can set its state to CANCELLED
		// mid-load.
		store = new PlaylistStorage();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				// If the store is cancelled or fails without throwing, the status becomes
				// ERROR_LOADING and null is returned.
				if (!store.isCancelled() && !store.isFailed()) {
					long timeSinceSave = now - store.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillis <= 0 || (timeSinceSave >= 0 && timeSinceSave <= maxAgeMillis)) {
						loadedPlaylist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Returns the status setStatus last committed, or UNKNOWN if none was saved, so callers need
	 * no service instance. A stored value naming no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.lanrera.murottal30juz.Podcast12514.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {			
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Gives other code a way to provide or clear the playlist EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Guards against a null playlist and a null or empty name, then saves through a new
	 * PlaylistStorage and broadcasts PLAYLIST_SAVED. Every failure, including an IOException, ends
	 * as ERROR_SAVING plus an ERROR broadcast, which includes the file name only when it is not
	 * null.
	 */
	private void savePlaylist(Playlist thePlaylist, String fileName) {
		if (thePlaylist != null && fileName != null && !"".equals(fileName)) {		
			setStatus(PlaylistStatus.SAVING);
			
			// Save playlist
			store = new PlaylistStorage(thePlaylist);
			if (store == null) {
				return;
			} else {	
				try {
					store.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", fileName);
					
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}		
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);
	}
	
	/**
	 * Keeps the field and preferences in step; commit is synchronous, so the status is on disk
	 * before the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// Write status to prefs
		SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.Podcast12514.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast takes its STATUS extra from the field, so callers must set the failure status
	 * first; null name or id extras are left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * All three helpers read the persisted status, so they describe the last recorded step even
	 * when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();		
	}

	/**
	 * Called on the main thread while a job may still run. A load or pending storage is marked
	 * CANCELLED unless the status is SAVING, so a save is not interrupted this way; a pending or
	 * running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading and expanding if necessary
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService delivers intents here one by one on its worker thread; the action string
	 * chooses the job and unknown actions are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.action.LOAD".equals(action)) {
				// Recorded before validating the name, so isLoadingOrExpanding holds for the
				// entire request.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day; passing zero or less turns the age check off.
				long maxAgeMillis = intent.getLongExtra(
						"com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// In this class a cancelled storage already yields ERROR_LOADING inside
					// loadPlaylist; the check below then replaces it with CANCELLED_LOADING.
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loading ends, so a cancel overrides even a FRESH result and
					// the loaded playlist is discarded without touching the cache.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Tells receivers why nothing was loaded: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", fileName);
						
						sendBroadcast(broadcastIntent);
					} else {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Cache playlist
							currentPlaylist = loadedPlaylist;
							
							broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", fileName);
							
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once into a local so the whole expansion uses one playlist even if
				// setCurrentPlaylist runs in between.
				Playlist compactPlaylist = currentPlaylist;
				
				if (compactPlaylist == null) {
					// Nothing has been loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {					
					String playlistId = compactPlaylist.getId();
					// An id left at 0 names no resource, so getStringArray below throws
					// Resources.NotFoundException, which ends the expansion as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String outFilename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
					// A null outFilename passes the empty-string test, so with the save flag set
					// savePlaylist still runs and ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outFilename) 
							&& intent.getBooleanExtra(
									"com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist newPlaylist = null;
					
					// Kept in a local so the result check below uses the same answer as this
					// branch, even if a CANCEL sets the field while the expansion runs.
					boolean cancelledUpFront = cancelled;
					if (cancelledUpFront) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.getId());
					} else if (compactPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before the resource reads so a CANCEL can cancel
							// this builder while it works.
							expander = new PlaylistBuilder(compactPlaylist.getId(), compactPlaylist.getTitle());							
							if (expander != null) {
								try {
								// A failed lookup throws before build runs, so newPlaylist stays
								// null and the result is ERROR_EXPANDING unless the builder was
								// cancelled.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] types = res.getStringArray(trackTypesResId);
								newPlaylist = expander
									.setDescription(compactPlaylist.getDescription())
									.setAuthor(compactPlaylist.getAuthor())
									.setCreated(compactPlaylist.getCreated())
									.setImageUrl(compactPlaylist.getImageUrl())
									.setTracks(files, titles, descriptions, types)
									.build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}						
					}
					
					if (cancelledUpFront) {
						// Already reported as CANCELLED_EXPANDING above
					} else if (expander != null && expander.isCancelled()) {
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Status and cache are updated before any save; if the save fails, the
						// expanded playlist stays cached but the status ends as ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = newPlaylist;
							
							broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							
							sendBroadcast(broadcastIntent);
						}
												
						if (saveAfterExpanding) {
							// Saves the local expanded playlist; the final status becomes SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, outFilename);
						}
					}
				} 
			} else if ("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist repeats SAVING and writes the cached playlist; a null cache ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME"));
			
			} else if ("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Called on the main thread as each intent arrives, before it is queued, which lets CANCEL
	 * interrupt a job already running on the worker. The CANCEL intent still goes to super and
	 * later reaches onHandleIntent as a no-op, and stopSelf without a start id asks the service to
	 * stop with intents still queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// Set cancel flag
				cancelled = true;
				
				// Cancel loading and expanding if necessary
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop self
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
