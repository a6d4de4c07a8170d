/*
 * Runs playlist jobs in turn on an IntentService worker thread, with one static current playlist
 * shared by every instance and by callers of its static accessors. LOAD reads a stored file
 * through PlaylistStorage and keeps it only when it is within a maximum age. EXPAND builds a new
 * playlist with PlaylistBuilder from the current one's details plus four string-array resources
 * and can save the result. SAVE writes the current playlist to a named file. Every step stores a
 * PlaylistStatus in a private preferences file for readStatus and the is... helpers and ends in a
 * broadcast, while CANCEL is handled in onStartCommand so it can interrupt work already running.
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
 * This is an {@link IntentService} subclass that runs on a background thread and loads
 * a playlist, expands it as necessary then saves it to local storage
 */
public class Podcast12523_PlaylistManager extends IntentService {
    /**
     * Storage object of the most recent load or save; volatile because the main thread sets its
     * state to cancel it while the worker may be reading or writing.
     */
    private volatile PlaylistStorage storage;
    /**
     * Builder of the most recent expand; kept in a field so CANCEL and onDestroy can cancel it,
     * and volatile for the same reason as storage.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Turned on only by a CANCEL intent and not cleared anywhere here, so once set it blocks every
     * later load and expand handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives between service instances; LOAD, EXPAND and setCurrentPlaylist
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set by setStatus, which also stores it; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The superclass uses this name for its worker thread.
     */
    public Podcast12523_PlaylistManager() {
        super("Podcast12523_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null whenever nothing was read: the file is stale, missing or unreadable, or the
     * open ended cancelled or failed. A cancelled open leaves the caller's LOADING; a failed one
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long timeDiff) {
        Playlist playlist = null;

        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // Taken before load, so the age compares the file's timestamp with the moment the
                // read began.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if ((!storage.isCancelled()) &&
                        (!storage.isFailed())) {

                    // Worked example with a 6-hour limit of 21,600,000 ms: a timestamp 1 hour old
                    // gives 3,600,000, so FRESH; 8 hours old gives 28,800,000, so STALE; a
                    // negative difference, from a timestamp later than now, is STALE as well.
                    long staleWindow = now - storage.timestamp;
                    // A file dated in the future also counts as stale
                    if ((timeDiff <= 0) ||
                            ((staleWindow >= 0) && (staleWindow <= timeDiff))) {
                        playlist = storage.getPlaylist(this);   // Load the playlist
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No file for us to load
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException, a subclass, is handled above, so this branch sees only
                // the remaining read errors.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any ContextWrapper and reads the preferences file and key that setStatus writes,
     * turning the stored name back into a PlaylistStatus; UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences("com.lanrera.murottal30juz.Podcast12523.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) &&
                (sharedPreferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Supplies a playlist for a later EXPAND or SAVE without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Fails at once with ERROR_SAVING and an ERROR broadcast when the playlist is null or the
     * filename is null or empty; otherwise writes through a new storage object and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Needed even after the SAVE action has set it, because EXPAND calls this method directly,
        // and onDestroy skips cancelling storage while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);

        // Storing the new object in the field is what lets a CANCEL reach this write.
        this.storage = new PlaylistStorage(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field changes before the preference so that a following broadcastError reports the new
     * status; commit blocks until written, so readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Put the status onto a privately protected preference for others
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.lanrera.murottal30juz.Podcast12523.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The single ERROR action covers every failure, and the STATUS extra read from the field names
     * the step, which is why each caller sets the status first; absent values add no extra.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Based on the stored status, so it still answers after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True only when the stored status is LOADING or EXPANDING; for instance SAVING gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True only when the stored status is SAVING or EXPANDING; for instance FRESH gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Before we destroy the service, cancel the storage manager if it's busy
        if ((status != PlaylistStatus.SAVING) &&
                (storage != null) &&
                ((storage.isRunning()) || (storage.isPending()))) {
            storage.state = TaskState.CANCELLED; // We don't want to cancel when writing to the file
        }
        // The builder is cancelled whatever the status, because an expand does not write a file.
        if ((expander != null) &&
                ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the service's worker thread to handle the load, expand, save and cancel actions.
     *
     * @param intent  The Intent supplied to startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing happens for a null intent, and the status is left as it was.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the read begins, so pollers can see that a load is under way.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day; passing 0 or less accepts a file of any
                // age.
                final long timeDiff = intent.getLongExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
DateUtils. DAY_IN_MILLIS);
                if ((filename != null) &&
                        (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, timeDiff);
                    // After the read, the CANCEL flag, a storage cancelled during the read, or a
                    // cancelled builder left from a previous expand each make the load report
                    // CANCELLED_LOADING.
                    if ((!cancelled) &&
                            ((storage == null) ||
                                    (!storage.isCancelled())) &&
                            ((expander == null) ||
                                    (!expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistIntent = new Intent();
                                playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before the broadcast, so a receiver that calls
                                // getCurrentPlaylist gets the loaded playlist.
                                currentPlaylist = playlist;
                                playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistIntent);
                            }
                        } else {
                            // Broadcast to let user know why we're not doing much
                            final Intent playlistIntent = new Intent();
                            // Sent when loadPlaylist returned null and nothing was cancelled.
                            playlistIntent.setAction("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
                            playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS", status.name());
                            playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected before any storage object is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the expand working on one playlist even if setCurrentPlaylist
                // runs meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // Missing extras leave the id at 0, which names no resource, so getStringArray
                    // throws Resources.NotFoundException and the expand ends as ERROR_EXPANDING.
                    final int fileArrayId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTitleArrayId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int trackDescArrayId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeArrayId = intent.getIntExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and the flag; with a null filename and the
                    // flag true, savePlaylist reports ERROR_SAVING.
                    final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist copies the id, title, description, image URL,
                            // author and category of the current one, with its tracks built from
                            // the four resource arrays.
                            this.expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (this.expander != null) {
                                try {
                                final String[] fileNames = resources.getStringArray(fileArrayId);
                                final String[] trackTitles = resources.getStringArray(trackTitleArrayId);
                                final String[] trackDescs = resources.getStringArray(trackDescArrayId);
                                final String[] trackTypes = resources.getStringArray(trackTypeArrayId);
                                expandedPlaylist = expander.setDescription(playlist.getDescription())
                                        .setImageUrl(playlist.getImageUrl())
                                        .setAuthor(playlist.getAuthor())
                                        .setCategory(playlist.getCategory())
                                        .setTracks(fileNames, trackTitles, trackDescs, trackTypes)
                                        .build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }
                    // Testing cancellation first means a build cancelled midway reports
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null) {
                            final Intent completeIntent = new Intent();
                            completeIntent.setAction("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before announcing it, so receivers can
                            // fetch it by getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            completeIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(completeIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so that broadcast always
                        // precedes PLAYLIST_SAVED or a save error.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Covers missing resources and a builder that returned no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    }
                } else {
                    // No current playlist exists, so neither a filename nor an id accompanies the
                    // error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME");
                // Writes the current playlist, or ends with ERROR_SAVING when none has been set.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Override to be able to cancel an IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so a CANCEL can
        // interrupt a load, save or expand that is already running.
        if ((intent != null) &&
                ("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            // Try to cancel the processing thread's work
            if (storage != null) {
                storage.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which in turn calls onDestroy and its
            // cancellation checks.
            stopSelf();
        }

        // The superclass still queues the intent, CANCEL included, and onHandleIntent does nothing
        // with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
