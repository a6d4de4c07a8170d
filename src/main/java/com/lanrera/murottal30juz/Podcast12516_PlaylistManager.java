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
 * Load and save playlists into a local file. Requests are delegated to an
 * IntentService.
 *
 */
public class Podcast12516_PlaylistManager extends IntentService {

	// Last loaded or expanded playlist, null until one is available.
	private static Playlist currentPlaylist;

	// Running load/save and expand tasks
	private volatile PlaylistStorage store;
	private volatile PlaylistBuilder expander;

	// The operation should be cancelled
	private volatile boolean cancelled;

	// The current status of the task
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor
	 */
	public Podcast12516_PlaylistManager() {
		// Names the single worker thread that runs onHandleIntent for queued intents one at a
		// time.
		super("Podcast12516_PlaylistManager");
	}

	/**
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by all instances and outlives the service.
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return the manager's current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
						PACKAGE_NAME, Context.MODE_PRIVATE);
		// Status lives in preferences named after PACKAGE_NAME and is read here without the
		// service. It is UNKNOWN until stored, and a stored value must be a PlaylistStatus name or
		// valueOf throws.
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Flag indicating whether we are currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Flag indicating whether we are currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Flag indicating whether we are currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Cancel tasks that are still running
		if (status != PlaylistStatus.SAVING && store != null &&
				(store.isPending() || store.isRunning()))
			store.state = TaskState.CANCELLED;

		// The store is marked cancelled only outside SAVING, so a save underway is not flagged.
		// The expander is cancelled whenever it is pending or running.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before queuing, so a cancel takes effect while onHandleIntent is
		// still busy.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Nothing clears this flag, so later loads and expands on this instance report as
				// cancelled.
				cancelled = true;

				if (store != null)
					store.state = TaskState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Without a start id this stops the service even with intents still queued;
				// onDestroy then runs.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; zero or a negative value turns off the age check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any cancellation, including on an expander left from an earlier expand, wins
					// over a playlist that was read.
					if (cancelled || (store != null && store.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Operation was aborted
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Broadcast playlist
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so receivers calling getCurrentPlaylist
							// already see it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Loading error
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the expansion on one playlist even if setCurrentPlaylist runs
				// meanwhile.
				Playlist playlist = null, cachePlaylist = currentPlaylist;

				if (cachePlaylist != null) {
					String cacheId = cachePlaylist.getId();

					// Read options from intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					// A missing filename is null, not "", so the flag is still read; savePlaylist
					// then rejects the name with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Ensure that the operation wasn't aborted
					if (cancelled) {
						// Operation was aborted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cachePlaylist.getId());
					}
					else if (cachePlaylist != null) {
						// Create a new expander
						final Resources res = getResources();

						if (res != null) {
							expander = new PlaylistBuilder(cachePlaylist.getId(),
									cachePlaylist.getTitle());

							if (expander != null) {
								// Each id must name a string-array; a missing extra gives 0 and
								// getStringArray throws Resources.NotFoundException, which ends
								// the expansion as ERROR_EXPANDING.
								try {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								playlist = expander.
										setDescription(cachePlaylist.getDescription()).
										setAuthor(cachePlaylist.getAuthor()).
										setBaseUri(cachePlaylist.getBaseUri()).
										setImageUrl(cachePlaylist.getImageUrl()).
										setTracks(files, titles, descriptions, trackTypes).
										build();
								}
								catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Ensure that the operation wasn't aborted
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above
					}
					else if (expander != null && expander.isCancelled()) {
						// Operation was aborted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cacheId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// Broadcast playlist
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcastIntent);
						}

						// Receivers get the EXPANDED broadcast before the file is written; a save
						// failure comes later as a separate error broadcast.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						// Error expanding the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, cacheId);
					}
				}
				else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// This action is handled by onStartCommand()
			}
		}
	}

	/**
	 * Load a playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the file is stale, missing, unreadable, cancelled or failed. A failure
		// without an exception sets ERROR_LOADING.
		Playlist playlist = null;

		store = new PlaylistStorage();

		if (store != null) {
			try {
				// Taken before open so time spent opening does not count toward the file's age.
				final long now = System.currentTimeMillis();

				store.load(this, filename);
				// Ensure that the operation wasn't aborted
				if (!store.isCancelled() && !store.isFailed()) {
					// With maxAge 86400000, a file written 25 hours ago gives fileAge 90000000 and
					// is STALE. A timestamp in the future gives a negative age, which is also
					// stale.
					final long fileAge = now - store.timestamp;

					// Ensure that the playlist file is not too old
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Read the playlist
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException nfe) {
				// FileNotFoundException extends IOException, so this catch must stay before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save a playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			store = new PlaylistStorage(playlist);

			if (store == null)
				return;

			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);

				return;
			}
			catch (IOException ioe) {
				// Error saving the playlist
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the current operation status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Also save it to preferences
		SharedPreferences prefs = getSharedPreferences(
						PACKAGE_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the value is stored before any broadcast sent
				// afterwards.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an error event.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status at call time, so callers set the error status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Also the preferences file name, so each manager class keeps its own status.
	 */
	private static final String PACKAGE_NAME =
			"com.lanrera.murottal30juz.Podcast12516.PlaylistManager";

	// Intent actions, extras and broadcasts

	private static final String ACTION_LOAD =
			PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_SAVE =
			PACKAGE_NAME + ".action.SAVE";
	private static final String ACTION_EXPAND =
			PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL =
			PACKAGE_NAME + ".action.CANCEL";

	/**
	 * Extra keys lack PACKAGE_NAME and match across manager classes; only actions and broadcasts
	 * differ.
	 */
	private static final String EXTRA_FILENAME =
			"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.lanrera.murottal30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_BROADCAST_ERROR =
			PACKAGE_NAME + ".broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";

	// Default maximum age of a loaded playlist file: one day
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	private static final String PREF_STATUS = "STATUS";
}
