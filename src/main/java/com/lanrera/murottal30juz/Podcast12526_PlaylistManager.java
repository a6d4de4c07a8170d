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
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread and reports each result by
 * broadcast. The status is also kept in shared preferences so the static helpers can answer
 * without a service instance.
 */
public class Podcast12526_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist. LOAD and a successful EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStorage fileStore;
	private volatile PlaylistBuilder expander;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread. Nothing here clears
	 * it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Podcast12526_PlaylistManager() {
		super("Podcast12526_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opens, has tracks and is fresh, and the status then records why
	 * (NOT_FOUND, STALE or ERROR_LOADING). If the store is cancelled, the status is left as the
	 * caller set it.
	 */
	@SuppressWarnings("AccessStaticViaInstance")
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

		Playlist playlist = null;

		// initialise a file store object
		fileStore = new PlaylistStorage();

		if (fileStore != null) {

			try {
				// get the current time
				long now = System.currentTimeMillis();
				// open the file
				fileStore.load(this, filename);

				// check if the music list is loadable and there are saved tracks
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					// get its age
					long age = now - fileStore.timestamp;
					// determine if it's  too old to be used (a zero or -ve max age means ignore it)
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						// Example: a max age of 86400000 and a file modified 25 hours ago give an
						// age of 90000000, so the file is stale. A modified time later than now
						// gives a negative age and is treated as stale too.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.getPlaylist(this);
						if (playlist != null) {
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
					}
				} else if (fileStore.isFailed()) {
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
	 * Reads the last status any instance wrote, so it still answers after the service has stopped.
	 * The preferences name must match the one in setStatus, and the stored text must be an exact
	 * PlaylistStatus name or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.lanrera.murottal30juz.Podcast12526.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;

	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected before any file is touched, with
	 * ERROR_SAVING and an error broadcast.
	 */
	@SuppressWarnings("AccessStaticViaInstance")
	private void savePlaylist(Playlist newPlaylist, String filename) {

		if (newPlaylist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			// broadcast an error message
			broadcastError(filename, null);

			return;

		}

		setStatus(PlaylistStatus.SAVING);

		// initialise a file store object to save the data with
		fileStore = new PlaylistStorage(newPlaylist);

		if (fileStore != null) {

			try {

				fileStore.save(this, filename);

				// Reached only when write returns normally. An IOException falls through to
				// ERROR_SAVING below.
				setStatus(PlaylistStatus.SAVED);

				// broadcast that the playlist has been saved
				Intent playlistIntent = new Intent();
				playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);

				// broadcast it
				sendBroadcast(playlistIntent);

				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		// broadcast an error message
		broadcastError(filename, null);

	}

	/**
	 * The field is set first so that broadcastError, which reads it, reports this new status.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// write the status to the shared preferences
		SharedPreferences settings = getSharedPreferences("com.lanrera.murottal30juz.Podcast12526.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			// Get an editor to write the preferences with
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {

		// broadcast an error message
		Intent playlistIntent = new Intent();
		playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.ERROR");
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status to tell which stage failed. Filename and id are added only when
		// known.
		playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(playlistIntent);

	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A store that is saving is left alone so the write can finish. Otherwise only a loading or
	 * saving store is marked cancelled.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING && fileStore != null) {
			// only need to cancel it if it's loading or saving a list
			if (fileStore.isPending() || fileStore.isRunning()) {
				fileStore.state = TaskState.CANCELLED;
			}
		}

		if (expander != null) {
			// cancel expanding if it's busy
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.action.LOAD".equals(action)) {

				// Set first so that isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;

				}

				// get the max age of the playlist (use a default value of one day if none provided)
				long maxAge = intent.getLongExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// load the file
				Playlist newPlaylist = loadPlaylist(filename, maxAge);

				// check if the loading has been cancelled, or the storage or the creation of the playlist expander has been cancelled
				if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);

					return;

				}

				if (newPlaylist != null) {

					// successful. Store the playlist and broadcast that it's loaded
					if (newPlaylist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// save the playlist in the service controller
						Podcast12526_PlaylistManager.currentPlaylist = newPlaylist;
						// send the filename
						playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
						// broadcast it
						sendBroadcast(playlistIntent);
					}

				} else {

					// broadcast an error message
					Intent playlistIntent = new Intent();
					playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING.
					playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
					playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistIntent);

				}

			} else if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.action.EXPAND".equals(action)) {

				// Expands the playlist held in currentPlaylist, which an earlier LOAD normally
				// sets.
				setStatus(PlaylistStatus.EXPANDING);

				// get the current playlist (if there is null it will cause an error)
				Playlist newPlaylist = Podcast12526_PlaylistManager.currentPlaylist;
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so that error broadcasts carry the id of the requested playlist, even after
				// newPlaylist is cleared or replaced.
				String playlistId = newPlaylist.getId();

				// get the various resource ids of the list arrays to be used to expand the playlist
				int filesResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// get the filename associated with the playlist (needed in case the expanded file is to be written)
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");

				// determine whether to save the playlist to the file system after it's expanded
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// A cancel that arrived before expansion starts skips the build, because clearing
				// newPlaylist stops the expander from being created.
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, newPlaylist.getId());

					newPlaylist = null;

					return;

				}

				if (newPlaylist != null) {
					Resources res = getResources();

					if (res != null) {
						// now expand the playlist - initialise the expander (need to pass it playlist id and name)
						expander = new PlaylistBuilder(newPlaylist.getId(), newPlaylist.getTitle());

						if (expander != null) {
							// Each resource id extra must name a string array, since the default
							// of 0 is not a valid resource id; a missing one ends in ERROR_EXPANDING.
							try {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							newPlaylist = expander.setBaseUri(newPlaylist.getBaseUri())
									.setFolder(newPlaylist.getFolder())
									.setTracks(files, titles, descriptions, trackTypes)
									.build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}

					} else {
						newPlaylist = null;
					}

				}

				// check the expander hasn't been cancelled
				if (expander != null && expander.isCancelled()) {
					// A cancel from the main thread can land while build runs, and the built
					// result is then dropped.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// successful. Store the expanded playlist and broadcast its id
					if (newPlaylist != null) {
						// currentPlaylist is replaced before the broadcast goes out, so a receiver
						// calling getCurrentPlaylist sees the expanded list.
						Intent playlistIntent = new Intent();
						playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// save the playlist in the service controller
						Podcast12526_PlaylistManager.currentPlaylist = newPlaylist;
						// send the playlist id
						playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
						// broadcast it
						sendBroadcast(playlistIntent);
					}

					// save after expanding
					if (saveAfterExpanding) {
						// PLAYLIST_EXPANDED has already been sent, whatever the save outcome. An
						// empty filename turns saving off, but a missing one passes the check and
						// savePlaylist then reports ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// With no playlist loaded or expanded, savePlaylist reports ERROR_SAVING.
				Playlist newPlaylist = Podcast12526_PlaylistManager.currentPlaylist;

				// determine the filename
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");

				// save the playlist
				savePlaylist(newPlaylist, filename);

			} else if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}

	}

	/**
	 * Cancelling is done here because this runs on the main thread as soon as the intent arrives.
	 * onHandleIntent would reach a queued CANCEL only after the current job finishes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent == null ? null : intent.getAction();

		if ("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.action.CANCEL".equals(action)) {
			// flag checked by the load and expand handlers
			cancelled = true;
			// in case it's busy with the list or the expander, set those objects' cancelled flags too
			if (fileStore != null) {
				fileStore.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also drops intents still waiting in the queue.
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);

	}

}
