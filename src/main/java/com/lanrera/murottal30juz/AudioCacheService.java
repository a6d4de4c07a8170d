/*
 * Keeps the app's audio cache map and coordinates the background services that download files and
 * save or load that map. Requests arrive as start intents in onStartCommand or as direct calls
 * from bound clients. Results come back as broadcasts to the three receivers registered in
 * onCreate, which update this service's fields and broadcast again under the service's own
 * actions. savingFile and loadingFile name the one save and one load whose results are accepted;
 * pendingSaveFile is where the current map is written back, and pendingLoadFile holds a load
 * waiting for that save. The PlaylistListener methods forward to the map and return fixed defaults
 * once onDestroy has cleared it.
 */
package com.lanrera.murottal30juz;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PlaylistListener {

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Set to null only in onDestroy and replaced as a whole when a load succeeds, so every method
	 * here checks it for null first.
	 */
	PlaylistListener cache = new AudioCacheMap();
	/**
	 * Name of the save in flight, or empty when idle; the saver receiver ignores results for any
	 * other name.
	 */
	String savingFile;
	boolean saving;
	/**
	 * File the current map came from, set when a load succeeds. While it is empty, queueLoad loads
	 * at once and onDestroy saves nothing.
	 */
	String pendingSaveFile="";
	/**
	 * A load that queueLoad held back until the save of pendingSaveFile reports back; empty when
	 * none is waiting.
	 */
	String pendingLoadFile="";
	/**
	 * Name of the load in flight, or empty when idle; the loader receiver ignores results for any
	 * other name.
	 */
	String loadingFile;
	boolean loading;
	/**
	 * A map that arrives from a load reads this field each time it calls back, so whatever it
	 * holds at that moment receives the change.
	 */
	CacheListener listener;
	
	/**
	 * Uses the looper of the thread that constructs the service, so callbacks from a loaded map
	 * run on that thread.
	 */
	final Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind instead of onBind when clients bind
		// again.
		return true;
	}	
	
	@Override
	public void onCreate() {
		// The field initializer normally fills cache already; this only replaces a null or the
		// shared EMPTY map.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The first map reports straight to this listener, without the handler hop used for loaded
		// maps.
		listener = new CacheServiceListener(this);
		cache.setListener(listener);
		// Each receiver is registered once per creation; onDestroy unregisters it and sets the
		// field back to null.
		if(downloaderReceiver == null) {
			IntentFilter dl_filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			dl_filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADING");
			dl_filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			dl_filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			// An intent matches when all of its categories are in the filter, so intents with no
			// category or only the default one both get through.
			dl_filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, dl_filter);
			}
		}
		
		if(saverReceiver == null) {
			IntentFilter save_filter = new IntentFilter("com.lanrera.murottal30juz.AudioCacheSaver.broadcast.SAVED");
			save_filter.addAction("com.lanrera.murottal30juz.AudioCacheSaver.broadcast.CANCELLED");
			save_filter.addAction("com.lanrera.murottal30juz.AudioCacheSaver.broadcast.ERROR");
			save_filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, save_filter);
				// Starting idle means results are ignored until startSave or startLoad records a
				// name to expect.
				saving = false;
				savingFile = "";
			}
		}
		
		if(loaderReceiver == null) {
			IntentFilter load_filter = new IntentFilter("com.lanrera.murottal30juz.AudioCacheLoader.broadcast.LOADED");
			load_filter.addAction("com.lanrera.murottal30juz.AudioCacheLoader.broadcast.CANCELLED");
			load_filter.addAction("com.lanrera.murottal30juz.AudioCacheLoader.broadcast.ERROR");
			load_filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, load_filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 the receivers are registered as not exported, so broadcasts from other
		// apps do not reach them; below that the two-argument form is used.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// ACTION_START does no more than make sure the service exists, which runs onCreate and
		// registers the receivers.
		if(action.equals(AudioCacheService.ACTION_START)) {
			// do nothing...
		} else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// A missing or empty name falls back to DEFAULT_CACHE_FILE_NAME; load requests below
			// do the same.
			if(filename == null || filename.length() == 0) {
				filename = AudioCacheService.DEFAULT_CACHE_FILE_NAME;
			}
			startSave(filename);
		} else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename == null || filename.length() == 0) {
				filename = AudioCacheService.DEFAULT_CACHE_FILE_NAME;
			}
			startLoad(filename);
		} else if(action.equals(AudioCacheService.ACTION_SET_ITEM)) {
			
		} else if(action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			// Both flags are false when the extra is absent.
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(from, overwrite, autoPlay);
		} else if(action.equals(AudioCacheService.ACTION_DELETE)) {
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(from);
		}
		// Not sticky: after the process is killed the service is recreated only for pending start
		// requests, so onStartCommand is not handed a null intent.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Unregistering first means no result broadcast can change the fields while the map is
		// saved and cleared below.
		if(downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null ) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Clearing savingFile above lets this save run even when a save of the same file was
		// already in flight. This must come before cache is set to null, because startSave skips
		// when cache is null.
		startSave(pendingSaveFile);
		if(cache != null) {
			// Detaching the listener stops the map from calling back into the stopped service.
			cache.setListener(null);
		}
		cache = null;
	}
	
	/**
	 * Sends the whole map to the AudioCacheSaver service as a parcelable extra and records
	 * filename as the save to expect. Skips empty names, a cleared map, and a save of the same
	 * name already in flight. A different name replaces savingFile, so the receiver then ignores
	 * the earlier save's result.
	 */
	final void startSave(String filename) {
        if(
        		filename != null
        		&& filename.length() > 0 
        		&& cache != null
				&& !filename.equals(savingFile)
        		) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			
			saving = true;
			savingFile = filename;
			this.startService(intent);
        }
	}

	/**
	 * Asks the AudioCacheLoader service to read a map from filename; AudioCacheLoaderReceiver
	 * swaps it in when the result arrives. Skips empty names, a cleared map and a repeat of the
	 * load in flight. Once this load has begun, a matching pendingLoadFile is cleared.
	 */
	final void startLoad(String filename) {
        if(
        		filename != null
        		&& filename.length() > 0
				&& cache != null
        		&& !filename.equals(loadingFile) 
        		) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			loading = true;
			loadingFile = filename;
			this.startService(intent);
			if(filename.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
        }
		
	}

	/**
	 * Loads filename after first saving the current map back to its own file. With pendingSaveFile
	 * "a.dat", queueLoad("b.dat") stores "b.dat" as pending and saves a.dat, and the saver
	 * receiver starts the load when a.dat reports back. Asking for "a.dat" itself drops any
	 * pending load, and with no pendingSaveFile the load starts at once.
	 */
	public final void queueLoad(String filename) {
		if(filename != null && filename.length() > 0) {
			if(pendingSaveFile == null 
					|| pendingSaveFile.length() == 0
					) {
				startLoad(filename);
			} else {
				if(!filename.equals(pendingSaveFile)) {
					pendingLoadFile = filename;
					startSave(pendingSaveFile);
				} else {
					pendingLoadFile = "";
				}
			}
		}
	}

	/**
	 * Sends a cancel request to FileDownloader only when the item's status is DOWNLOADING; queued
	 * and other items are left alone. The status becomes CANCELLED only when the downloader's
	 * cancelled broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String from) {
		if(cache != null && from != null && from.length() > 0) {
			CacheStatus status = cache.getStatus(from);
			if(status != CacheStatus.QUEUED) {
				if(status == CacheStatus.DOWNLOADING) {
					Intent intent = new Intent("com.lanrera.murottal30juz.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, from);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * 
	 * @param filename key of the cached item
	 * @return false if the item is not in the cache or storage is unavailable
	 */
	public final boolean deleteItem(String filename) {
		
		if(cache == null
				|| filename == null 
				|| filename.length() == 0 
				|| !StorageUtils.isStorageWritable() 
				|| !cache.hasFile(filename)) {
			return false;
		}
		
		// When the file exists, deletion runs asynchronously in DeleteFileTask, and true is
		// returned before it finishes; DeleteCallback is given the key and path.
		String filePath = cache.getFilePath(filename);
		// An empty recorded path skips both steps below and still returns true.
		if(filePath != null && filePath.length() > 0) {
			File f = new File(filePath);
			if(f.exists()) {
				DeleteCallback callback = new DeleteCallback(this, filename, filePath);
				DeleteFileTask task = new DeleteFileTask(callback);
				task.execute(filePath);
				return true;
			}
			// The recorded file is already gone, so the entry is marked as having no file and set
			// to READY without starting a task.
			cache.setItemFlag(filename, false);
			cache.setItemStatus(filename, CacheStatus.READY);
		}
		return true;
	}	

	/**
	 * Returns true when the file is already cached or a download was started. Returns false for a
	 * missing URI, a cleared map or storage that cannot be written.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoPlay) {
		if(cache != null && from != null && from.length() > 0) {
			// Unless overwrite is set, an entry whose file still exists is answered with
			// ALREADY_IN_CACHE and nothing is downloaded; an entry whose file has vanished goes on
			// to a new download.
			if(!overwrite && cache.hasFile(from)) {
				String filePath = cache.getFilePath(from);
				File f = new File(filePath);
				if(f.exists()) {
					cache.setItemStatus(from, CacheStatus.READY);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, from);
					intent.putExtra(EXTRA_TO_PATH, filePath);
					intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					sendBroadcast(intent);
					return true;
				}
			}
			if(StorageUtils.isStorageWritable()) {
				cache.setItemStatus(from, CacheStatus.QUEUED);
				File cacheDir = new File(cache.getCacheDirPath());
				// The result of mkdirs is not checked, so an existing directory passes without
				// error.
				cacheDir.mkdirs();
				
				// A new path is generated and stored in the map before the intent is built, and
				// the intent then reads it back from the map.
				String filePath = cache.createFilePath(from);
				cache.setItemPath(from, filePath);
					
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, from);
				intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
				// The downloader is told to ask for audio and to reject text/html responses.
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				startService(intent);
				return true;
			}
		}
		return false;
	}		
	
	/**
	 * Actions accepted by onStartCommand.
	 */
	public final static String ACTION_START = "com.lanrera.murottal30juz.AudioCache.action.START";
	public final static String ACTION_SAVE_CACHE = "com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.lanrera.murottal30juz.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = "com.lanrera.murottal30juz.AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD = "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.lanrera.murottal30juz.AudioCache.action.DELETE";
	
	/**
	 * Actions this service broadcasts, each sent with the default category.
	 */
	public final static String BROADCAST_SAVED = "com.lanrera.murottal30juz.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_DOWNLOADED = "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DELETED = "com.lanrera.murottal30juz.AudioCache.broadcast.DELETED";
	
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_CANCELLED = "com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_LOADED = "com.lanrera.murottal30juz.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_ERROR = "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_STATUS_CHANGE = "com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE";
	public final static String BROADCAST_DOWNLOADING = "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING";
	
	/**
	 * Extra keys used by start intents, by the helper services' broadcasts and by this service's
	 * own broadcasts.
	 */
	public final static String EXTRA_AUDIO_CACHE = "com.lanrera.murottal30juz.extra.AUDIO_CACHE";
	public final static String EXTRA_FILENAME = "com.lanrera.murottal30juz.extra.FILENAME";
	public final static String EXTRA_FROM_URI = "com.lanrera.murottal30juz.extra.FROM_URI";
	public final static String EXTRA_FILE = "com.lanrera.murottal30juz.extra.FILE";
	public final static String EXTRA_TO_PATH = "com.lanrera.murottal30juz.extra.TO_PATH";
	
	public final static String EXTRA_ACCEPT_HEADER = "com.lanrera.murottal30juz.extra.ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lanrera.murottal30juz.extra.UNACCEPTABLE_MIME_TYPES";
	
	public final static String EXTRA_OVERWRITE = "com.lanrera.murottal30juz.extra.OVERWRITE";
	
	public final static String EXTRA_AUTOPLAY = "com.lanrera.murottal30juz.extra.AUTOPLAY";
	
	public final static String EXTRA_ERROR_MESSAGE = "com.lanrera.murottal30juz.extra.ERROR_MESSAGE";

	/**
	 * Used when a save or load request carries no file name.
	 */
	public static final String DEFAULT_CACHE_FILE_NAME = "com.lanrera.murottal30juz_cache.dat";

	@Override
	public final void setListener(CacheListener l) {
		listener = l;
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	@Override
	public final boolean hasItem(String key) {
		// Each forwarding method below returns a fixed default once cache is null: false, an empty
		// item, an empty string, -1 or NONE.
		return cache != null ? cache.hasItem(key) : false;
	}
	@Override
	public final boolean hasFile(String fileName) {
		return cache != null ? cache.hasFile(fileName) : false;
	}
	@Override
	public final void setItemStatus(String key, CacheStatus status) {
		if(cache != null) {
			cache.setItemStatus(key, status);
		}
	}
	@Override
	public final void setItemFlag(String key, boolean flag) {
		if(cache != null) {
			cache.setItemFlag(key, flag);
		}
	}
	@Override
	public final void setProgress(String key, int progress) {
		if(cache != null) {
			cache.setProgress(key, progress);
		}
	}
	@Override
	public final void setItemProgressStatus(String key, int progress, CacheStatus status) {
		if(cache != null) {
			cache.setItemProgressStatus(key, progress, status);
		}
	}
	@Override
	public final void setItemPath(String key, String filePath) {
		if(cache != null) {
			cache.setItemPath(key, filePath);
		}
	}
	@Override
	public final CacheItem getItem(String key) {
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}
	@Override
	public final String getItemName(String key) {
		return cache != null ? cache.getItemName(key) : "";
	}
	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}
	@Override
	public final int getProgress(String key) {
		return cache != null ? cache.getProgress(key) : -1;
	}
	@Override
	public final CacheStatus getStatus(String key) {
		return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
	}
	@Override
	public final String getFilePath(String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}
	@Override
	public final String createFilePath(String key) {
		return cache != null ? cache.createFilePath(key) : "";
	}	
	
	/**
	 * Sends an empty EXTRA_FILE, so receivers cannot tell which save, load or download failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}
	
	/**
	 * The download receiver passes the source URI here, so EXTRA_FILE carries that URI next to the
	 * message.
	 */
	final void broadcastErrorMessage(String filePath, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, filePath);
		sendBroadcast(intent);
	}
	
	final void broadcastFileError(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, filePath);
		sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(String filePath, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as the enum constant's name string.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, filePath);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String from, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String toPath, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String from, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	/**
	 * Key of the status name in BROADCAST_STATUS_CHANGE.
	 */
	public final static String EXTRA_STATUS = "com.lanrera.murottal30juz.extra.STATUS";
	
}
