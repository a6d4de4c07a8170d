/*
 * Handles load, save and expand requests for playlists in turn on the IntentService worker thread,
 * and sends a broadcast for each success or failure. A load reads a file with PlaylistStorage,
 * rejects it if it is older than the allowed age, and otherwise stores it in the static
 * currentPlaylist. An expand passes that playlist's fields and four string-array resources to
 * PlaylistBuilder, publishes the result as the new currentPlaylist, and can save it afterwards.
 * The current PlaylistStatus is kept in a field and copied into private SharedPreferences, where
 * the static getters read it. A cancel intent is acted on in onStartCommand on the main thread,
 * which sets a volatile flag and cancels the active storage or builder task.
 */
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
 * The actions, broadcasts and preferences name all use this service's own prefix, so its status
 * and messages stay separate from any other service built the same way.
 */
public class Podcast12531_PlaylistManager extends IntentService {

    // Actions
    public static final String ACTION_CANCEL = "com.lanrera.murottal30juz.Podcast12531.PlaylistManager.action.CANCEL";
    /**
     * The source is read from currentPlaylist when the request is handled, not from the intent, so
     * a successful LOAD has to come first.
     */
    public static final String ACTION_EXPAND = "com.lanrera.murottal30juz.Podcast12531.PlaylistManager.action.EXPAND";// EXTRA FILENAME, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID
    /**
     * EXTRA_MAX_AGE_MILLISECS is optional; onHandleIntent uses one day when it is absent.
     */
    public static final String ACTION_LOAD   = "com.lanrera.murottal30juz.Podcast12531.PlaylistManager.action.LOAD";    // EXTRA FILENAME, MAX_AGE_MILLISECS
    /**
     * The playlist that is written is currentPlaylist; the intent carries only the filename.
     */
    public static final String ACTION_SAVE   = "com.lanrera.murottal30juz.Podcast12531.PlaylistManager.action.SAVE";    // EXTRA FILENAME

    // Broadcasts
    public static final String BROADCAST_ERROR               = "com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Its EXTRA_STATUS says whether the file was NOT_FOUND, STALE or hit ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS    = "com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID          = "com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME             = "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS               = "com.lanrera.murottal30juz.PlaylistManager.extra.STATUS";

    // Used by ACTION_EXPAND
    public static final String EXTRA_FILES_RES_ID        = "com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Flag indicating that a cancel command was received
    private volatile boolean  cancelled;

    // Current data
    private static Playlist currentPlaylist;
    
    // Task
    private volatile PlaylistBuilder expander;
    /**
     * Written on the worker thread and read from the main thread in onStartCommand and onDestroy;
     * volatile makes the latest task visible there so it can be cancelled.
     */
    private volatile PlaylistStorage    fileStore;

    // Status
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to IntentService becomes the worker thread's name.
     */
    public Podcast12531_PlaylistManager() { super("Podcast12531_PlaylistManager"); }

    // Load a playlist from a file.
    // Called by onHandleIntent().
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stale, missing, failed and cancelled loads all return null; only the status left behind
        // tells them apart.
        Playlist playlist = null;

