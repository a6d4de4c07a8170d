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
 * This class is used to manage the creation of Playlist objects.  It will
 * either load a saved Playlist from internal storage or will create a
 * new Playlist from the content of the string array resources named in
 * the requesting Intent.
 */
public class Podcast12533_PlaylistManager extends IntentService {

	/*
	 * These constants are used to build the action String of the
	 * Intents used to communicate with the IntentService.
	 */
	public static final String ACTION_LOAD = "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.action.CANCEL";

	/*
	 * These constants are used to build the action String of the
	 * Intents the IntentService broadcasts when various results occur
	 * when an action is requested.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Unlike the action and broadcast names, these extra keys carry no per-podcast segment, so
	 * both managers in this package read the same keys.
	 */
	public static final String EXTRA_FILENAME = "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0
	 * or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";	// 86400000 == 24 hours
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.lanrera.murottal30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * Static so the Playlist outlives this service instance, which stops once its queue is empty.
	 * EXPAND reads it as its template, and LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;	// The Playlist currently being managed..
	private volatile PlaylistStorage playlistStorage;	// Object used to load and save Playlist objects..
	private volatile PlaylistBuilder playlistExpander;	// Object used to create Playlist objects from StringArrays..
	/**
	 * These fields are volatile because onStartCommand() runs on the main thread while
	 * onHandleIntent() runs on the worker thread, and cancellation is signalled between the two.
	 */
	private volatile boolean cancelled;		// Has this manager been cancelled..
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;						// Status of the task currently being performed
	
	
	/**
	 *  The no argument constructor is required by the Android operating system..
	 */
	public Podcast12533_PlaylistManager() {
		super("Podcast12533_PlaylistManager");
	}		// public Podcast12533_PlaylistManager()

	
	/**
	 * @return	The Playlist contained by this manager..
	 */
	static Playlist getCurrentPlaylist() {
		return Podcast12533_PlaylistManager.currentPlaylist;
	}		// static Playlist getCurrentPlaylist()
	
	
	/**
	 * Attempts to load a serialized Playlist from the specified filename stored
	 * in internal storage.  If it is found and fresh enough, it will be returned.
	 * The status of this manager is updated to reflect the result.
	 * 
	 * @param filename		Name of the file to load..
	 * @param maxAgeMillis	Maximum age (in milliseconds) of the serialized Playlist to be considered 'fresh'..
	 * @return				The specified Playlist if it was found or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Each load puts a new PlaylistStorage in the field, so onStartCommand() and onDestroy()
		// mark the one actually in use as cancelled.
		playlistStorage = new PlaylistStorage();
		if(playlistStorage != null) {
			/*
			 * Try to load the serialized Playlist object from the indicated file..
			 */
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				// FileNotFoundException is caught before IOException below because it is a
				// subclass; the other order would report a missing file as ERROR_LOADING.
				playlistStorage.load(this, filename);
				// If the storage ends cancelled without throwing, no status is written here and
				// null is returned, so the status stays as the caller set it. A failure gives
				// ERROR_LOADING.
				if(!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
					/*
					 * Serialized Playlist was found.  Check to see how OLD it is..
					 */
					long age = (now - playlistStorage.timestamp);
					// Fresh means no limit (maxAgeMillis <= 0) or an age from 0 to the limit
					// inclusive. A timestamp later than now gives a negative age and counts as
					// stale. With now 1,000,000, timestamp 900,000 and limit 86,400,000, the age
					// is 100,000 and the file is fresh.
					if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						/*
						 * Serialized Playlist is considered 'fresh'.  Extract actual
						 * Playlist object from PlaylistStorage object and return it..
						 */
						playlist = playlistStorage.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						/*
						 * Serialized Playlist is considered 'stale'.  Return null..
						 */
						updateStatus(PlaylistStatus.STALE);
					}		// if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
				} else if(playlistStorage.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}		// if(!playlistStorage.isCancelled() && !playlistStorage.isFailed())
			} catch(FileNotFoundException fnfe) {
				/*
				 * If serialized Playlist was NOT found, than update the status
				 * and return null..
				 */
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				/*
				 * If serialized Playlist failed to load for some other reason, than 
				 * update the status and return null..
				 */
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}		// try/catch
		}		// if(playlistStorage != null)
		
		return(playlist);
	}		// private Playlist loadPlaylist(String filename, long maxAgeMillis)

	
	/**
	 * This method is used to retrieve the most recently updated status from SharedPreferences..
	 * 
	 * @param contextWrapper	Some object implementing ContextWrapper
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		// The preferences name and the "STATUS" key must match those written in updateStatus(), or
		// this always returns UNKNOWN.
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.lanrera.murottal30juz.Podcast12533.PlaylistManager", Context.MODE_PRIVATE);
		if((sp != null) && sp.contains("STATUS")) {
			String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant, so only names written by updateStatus() may be stored under this key.
			retval = PlaylistStatus.valueOf(statusName);
		}		// if((sp != null) && sp.contains("STATUS"))
		
		return(retval);
	}		// static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	
	
	/**
	 * @param playlist		The Playlist to contain..
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast12533_PlaylistManager.currentPlaylist = playlist;
	}		// static void setCurrentPlaylist(Playlist playlist)

	
	/**
	 * Serializes the Playlist and broadcasts the result.
	 * 
	 * @param playlist		The Playlist to serialize..
	 * @param filename		The filename to store it in..
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null Playlist or a null or empty filename writes nothing and ends as ERROR_SAVING.
		boolean didSucceed = false;
		
		/*
		 * For simplicity, we must handle the case were we are passed
		 * null parameters..
		 */
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			/*
			 * Go ahead and attempt to serialize the provided Playlist
			 * to the specified filename..
			 */
			updateStatus(PlaylistStatus.SAVING);
			playlistStorage = new PlaylistStorage(playlist);
			if(playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					// Success is recorded only after save() returns without throwing, and only
					// then is SAVED broadcast.
					didSucceed = true;
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Podcast12533_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Podcast12533_PlaylistManager.EXTRA_FILENAME, filename);
					this.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		// if(playlistStorage != null)
		}		// if((playlist != null) && (filename != null) && !"".equals(filename))
	
		if(!didSucceed){
			/*
			 * If we reach here, we failed to complete the save operation
			 * Send an error indicating this.
			 */
			updateStatus(PlaylistStatus.ERROR_SAVING);
			// updateStatus() must come before broadcastError(), which copies the current status
			// into EXTRA_STATUS. The filename here may be null.
			broadcastError(filename, null);
		}		// if(!didSucceed)
	}		// private void savePlaylist(Playlist playlist, String filename)
	
	
	/**
	 * Updates the status of this Playlist manager with the given
	 * PlaylistStatus value.
	 * 
	 * @param status
	 */
	private void updateStatus(PlaylistStatus status) {
		
		// The field is set first, then persisted with commit(), which writes synchronously, so
		// readStatus() from another component sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences("com.lanrera.murottal30juz.Podcast12533.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}		// if(spe != null)
		}		// if(sp != null)
	}		// private void updateStatus(PlaylistStatus status)
	
	
	/**
	 * This method is used to send an error to any listeners.
	 * 
	 * @param filename		The filename, which may be used to identify the error..
	 * @param playlistId	The Playlist ID, which may be used to identify the error..
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Podcast12533_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast12533_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(Podcast12533_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(Podcast12533_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		
		this.sendBroadcast(intent);
	}		// private void broadcastError(String filename, String playlistId)
	
	
	/**
	 * These checks read the persisted status, not the field, so they work without a service
	 * instance. A value left by a task that never finished stays stored until the next update.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}		// static boolean isExpanding(ContextWrapper contextWrapper)
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}		// static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}		// static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	
	
	/**
	 * Called when the IntentService is created.
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}		// public void onCreate()


	/**
	 * Check if the background task is currently running and then
	 * determine if we need to try to forcibly stop the task. 
	 */
	@Override
	public void onDestroy() {
		/*
		 * Cancel any loading task still in progress (unless saving) and
		 * any expansion still in progress..
		 */
		if((this.status != PlaylistStatus.SAVING) && (this.playlistStorage != null) && (this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
			// A save in progress is never marked cancelled here; only a load is. The state is set
			// directly on the storage object.
			this.playlistStorage.state = TaskState.CANCELLED;
		}		// if((this.status != PlaylistStatus.SAVING) && (this.playlistStorage != null) && (this.playlistStorage.isPending() || this.playlistStorage.isRunning()))
		if((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}		// if((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		
		super.onDestroy();
	}		// public void onDestroy()

	
	/**
	 * Handle any Intents that are received by this PlaylistManager..
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Set during EXPAND when saving after expansion was requested; it is used only in that
		// branch.
		boolean didAutoSave = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast12533_PlaylistManager.ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Podcast12533_PlaylistManager.EXTRA_FILENAME);
				// 86,400,000 fits in an int, below Integer.MAX_VALUE, before being widened to
				// long.
				final long maxAgeMillis = intent.getLongExtra(Podcast12533_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if((filename != null) && !"".equals(filename)) {
					/*
					 * Manager request SEEMS legit.  Attempt to load the specified
					 * Playlist from storage and announce what result was obtained..
					 */
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three sources counts as cancellation: the flag set by
					// onStartCommand(), the storage used by this load, or a builder left from an
					// earlier EXPAND on this instance.
					if(!this.cancelled && ((this.playlistStorage == null) || !this.playlistStorage.isCancelled()) && ((this.playlistExpander == null) || !this.playlistExpander.isCancelled())) {
						// EXTRA_STATUS tells listeners why: NOT_FOUND, STALE or ERROR_LOADING.
						if(playlist == null) {
							/*
							 * Playlist was not loaded from storage; announce this
							 * together with the current status..
							 */
							 Intent broadcast = new Intent();
							 broadcast.setAction(Podcast12533_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							 broadcast.putExtra(Podcast12533_PlaylistManager.EXTRA_STATUS, this.status.name());
							 broadcast.putExtra(Podcast12533_PlaylistManager.EXTRA_FILENAME, filename);
							 this.sendBroadcast(broadcast);
						} else {
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(Podcast12533_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current Playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist() get the loaded one.
								currentPlaylist = playlist;
								broadcast.putExtra(Podcast12533_PlaylistManager.EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcast);
							}		// if(playlist != null)
						}		// if(playlist == null)
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}		// if(!this.cancelled && !this.playlistStorage.isCancelled() && !this.playlistExpander.isCancelled())
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}		// if((filename != null) && !"".equals(filename))
			} else if (Podcast12533_PlaylistManager.ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND needs a Playlist already set by LOAD or setCurrentPlaylist(). Without one
				// it reports ERROR_EXPANDING with no playlist ID.
				Playlist playlistTemplate = Podcast12533_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if(playlistTemplate != null) {
					playlistId = playlistTemplate.getId();
					// Each resource ID defaults to 0 when its extra is absent, and
					// getStringArray(0) throws Resources.NotFoundException, so all four IDs must
					// be sent.
					final int filesId = intent.getIntExtra(Podcast12533_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Podcast12533_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Podcast12533_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(Podcast12533_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Podcast12533_PlaylistManager.EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still requests the save;
					// savePlaylist() then rejects it and reports ERROR_SAVING.
					if(!"".equals(filename) && intent.getBooleanExtra(Podcast12533_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false))
						didAutoSave = true;
					// The flag is checked only once, before building. A cancel that arrives during
					// the build reaches the builder through cancel() and is caught by the
					// isCancelled() check below.
					if(!this.cancelled) {
						if(playlistTemplate != null) {			
							Resources resources = this.getResources();
							if(resources != null) {
								// Create a PlaylistBuilder to expand the template Playlist with the string array resources.
								this.playlistExpander = new PlaylistBuilder(playlistTemplate.getId(), playlistTemplate.getTitle());
								// The builder is kept in the field rather than a local so
								// onStartCommand() and onDestroy() can cancel it while it builds.
								if(this.playlistExpander != null) {
									try {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									playlist = this.playlistExpander
											.setDescription(playlistTemplate.getDescription())
											.setImageUrl(playlistTemplate.getImageUrl())
											.setCategory(playlistTemplate.getCategory())
											.setAuthor(playlistTemplate.getAuthor())
											.setTracks(files, titles, descriptions, trackTypes)
											.build();
									} catch(Resources.NotFoundException nfe) {
										nfe.printStackTrace();
										playlist = null;
									}
								}		// if(this.playlistExpander != null)
							}		// if(resources != null)
						}		// if(playlistTemplate != null)
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistTemplate.getId());
						return;
					}		// if(!this.cancelled)
					
					// A builder cancelled mid-build gives CANCELLED_EXPANDING even if build()
					// returned a Playlist, and that Playlist is not kept.
					if((this.playlistExpander == null) || !this.playlistExpander.isCancelled()) {
						if(playlist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(Podcast12533_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded Playlist becomes the current one before the
								// broadcast, so a later EXPAND uses it as its template.
								currentPlaylist = playlist;
								broadcast.putExtra(Podcast12533_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.getId());
								this.sendBroadcast(broadcast);
							}		// if(playlist != null)
							
							/*
							 * Now that we are sending the event for the now fully expanded
							 * Playlist, check to see if we should automatically save it..
							 */
							if(didAutoSave) {
								// The save runs after the EXPANDED broadcast, so the status moves
								// on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
								this.savePlaylist(playlist, filename);
							}		// if(didAutoSave)
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}		// if(playlist != null)
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}		// if((this.playlistExpander == null) || !this.playlistExpander.isCancelled())
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}		// if(playlistTemplate != null)
			} else if (Podcast12533_PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVING is set before any storage object exists, so onDestroy() leaves a save
				// started here running.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Podcast12533_PlaylistManager.EXTRA_FILENAME);
				/*
				 * Attempt to save the current, ready to use Playlist state..
				 */
				savePlaylist(Podcast12533_PlaylistManager.currentPlaylist, filename);
			} else if (Podcast12533_PlaylistManager.ACTION_CANCEL.equals(action)) {
				/*
				 * Cancellation is handled in onStartCommand()..
				 */
			}		// if(Podcast12533_PlaylistManager.ACTION_LOAD.equals(action))
		}		// if (intent != null)
	}		// protected void onHandleIntent(Intent intent)

	
	/**
	 * Intercepts cancel requests as they arrive, before they are queued,
	 * to allow the cancellation of pending actions.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread before the Intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier Intent.
		if((intent != null) && Podcast12533_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared, so every later LOAD or EXPAND handled by this instance
			// reports cancellation.
			this.cancelled = true;
			if(this.playlistStorage != null) {
				this.playlistStorage.state = TaskState.CANCELLED;
			}		// if(this.playlistStorage != null)
			if(this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}		// if(this.playlistExpander != null)
			// The CANCEL Intent is still passed to super below and queued; onHandleIntent() does
			// nothing for it.
			this.stopSelf();
		}		// if((intent != null) && Podcast12533_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		
		return(super.onStartCommand(intent, flags, startId));
	}		// public int onStartCommand(Intent intent, int flags, int startId)


}		// public class Podcast12533_PlaylistManager extends IntentService
