/*
 * Handles playlist work off the main thread, one queued intent at a time: LOAD reads a stored
 * playlist and treats it as stale past a maximum age, EXPAND adds tracks from four string-array
 * resources to the playlist held in memory, and SAVE writes that playlist to a file. Results go
 * out as broadcasts, and a loaded or expanded playlist is kept in a static field that getPlaylist
 * returns. Each status change is also stored in this service's own private preferences, which the
 * static getStatus helpers read from any component. EXPAND and SAVE use whatever playlist that
 * field already holds, so a LOAD or setPlaylist must come before them. CANCEL is handled
 * immediately in onStartCommand, which flags the storage or builder task in use.
 */
package com.lanrera.murottal30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Because this is an IntentService, onHandleIntent runs intents one after another on one worker
 * thread, while onStartCommand and onDestroy run on the main thread.
 */
public class Podcast12535_PlaylistManager extends IntentService {

	/**
	 * Static, so one playlist is shared across instances and with getPlaylist and setPlaylist
	 * callers for the life of the process; EXPAND and SAVE depend on it holding the result of an
	 * earlier intent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status given to setStatus; it is volatile because the worker thread sets it and the
	 * main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL and not reset afterwards, so any EXPAND this instance handles
	 * afterwards stops as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the storage task of the most recent load or save, so that onStartCommand and onDestroy
	 * can mark it cancelled from the main thread.
	 */
	private volatile PlaylistStorage cache;
	/**
	 * Builder of the most recent EXPAND; LOAD checks it too, so a builder cancelled during an
	 * earlier EXPAND turns a later load into CANCELLED_LOADING.
	 */
	private volatile PlaylistBuilder expander;
	
	public Podcast12535_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast12535_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
		
	/**
	 * Returns null for a missing, corrupt, stale or unreadable file. A cancelled load leaves the
	 * caller's status in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		cache = new PlaylistStorage();
		if (cache != null) {
			try {
				// The current time is read before loading. With maxAge 86400000 (one day), a file
				// written 30 hours earlier has age 108000000, which is above the limit, so the
				// result is STALE and null.
				long now = System.currentTimeMillis();
				cache.load(this, filename);
				if (!cache.isCancelled() && !cache.isFailed()) {
					long age = now - cache.timestamp;
					// A zero or negative maxAge disables the check, and a timestamp later than now
					// (negative age) also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = cache.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!cache.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
   		// Uses the preferences rather than the field, so it can be called from any component and
   		// still returns the last status written after the service has stopped. It gives UNKNOWN if
   		// no status was ever stored; an unknown stored name makes valueOf throw
   		// IllegalArgumentException.
   		SharedPreferences settings = context.getSharedPreferences("com.lanrera.murottal30juz.Podcast12535.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Seeds the playlist used by EXPAND and SAVE without loading a file.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Without a playlist, or with a null or empty filename, nothing is written; the status
		// becomes ERROR_SAVING and an error broadcast goes out with the given filename.
		boolean result = playlist != null && filename != null && !"".equals(filename);
		if (result) {
			setStatus(PlaylistStatus.SAVING);
			cache = new PlaylistStorage(playlist);
			result = cache != null;
		}
		if (result) {
			try {
				cache.save(this, filename);
				// The status is stored before the broadcast, so a receiver that checks getStatus
				// finds SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		}
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preferences, since broadcastError reads the field and
		// getStatus reads the preferences; commit() is synchronous, so the new value is stored
		// before the caller broadcasts.
		this.status = status;
   		SharedPreferences settings = getSharedPreferences("com.lanrera.murottal30juz.Podcast12535.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		// The status at the moment of the call is what gets sent, so every caller sets the error
		// status first.
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);	
	}
	
	/**
	 * Each of these helpers makes one getStatus read; the busy states LOADING, EXPANDING and
	 * SAVING are written when a job begins and overwritten when it ends.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted; only a pending or running load has its storage task
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && cache != null && (cache.isPending() || cache.isRunning())) {
			cache.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A non-empty FILENAME extra is required; MAX_AGE_MILLISECS may be left out.
			if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
				// Default maximum age: one day
				long maxage = intent.getLongExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxage);
					// The load counts as cancelled if any one of these is true: the CANCEL flag,
					// the storage task, or a cancelled builder.
					if (!cancelled && (cache == null || !cache.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// The static playlist changes only on success, before the broadcast,
							// so receivers that read getPlaylist see the loaded one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);								
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// Carries the reason as left by loadPlaylist, for example STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);							
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// If no playlist is in the static field, the expansion ends at once as
				// ERROR_EXPANDING, with no playlist id.
				Playlist template = currentPlaylist;
				boolean saveAfter = false;
				String filename = null;
				String playlistId = null;
				if (template != null) {
					playlistId = template.getId();
					Playlist result = null;
					// All four ids must name string arrays. The default 0 makes getStringArray
					// throw Resources.NotFoundException, which ends the expansion as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
					// A save needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty;
					// a null filename still passes, and savePlaylist then ends as ERROR_SAVING.
					saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.getId());
					} else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The template supplies the id and title here, and base URI, author,
							// description and image below; only the track lists come from the
							// resources.
							expander = new PlaylistBuilder(template.getId(), template.getTitle());
							if (expander != null) {
								try {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								result = expander
												.setBaseUri(template.getBaseUri())
												.setAuthor(template.getAuthor())
												.setDescription(template.getDescription())
												.setImageUrl(template.getImageUrl())
												.setTracks(files, titles, descriptions, trackTypes)
												.build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
									result = null;
								}
							}
						}
					}
					// Tested first, so an expansion cancelled at the start is not reported again.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before building.
					} else if (expander != null && expander.isCancelled()) {
						// A cancel that reached the builder during build() takes priority over
						// whatever it returned.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The result replaces the template in the static field before receivers
						// are told.
						currentPlaylist = result;
						broadcastIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", result.getId());
						sendBroadcast(broadcastIntent);
						if (saveAfter) {
							// The save comes after the EXPANDED broadcast, so it produces its own
							// PLAYLIST_SAVED or ERROR broadcast.
							savePlaylist(result, filename);
						}
					} else {
						// Reached when there were no resources or a resource id could not be
						// found.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.action.SAVE".equals(action)) {
				// Stored before savePlaylist checks its arguments, so a SAVE with bad arguments
				// still goes through SAVING and then ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME"));
			} else if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread for each start, before the intent is queued, which lets a
		// CANCEL reach a job already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (cache != null) {
					// The state is set directly; loadPlaylist and onHandleIntent check it through
					// isCancelled once the read returns.
					cache.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still queued by super.onStartCommand, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