        fileStore = new PlaylistStorage();
        if (fileStore != null) {
            try {
                // Fetch filename's creation time and if too old, skip it so a fresh version can be loaded
                long nowMillis = System.currentTimeMillis();
                // The current time is taken before load so that slow reading does not make a file
                // look older.
                fileStore.load(this, filename);
                // open() can leave the store cancelled or failed without throwing. Null is then
                // returned, and a failure is recorded as ERROR_LOADING.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long fileageMillis = nowMillis - fileStore.timestamp;
                    // For maxAge 86,400,000 ms (one day), a file stamped 3 days earlier has age
                    // 259,200,000, which is more than that, so the result is STALE and null. A
                    // future timestamp gives a negative age and is also stale, while maxAge 0 or
                    // below skips the check.
                    if (maxAgeMillis > 0 && (fileageMillis < 0 || fileageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The store only builds a playlist after the age check passes.
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException extends IOException, so it has to be caught first to be
                // reported as NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    // Query completion status
    /*package*/ static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /*package*/ static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This uses the same preferences name and key as setStatus, so any Context in the app can
        // read the latest status even when the service is not running.
        SharedPreferences prefs = context.getSharedPreferences("com.lanrera.murottal30juz.Podcast12531.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf takes an exact constant name; setStatus only stores status.name(), so the
            // stored value always matches.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // Save a playlist to a file.
    // Called by onHandleIntent().
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty input fails right away with ERROR_SAVING, and storage is never touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Save playlist
            fileStore = new PlaylistStorage(playlist);
            // The fileStore field now points at this save, so a cancel or onDestroy acts on it and
            // not on an earlier load.
            if (fileStore != null) {
                try {
                    // SAVED is set and PLAYLIST_SAVED sent only when save returns without an
                    // IOException.
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent inform = new Intent();
                    inform.setAction         (BROADCAST_PLAYLIST_SAVED);
                    inform.addCategory       (Intent.CATEGORY_DEFAULT);
                    inform.putExtra          (EXTRA_FILENAME, filename);
                    sendBroadcast            (inform);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Update completion status for query by getStatus(Context context)
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit blocks until the value is written, so the status is stored before any broadcast
        // sent after it and receivers calling getStatus see it.
        SharedPreferences sharedPrefs = getSharedPreferences("com.lanrera.murottal30juz.Podcast12531.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefs = sharedPrefs.edit();
            if (prefs != null) {
                prefs.putString("STATUS", status.name());
                prefs.commit();
            }
        }
    }

    // Broadcast completion status
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction         (BROADCAST_ERROR);
        broadcast.addCategory       (Intent.CATEGORY_DEFAULT);
        // The status field is read when the broadcast is built, which is why callers set the error
        // status before calling this.
        broadcast.putExtra          (EXTRA_STATUS, status.name());
        if (filename   != null) broadcast.putExtra(EXTRA_FILENAME,    filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    // Status checks based on the persisted status
    /*package*/ static boolean isExpanding      (ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = getStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = getStatus(context); return status == PlaylistStatus.SAVING    || status == PlaylistStatus.EXPANDING; }

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // An active save is allowed to finish when the service is torn down; only a load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning()) { // If it's in the middle of loading or saving a playlist...
                    fileStore.state = TaskState.CANCELLED;           // ...then signal it to stop
                }
            }
        }
        
        if (expander != null) {
            // The builder is cancelled no matter what the status is, so an unfinished expansion
            // always gets the stop signal.
            if (expander.isPending() || expander.isRunning()) { // If it's in the middle of expanding a playlist...
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    // This method is invoked on the worker thread with a request to process.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist from a file
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String  filename  = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, DateUtils.DAY_IN_MILLIS applies, so files more than
                // one day old are treated as stale.
                long    maxAge    = intent.getLongExtra  (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Defaults to a 1-day max age for files
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any sign of cancellation, from the flag, the store or a builder left from an
                    // earlier expand, discards even a loaded playlist. The flag is never cleared
                    // here, so it stays in force for later requests on this instance.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                                  || (expander  != null && expander.isCancelled())) {
                        // User cancellation request
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status extra tells receivers why nothing loaded: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        if (playlist == null) {
                            // status still holds what loadPlaylist set, which is NOT_FOUND, STALE
                            // or ERROR_LOADING.
                            Intent inform = new Intent();
                            inform.setAction         (BROADCAST_PLAYLIST_NOT_LOADED);
                            inform.addCategory       (Intent.CATEGORY_DEFAULT);
                            inform.putExtra          (EXTRA_STATUS,   status.name());
                            inform.putExtra          (EXTRA_FILENAME, filename);
                            sendBroadcast            (inform);
                        } else {
                            if (playlist != null) {
                                Intent inform = new Intent();
                                inform.setAction         (BROADCAST_PLAYLIST_LOADED);
                                inform.addCategory       (Intent.CATEGORY_DEFAULT);
                                // Setting currentPlaylist before sending means a receiver calling
                                // getCurrentPlaylist already sees the new playlist.
                                currentPlaylist = playlist;
                                inform.putExtra          (EXTRA_FILENAME, filename);
                                sendBroadcast            (inform);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before savePlaylist checks its inputs, so a save that fails
                // straight away still shows SAVING for a moment.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand a playlist & optionally save it to a file
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read once, so changes to currentPlaylist during the build do not
                // affect it.
                Playlist source       = currentPlaylist;
                Playlist expanded     = null;
                boolean  saveExpanded = false, cancelledBeforeStart = false;
                String   sourceId     = null;
                int      filesResId   = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String   filenameToSaveTo = null;
                if (source != null) {
                    sourceId       = source.getId();
                    // Extras are read only when a source exists; without one the request ends as
                    // ERROR_EXPANDING with no playlist id.
                    filesResId       = intent.getIntExtra    (EXTRA_FILES_RES_ID,              0);
                    titlesResId      = intent.getIntExtra    (EXTRA_TITLES_RES_ID,             0);
                    descriptionsResId= intent.getIntExtra    (EXTRA_DESCRIPTIONS_RES_ID,       0);
                    trackTypesResId  = intent.getIntExtra    (EXTRA_TRACK_TYPES_RES_ID,        0);
                    filenameToSaveTo = intent.getStringExtra (EXTRA_FILENAME);
                    // Only an empty filename stops saving here; a null filename still leaves
                    // saveExpanded true, and savePlaylist then reports ERROR_SAVING.
                    saveExpanded     = !"".equals(filenameToSaveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came earlier skips creating the builder, and
                    // cancelledBeforeStart stops the result from being reported twice.
                    if (cancelled) {
                        // User cancellation request before we started
                        cancelledBeforeStart = true;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.getId());
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the field before the arrays are read,
                                // so a cancel arriving now reaches this run.
                                expander = new PlaylistBuilder(source.getId(), source.getTitle());
                                if (expander != null) {
                                    try {
                                    // The four arrays are matched by position in setTracks; an
                                    // invalid or zero id throws NotFoundException, which leaves
                                    // expanded null.
                                    String[] files    = resources.getStringArray(filesResId);
                                    String[] titles   = resources.getStringArray(titlesResId);
                                    String[] descript = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The description, base URI, image URL and creation time come
                                    // from the source, and the track list comes from the resource
                                    // arrays.
                                    expanded = expander.setDescription(source.getDescription()).setBaseUri(source.getBaseUri()).setImageUrl(source.getImageUrl()).setCreated(source.getCreated()).setTracks(files, titles, descript, trackTypes).build();          // Expands a compact data source into a complete playlist
                                    } catch (Resources.NotFoundException nfe) {
                                        nfe.printStackTrace();
                                        expanded = null;
                                    }
                                }
                            }
                        }
                    }
                    // The order of these checks matters: an early cancel was already reported, a
                    // cancel during the build takes priority over a null result, and only a real
                    // result gets EXPANDED.
                    if (cancelledBeforeStart) {
                        // Already reported when the request was cancelled before it started
                    } else if (expander != null && expander.isCancelled()) {
                        // User cancellation request during long-running task
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (expanded == null) {
                        // Reached when an array resource was missing or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent inform = new Intent();
                            inform.setAction         (BROADCAST_PLAYLIST_EXPANDED);
                            inform.addCategory       (Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast and before any
                            // save, so a later ACTION_SAVE stores the expanded playlist.
                            currentPlaylist = expanded;
                            inform.putExtra          (EXTRA_PLAYLIST_ID, expanded.getId());
                            sendBroadcast            (inform);
                        }

                        // Save expanded playlist
                        if (saveExpanded) {
                            // Saving starts after PLAYLIST_EXPANDED has gone out, so receivers see
                            // that broadcast before PLAYLIST_SAVED or the error.
                            savePlaylist(expanded, filenameToSaveTo);
                        }
                    }
                } else {
                    // Without a current playlist no id exists, so only the status is broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when an intent arrives, before queued work on the
        // worker thread, which lets a cancel reach a task that is already running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set flag so onHandleIntent() is aware of this cancellation request
                cancelled = true;
                
                // Signal the file store to stop it
                if (fileStore != null) {
                    // Marking the store CANCELLED is how a running load or save learns to stop;
                    // loadPlaylist and onHandleIntent then check isCancelled.
                    fileStore.state = TaskState.CANCELLED;
                }

                // Signal the expander to stop it
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }
        
        // Every intent, cancel included, still goes to IntentService to be queued; onHandleIntent
        // does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
