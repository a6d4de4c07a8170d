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
 * An IntentService subclass for loading, saving and expanding playlists on a
 * background worker thread.
 */
public class Podcast12518_PlaylistManager extends IntentService {
	/** Broadcast action: fresh playlist loaded successfully. */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action: playlist not found, out of date or not loaded. */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action: playlist expanded successfully. */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action: playlist saved successfully. */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast action: a load, save or expand operation failed or was cancelled. */
	public static final String ACTION_BROADCAST_ERROR = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.ERROR";

	/** Action: load a playlist. */
	private static final String ACTION_LOAD = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager.action.LOAD";
	/** Action: expand the playlist. */
	private static final String ACTION_EXPAND = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager.action.EXPAND";
	/** Action: save a playlist. */
	private static final String ACTION_SAVE = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager.action.SAVE";
	/** Action: cancel the current operation - load or expand. */
	private static final String ACTION_CANCEL = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager.action.CANCEL";

	/** Extra: the filename to which a playlist will be loaded/saved. */
	public static final String EXTRA_FILENAME = "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME";
	/** Extra: maximum age of a playlist - load it only if younger than this. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra: resource id for the string array containing all media files. */
	private static final String EXTRA_FILES_RES_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID";
	/** Extra: resource id for the string array containing all track titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra: resource id for all track descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra: resource id for all track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Whether the playlist should be saved after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Extra: the id of the playlist concerned. */
	public static final String EXTRA_PLAYLIST_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra: the name of the current status. */
	public static final String EXTRA_STATUS = "com.lanrera.murottal30juz.PlaylistManager.extra.STATUS";

	/**
	 * Each manager class keeps its status in its own preferences file, so the managers never see
	 * each other's state, while the extra keys below are shared by both.
	 */
	private static final String PREFS_NAME = "com.lanrera.murottal30juz.Podcast12518.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance and stays readable through
	 * getCurrentPlaylist for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistStorage storage;
	private volatile PlaylistBuilder expander;

	/**
	 * Names the worker thread.
	 */
	public Podcast12518_PlaylistManager() {
		// Becomes the name of the IntentService worker thread.
		super("Podcast12518_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Return the status according to the preferences.
	 * 
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks statuses already stored under the old
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any current loading/parsing operation.
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isPending() || storage.isRunning())) {
			// Skipped while saving, so that a save in progress is never marked cancelled.
			storage.state = TaskState.CANCELLED;
		}

		// Cancel any current expanding operation.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Only a builder that is still pending or running is cancelled; a finished one is left
			// alone.
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; a cancel request reaches this code only
	 * through the flags set in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, or 24 h. A zero or negative value turns the age
				// check in loadPlaylist off.
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				// A null filename produces an error broadcast with no filename extra; an empty one
				// carries "".
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// cancelled is never cleared, so once set it also marks every later load this
					// instance handles as cancelled.
					if (!cancelled
							&& (storage == null || !storage.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast a "playlist loaded" broadcast.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Keep a copy of the newly loaded playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								// Sent after currentPlaylist is replaced, so receivers that call
								// getCurrentPlaylist get the new playlist.
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast a "playlist not loaded" broadcast.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING, and
							// FRESH when readPlaylist returned null.
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Snapshot, so a concurrent setCurrentPlaylist cannot change the source partway
				// through the expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist playlist = null;
					// Captured up front so that error broadcasts still name the source playlist.
					final String oldPlaylistId = sourcePlaylist.getId();
					// Resource ids default to 0, which is never a valid id, so getStringArray
					// would throw Resources.NotFoundException if an extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					// A null filename passes the empty-string test below; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Save after expanding only if the filename is not empty.
					boolean saveAfterExpanding = !"".equals(playlistFilename)
							&& intent
									.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(
									sourcePlaylist.getId(), sourcePlaylist.getTitle());
							if (expander != null) {
								// Let the hard work start...
								try {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlist = expander
										.setDescription(
												sourcePlaylist
														.getDescription())
										.setAuthor(sourcePlaylist
												.getAuthor())
										.setBaseUri(sourcePlaylist.getBaseUri())
										.setImageUrl(sourcePlaylist.getImageUrl())
										.setTracks(files,
												titles,
												descriptions,
												trackTypes)
										.build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
									playlist = null;
								}
							}
						}
					}

					// The builder can be cancelled from the main thread while build() runs, so
					// this check comes after the build.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// Broadcast a "playlist expanded" broadcast.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep a copy of the newly expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									currentPlaylist.getId());
							// The expanded playlist replaces currentPlaylist before this
							// broadcast, and the save broadcast follows it.
							sendBroadcast(broadcastIntent);
						}

						// The status moves from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the expanded playlist.
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment. A null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the operation
	 * currently running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service even when intents are still queued.
				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Calls storage to load the playlist from the given file. Returns the
	 * playlist only if it is not older than maxAge, null otherwise.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		// Load playlist from file system
		storage = new PlaylistStorage();

		if (storage != null) {
			try {
				// The age is measured from the time of the request, before loading. Example: with
				// maxAge 86,400,000, a file stamped 25 h earlier has an age of 90,000,000 and is
				// STALE.
				final long start = System.currentTimeMillis();
				storage.load(this, filename);

				if (!storage.isCancelled() && !storage.isFailed()) {
					final long age = start - storage.timestamp;
					// A negative age means the timestamp lies after start, and it is also treated
					// as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A cancelled load leaves the status unchanged and returns null; a failed one sets
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Every path that does not end in a successful save falls through to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading storage. The SAVING status keeps onDestroy from cancelling this
			// one.
			storage = new PlaylistStorage(playlist);
			if (storage == null) {
				return;
			}

			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a "playlist saved" broadcast.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcasts read it directly.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so static getStatus callers on other threads see
				// the new value at once.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast an "error" broadcast.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so every caller sets the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
