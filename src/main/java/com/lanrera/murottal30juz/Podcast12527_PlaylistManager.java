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
 * Handles LOAD, EXPAND and SAVE in turn on a worker thread and announces every outcome by
 * broadcast. The status is mirrored into shared preferences so the static checks work without a
 * running instance.
 */
public class Podcast12527_PlaylistManager extends IntentService {

	/**
	 * Static, so it survives this instance and is what getCurrentPlaylist returns. LOAD and a
	 * successful EXPAND overwrite it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile since the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStorage fileStore;
	private volatile PlaylistBuilder expander;
	/**
	 * Written on the main thread by CANCEL and read on the worker thread. It is never cleared
	 * here, so later LOAD and EXPAND intents on this instance also see it set.
	 */
	private volatile boolean cancelled;

	public Podcast12527_PlaylistManager() {
		super("Podcast12527_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives null for a missing, failed, empty or stale file, with NOT_FOUND, STALE or
	 * ERROR_LOADING recording the cause. A cancelled store leaves the status unchanged.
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
						// Example: with the default max age of 86400000 ms, a file saved 30 hours
						// ago has an age of 108000000 and is stale. A future modified time gives a
						// negative age and counts as stale as well.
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
	 * Returns the last status written by any instance, even after the service has stopped. The
	 * preferences name must stay in step with setStatus, and the stored text must be an exact
	 * PlaylistStatus name or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.lanrera.murottal30juz.Podcast12527.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;

	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast, and no file is opened.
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

				// Only reached when write completes. An IOException drops to the ERROR_SAVING path
				// below.
				setStatus(PlaylistStatus.SAVED);

				// broadcast that the playlist has been saved
				Intent playlistIntent = new Intent();
				playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * The field is updated before the preferences, so a following broadcastError reports this
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// write the status to the shared preferences
		SharedPreferences settings = getSharedPreferences("com.lanrera.murottal30juz.Podcast12527.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			// Get an editor to write the preferences with
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit is synchronous, so readStatus sees the value as soon as this returns.
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {

		// broadcast an error message
		Intent playlistIntent = new Intent();
		playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.broadcast.ERROR");
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which stage failed. Filename and id are included only when
		// not null.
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
	 * An in-progress save is not interrupted. Only a store that is loading or saving is marked
	 * cancelled.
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

			if ("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.action.LOAD".equals(action)) {

				// Set before any work so that isLoadingOrExpanding reports true throughout.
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
						playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// save the playlist in the service controller
						Podcast12527_PlaylistManager.currentPlaylist = newPlaylist;
						// send the filename
						playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
						// broadcast it
						sendBroadcast(playlistIntent);
					}

				} else {

					// broadcast an error message
					Intent playlistIntent = new Intent();
					playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is NOT_FOUND, STALE or ERROR_LOADING.
					playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
					playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistIntent);

				}

			} else if ("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.action.EXPAND".equals(action)) {

				// Works on currentPlaylist, which an earlier LOAD usually fills.
				setStatus(PlaylistStatus.EXPANDING);

				// get the current playlist (if there is null it will cause an error)
				Playlist newPlaylist = Podcast12527_PlaylistManager.currentPlaylist;
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured before expansion so that error broadcasts name the requested playlist,
				// even once newPlaylist changes.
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

				// A cancel already received skips expansion, since clearing newPlaylist prevents
				// the expander from being built.
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, newPlaylist.getId());

					newPlaylist = null;

				}

				if (newPlaylist != null) {
					Resources res = getResources();

					if (res != null) {
						// now expand the playlist - initialise the expander (need to pass it playlist id and name)
						expander = new PlaylistBuilder(newPlaylist.getId(), newPlaylist.getTitle());

						if (expander != null) {
							// Every resource id extra must point to a string array, because the
							// default 0 is not a valid resource id; a missing one ends in ERROR_EXPANDING.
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
					// A cancel arriving on the main thread during build causes the built playlist
					// to be discarded.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// successful. Store the expanded playlist and broadcast its id
					if (newPlaylist != null) {
						// currentPlaylist is updated before broadcasting, so receivers reading
						// getCurrentPlaylist get the expanded list.
						Intent playlistIntent = new Intent();
						playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// save the playlist in the service controller
						Podcast12527_PlaylistManager.currentPlaylist = newPlaylist;
						// send the playlist id
						playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
						// broadcast it
						sendBroadcast(playlistIntent);
					}

					// save after expanding
					if (saveAfterExpanding) {
						// The expanded broadcast has already gone out regardless of how the save
						// ends. An empty filename disables saving, while a missing one reaches
						// savePlaylist and yields ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// If nothing has been loaded or expanded, savePlaylist reports ERROR_SAVING.
				Playlist newPlaylist = Podcast12527_PlaylistManager.currentPlaylist;

				// determine the filename
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");

				// save the playlist
				savePlaylist(newPlaylist, filename);

			} else if ("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}

	}

	/**
	 * Cancel is handled here because this runs on the main thread immediately, while a queued
	 * CANCEL would only reach onHandleIntent after the current job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent == null ? null : intent.getAction();

		if ("com.lanrera.murottal30juz.Podcast12527.PlaylistManager.action.CANCEL".equals(action)) {
			// flag checked by the load and expand handlers
			cancelled = true;
			// in case it's busy with the list or the expander, set those objects' cancelled flags too
			if (fileStore != null) {
				fileStore.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also discards intents still queued.
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);

	}

}
