/*
 * Receives load, expand and save requests for one playlist and handles them in order on the
 * IntentService worker thread. Progress is persisted as a status name in a private preferences
 * file, and each result is announced as a broadcast. LOAD checks the file's age and stores a fresh
 * playlist in the static currentPlaylist. EXPAND adds tracks from string-array resources to that
 * playlist and can save the result, and SAVE writes currentPlaylist. onStartCommand intercepts
 * CANCEL on the main thread by setting the shared volatile flag and cancelling the current
 * fileTask and expandTask before stopping the service.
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

/**
 * Background service that loads, expands and saves the Podcast12521 playlist.
 */
public class Podcast12521_PlaylistManager extends IntentService {
	public Podcast12521_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast12521_PlaylistManager");
	}

	public static final String
		ACTION_PREFIX = "com.lanrera.murottal30juz.Podcast12521.PlaylistManager.action.",
		ACTION_LOAD = ACTION_PREFIX + "LOAD",
		ACTION_SAVE = ACTION_PREFIX + "SAVE",
		ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
		ACTION_CANCEL = ACTION_PREFIX + "CANCEL"
		;
	public static final String
		BROADCAST_PREFIX = "com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"
		;
	/**
	 * This prefix has no podcast number, so these extra keys match those of
	 * Podcast12520_PlaylistManager.
	 */
	public static final String
		EXTRA_PREFIX = "com.lanrera.murottal30juz.PlaylistManager.extra.",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"
		;

	public static final String SETTINGS_PREFIX = "com.lanrera.murottal30juz.Podcast12521.";
	/**
	 * The preferences file is specific to this podcast, so its stored status is kept apart from
	 * other managers.
	 */
	public static final String MANAGER_SETTINGS = SETTINGS_PREFIX + "PlaylistManager";

	/**
	 * The preferences key that setStatus writes and readStatus reads.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Holds the last status set in memory for broadcasts. It is volatile because it is read across
	 * the main and worker threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStorage fileTask;
	/**
	 * Set while expanding so a cancel request from the main thread can reach the builder.
	 */
	private volatile PlaylistBuilder expandTask;
	/**
	 * Once a CANCEL intent sets this, it stays true for this instance; stopSelf follows it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist is kept across service instances in the same process.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives UNKNOWN until a status has been stored. It is static so activities can poll without a
	 * service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(MANAGER_SETTINGS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			st = PlaylistStatus.valueOf(prefs.getString(STATUS, st.name()));
		return st;
	}

	/**
	 * Each helper re-reads preferences, so it reflects the latest committed status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus st = readStatus(cw);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus st = readStatus(cw);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Saves are not interrupted on destroy. Loads and expansions that are still pending or
		// running are marked cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
			fileTask.state = TaskState.CANCELLED;
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startid) {
		// CANCEL must act here because onHandleIntent would only see it after the current intent
		// finishes.
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			cancelled = true;
			if (fileTask != null)
				fileTask.state = TaskState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			stopSelf();
		}
		// The cancel intent is still queued and later reaches the empty ACTION_CANCEL branch.
		return super.onStartCommand(i, flags, startid);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				final Playlist pl;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAgeMillis);
					// A cancel seen through the flag or through either task makes the result
					// CANCELLED_LOADING, even after a successful read.
					if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
						if (pl == null) {
							// not loaded and not cancelled, tell listeners
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bintent);
						} else {
							// playlist was loaded successfully, tell listeners
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Storing the playlist before broadcasting lets receivers read it
							// immediately.
							setCurrentPlaylist(pl);
							bintent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bintent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newpl, pl = getCurrentPlaylist();
				String uuid = null;
				if (pl != null) {
					uuid = pl.getId();
					// An absent id becomes 0, and getStringArray(0) throws NotFoundException,
					// which leads to ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int ttypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving. A null name with the flag set still
					// calls savePlaylist, which reports ERROR_SAVING.
					final boolean 
						saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.getId());
						// Clearing the builder keeps a cancelled one left from an earlier intent
						// from triggering the cancellation broadcast below a second time.
						expandTask = null;
						newpl = null;
					} else if (pl != null) {
						Resources res = getResources();
						// The assignment inside the condition publishes the builder so
						// onStartCommand and onDestroy can cancel it.
						if (res != null && (expandTask = new PlaylistBuilder(pl.getId(), pl.getTitle())) != null) {
							try {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(descsResId);
							final String[] ttypes = res.getStringArray(ttypesResId);
							newpl = expandTask.setTracks(pl.getTracks())
								.setCurrentIndex(pl.getCurrentIndex())
								.setTracks(files, titles, descs, ttypes)
								.build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								newpl = null;
							}
						} else {
							newpl = null;
						}
					} else {
						newpl = null;
					}

					// True only when the builder of this intent was cancelled while it was
					// building.
					if (expandTask != null && expandTask.isCancelled()) {
						// we successfully cancelled expanding, tell listeners
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, uuid);
					} else if (newpl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newpl != null) {
							// playlist was expanded successfully, tell listeners
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newpl);
							bintent.putExtra(EXTRA_PLAYLIST_ID, newpl.getId());
							sendBroadcast(bintent);
						}
						// The save runs after the expansion broadcast and replaces the stored
						// EXPANDED status with SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newpl, filename);
					} else if (!cancelled) {
						// couldn't expand playlist, tell listeners
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, uuid);
					}
				} else {
					// No current playlist exists, so no id is attached to the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null playlist or filename makes savePlaylist report ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Yields a playlist only when it is fresh. The status ends as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING when the task is cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		fileTask = new PlaylistStorage();
		if (fileTask != null) {
			try {
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					long playlistAge = (now - fileTask.timestamp);
					// For example, with a limit of 3600000 and an age of 7200000, the result is
					// STALE. A negative age, from a future timestamp, is also treated as STALE.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Setting status to SAVING before this task exists makes onDestroy leave it running.
			fileTask = new PlaylistStorage(pl);
			if (fileTask == null) {
				return;
			} else {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_SAVED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bintent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit is synchronous, so other components polling readStatus see the change at once.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		SharedPreferences prefs = getSharedPreferences(MANAGER_SETTINGS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS, st.name());
				ed.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus has to run before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		// something failed or was cancelled, tell listeners
		final Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bintent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(bintent);
	}
}
