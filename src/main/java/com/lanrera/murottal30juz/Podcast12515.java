/*
 * Shows one podcast's tracks as a list and lets the user play, download, delete, share, rewind,
 * set as a sound and inspect them. The playlist is either built at once from bundled resource
 * arrays or, when expandable, loaded from a saved file or expanded by the playlist manager
 * service, whose broadcasts replace the playlist field through PlaylistManagerReceiver. onStart
 * binds the audio and cache services and registers four receivers, and onStop saves, unbinds and
 * unregisters them, so the service fields may be null and their uses check them. Track info runs
 * from the context menu through pendingItem, a progress dialog whose preparation starts a metadata
 * task, and a posted runnable that fills the track fields and opens the info dialog.
 */
package com.lanrera.murottal30juz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Clicks on the transport, shuffle and repeat views reach onClick, which tells them apart by view
 * id.
 */
public class Podcast12515 extends SherlockListActivity implements
        View.OnClickListener {
    /**
     * Handed to audioCacheService.queueLoad when the cache service connects; the cache receiver's
     * LOADED branch matches the FILENAME extra against it.
     */
    static final String CACHE_FILENAME = "Podcast12515_cache.dat";
    /**
     * The file the playlist manager loads from, saves to and saves into after expanding.
     */
    static final String PLAYLIST_FILENAME = "Podcast12515_playlist.json";

    /**
     * Passed as MAX_AGE_MILLISECS: 86,400,000 milliseconds, that is 24 hours. onCreate passes 0
     * instead while track info is showing or pending.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    /**
     * A packed ARGB colour given to the frosting view in onCreate.
     */
    private static final int BACKGROUND_FROSTING_COLOR = 0x7F333333;

    /**
     * Ids for showDialog and removeDialog. onCreateDialog builds each dialog, and onPrepareDialog
     * fills it, or starts its work, every time it is shown.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int SET_AS_RINGTONE = 1;
    /**
     * The group tells which action was chosen, and the item id carries the row's list position,
     * which onContextItemSelected turns into a track index by adding listOffset.
     */
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE = 4;
    private static final int GET_TRACK_INFO = 6;
    private static final int CAN_DOWNLOAD_AND_PLAY = 11;
    private static final int CAN_DOWNLOAD = 12;
    private static final int CAN_CANCEL_DOWNLOAD = 13;
    private static final int CAN_STREAM = 14;
    private static final int CAN_PLAY = 15;
    private static final int CAN_PAUSE = 16;
    private static final int CAN_STOP = 17;
    private static final int CAN_REWIND = 18;
    private static final int CAN_DELETE = 19;

    /**
     * Gates the download-and-play and download entries in the context menu.
     */
    private static boolean offlineEnabled = true;

    /**
     * Supplies the action bar icon id in onCreate.
     */
    private static ThemeHelper helper = new ThemeHelper();

    /**
     * -1 means not yet looked up; onCreate fills it, and it also picks the app name used as
     * fallback share text.
     */
    int themeId = -1;

    /**
     * Set by AudioServiceConnection and cleared on disconnect and in onDestroy; it is null until
     * the bind completes, so its uses check it first.
     */
    AudioService audioService = null;

    /**
     * Set and cleared by AudioCacheServiceConnection; while null, downloads and deletes go through
     * start intents and cache-dependent menu entries are left out.
     */
    AudioCacheService audioCacheService;

    /**
     * Started on each LOADED broadcast for CACHE_FILENAME; a newer one cancels the older, and
     * onStop cancels it.
     */
    TrackInfoTask infoTask;

    /**
     * Found lazily by the audio service receiver, then reused.
     */
    TextView timeCurrentView;

    /**
     * Set in onStart and cleared in onStop; the audio service receiver moves it only while it is
     * set.
     */
    SeekBar seekBar;

    private ImageView backgroundImage;

    /**
     * True from the moment ShowMetadataRunnable opens the info dialog until OK or cancel. It is
     * saved across recreation, gates the filling in onPrepareDialog, and stops TrackInfoTask from
     * reopening a lookup.
     */
    boolean showingTrackInfo;

    /**
     * Inflated with each new info dialog; onPrepareDialog fills its views and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Saved scroll offset of the info text; ScrollToTopRunnable applies it and then resets it to
     * 0.
     */
    int trackInfoScrollY;

    /**
     * The URI of the last live stream whose metadata fetch failed, written by MetadataCallback.
     * isDifferentHtml compares against it so that stream is not fetched again, and it survives
     * recreation under the key LastBad7Html. volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastHtml;

    /**
     * The running metadata lookup, or null when none runs; a new DIALOG_GET_TRACK_INFO preparation
     * replaces it, and ProgressCancelListener and onDestroy cancel it.
     */
    MetadataTask metadataTask;

    /**
     * The track whose info is being fetched. The context menu sets it, showMetadata and the
     * failure paths clear it, and it is saved under GettingTrackInfo so a lookup can resume after
     * recreation.
     */
    AudioItem pendingItem;

    /**
     * trackTitle through trackDescription hold what the info dialog shows: handleMetadata fills
     * them, onPrepareDialog displays them, and they are saved in the instance state.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * The default play mode from the preferences, read again in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * One Toast is reused for shuffle and repeat messages, so a new message changes the text of
     * the one already shown instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Set true in onRetainNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Cached title view for status text; playTrack and onStop drop it so the next setStatusText
     * looks it up again.
     */
    private TextView trackTitleView;

    /**
     * The last status message, kept so it can be saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
     * shows the spinner and hideRefreshProgress clears the flag.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps its Refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * Null until the menu is built, and when Refresh was removed; showRefreshProgress defers while
     * it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the track arrays call for the playlist manager, which then loads, expands and
     * saves the playlist; it also turns on the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The list view's state from the instance state, applied in onResume and then cleared so it is
     * applied once.
     */
    private Parcelable listState;

    /**
     * Asks updateListAdapter to play track 0 once the adapter and service are ready; onCreate
     * clears it.
     */
    boolean autoPlayPending;

    /**
     * Added to list positions to get playlist indexes, in onCreateContextMenu,
     * onContextItemSelected and onListItemClick.
     */
    private int listOffset;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so it is never registered twice.
     */
    private Podcast12515$AudioServiceReceiver audioServiceReceiver;
    private Podcast12515$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12515$SetRingtoneReceiver ringtoneReceiver;
    private Podcast12515$PlaylistManagerReceiver playlistReceiver;

    /**
     * Binding means bindService was called and the connection has not come yet; bound means it
     * came. Either one makes onStop unbind, and onStart binds only when both are false.
     */
    private boolean audioCacheBinding;
    boolean audioCacheBound;
    /**
     * The same pair for the audio service: bindAudioService and playTrack set serviceBinding, and
     * the connection moves it to serviceBound.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates its context action or menu item. shareMenuEnabled decides whether the
     * options menu keeps a Share item with a share provider.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;

    boolean autoStart = false;

    /**
     * Created with the screen on the main thread, so runnables posted to it run there; metadata
     * results are shown through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * The list's playlist. PlaylistManagerReceiver replaces it, and it is null while a load or
     * expansion is still running, so its uses check it.
     */
    Playlist playlist;

    private ServiceConnection audioServiceConnection = new AudioServiceConnection(
            this);

    private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);

    PlaylistListener playlistListener;

    /**
     * A ProgressTimer whose ticks run refreshRunnable through PlaylistChangeListener.
     */
    private ProgressTimer serviceConnector = new ProgressTimer(new PlaylistChangeListener(this));

    Runnable refreshRunnable = new ListRefreshRunnable(this);

    /**
     * Builds share text: the title, then "(artist, album, date)" using only the parts present,
     * then the URI. For example, title T, artist A, no album, year Y gives "T (A, <formatted Y>)
     * <uri>". Without a title only the URI is used. A null item, or no title and no URI, gives "".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.getTitle();
            if (description != null && description.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getDate();
                // Each part counts only when non-null and non-empty; the branches below join the
                // present parts with ", " in the order artist, album, date.
                boolean haveArtist = (artist != null && artist.length() > 0) ? true
                        : false;
                boolean haveAlbum = (album != null && album.length() > 0) ? true
                        : false;
                boolean haveYear = (year != null && year.length() > 0) ? true
                        : false;
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", ";
                            description += album;
                        }
                        if (haveYear) {
                            description += ", ";
                            // The stored date string is parsed by DateParser and shown as an
                            // abbreviated date without a time.
                            description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", ";
                            description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveYear) {
                        description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.getUri();
            }
            else {
                description = item.getUri();
                if (description != null && description.length() > 0) {
                    description = item.getUri();
                }
                else {
                    description = "";
                }
            }
        }
        // A non-empty description is wrapped in the listening_to string; for example title T with
        // only artist A gives that string around "T (A) U", U being the URI. The empty result
        // stays "" so callers can fall back to the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Starts SetRingtoneService to make the track at index id the ringtone, notification or alarm
     * sound, but only after these checks pass in order: external storage mounted, a playlist, a
     * valid index, a track that is not a live stream, and for the ringtone type a phone radio.
     * Each failed check shows a toast, naming the sound type through getSoundTypeName where it
     * applies. The outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int id, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean mobileNetwork = true;
                        // A missing TelephonyManager counts as a phone with a radio. Only
                        // PHONE_TYPE_NONE marks a device without one, and such a device refuses
                        // only the ringtone type; notification and alarm still go ahead.
                        if (tm != null
                                && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            mobileNetwork = false;
                        }
                        if (!mobileNetwork
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent service = new Intent(this,
                                    SetRingtoneService.class);
                            // The service gets the item itself, the playlist folder that bundled
                            // file paths are relative to, and the RingtoneManager type.
                            service.putExtra(
                                    "com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra(
                                    "com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            service.putExtra(
                                    "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(service);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with limit as its maximum age in
     * milliseconds. The answer arrives later as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long limit) {
        Intent service = new Intent("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.action.LOAD", null,
                this, Podcast12515_PlaylistManager.class);
        service.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", limit);
        startService(service);
    }

    /**
     * The first call creates the PlaylistAdapter with the playlist and the cache service, which
     * may still be null; later calls swap in the current playlist and, once bound, the cache
     * service as listener. It then restores the scroll position saved by saveListPosition and
     * handles a pending autoplay. A null view does nothing at all.
     */
    void updateListAdapter(ListView view) {
        if (view != null) {
            // Create adapter for the playlist
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast12515);
                setListAdapter(adapter);
            }
            else {
                // Update list adapter
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setPlaylistListener(audioCacheService);
                    }
                }
            }
            // Restore list position settings
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Defaults of 0 and 0 put the list at its top when nothing was saved.
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Start playback if it was requested and the service is free
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !fromPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Clears metadataTask and pendingItem first, so TrackInfoTask and onSaveInstanceState no
     * longer see a lookup in progress. The display work is posted to mainHandler, so it runs on
     * the main thread whatever thread delivered the result.
     */
    private void showMetadata(AudioItem item, StreamMetadata meta) {
        metadataTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new ShowMetadataRunnable(this,
                    item, meta));
        }
    }

    /**
     * With real metadata, the title gets two line breaks and the current song appended, for
     * example "T", then an empty line, then "S"; the shoutcast text lists online or offline (a
     * nonzero status means online), then current and unique listeners, peak, maximum and bitrate,
     * one per line. StreamMetadata.empty() is tested by identity, and callers pass it to mean "no
     * server data"; then the shoutcast text is "" and onPrepareDialog hides that section. Artist,
     * album, year and description always come from the item.
     */
    void handleMetadata(AudioItem item, StreamMetadata meta) {
        if (meta != null && meta != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (meta.getCurrentSong().length() > 0) {
                trackTitle = item.getTitle() + newline + newline + meta.getCurrentSong();
            }
            else {
                trackTitle = item.getTitle();
            }
            trackShoutcast = new StringBuilder()
                    .append(meta.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(meta.getCurrentListeners()),
                            Integer.valueOf(meta.getUniqueListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(meta.getPeakListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(meta.getMaxListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(meta.getBitrate())))
                    .toString();
        }
        else {
            trackTitle = item.getTitle();
            trackShoutcast = "";
        }
        trackArtist = item.getArtist();
        trackAlbum = item.getAlbum();
        trackYear = item.getYear();
        trackDescription = item.getDescription();
    }

    private void setRepeatMode(RepeatMode repeat, String message) {
        // Set repeat mode on audio service if available
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        // Set repeat mode on playlist if available
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }

        // Save repeat mode to preferences
        SharedPreferences settings = getSharedPreferences(
                "com.lanrera.murottal30juz.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum name is stored so the repeat indicator in onClick can read it back with
                // RepeatMode.valueOf and pick the next mode.
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        // Notify the user
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the service gives for it; while unbound this returns false even if the file exists.
     */
    boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when html is non-null and differs from lastHtml; null gives false. It is used with a
     * stream URI, so a URI whose fetch already failed returns false and is not fetched again.
     */
    private boolean isDifferentHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * The text is kept in statusText so it can be saved and shown again after recreation; the
     * title view is looked up only when not cached.
     */
    void setStatusText(String text) {
        statusText = text;

        // Display message in track title view
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist to trackIndex and reads the item from the list adapter, which must exist
     * here. With the audio service bound, the service gets the playlist, is reset and set to start
     * by itself, and receives a play intent for that index; if the cache service knows a saved
     * position for the URI, the intent also carries SEEK_TO so playback resumes there. With the
     * service unbound, only the playlist's current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.reset();
            audioService.setAutoStart(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null && item != null) {
                int pos = audioCacheService.getProgress(item.getUri());
                // Only a non-negative saved progress is sent; a negative one leaves the start
                // position to the service.
                if (pos >= 0) {
                    intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", pos);
                }
            }
            startService(intent);

            // Drop the cached title view
            trackTitleView = null;

            // The bind uses the same play intent and marks serviceBinding, so bindAudioService
            // does not bind a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a new playlist exists. A service without
        // a playlist just receives the new one and is reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds this screen's own playlist instance, no track
                // matching is done and only the player state is copied. Otherwise a service on an
                // unrelated playlist is left untouched by the return below.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item there is the one
                    // the service is playing. Otherwise the playing item is searched in the new
                    // playlist, first as an item, then by URI. Example: the service playlist's
                    // index is -1 while item X plays, and the refreshed playlist holds X at 5, so
                    // the new playlist's index becomes 5. Not found gives -1, which isValidIndex
                    // rejects, so the new playlist's index is left as it was.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.isSame(servicePlaylist.getItem(track),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOfItem(currentItem);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.reset();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException, so setAsSound must receive only these three.
     */
    private String getSoundTypeName(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds an empty playlist shell with this podcast's name, manual advance, the current shuffle
     * mode and repeat OFF, and hands it to the playlist manager, which fills it from the four
     * resource arrays and saves it because SAVE_AFTER_EXPANDING is true. The local playlist
     * shadows the field, which changes only when PLAYLIST_EXPANDED arrives and the receiver takes
     * the manager's current playlist. If the build gives null, a toast is shown and the list is
     * refreshed with whatever playlist the screen already has.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12515_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this).setName("Podcast12515/podcast_playlist_477679_495624_12515")
                .setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
                .setEpisodeClass(Podcast12515_Episode.class.getName()).build();
        if (playlist != null) {
            Podcast12515_PlaylistManager.setCurrentPlaylist(playlist);
            intent
                    .putExtra(
                            "com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Podcast12515_track_files);
            intent
                    .putExtra(
                            "com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Podcast12515_track_titles);
            intent
                    .putExtra(
                            "com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Podcast12515_track_descriptions);
            intent
                    .putExtra(
                            "com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Podcast12515_track_types);
            intent
                    .putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it, or
            // until onStop.
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            ListView view = getListView();
            updateListAdapter(view);
        }
    }

    /**
     * The first source present wins: the screen's playlist, then the bound service, then
     * SEQUENTIAL.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset, which updateListAdapter hands to
     * setSelectionFromTop. Example: row 7 scrolled 20 px above the list's top is saved as index 7
     * and top -20, and is restored to the same spot. An empty list has no child, so its top is
     * saved as 0. The player state and current track are stored too when a playlist exists.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View child = getListView().getChildAt(0);
        int top = (child == null ? 0 : child.getTop());
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState()
                            .name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; the
     * receivers, the prev and next buttons and the shuffle toggle use it to choose between
     * commanding the service and only moving the list's selection.
     */
    final boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null) {
            result = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        }
        return result;
    }

    /**
     * While the service is active, the message is listening_to around the service's current name,
     * skipping the no_track placeholder, followed by the playing item's URI. Otherwise it
     * describes the playlist's current item through describeItem. An empty result falls back to
     * listening_to around the app name. The intent is plain text for ACTION_SEND.
     */
    private Intent createShareIntent() {
        String message = "";

        if (audioService != null && audioService.isActive()) {
            String title = audioService.getCurrentName();
            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.getUri();
            }
        }
        else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                message = describeItem(item);
            }
        }

        if (message.length() == 0) {
            String appName = UiHelper.getThemeName(this, themeId);
            message = getString(R.string.listening_to, appName);
        }

        Intent result = new Intent(android.content.Intent.ACTION_SEND);
        result.setType("text/plain");
        result.putExtra(android.content.Intent.EXTRA_TEXT, message);
        return result;
    }

    /**
     * Shows the spinner in place of the Refresh item when that item exists; before the menu is
     * built, the request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even without a menu item, so a later menu build does not show a
     * stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * The intent carries only the filename, so the playlist to save is handed to the manager's
     * static holder before the service starts; the PLAYLIST_SAVED answer is ignored by the
     * receiver.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.action.SAVE",
                null, this, Podcast12515_PlaylistManager.class);
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast12515_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both flags guard the bind, so calls from onStart and from the autoplay broadcast bind at
     * most once. audioService stays null until AudioServiceConnection runs.
     */
    final void bindAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
                    2);
            bindService(service, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onActivityBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play sends the service a play action for the playlist's current index, or 0 without
            // a playlist; with the service unbound the click does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.reset();
                    Intent service = new Intent(audioService
                            .getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    service.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
                            2);
                    startService(service);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // isPlayingPlaylist is true only with the service bound, so audioService is not
                // null here. Without that, only the list's selection moves and the rows are
                // redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle_box) {
                String message;
                ShuffleMode shuffle;
                // Flips between SEQUENTIAL and SHUFFLE. The service gets the changed playlist only
                // when it is playing this playlist, and the shared toast shows the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffle = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffle = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.setShuffleMode(shuffle);
                }
                if (isPlayingPlaylist()) {
                    audioService.setPlaylist(playlist);
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }
            else if (viewId == R.id.indicator_repeat_box) {
                // The current mode is read from the stored preference, not from the playlist, so
                // the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF carries on across restarts. valueOf
                // throws for a stored name that is not a RepeatMode constant.
                RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences(
                        "com.lanrera.murottal30juz.SoundBoardActivity", 0).getString(
                        "REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The row arrives as the item id set in onCreateContextMenu, and an id of -1 goes to the
     * superclass. Each group this screen adds returns true even when its action was skipped,
     * because it is disabled or there is no playlist, so the selection is consumed here; unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean result = false;
        Intent intent = null;
        String text;
        int index = menuItem.getItemId();
        if (index != -1) {
            // The menu stored the raw list position, so the offset is added exactly once, here.
            index += listOffset;
            AudioService service;
            switch (menuItem.getGroupId()) {
                case SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    result = true;
                    break;

                case SET_AS_NOTIFICATION:
                    if (notificationEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    result = true;
                    break;

                case SET_AS_ALARM:
                    if (alarmEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    result = true;
                    break;

                case SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                text = describeItem(item);
                                // An item with neither title nor URI gives empty text, which is
                                // replaced by listening_to around the app name.
                                if (text.length() == 0) {
                                    String appName = UiHelper.getThemeName(this, themeId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                        android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                case GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.getTrackType().isLiveStream();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // for DIALOG_GET_TRACK_INFO starts the actual lookup.
                            pendingItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                case CAN_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() &&
                                !item.getTrackType().isLiveStream()) {
                            // With the cache service bound the download goes straight to it;
                            // otherwise a DOWNLOAD intent starts the service with AUTOPLAY true,
                            // which the cache receiver reads when the file arrives in order to
                            // start playback.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.getUri(), false, true);
                            }
                            else {
                                Intent download = new Intent(
                                        "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
                                download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    result = true;
                    break;

                case CAN_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() &&
                                !item.getTrackType().isLiveStream()) {
                            // The same as download-and-play, but the fallback intent carries
                            // AUTOPLAY false, so the cache receiver only records the finished
                            // download.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.getUri(), false, false);
                            }
                            else {
                                Intent download = new Intent(
                                        "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
                                download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    result = true;
                    break;

                case CAN_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }

                    result = true;
                    break;

                // Streaming and playing both go through playTrack; the service and the cache
                // decide where the audio comes from.
                case CAN_STREAM:
                    playTrack(index);
                    result = true;
                    break;

                case CAN_PLAY:
                    playTrack(index);
                    result = true;
                    break;

                case CAN_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean fromPlaylist = playlist.isSamePlaylist(audioService
                                .getPlaylist());
                        // Pause acts only on the row that is the current track of the playlist the
                        // service is playing; on any other row nothing is sent.
                        if (fromPlaylist
                                && playlist.isCurrentIndex(index)) {
                            audioService.reset();
                            audioService.setAutoStart(true);
                            service = audioService;
                            Intent pauseIntent = new Intent(service
                                    .getPauseAction(), null, this,
                                    service.getClass());
                            startService(pauseIntent);
                        }
                    }
                    result = true;
                    break;

                case CAN_STOP:
                    if (audioService != null && playlist != null) {
                        boolean fromPlaylist = playlist.isSamePlaylist(audioService
                                .getPlaylist());
                        if (fromPlaylist
                                && playlist.isCurrentIndex(index)) {
                            audioService.reset();
                            audioService.setAutoStart(true);
                            service = audioService;
                            Intent stopIntent = new Intent(service
                                    .getStopAction(), null, this,
                                    service.getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;
                    break;

                case CAN_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean fromPlaylist = playlist.isSamePlaylist(audioService
                                .getPlaylist());
                        // The row playing on the service is seeked to 0 and its saved progress is
                        // cleared. Any other row only has its saved progress cleared, which needs
                        // the bound cache service. The rows are redrawn only when something was
                        // rewound.
                        if (fromPlaylist
                                && playlist.isCurrentIndex(index)) {
                            audioService.reset();
                            audioService.setAutoStart(true);
                            audioService.seekTo(0);
                            rewound = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index),
                                        0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                case CAN_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent starts the service. The DELETED broadcast then shows
                            // a toast.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.getUri());
                            }
                            else {
                                Intent delete = new Intent(
                                        "com.lanrera.murottal30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                delete.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
                                startService(delete);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * setContentView runs first, so the lookups below and setStatusText find their views. The
     * saved state is restored before the playlist is chosen, because a showing or pending
     * track-info dialog changes the age limit passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Looked up once; -1 marks the field as not yet set.
        if (themeId == -1) {
            themeId = UiHelper.getThemeId(this);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            final String page = "list";
            final boolean showImageButton = false;
            UiHelper.setupActionBar(bar, showImageButton,
                    helper.getIconId(this, page));
            UiHelper.applyTheme(this, bar, themeId);
        }

        // Get the list view
        ListView view = getListView();

        // Register for context menu
        registerForContextMenu(view);

        // Set up background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12515_background_image);
        }

        // Set up background frosting
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(Podcast12515.BACKGROUND_FROSTING_COLOR);
        }

        // Check for saved state
        boolean restoredTrackInfo = false;
        // Reads the keys written by onSaveInstanceState, so a track-info dialog or lookup survives
        // recreation; a restored pendingItem marks a lookup that had not finished.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // Initialize playlist
        if (!Podcast12515_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12515_track_types,
                    R.array.Podcast12515_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long limit = MAX_PLAYLIST_AGE;
                // With track info showing or pending, the load is asked with a maximum age of 0
                // instead of MAX_PLAYLIST_AGE.
                if (showingTrackInfo || restoredTrackInfo) {
                    limit = 0;
                }
                loadPlaylist(limit);
            }
            else {
                // A non-expandable playlist is built here from the resource arrays and shown at
                // once, without the playlist manager.
                playlist = new PlaylistBuilder(this).setName("Podcast12515/podcast_playlist_477679_495624_12515")
                        .setTrackResources(this,
                        R.array.Podcast12515_track_files,
                        R.array.Podcast12515_track_titles,
                        R.array.Podcast12515_track_descriptions,
                        R.array.Podcast12515_track_types).setAdvanceMode(
                        AdvanceMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
                        .setEpisodeClass(Podcast12515_Episode.class.getName()).build();
                updateListAdapter(view);
            }
        }
        else {
            // On a fresh start the flags are worked out here; after recreation they were already
            // read from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12515_track_types,
                        R.array.Podcast12515_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is asked for before the menu exists; showRefreshProgress records that in
            // progressWhenReady, and onCreateOptionsMenu shows it.
            if (Podcast12515_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Make it so hardware volume keys control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachToLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

        ThemeHelper.apply(this);

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the entries for the long-pressed row, keeping the raw list position as each item's
     * id. Nothing is added for an index the playlist rejects. Without the cache service only Share
     * and track info are offered. Remote downloadable tracks not yet cached get download, cancel,
     * stream, pause, stop and rewind entries by cache status; other tracks get play, pause, stop,
     * rewind and delete entries from the playlist's player state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemIndex = info.position;
        itemIndex += listOffset;
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            // Set menu header title
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocalFile() &&
                        !audioCacheService.hasFile(item.getUri())) {
                    if (offlineEnabled) {
                        boolean show = false;
                        String uri = item.getUri();
                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService.getStatus(uri);
                            // Download entries are hidden while the track is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while it is
                            // streaming.
                            if (status != CacheStatus.QUEUED &&
                                    status != CacheStatus.DOWNLOADING &&
                                    status != CacheStatus.DOWNLOADED &&
                                    status != CacheStatus.PLAYING) {
                                show = true;
                            }
                        }
                        if (show) {
                            if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(CAN_DOWNLOAD_AND_PLAY,
                                        info.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CAN_DOWNLOAD,
                                    info.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean show = false;
                    String uri = item.getUri();
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(uri);
                        if (status == CacheStatus.DOWNLOADING) {
                            show = true;
                        }
                    }
                    if (show) {
                        menu.add(CAN_CANCEL_DOWNLOAD,
                                info.position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    show = false;
                    uri = item.getUri();
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(uri);
                        // Stream is hidden while the track is streaming, downloading, downloaded
                        // or playing.
                        if (status != CacheStatus.STREAMING &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING) {
                            show = true;
                        }
                    }
                    if (show) {
                        menu.add(CAN_STREAM, info.position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isPlaylistAndSelected = false;
                    if (audioService != null && playlist != null) {
                        boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (fromPlaylist &&
                                playlist.isCurrentIndex(itemIndex)) {
                            isPlaylistAndSelected = true;
                        }
                    }
                    // Pause needs this row to be the service's current track and playing. Stop
                    // also appears while it is paused, and rewind when the service position is
                    // past 0. Other rows get rewind only when the cache has a saved position above
                    // 0.
                    if (isPlaylistAndSelected && audioService.isPlaying()) {
                        menu.add(CAN_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlaylistAndSelected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CAN_STOP, info.position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CAN_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        menu.add(CAN_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlaylistAndSelected = false;
                    if (audioService != null && playlist != null) {
                        boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (fromPlaylist &&
                                playlist.isCurrentIndex(itemIndex)) {
                            isPlaylistAndSelected = true;
                        }
                    }
                    // This branch reads the playlist's player state, which syncServicePlaylist
                    // copies from the service, instead of asking the service. Play is hidden only
                    // for the current row while it is Playing; pause shows while Playing or
                    // Preparing; stop shows unless Stopped.
                    PlayerState state = playlist.getPlayerState();
                    if (!isPlaylistAndSelected || state != PlayerState.Playing) {
                        menu.add(CAN_PLAY, info.position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaylistAndSelected) {
                        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                            menu.add(CAN_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlayerState.Stopped) {
                            menu.add(CAN_STOP, info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CAN_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        menu.add(CAN_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache service holds a file for the URI.
                    if (item != null && audioCacheService.hasFile(item.getUri())) {
                        menu.add(CAN_DELETE, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
            // Track info, which onContextItemSelected handles as GET_TRACK_INFO.
            menu.add(GET_TRACK_INFO, info.position, 0, R.string.track_info_dialog_title);
        }
     }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog; both dialogs
     * are removed when closed, so each showing builds them afresh. The progress dialog is
     * indeterminate, and cancelling it drops the lookup through ProgressCancelListener.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this))
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new ProgressCancelListener(this));
                break;

            case DIALOG_ABOUT:
                dialog = DialogFactory.createAboutDialog(this);
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share intent is built when the menu is built, so it describes the playback state at that
     * moment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Configure Share item
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Let UiHelper add its menu items
        UiHelper.addCommonMenuItems(inflater, menu, true);

        // Add Refresh button only if needed
        if (needRefresh) {
            // Once the Refresh item exists, a spinner asked for earlier is shown on it now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            // Cleared so that showRefreshProgress defers instead of using an item that is no
            // longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running metadata lookup, drops the pending item and the service reference, and
     * takes the drawables off the background image view before releasing it.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onActivityDestroyed(this);
        super.onDestroy();
        AudioService audioService = this.audioService;
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        this.audioService = null;

        if (backgroundImage != null) {
            backgroundImage
                    .setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the clicked track. That screen receives only TRACK_INDEX, so
     * the playlist is handed over through the manager's static holder first. CLEAR_TOP reuses an
     * episode screen already in the task, and the launch itself is left to
     * ActivityHooks.runWhenReady.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int index,
                                   long id) {
        int trackIndex = index + listOffset;
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast12515_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast12515_PlaylistManager.setCurrentPlaylist(playlist);
            Runnable start = new EpisodeLaunchRunnable(this, intent);
            ActivityHooks
                    .runWhenReady(this, start);
        }
        super.onListItemClick(list, view, index, id);
    }

    /**
     * Items not handled here go to UiHelper's shared items and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        boolean result = false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService
                            .getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                result = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved before the rebuild so updateListAdapter restores it
                // afterwards.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;

            case R.id.shuffle_mode_on:
                ShuffleMode shuffle = ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                shuffle = ShuffleMode.SEQUENTIAL;
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only with a playlist, and pass no message, so no toast is
                // shown.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                boolean fromPlaylist = false;
                int currentTrack = -1;
                // The same test onPrepareOptionsMenu uses to show this item: the service is
                // playing this playlist and it has a current track; otherwise a toast says there
                // is none.
                if (playlist != null && audioService != null) {
                    fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }
                if (fromPlaylist && currentTrack != -1) {
                    Intent intent = new Intent(this, Podcast12515_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast12515_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
        }
        if (!result) {
            result = UiHelper.handleCommonMenuItem(this, menuItem);
        }
        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Saves the scroll position on every pause, so a later updateListAdapter puts the list back
     * where it was.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onActivityPaused(this);
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog, the views are filled only while
     * showingTrackInfo is set; each section's heading, divider line and text are shown only for a
     * non-empty value, and an empty title falls back to track_has_no_title. For the progress
     * dialog, the metadata lookup for pendingItem starts here, so every showing starts a new one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);

                    if (textView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null
                            && trackShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to the scroll view, so the saved offset is applied after
                                // the newly set text has been laid out.
                                scrollView.post(new ScrollToTopRunnable(this, scrollView));
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams ask the stream server for metadata, unless that URI already
                    // failed, in which case the info shows at once without the server's numbers.
                    if (item.getTrackType().isLiveStream()) {
                        if (isDifferentHtml(item.getUri())) {
                            pendingItem = item;
                            MetadataCallback callback = new MetadataCallback(
                                    this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(
                                    callback);
                            metadataTask = fetchTask;
                            fetchTask
                                    .execute(item.getUri());
                        }
                        else {
                            showMetadata(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        PlaybackMetadataCallback callback = new PlaybackMetadataCallback(
                                this, item);
                        // Bundled files are opened from the app's assets under the playlist
                        // folder: folder audio and URI x.mp3 give audio/x.mp3, and a null or empty
                        // folder leaves x.mp3. Remote files go to RemoteInfoTask with their URI.
                        if (item.isLocalFile()) {
                            AssetInfoTask assetTask = new AssetInfoTask(
                                    callback);
                            metadataTask = assetTask;
                            try {
                                String from = item.getUri();
                                String path = playlist.getFolder();
                                if (path != null
                                        && !"".equals(path)) {
                                    from = path + "/" + from;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(
                                        from);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new MetadataErrorRunnable(this,
                                            item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(
                                    callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.getUri());
                        }
                    }
                } else {
                    // No pending item, for example after the lookup was cancelled: the progress
                    // dialog is closed and an error toast is shown.
                    if (mainHandler != null) {
                        mainHandler.post(new NoItemRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The go-to-current-track item is visible only while the service plays this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (fromPlaylist && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expandable playlists are refreshed on return to the screen: an EXPANDED status expands
     * again, a SAVED status reloads within MAX_PLAYLIST_AGE, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onActivityRestart();
            PlaylistStatus status = Podcast12515_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only kept here; onResume applies it to the list and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. pendingItem is written only when set, and a missing key
     * reads back as null. The dialog's scroll offset is written only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only once, because of its binding
     * flags or null-field check; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onActivityStarted(this);

        UiHelper.updateActionBar(getSupportActionBar(),
                themeId);
        // onStop drops the seek bar; the service receiver moves it while it is set.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Get player info from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to playback service
        bindAudioService();

        // Bind to audio cache service.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Create audio cache broadcast receiver
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast12515$AudioCacheServiceReceiver(
                    this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Create audio player broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12515$AudioServiceReceiver(
                    this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create set ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast12515$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter
                    .addAction("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12515.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast12515$PlaylistManagerReceiver(
                    this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * info task, and unbinds each service whose bind was done or pending. unbindService does not
     * invoke onServiceDisconnected, so audioService and audioCacheService keep their last
     * references. The adapter's cache listener is dropped, receivers are unregistered and nulled
     * so onStart registers fresh ones, views are released and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast12515_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setPlaylistListener(null);
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Discard views
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress indicator
        hideRefreshProgress();

        ActivityHooks.onActivityStopped(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /** Keeps the bound AudioService in the screen's field and clears the pending bind. */
    static final class AudioServiceConnection implements ServiceConnection {
        private final Podcast12515 activity;

        AudioServiceConnection(Podcast12515 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the audio service's own AudioServiceBinder; the cast gives direct
            // access to the service object.
            activity.audioService = ((AudioService.AudioServiceBinder) binder).getService();
            activity.serviceBound = true;
            activity.serviceBinding = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away, not after unbindService; the flags are
            // reset so the next bindAudioService binds again.
            activity.audioService = null;
            activity.serviceBound = false;
            activity.serviceBinding = false;
        }
    }

    /**
     * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
     * for CACHE_FILENAME, whose LOADED broadcast the cache receiver waits for.
     */
    static final class AudioCacheServiceConnection implements ServiceConnection {
        private final Podcast12515 activity;

        AudioCacheServiceConnection(Podcast12515 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            activity.audioCacheService = ((ServiceBinder) binder).getService();
            activity.audioCacheBound = true;
            activity.audioCacheBinding = false;
            // Before the playlist exists there is no adapter; updateListAdapter passes the cache
            // service when it creates one.
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylistListener(activity.audioCacheService);
            }
            activity.audioCacheService.queueLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCacheService = null;
            activity.audioCacheBound = false;
            activity.audioCacheBinding = false;
        }
    }

    /** The progress timer's tick: redraws the rows through the screen's refresh runnable. */
    static final class PlaylistChangeListener implements Runnable {
        private final Podcast12515 activity;

        PlaylistChangeListener(Podcast12515 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.refreshRunnable.run();
        }
    }

    /** Redraws the rows, so their overlays follow the cache and the player. */
    static final class ListRefreshRunnable implements Runnable {
        private final Podcast12515 activity;

        ListRefreshRunnable(Podcast12515 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Started when this screen's cache file has loaded: resumes a track-info lookup that was
     * pending when the screen was recreated, by showing the progress dialog that starts it.
     */
    static final class TrackInfoTask extends AsyncTask<Void, Void, Void> {
        private final Podcast12515 activity;

        TrackInfoTask(Podcast12515 activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first, so the next LOADED broadcast does not try to cancel a finished task.
            activity.infoTask = null;
            // Reopens the lookup only when an item was pending, no metadata task is running and
            // the info dialog is not already up, so a lookup already in progress is not started
            // twice.
            if (activity.pendingItem != null && activity.metadataTask == null && !activity.showingTrackInfo) {
                activity.showDialog(DIALOG_GET_TRACK_INFO);
            }
        }
    }

    /**
     * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
     * closes the progress dialog and shows the track-info dialog.
     */
    static final class ShowMetadataRunnable implements Runnable {
        private final Podcast12515 activity;
        private final AudioItem item;
        private final StreamMetadata meta;

        ShowMetadataRunnable(Podcast12515 activity, AudioItem item, StreamMetadata meta) {
            this.activity = activity;
            this.item = item;
            this.meta = meta;
        }

        @Override
        public void run() {
            activity.handleMetadata(item, meta);
            // removeDialog drops the progress dialog rather than keeping it for reuse.
            // showingTrackInfo is set before showDialog because onPrepareDialog fills the info
            // views only while it is true.
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Hears the stream server's metadata. A stream whose page could not be read is remembered in
     * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
     */
    static final class MetadataCallback implements MetadataTaskListener<StreamMetadata> {
        private final Podcast12515 activity;
        private final AudioItem item;

        MetadataCallback(Podcast12515 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(StreamMetadata metadata) {
            activity.showMetadata(item, metadata);
        }

        @Override
        public void onMetadataFailed() {
            // The failed URI is remembered so isDifferentHtml skips fetching this stream again.
            activity.lastHtml = item.getUri();
            activity.showMetadata(item, StreamMetadata.empty());
        }

        /**
         * Cancellation is started by ProgressCancelListener or onDestroy, which clear the lookup
         * state themselves.
         */
        @Override
        public void onMetadataCancelled() {
        }
    }

    /**
     * Hears a bundled or remote track's tags: the info shows the tagged title, with the track's
     * own title and description where the tags have none.
     */
    static final class PlaybackMetadataCallback implements MetadataTaskListener<AudioItem> {
        private final Podcast12515 activity;
        private final AudioItem item;

        PlaybackMetadataCallback(Podcast12515 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(AudioItem tags) {
            if (tags.title == null || tags.title.length() == 0) {
                tags.title = item.getTitle();
            }
            if (tags.description == null || tags.description.length() == 0) {
                tags.description = item.getDescription();
            }
            // The tags object, not the playlist item, is shown, so its artist, album, year and
            // title come from the file's tags.
            activity.showMetadata(tags, StreamMetadata.empty());
        }

        @Override
        public void onMetadataFailed() {
            // Clears the lookup before posting, so TrackInfoTask does not reopen it.
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.mainHandler.post(new MetadataErrorRunnable(activity, item));
        }

        @Override
        public void onMetadataCancelled() {
        }
    }

    /** A track's tags could not be read: its info shows what the playlist knows of it. */
    static final class MetadataErrorRunnable implements Runnable {
        private final Podcast12515 activity;
        private final AudioItem item;

        MetadataErrorRunnable(Podcast12515 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Already on the handler's thread, so ShowMetadataRunnable is run directly instead of
            // being posted again.
            new ShowMetadataRunnable(activity, item, StreamMetadata.empty()).run();
        }
    }

    /** There was no track to look up: closes the progress dialog and says so. */
    static final class NoItemRunnable implements Runnable {
        private final Podcast12515 activity;

        NoItemRunnable(Podcast12515 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Puts the track-info text at its saved scroll position, the top unless one was restored. */
    static final class ScrollToTopRunnable implements Runnable {
        private final Podcast12515 activity;
        private final ScrollView scrollView;

        ScrollToTopRunnable(Podcast12515 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
            // Reset after use, so the next description opens at the top.
            activity.trackInfoScrollY = 0;
        }
    }

    /**
     * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's info
     * gets a dialog made and filled afresh.
     */
    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        private final Podcast12515 activity;

        TrackInfoOkListener(Podcast12515 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cleared before the dialog is removed, so onPrepareDialog and TrackInfoTask no longer
            // treat track info as showing.
            activity.showingTrackInfo = false;
            activity.removeDialog(DIALOG_TRACK_INFO);
        }
    }

    /** The track-info dialog was cancelled: it is dropped, as its OK button does. */
    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast12515 activity;

        TrackInfoCancelListener(Podcast12515 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
            activity.removeDialog(DIALOG_TRACK_INFO);
        }
    }

    /** The progress dialog was cancelled: the pending metadata lookup is dropped. */
    static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast12515 activity;

        ProgressCancelListener(Podcast12515 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The task is cancelled and both fields cleared, so TrackInfoTask does not reopen the
            // lookup.
            if (activity.metadataTask != null) {
                activity.metadataTask.cancel(true);
            }
            activity.metadataTask = null;
            activity.pendingItem = null;
        }
    }
}
