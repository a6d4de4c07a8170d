/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to listeners by broadcast. Each step is also recorded as a status name
 * in private SharedPreferences, so other components can poll it through readStatus and the
 * is-helpers. onHandleIntent works by action: LOAD reads a file through loadPlaylist and, if it is
 * fresh, stores it in the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources and can then save it, and SAVE writes
 * currentPlaylist to a file. A CANCEL intent is handled in onStartCommand on the main thread: it
 * sets the volatile cancelled flag, marks the fileTask and expandTask that the worker is using as
 * cancelled, and stops the service.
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
 * Background service that loads, expands and saves the Podcast12520 playlist.
 */
public class Podcast12520_PlaylistManager extends IntentService {
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Podcast12520_PlaylistManager() {
		super("Podcast12520_PlaylistManager");
	}

	public static final String
		ACTION_PREFIX = "com.lanrera.murottal30juz.Podcast12520.PlaylistManager.action.";
	public static final String
		ACTION_LOAD = ACTION_PREFIX + "LOAD",
		ACTION_SAVE = ACTION_PREFIX + "SAVE",
		ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
		ACTION_CANCEL = ACTION_PREFIX + "CANCEL"
		;
	public static final String
		BROADCAST_PREFIX = "com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"
		;
	/**
	 * Unlike the action, broadcast and settings prefixes, this prefix has no podcast number, so
	 * these extra keys are the same strings as in Podcast12521_PlaylistManager.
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

	public static final String SETTINGS_PREFIX = "com.lanrera.murottal30juz.Podcast12520.";
	/**
	 * Each podcast manager gets its own preferences file, so the stored statuses do not collide.
	 */
	public static final String MANAGER_SETTINGS = SETTINGS_PREFIX + "PlaylistManager";

	/**
	 * The key under which setStatus stores the enum name and readStatus reads it back.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * In-memory copy of the last setStatus value, which broadcasts read. It is volatile because
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so it always refers to the most recent file operation.
	 */
	private volatile PlaylistStorage fileTask;
	private volatile PlaylistBuilder expandTask;
	/**
	 * Set only by a CANCEL intent and never cleared here; stopSelf ends this instance soon after.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any one service instance within the process and callers can
	 * read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. It is static so any ContextWrapper, such
	 * as an activity, can poll the state without binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(MANAGER_SETTINGS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			st = PlaylistStatus.valueOf(prefs.getString(STATUS, st.name()));
		return st;
	}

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
		// A running save is left alone so the file is not cut off partway. Pending or running
		// loads and expansions are marked cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
			fileTask.state = TaskState.CANCELLED;
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startid) {
		// CANCEL is caught here because onStartCommand runs before the intent is queued, so the
		// flag takes effect while an earlier intent is still being handled.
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
					// Any one of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
						if (pl == null) {
							// not loaded and not cancelled, tell listeners
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bintent);
						} else {
							// playlist was loaded successfully, tell listeners
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can fetch
							// it at once with getCurrentPlaylist.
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
					// A missing id defaults to 0. getStringArray then throws NotFoundException,
					// which is caught below, newpl stays null, and the result is ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int ttypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks saving. With a null filename and the extra
					// true, this is true, and savePlaylist then rejects the name and reports
					// ERROR_SAVING.
					final boolean 
						saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.getId());
						newpl = null;
					} else if (pl != null) {
						Resources res = getResources();
						// expandTask is assigned inside the condition so that onStartCommand and
						// onDestroy can cancel this builder while it runs.
						if (res != null && (expandTask = new PlaylistBuilder(pl.getId(), pl.getTitle())) != null) {
							try {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(descsResId);
							final String[] ttypes = res.getStringArray(ttypesResId);
							// Keeps the old id, title, tracks and current index,
							// then appends the tracks from the resources.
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

					// Only the early cancelled branch sets CANCELLED_EXPANDING before this point,
					// so this check keeps the cancellation from being broadcast twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancelling was already reported to listeners above
					} else if (expandTask != null && expandTask.isCancelled()) {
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
						// savePlaylist overwrites the stored status with SAVING and then SAVED or
						// ERROR_SAVING, so after a save EXPANDED is no longer the persisted value.
						if (saveAfterExpanding)
							savePlaylist(newpl, filename);
					} else {
						// couldn't expand playlist, tell listeners
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, uuid);
					}
				} else {
					// With no current playlist there is no id to report, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself. A null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. The status becomes STALE, FRESH,
	 * NOT_FOUND or ERROR_LOADING, or stays LOADING if the task was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		fileTask = new PlaylistStorage();
		if (fileTask != null) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					long playlistAge = (now - fileTask.timestamp);
					// For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// now, the age 90000000 exceeds the limit, so the result is STALE. A negative
					// age, from a timestamp in the future, is also STALE.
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

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Because status is SAVING while this task runs, onDestroy does not cancel it.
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
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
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
	 * The status extra is taken from the field, so callers must call setStatus before this method.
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
