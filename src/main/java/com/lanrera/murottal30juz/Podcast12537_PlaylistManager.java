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
 * An {@link IntentService} subclass for handling requests to load, expand and save
 * playlists in a service on a separate handler thread.
 */
public class Podcast12537_PlaylistManager extends IntentService
{
	/**
	 * Fields written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread are volatile, so each side sees the other's latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist is shared by every instance of this class and outlives the service
	 * for as long as the process lives.
	 */
	private static Playlist currentPlaylist; 
	private volatile boolean cancelled;
	private volatile PlaylistStorage playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	
	/**
	 * Constructor.
	 */
	public Podcast12537_PlaylistManager()
	{
		// The name labels the worker thread. All intents are handled on it one at a time, in
		// arrival order.
		super("Podcast12537_PlaylistManager");
	}
	
	/**
	 * Gets the current playlist, whether it was loaded, expanded or set from outside.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist from internal storage.
	 * @param filename
	 * The filename of the saved playlist.
	 * @param maxAgeInMillis
	 * The maximum age (in milliseconds) at which a saved playlist is considered fresh;
	 * zero or less accepts any age.
	 * @return The loaded playlist, if successful; null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null;
		// Each load replaces playlistStore, so onStartCommand and onDestroy can only cancel the
		// newest storage task.
		if ((playlistStore = new PlaylistStorage()) != null)
		{
			try
			{	
				// Taken before reading the file, so the age is measured from when the load
				// started, not when it ended.
				final long startTime = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// If the task wasn't cancelled and didn't fail...
				if (!(playlistStore.isCancelled() || playlistStore.isFailed()))
				{	
					// If the playlist isn't too old (based on the saved timestamp)...
					final long age = startTime - playlistStore.timestamp;
					// Example with the default limit of 86400000 ms (24 h): a playlist saved
					// 3600000 ms before startTime has that age and is FRESH, while one saved
					// 90000000 ms before is STALE. A negative age, from a timestamp after
					// startTime, is STALE unless the limit is zero or less.
					if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis))
					{
						// Get the playlist from the PlaylistStorage instance.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (!playlistStore.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as its own status rather than as a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null whenever the file is missing, stale, unreadable, cancelled or failed. The status
		// tells these apart, except that a cancelled read leaves it at the caller's LOADING.
		return playlist;
	}
	
	/**
	 * Gets the current status of PlaylistManager.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		// Reads the status persisted by setStatus, so callers can query it without a service
		// instance. The preference file is named after TAG, so each manager class keeps its own
		// status.
		SharedPreferences prefs = wrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// The stored text must be a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException. With no saved status the result is UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast12537_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to internal storage.
	 * @param playlist The playlist to save.
	 * @param filename The filename of the saved playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean errorSaving = false;
		// Invalid input skips SAVING and goes straight to ERROR_SAVING. A null filename from a
		// save after expanding ends up here too.
		if (playlist == null || filename == null || "".equals(filename))
			errorSaving = true;
		else
		{
			setStatus(PlaylistStatus.SAVING);
			if ((playlistStore = new PlaylistStorage(playlist)) != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast);
					// Returning here means the error block below runs only for invalid input or an
					// IOException.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}
		
		if (errorSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status of PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is read by broadcastError and the NOT_LOADED broadcast, so the status must be
		// set before sending those.
		this.status = status;
		
        SharedPreferences prefs = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString("STATUS", status.name());
        		// commit writes synchronously, so the static status checks see the new value as
        		// soon as this returns.
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Broadcasts a message about the last error that occurred, along with the current status
	 * and parameters regarding what was happening.
	 * @param filename
	 * The filename of the saved playlist.
	 * @param sourcePlaylistId (optional)
	 * The id of the playlist that was expanded, if the error occurred during playlist expansion.
	 */
	private void broadcastError(String filename, String sourcePlaylistId)
	{
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the error status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (sourcePlaylistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		sendBroadcast(broadcast);
	}

	/**
	 * Gets whether a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getSavedStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets whether a playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getSavedStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether a playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getSavedStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Called when this service is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Called when this service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Make sure all the background tasks for loading or expanding data are terminated.
		if (status != PlaylistStatus.SAVING)
		{
			// Only load tasks are cancelled here. While the status is SAVING the storage task is
			// left running.
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * If the task is not cancelled, based on the action of the intent passed to this IntentService,
	 * perform the operation of loading or expanding a playlist in a worker thread,
	 * or saving a playlist to internal storage,
	 * based on the operation and parameters passed in the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeInMillis);
					// Any cancel flag, whether the service-wide one or either task's, turns the
					// result into CANCELLED_LOADING, even when a playlist was read.
					if (cancelled || ((playlistStore != null && playlistStore.isCancelled() == true) || (playlistExpander != null && playlistExpander.isCancelled() == true)))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist == null)
						{
							// Notify the client that the playlist could not be loaded.
							Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers tell NOT_FOUND, STALE and ERROR_LOADING apart by this status.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
						else
						{
							// Notify the client that the playlist loaded successfully.
					        if (playlist != null)
					        {
								Intent broadcast = new Intent();
					    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    		// Stored before broadcasting, so a receiver calling
					    		// getCurrentPlaylist gets the new playlist.
					    		currentPlaylist = playlist;
					    		broadcast.putExtra(EXTRA_FILENAME, filename);
					    		this.sendBroadcast(broadcast);
					        }
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is current, so a LOAD or setCurrentPlaylist
				// must come first. Without one the result is ERROR_EXPANDING with no playlist id.
				Playlist sourcePlaylist = currentPlaylist;
				String sourcePlaylistId = null;

				if(sourcePlaylist != null)
				{
					sourcePlaylistId = sourcePlaylist.getId();
					// A missing resource id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, which ends the expansion as ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can still be attempted and end
					// in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
						playlist = null;
					}
					else if (sourcePlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so a CANCEL arriving on the main thread can cancel
							// this build while it runs.
							playlistExpander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getTitle());
							if (playlistExpander != null)
							{
								try
								{
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								playlist = playlistExpander.
										setDescription(sourcePlaylist.getDescription()).
										setAuthor(sourcePlaylist.getAuthor()).
										setBaseUri(sourcePlaylist.getBaseUri()).
										setImageUrl(sourcePlaylist.getImageUrl()).
										setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).
										build();
								}
								catch (Resources.NotFoundException e)
								{
									e.printStackTrace();
									playlist = null;
								}
							}
						}
					}
					
					// Checked before the result, so a build cancelled midway is reported as
					// cancelled even if it returned a playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported as cancelled above.
					}
					else if ((playlistExpander != null && playlistExpander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
				        if (playlist != null)
				        {
							Intent broadcast = new Intent();
				    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
				    		this.sendBroadcast(broadcast);
				        }
				        
				        // Saving follows the EXPANDED broadcast, so receivers get that before the
				        // SAVED or ERROR broadcast.
				        if (saveAfterExpanding)
				        	savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again for valid input. With no current playlist or
				// filename the status moves on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{	
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Called for every command sent to this service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect at once instead of waiting behind the intent being handled.
			if (ACTION_CANCEL.equals(action))
			{
				// Stays set for the rest of this service instance, so any LOAD or EXPAND it
				// handles afterwards is reported as cancelled.
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = TaskState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Also names the preference file holding the saved status, and prefixes actions and
	 * broadcasts, so these differ per manager class while extra keys do not.
	 */
	private static final String TAG = "com.lanrera.murottal30juz.Podcast12537.PlaylistManager";
	// Extras share one key prefix across all playlist managers.
	private static final String EXTRA_PREFIX = "com.lanrera.murottal30juz.PlaylistManager";
	private static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast" + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast" + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast" + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast" + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = TAG + ".broadcast" + ".ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra" + ".FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra" + ".STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra" + ".PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra" + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra" + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra" + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra" + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra" + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra" + ".SAVE_AFTER_EXPANDING";
	
	private static final String	ACTION_LOAD = TAG + ".action" + ".LOAD";
	private static final String	ACTION_EXPAND = TAG + ".action" + ".EXPAND";
	private static final String	ACTION_SAVE = TAG + ".action" + ".SAVE";
	private static final String	ACTION_CANCEL = TAG + ".action" + ".CANCEL";
}
