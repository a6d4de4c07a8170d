/*
 * Shows one podcast playlist as a list of tracks, each with a context menu and transport buttons,
 * and can show a track-info dialog for any row. onStart binds the player (AudioService) and the
 * download cache (AudioCacheService), then registers four broadcast receivers; onStop undoes all
 * of these, and the two service connections fill or clear the audioService and audioCacheService
 * fields. The playlist is either built straight from resource arrays or, when expandable, loaded
 * or expanded by Podcast12536_PlaylistManager, which hands it back through its static current
 * playlist and a broadcast. syncWithService then passes that playlist to the player. The
 * track-info flow runs from showDialog(3) and onPrepareDialog through a metadata task and
 * loadTrackMetadata to showDialog(2).
 */
package com.lanrera.murottal30juz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

public class Podcast12536 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so shared by every instance of this screen; onCreateContextMenu adds the download
     * and download-and-play items only while it is true.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Shared across instances; onCreate uses it only to look up the action bar icon for the "list"
     * style.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Set by startCacheLoadTask, then cleared by the task's own onPostExecute, or cancelled and
     * cleared in onStop.
     */
    CacheLoadTask cacheLoadTask;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. onSaveInstanceState records it and onCreate restores
     * it; TrackInfoScrollRunnable applies it once and then resets it to 0, so a later dialog opens
     * at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, written to the bundle in
     * onSaveInstanceState and read back in onCreate, so an open dialog survives recreation with
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched or waits to be fetched. It is set before showDialog(3)
     * and cleared when the lookup ends, fails or is cancelled; the bundle keeps it, so
     * CacheLoadTask can resume a lookup after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and set to null once its result is handed to loadTrackMetadata.
     */
    MetadataTask pendingTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. isNewHtml compares against it, so a
     * stream that failed once gets its info without a second fetch; it is kept in the bundle too.
     */
    volatile String lastHtml;
    /**
     * True when the track resources call for expansion by the playlist manager; it decides the
     * load, save and restart paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, bindListAdapter starts track 0 if the player is stopped, or is paused on another
     * playlist, and then clears the flag.
     */
    boolean needsListSync;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * ListView state taken from the bundle in onRestoreInstanceState and applied once in onResume,
     * after the adapter is in place.
     */
    private Parcelable listState;
    /**
     * The refresh action item while the menu shows it; null before the menu exists or when refresh
     * is removed, which is why showRefreshProgress may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made while refreshMenuItem was still null; onCreateOptionsMenu replays it
     * once the item exists, and it is kept in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The OK and cancel listeners clear it; onPrepareDialog fills the
     * view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Added to every adapter position to turn it into a playlist index, in onCreateContextMenu,
     * onContextItemSelected and onListItemClick alike.
     */
    private int playlistOffset;
    Playlist playlist;
    PlaylistListener listSource;
    SeekBar progressBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private String statusText;
    /**
     * The bound player, set by AudioServiceConnection and cleared when the service disconnects and
     * in onDestroy; callers check it for null before use.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBound and cacheBindRequested together tell onStop whether a cache bind is live or
     * on its way, so unbindService runs only then.
     */
    boolean audioCacheBound;
    private boolean cacheBindRequested;
    AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Theme index, -1 until onCreate reads it; it feeds the action bar styling and the fallback
     * share text.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playbackType = PlayMode.STREAM;
    /**
     * One Toast reused for shuffle and repeat messages, so rapid toggles replace the text instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending covers the time between
     * bindService and that callback, so startAudioService and playTrack do not bind twice.
     */
    boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * The ringtone, notification and alarm flags gate context groups 1, 2 and 3 in
     * onContextItemSelected; they start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share item in the context menu and its handling as group 4; it starts true.
     */
    private boolean shareAllowed = true;
    /**
     * When true the share item uses a ShareActionProvider; otherwise onCreateOptionsMenu removes
     * it and the menu handler starts the share chooser itself.
     */
    private boolean shareActionEnabled = false;
    /**
     * Starts false.
     */
    boolean trackInfoAllowed = false;
    /**
     * Created together with the activity on the main thread, so runnables posted here from task
     * callbacks run on the main thread, where the dialog and Toast calls in them belong.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, read at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * The two connections are kept as fields because unbindService in onStop must receive the same
     * objects that were passed to bindService.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
    /**
     * Timer whose tick redraws the rows through fetchRunnable.
     */
    private ProgressTimer metadataFetcher = new ProgressTimer(new ProgressTimerCallback(this));
    /**
     * Redraws the list; ProgressTimerCallback runs it on each tick.
     */
    Runnable fetchRunnable = new FetchRunnable(this);

    // Builds the "listening to" text: title (artist, album, date) followed by the item's uri.
    private String describeTrack(final AudioItem audioItem) {
        String s;
        // Worked example: title "T", artist "A", no album, date D gives "T (A, D') uri", where D'
        // is D formatted as an abbreviated date; with no artist, album or date it is just "T uri".
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String date = audioItem.getDate();
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                boolean hasDate;
                if (date != null && date.length() > 0) {
                    hasDate = true;
                }
                else {
                    hasDate = false;
                }
                // The parenthesis is added only when at least one of artist, album or date is
                // present, and commas go only between parts that exist.
                if (hasArtist || hasAlbum || hasDate) {
                    String string = title + " (";
                    if (hasArtist) {
                        string = string + artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasDate) {
                            // The date string goes through DateParser to a time in milliseconds,
                            // which DateUtils formats as a short date in the device's locale.
                            string = string + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        string = string + album;
                        if (hasDate) {
                            string = string + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        string = string + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = string + ")";
                }
                // The title is non-empty at this point, so a space separates it from the uri.
                s = (title.length() > 0 ? title + " " : title) + audioItem.getUri();
            }
            else {
                // With no title, the uri alone is used, or the empty string when the uri is
                // missing too.
                final String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    s = audioItem.getUri();
                }
                else {
                    s = "";
                }
            }
        }
        else {
            s = "";
        }
        // Every path ends here, so the text is always wrapped in the listening_to string.
        return this.getString(R.string.listening_to, s);
    }

    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // Setting a sound needs external storage in the "mounted" state, and that check comes
        // before any playlist lookup. The message uses ringtoneTypeName, so ringtoneType must be 1, 2 or 4
        // even on this early path.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem audioItem;
        // Each failure path below shows a long Toast and returns: no playlist, an index outside
        // the playlist, or a missing item.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
            else {
                audioItem = null;
            }
            if (audioItem != null) {
                // Live streams are refused because there is no single file to use as the sound.
                if (audioItem.getTrackType().isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                boolean hasPhone = true;
                // "phone" is the telephony service name; the lookup may return null, and then the
                // device is treated as having a phone.
                final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
                // PHONE_TYPE_NONE means the device has no voice radio, and only TYPE_RINGTONE is
                // refused for it; notification and alarm sounds still go through.
                if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                    hasPhone = false;
                }
                if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The work itself goes to SetRingtoneService with the item, the playlist's folder
                // and the type; its RINGTONE_SET and ERROR broadcasts come back to
                // SetRingtoneReceiver.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, which also reaches the Toast calls in setAsRingtone.
     */
    private String ringtoneTypeName(final int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    /**
     * Receives the player's broadcasts while the screen is started. Every broadcast is ignored
     * unless the bound player is playing this screen's playlist, so another playlist's progress
     * never moves this screen's bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Podcast12536.this.isPlayingThisPlaylist()) {
                // A state change redraws every row, so the play and pause marks follow the player.
                if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
                    intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
                    final BaseAdapter baseAdapter = (BaseAdapter)Podcast12536.this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // progressBar is null between onStop and the next onStart; position updates
                    // that come in then are dropped.
                    if (Podcast12536.this.progressBar != null) {
                        final int intExtra = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
                        // The bar's scale is the track's length, in milliseconds like the position.
                        if (Podcast12536.this.audioService != null) {
                            Podcast12536.this.progressBar.setMax(Podcast12536.this.audioService.getDuration());
                        }
                        Podcast12536.this.progressBar.setProgress(intExtra);
                        // The same millisecond value drives the text, for example 65000 formatted
                        // by TimeFormatter.
                        Podcast12536.this.setCurrentTime(TimeFormatter.formatMillis(intExtra));
                    }
                }
                else if (!"com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action) && "com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Podcast12536.this.setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the download cache's broadcasts while the screen is started. Rows are redrawn on
     * status changes, playback can start when a download asked for it, and toasts report deletes
     * and errors for this playlist's uris.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final BaseAdapter baseAdapter = (BaseAdapter)Podcast12536.this.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0) {
                    int index;
                    if (Podcast12536.this.playlist != null) {
                        index = Podcast12536.this.playlist.indexOfUri(stringExtra);
                    }
                    else {
                        index = -1;
                    }
                    // AUTOPLAY comes from the download request, for example the DOWNLOAD intent
                    // that context group 11 sends while the cache service is not bound.
                    if (index != -1 && intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false)) {
                        if (Podcast12536.this.audioService != null) {
                            // The player receives this playlist before PLAY, so TRACK_INDEX points
                            // into the right list; the PLAY intent is sent even when audioService
                            // is still null, and startAudioService then binds it.
                            Podcast12536.this.audioService.setPlaylist(Podcast12536.this.playlist);
                            Podcast12536.this.audioService.reset();
                            Podcast12536.this.audioService.setAutoStart(true);
                        }
                        final Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, Podcast12536.this, AudioService.class);
                        playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                        Podcast12536.this.startService(playIntent);
                        Podcast12536.this.startAudioService();
                    }
                }
            }
            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
                // The deleted-file Toast appears only for a uri of this playlist, so deletes made
                // for other screens stay silent.
                if (stringExtra2 != null && stringExtra2.length() > 0 && Podcast12536.this.playlist != null && Podcast12536.this.playlist.indexOfUri(stringExtra2) != -1) {
                    Toast.makeText(Podcast12536.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
                // Only this screen's cache file, which AudioCacheServiceConnection asked to load,
                // starts the CacheLoadTask, and only then are the rows redrawn.
                if (stringExtra3 != null && stringExtra3.equals("Podcast12536_cache.dat")) {
                    Podcast12536.this.startCacheLoadTask();
                    final BaseAdapter baseAdapter2 = (BaseAdapter)Podcast12536.this.getListAdapter();
                    if (baseAdapter2 != null) {
                        baseAdapter2.notifyDataSetChanged();
                    }
                }
            }
            else if (!"com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    Toast.makeText(Podcast12536.this, stringExtra4, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist arrives through
     * Podcast12536_PlaylistManager.getCurrentPlaylist(), replaces this.playlist, goes to the
     * player and is bound to the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = true;
            final String action = intent.getAction();
            if ("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the player is bound and holds no playlist or
                // the same playlist; a player busy with another playlist is left alone.
                if (Podcast12536.this.audioService == null || Podcast12536.this.audioService.getPlaylist() != null && !Podcast12536.this.audioService.getPlaylist().isSamePlaylist(Podcast12536.this.playlist)) {
                    updateService = false;
                }
                // currentShuffleMode still reads the old playlist here, before it is replaced, so
                // the shuffle setting carries over; repeat is always reset to OFF.
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = Podcast12536.this.currentShuffleMode();
                final Playlist loaded = Podcast12536_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Podcast12536.this.playlist = loaded;
                    Podcast12536.this.playlist.setRepeatMode(repeatMode);
                    Podcast12536.this.playlist.setShuffleMode(shuffleMode);
                    Podcast12536.this.syncWithService(Podcast12536.this.playlist);
                    Podcast12536.this.bindListAdapter(Podcast12536.this.getListView());
                    // Only the load path saves from here; the expand path saves through
                    // SAVE_AFTER_EXPANDING in expandPlaylist.
                    Podcast12536.this.savePlaylist();
                    if (updateService) {
                        Podcast12536.this.audioService.setPlaylist(Podcast12536.this.playlist);
                        Podcast12536.this.audioService.reset();
                    }
                    Podcast12536.this.invalidateOptionsMenu();
                }
            }
            else if ("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports it could not load the saved playlist, the playlist is
                // rebuilt by expanding the track resources.
                Podcast12536.this.expandPlaylist();
            }
            else if ("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast12536.this.audioService == null || Podcast12536.this.audioService.getPlaylist() != null && !Podcast12536.this.audioService.getPlaylist().isSamePlaylist(Podcast12536.this.playlist)) {
                    updateService = false;
                }
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = Podcast12536.this.currentShuffleMode();
                final Playlist expanded = Podcast12536_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Podcast12536.this.playlist = expanded;
                    Podcast12536.this.playlist.setRepeatMode(repeatMode);
                    Podcast12536.this.playlist.setShuffleMode(shuffleMode);
                    Podcast12536.this.syncWithService(Podcast12536.this.playlist);
                    Podcast12536.this.bindListAdapter(Podcast12536.this.getListView());
                    if (updateService) {
                        Podcast12536.this.audioService.setPlaylist(Podcast12536.this.playlist);
                        Podcast12536.this.audioService.reset();
                    }
                    Podcast12536.this.invalidateOptionsMenu();
                }
                // The spinner is hidden whether or not an expanded playlist came back.
                Podcast12536.this.hideRefreshProgress();
            }
            else if (!"com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a name the enum does not have;
                    // only ERROR_EXPANDING hides the spinner, and other statuses change nothing.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Podcast12536.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to fill a playlist from the track resource arrays. An empty
     * playlist carrying the name, modes and episode class is handed over first through the
     * manager's static current playlist, then the EXPAND intent carries the array ids; the result
     * returns as PLAYLIST_EXPANDED and the spinner shows until then. If the builder returns null,
     * a Toast is shown and the list is bound to whatever playlist is already held.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast12536_PlaylistManager.class);
        final String string = "Podcast12536/podcast_playlist_477679_495624_12536";
        final String activityClassName = "com.lanrera.murottal30juz.Podcast12536_Episode";
        final Playlist playlist = new PlaylistBuilder(this).setName(string).setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(this.currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setEpisodeClass(activityClassName).build();
        if (playlist != null) {
            Podcast12536_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12536_track_files);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12536_track_titles);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12536_track_descriptions);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12536_track_types);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12536_playlist.json");
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.bindListAdapter(this.getListView());
        }
    }

    /**
     * Order of sources: the screen's playlist, then the bound player, then SEQUENTIAL when neither
     * exists.
     */
    final ShuffleMode currentShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.getShuffleMode();
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the list's scroll as the first visible row plus that row's pixel offset; for example
     * row 12 scrolled 30 px up stores listIndex 12 and listTop -30, which bindListAdapter restores
     * through setSelectionFromTop.
     */
    private void savePlaybackState() {
        final int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        final View child = this.getListView().getChildAt(0);
        int top;
        if (child == null) {
            top = 0;
        }
        else {
            top = child.getTop();
        }
        // getPreferences(0) is this activity's private preferences file; commit writes it
        // synchronously before onPause or the refresh continues.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisiblePosition);
                edit.putInt("listTop", top);
                if (this.playlist != null) {
                    // The player state is stored by enum name together with the current index, but
                    // only while a playlist exists.
                    edit.putString("playerState", this.playlist.getPlayerState().name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True only when the player is bound, a playlist exists, and the player's playlist counts as
     * the same playlist.
     */
    final boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Share text comes from the first source that applies: the active player's track name and uri,
     * then the playlist's current item through describeTrack, then listening_to with the theme's
     * name.
     */
    private Intent buildShareIntent() {
        String string = "";
        if (this.audioService != null && this.audioService.isActive()) {
            final String nowPlaying = this.audioService.getCurrentName();
            // The no_track text counts as no name, so only the uri is shared in that case.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                string = this.getString(R.string.listening_to, nowPlaying);
            }
            final AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
                if (string.length() > 0) {
                    string += " ";
                }
                string += currentItem.getUri();
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            string = this.describeTrack(this.playlist.getCurrentItem());
        }
        String s;
        if (string.length() == 0) {
            s = this.getString(R.string.listening_to, UiHelper.getThemeName(this, this.themeId));
        }
        else {
            s = string;
        }
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", s);
        return intent;
    }

    /**
     * The view is looked up on first use and cached; the field stays null when the layout has no
     * time_current view, and then the text is dropped.
     */
    void setCurrentTime(final String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Before the menu exists there is no item to put the spinner on, so the request is remembered
     * and onCreateOptionsMenu calls this again.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Clears any deferred request too, so a later menu rebuild does not bring back a spinner that
     * was meant to stop.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Each call makes a new task; its onPostExecute runs on the main thread, which is where it
     * calls showDialog.
     */
    void startCacheLoadTask() {
        this.cacheLoadTask = new CacheLoadTask(this);
        if (this.cacheLoadTask != null) {
            this.cacheLoadTask.execute(new Void[0]);
        }
    }

    /**
     * n is the largest age, in milliseconds, of the saved playlist file the manager is to accept;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.action.LOAD", null, this, Podcast12536_PlaylistManager.class);
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12536_playlist.json");
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * The adapter is created once with the playlist and the cache service as row listener; later
     * calls swap the playlist in and attach the cache service when it is bound.
     */
    private void bindListAdapter(final ListView listView) {
        if (listView != null) {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
            if (adapter == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast12536));
            } else if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setPlaylistListener(this.audioCacheService);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                // Restores the scroll position that savePlaybackState stored, defaulting to the
                // top (0, 0).
                this.getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
            }
            if (this.needsListSync && this.playlist != null && this.audioService != null) {
                final boolean b = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !b)) {
                    this.playTrack(0);
                }
                this.needsListSync = false;
            }
        }
    }

    private void loadTrackMetadata(final AudioItem item, final StreamMetadata metadata) {
        // Clearing pendingTask and trackInfoItem marks the lookup as finished, so neither
        // CacheLoadTask nor a bundle saved afterwards starts it again.
        this.pendingTask = null;
        this.trackInfoItem = null;
        if (this.mainHandler != null) {
            // The dialog work is posted instead of run here, because this can be called from a
            // task callback.
            this.mainHandler.post(new TrackInfoReadyRunnable(this, item, metadata));
        }
    }

    /**
     * For a stream with server metadata, the title gets the current song after a blank line, and
     * the shoutcast text lists status, listeners, peak, maximum and bitrate, one per line.
     * Otherwise the title is the item's and the shoutcast text is empty.
     */
    void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by reference, so any other metadata object, even one
        // with blank fields, takes the full branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            if (metadata.getCurrentSong().length() > 0) {
                this.trackInfoTitle = item.getTitle() + property + property + metadata.getCurrentSong();
            }
            else {
                this.trackInfoTitle = item.getTitle();
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(property)
                    .append(this.getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(property)
                    .append(this.getString(R.string.metadata_bitrate,
                            metadata.getBitrate())).toString();
        }
        else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always set empty, so onPrepareDialog hides those sections
        // after a fresh lookup.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * True only with a bound cache service, a non-empty uri, and an existing file at the path the
     * cache gives for it.
     */
    boolean isFileCached(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for null and for the stream uri that failed last, so onPrepareDialog shows that
     * stream's info without fetching again.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    void syncWithService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the player already holds this very object, its index stands as is;
                // otherwise the index is carried over only if both count as the same playlist.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The player is on a different playlist, so the method returns before
                        // touching the player.
                        return;
                    }
                    // The player playlist's index is trusted only if it points at the player's
                    // current item; otherwise the new playlist is searched for that item, then for
                    // its uri. Example: player at index 4 but its item is now at 6 in the new
                    // list, so 6 is selected.
                    int n = servicePlaylist.getCurrentIndex();
                    if (n == -1 || !AudioItem.isSame(servicePlaylist.getItem(n), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            n = newPlaylist.indexOfItem(currentItem);
                            if (n == -1) {
                                n = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            n = -1;
                        }
                    }
                    // A -1 from every search, or any index outside the new playlist, leaves the
                    // new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(n)) {
                        newPlaylist.setCurrentIndex(n);
                    }
                }
                // The player state is copied whichever way the index was chosen, so the rows show
                // play or pause correctly.
                newPlaylist.setPlayerState(this.audioService.getPlayerState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.reset();
        }
    }

    /**
     * The playlist to save goes through the manager's static current playlist, so it must be set
     * before the SAVE intent starts.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.action.SAVE", null, this, Podcast12536_PlaylistManager.class);
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12536_playlist.json");
        Podcast12536_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        super.onActivityResult(n, n2, intent);
    }

    /**
     * Each item's id is the adapter position given in onCreateContextMenu, and its group id is the
     * action. Adding playlistOffset gives the playlist index; for example position 3 with offset 0
     * acts on track 3.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        Intent shareIntent = null;
        final int itemId = menuItem.getItemId();
        boolean b;
        if (itemId != -1) {
            final int n = itemId + this.playlistOffset;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set the row as ringtone, notification sound or alarm sound, each
                // behind its own flag.
                case 1: {
                    if (this.ringtoneAllowed) {
                        this.setAsRingtone(n, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        this.setAsRingtone(n, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        this.setAsRingtone(n, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                // Share builds a plain-text SEND intent with describeTrack's text, falling back to
                // the theme-name text when that is empty.
                case 4: {
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(n);
                            if (item != null) {
                                String s = this.describeTrack(item);
                                if (s.length() == 0) {
                                    s = this.getString(R.string.listening_to, UiHelper.getThemeName(this, this.themeId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Track info: storing the item and opening the progress dialog is enough, because
                // onPrepareDialog for dialog 3 starts the lookup.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null) {
                            item.getTrackType().isLiveStream();
                            this.trackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play. With the cache service bound the request goes straight to it;
                // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and playback
                // begins when its DOWNLOADED broadcast reaches the cache receiver.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.getUri(), false, true);
                            } else {
                                final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Download only: same paths as group 11 but without autoplay.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.getUri(), false, false);
                            } else {
                                final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                }
                // Stream (14) and play (15) both go to playTrack, which resumes from the cached
                // progress when there is one.
                case 14: {
                    this.playTrack(n);
                    break;
                }
                case 15: {
                    this.playTrack(n);
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // player holds; other rows are ignored.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        this.audioService.reset();
                        this.audioService.setAutoStart(true);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        this.audioService.reset();
                        this.audioService.setAutoStart(true);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewind seeks the player to 0 when this row is playing, and in all cases clears
                // the cache's stored progress, so the next playTrack starts from the beginning.
                // Rows are redrawn only when something was reset.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                            this.audioService.reset();
                            this.audioService.setAutoStart(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(n), 0);
                            }
                            rewound = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(n), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes to the bound cache service, or through a DELETE intent when it is
                // not bound; the DELETED broadcast then shows the Toast.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.getUri());
                            } else {
                                final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Groups not listed fall through to the superclass and return its result.
                    return super.onContextItemSelected(menuItem);
                }
            }
            // A handled group, including one whose flag turned it away, reports the item as
            // consumed.
            b = true;
        } else {
            b = super.onContextItemSelected(menuItem);
        }
        return b;
    }

    @Override
    public void onBackPressed() {
        // ActivityHooks hears about the press before the default handling finishes the activity.
        ActivityHooks.onActivityBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the player and starts it at the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.reset();
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the player only while it plays this playlist; otherwise only
                // the playlist's own index moves and the rows redraw, with no playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(AdvanceReason.MANUAL);
                    final BaseAdapter baseAdapter2 = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter2 != null) {
                        baseAdapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; the player gets the changed
                // playlist only when it is playing this one.
                final ShuffleMode shuffleMode;
                final String message;
                if (this.currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                }
                if (this.playlist != null) {
                    this.playlist.setShuffleMode(shuffleMode);
                }
                if (this.isPlayingThisPlaylist()) {
                    this.audioService.setPlaylist(this.playlist);
                }
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                this.toast.setText(message);
                this.toast.show();
            } else if (id == R.id.indicator_repeat_box) {
                // The repeat mode is read back from the shared preferences, not from the playlist,
                // and cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. valueOf throws for a
                // stored name the enum does not have.
                final RepeatMode repeatMode = RepeatMode.valueOf(this.getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);

        // themeId starts at -1, so the style index is read only once per instance.
        if (this.themeId == -1) {
            this.themeId = UiHelper.getThemeId(this);
        }
        // The action bar is styled only when the support action bar exists.
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            UiHelper.setupActionBar(supportActionBar, false, themeHelper.getIconId(this, "list"));
            UiHelper.applyTheme(this, supportActionBar, this.themeId);
        }
        final ListView listView = this.getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            // The background image is decoded by ImageLoader; onDestroy releases its drawable.
            ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast12536_background_image);
        }
        final View viewById = this.findViewById(R.id.background_frosting);
        if (viewById != null) {
            viewById.setBackgroundColor(2134061875);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // On recreation the track-info state comes back from the bundle under the keys
            // onSaveInstanceState wrote; restoringTrackInfo is true when a lookup was pending or
            // the dialog was open.
            final boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.trackInfoItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // A restored status message is shown again in the title view.
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        this.needsListSync = false;
        // When the manager is idle, the playlist is either loaded from its saved file, accepting
        // 86400000 ms (24 hours) of age, or 0 while track info is being restored, or built
        // directly from the resource arrays and bound at once.
        if (!Podcast12536_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12536_track_types, R.array.Podcast12536_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                final String string = "Podcast12536/podcast_playlist_477679_495624_12536";
                final String activityClassName = "com.lanrera.murottal30juz.Podcast12536_Episode";
                this.playlist = new PlaylistBuilder(this).setName(string).setTrackResources(this, R.array.Podcast12536_track_files, R.array.Podcast12536_track_titles, R.array.Podcast12536_track_descriptions, R.array.Podcast12536_track_types).setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(this.currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setEpisodeClass(activityClassName).build();
                this.bindListAdapter(listView);
            }
        }
        else {
            // While the manager is still loading or expanding, its broadcast delivers the playlist
            // later; on a fresh start expandability is worked out here, since there is no bundle
            // to take it from.
            if (savedInstanceState == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12536_track_types, R.array.Podcast12536_track_files));
            }
            if (Podcast12536_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        this.setVolumeControlStream(3);
        final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentLayout);
        // ActivityHooks receives the content layout.
        ActivityHooks.attachToLayout(this, linearLayout);
        ThemeHelper.apply(this);
        // "window" is the window manager service name; the rotation is read from its default
        // display.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds each row's menu from the player's and the cache's states. Without a bound cache
     * service, only share and track info are offered; item ids are adapter positions, and
     * onContextItemSelected adds playlistOffset back.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        final int n = this.playlistOffset + adapterContextMenuInfo.position;
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.getTitle());
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                // Download branch: the item can be downloaded, is not a bundled file and is not
                // cached yet. Otherwise the play branch below is used.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !this.audioCacheService.hasFile(item.getUri())) {
                    if (downloadOptionsEnabled) {
                        final String uri = item.getUri();
                        boolean canDownload;
                        if (this.audioCacheService != null) {
                            final CacheStatus status = this.audioCacheService.getStatus(uri);
                            // Download is offered only when the uri is not queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while it
                            // streams.
                            canDownload = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
                        }
                        else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                contextMenu.add(11, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final String uri2 = item.getUri();
                    boolean downloading;
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(uri2) == CacheStatus.DOWNLOADING) {
                        downloading = true;
                    }
                    else {
                        downloading = false;
                    }
                    if (downloading) {
                        contextMenu.add(13, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final String uri3 = item.getUri();
                    boolean canStream;
                    if (this.audioCacheService != null) {
                        final CacheStatus status2 = this.audioCacheService.getStatus(uri3);
                        // Stream is offered only when the uri is not streaming, downloading,
                        // downloaded or playing.
                        canStream = (status2 != CacheStatus.STREAMING && status2 != CacheStatus.DOWNLOADING && status2 != CacheStatus.DOWNLOADED && status2 != CacheStatus.PLAYING);
                    }
                    else {
                        canStream = false;
                    }
                    if (canStream) {
                        contextMenu.add(14, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrent;
                    // isCurrent means the player holds this playlist and this row is its current
                    // index; the playlist is non-null here because of the check at the top.
                    if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        isCurrent = true;
                    }
                    else {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs playing or paused; rewind then needs a player position above 0.
                    // Rows that are not current offer rewind when the cache has progress for them.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.getUri()) > 0) {
                        contextMenu.add(18, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isCurrent;
                    if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        isCurrent = true;
                    }
                    else {
                        isCurrent = false;
                    }
                    // Here the play and pause items follow the playlist's recorded player state:
                    // play unless this row is current and Playing, pause while Playing or
                    // Preparing, stop unless Stopped.
                    final PlayerState state = this.playlist.getPlayerState();
                    if (!isCurrent || state != PlayerState.Playing) {
                        contextMenu.add(15, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                            contextMenu.add(16, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlayerState.Stopped) {
                            contextMenu.add(17, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.getUri()) > 0) {
                        contextMenu.add(18, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for a file that is in the cache.
                    if (item != null && this.audioCacheService.hasFile(item.getUri())) {
                        contextMenu.add(19, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareAllowed) {
                contextMenu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
            // Track info, which onContextItemSelected handles as group 6.
            contextMenu.add(6, adapterContextMenuInfo.position, 0, R.string.track_info_dialog_title);
        }
    }

    /**
     * Dialog ids: 0 is the about dialog, 2 the track-info dialog and 3 the progress dialog shown
     * while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        final Dialog onCreateDialog;
        switch (n) {
            case 0: {
                onCreateDialog = DialogFactory.createAboutDialog(this);
                break;
            }
            case 2: {
                // Dialog 2 is built afresh after each removeDialog(2), so trackInfoView always
                // belongs to the dialog on screen.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                onCreateDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            }
            case 3: {
                // The progress dialog is indeterminate; cancelling it stops the lookup through
                // TrackInfoProgressCancelListener.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                onCreateDialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
                break;
            }
            default: {
                onCreateDialog = super.onCreateDialog(n);
                break;
            }
        }
        return onCreateDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater supportMenuInflater = this.getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The provider's share intent is built when the menu is created, so it reflects the track
        // playing at that moment.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(this.buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The common items are added after the share decision, so handleCommonMenuItem can handle
        // them in onOptionsItemSelected.
        UiHelper.addCommonMenuItems(supportMenuInflater, menu, true);
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onActivityDestroyed(this);
        super.onDestroy();
        AudioService service = this.audioService;
        // A running lookup is cancelled so its callback cannot post dialog work to a destroyed
        // screen.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        // The image and background drawables are detached from the view, so the decoded bitmap is
        // not held through the view.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int n, final long n2) {
        // A tap opens the episode screen at the playlist index; the playlist goes through the
        // manager's static field, and ActivityHooks decides when the launch runs.
        final int n3 = this.playlistOffset + n;
        if (n3 >= 0) {
            final Intent activityIntent = new Intent(this, Podcast12536_Episode.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("TRACK_INDEX", n3);
            Podcast12536_PlaylistManager.setCurrentPlaylist(this.playlist);
            ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, activityIntent));
        }
        super.onListItemClick(listView, view, n, n2);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                b = true;
                break;
            }
            case R.id.refresh: {
                // Refresh first stores the scroll position, so the expanded list can reopen at the
                // same row.
                this.savePlaybackState();
                this.expandPlaylist();
                b = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.buildShareIntent());
                b = true;
                break;
            }
            // The shuffle items fall through with b false, leaving them to the common handler or
            // the superclass.
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            // The repeat items act only with a playlist and pass a null message, so setRepeatMode
            // shows no Toast.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            // Opens the episode screen at the player's current track, but only when the player
            // holds this playlist and it has a current index; otherwise no_current_track is shown.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int j = this.playlist.getCurrentIndex();
                    if (isCurrent && j != -1) {
                        final Intent activityIntent = new Intent(this, Podcast12536_Episode.class);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.putExtra("TRACK_INDEX", j);
                        Podcast12536_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(activityIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                b = true;
                break;
            }
            default: {
                break;
            }
        }
        // Unhandled items go to the common handler first, then to the superclass.
        return b || UiHelper.handleCommonMenuItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onActivityPaused(this);
        super.onPause();
        // Scroll position and player state are written on every pause, so bindListAdapter restores
        // them on the next bind.
        this.savePlaybackState();
        this.retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Dialog 2: each section (heading, divider and text) is shown only when its string is
        // non-empty and hidden with GONE otherwise, so empty sections take no space. The view is
        // filled only while showingTrackInfo is set.
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the ScrollView has
                            // its content height.
                            scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // Dialog 3 starts the lookup for trackInfoItem. Streams fetch server metadata unless
            // their uri failed last; bundled files read tags from the asset; other items use
            // RemoteInfoTask. Every path ends in loadTrackMetadata or a failure runnable.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    if (this.isNewHtml(item.getUri())) {
                        this.trackInfoItem = item;
                        final StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
                        final MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                    else {
                        this.loadTrackMetadata(item, StreamMetadata.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    final TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                    if (item.isLocalFile()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        this.pendingTask = task;
                        try {
                            final String uri = item.getUri();
                            final String folder = this.playlist.getFolder();
                            // A bundled file sits under the playlist's folder when there is one;
                            // for example folder "audio" and uri "a.mp3" give the asset path
                            // "audio/a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.trackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new TrackInfoFailedRunnable(this, item));
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            }
            else if (this.mainHandler != null) {
                // With no item to look up, NoTrackInfoRunnable closes the progress dialog and
                // shows an error.
                this.mainHandler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The go-to-current-track item is visible only when the player holds this playlist and it
        // has a current index, matching the check in onOptionsItemSelected.
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean b = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int j = this.playlist.getCurrentIndex();
                item.setVisible(b && j != -1);
            }
            else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart: an EXPANDED status re-expands, a SAVED
        // status loads the saved file with a 24-hour maximum age.
        if (this.playlistExpandable) {
            ActivityHooks.onActivityRestart();
            final PlaylistStatus savedStatus = Podcast12536_PlaylistManager.getSavedStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (savedStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied in onResume rather than here, after the list has its data.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listState is cleared after use, so a later resume does not scroll the list back again.
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityHooks.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only records that a configuration change is under way; onPause clears it.
        this.retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The bundle keys written here must match the ones onCreate and onRestoreInstanceState
        // read.
        this.listState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog and kept in the field too.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onActivityStarted(this);
        UiHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
        // onStop drops the seek bar; the service receiver moves it while it is set.
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        // The play mode preference is read again on each start.
        this.playbackType = PodcastPreferences.getDefaultPlayMode(this);
        this.startAudioService();
        // The cache service is bound at most once per start; its connection then asks for this
        // screen's cache file to be loaded.
        if (!this.audioCacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so registrations stay paired with onStop.
        if (this.audioCacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter2);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.lanrera.murottal30juz.Podcast12536.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter4);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Podcast12536_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheLoadTask != null) {
            this.cacheLoadTask.cancel(true);
            this.cacheLoadTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the check on both flags.
        if (this.serviceBound || this.serviceBindPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.getListAdapter();
        if (playlistAdapter != null) {
            // The rows drop the cache service as listener before the service is unbound.
            playlistAdapter.setPlaylistListener(null);
        }
        if (this.audioCacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioCacheReceiver != null) {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Both views are looked up again after the next start; until then the receivers' updates
        // are dropped.
        this.trackTitleView = null;
        this.progressBar = null;
        this.hideRefreshProgress();
        ActivityHooks.onActivityStopped(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }

    private void setRepeatMode(final RepeatMode repeatMode, final String input) {
        // The mode is applied to the service and the playlist, then stored by enum name under
        // REPEAT_MODE in the com.lanrera.murottal30juz.SoundBoardActivity preferences file.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        // A Toast is shown only for a non-empty message.
        if (input != null && input.length() > 0 && input != null && input.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(input);
                this.toast.show();
            }
        }
    }

    private void setTrackTitle(final String statusText) {
        // Kept in statusText so onSaveInstanceState can carry it across recreation.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void playTrack(final int n) {
        if (this.playlist != null) {
            // The playlist index moves first, so the playlist handed to the player already points
            // at track n.
            this.playlist.setCurrentIndex(n);
        }
        // The item is read from the adapter at the same n, so adapter positions and playlist
        // indices must line up here.
        final AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(n);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.reset();
            this.audioService.setAutoStart(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", n);
            if (this.audioCacheService != null) {
                final int position = this.audioCacheService.getProgress(audioItem.getUri());
                // Stored progress from the cache is passed as SEEK_TO, so playback resumes where
                // it stopped; after a rewind that value is 0.
                if (position >= 0) {
                    intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", position);
                }
            }
            this.startService(intent);
            // The title view is looked up again on next use.
            this.trackTitleView = null;
            // If the player is not bound yet, the same PLAY intent is used to bind it.
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    final void startAudioService() {
        // Binding is skipped when a bind is live or already requested; the connection clears the
        // pending flag in both of its callbacks.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            final Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Started when this screen's cache file has loaded: resumes a track-info lookup that was
     * pending when the screen was recreated, by showing the progress dialog that starts it.
     */
    static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
        private final Podcast12536 activity;

        CacheLoadTask(final Podcast12536 activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            this.activity.cacheLoadTask = null;
            // trackInfoItem comes back from the bundle in onCreate while pendingTask is null after
            // recreation; that is the case resumed here, unless the info dialog is already up.
            if (this.activity.trackInfoItem != null && this.activity.pendingTask == null && !this.activity.showingTrackInfo) {
                this.activity.showDialog(3);
            }
        }
    }

    /** Keeps the bound AudioService in the screen's field and clears the pending bind. */
    static final class AudioServiceConnection implements ServiceConnection {
        private final Podcast12536 activity;

        AudioServiceConnection(final Podcast12536 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder must be AudioService's own binder class, or this cast throws.
            this.activity.audioService = ((AudioService.AudioServiceBinder) binder).getService();
            this.activity.serviceBound = true;
            this.activity.serviceBindPending = false;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            this.activity.audioService = null;
            this.activity.serviceBound = false;
            this.activity.serviceBindPending = false;
        }
    }

    /**
     * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
     * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
     */
    static final class AudioCacheServiceConnection implements ServiceConnection {
        private final Podcast12536 activity;

        AudioCacheServiceConnection(final Podcast12536 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            this.activity.audioCacheService = ((ServiceBinder) binder).getService();
            this.activity.audioCacheBound = true;
            this.activity.cacheBindRequested = false;
            // The rows use the cache service for their download state, so the adapter receives it
            // as soon as it is bound.
            final PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylistListener(this.activity.audioCacheService);
            }
            this.activity.audioCacheService.queueLoad("Podcast12536_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            this.activity.audioCacheService = null;
            this.activity.audioCacheBound = false;
            this.activity.cacheBindRequested = false;
        }
    }

    /** The progress timer's tick: redraws the rows through the screen's fetch runnable. */
    static final class ProgressTimerCallback implements Runnable {
        private final Podcast12536 activity;

        ProgressTimerCallback(final Podcast12536 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Delegates to fetchRunnable.
            this.activity.fetchRunnable.run();
        }
    }

    /** Redraws the rows, so their overlays follow the cache and the player. */
    static final class FetchRunnable implements Runnable {
        private final Podcast12536 activity;

        FetchRunnable(final Podcast12536 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
     * closes the progress dialog and shows the track-info dialog.
     */
    static final class TrackInfoReadyRunnable implements Runnable {
        private final Podcast12536 activity;
        private final AudioItem item;
        private final StreamMetadata metadata;

        TrackInfoReadyRunnable(final Podcast12536 activity, final AudioItem item, final StreamMetadata metadata) {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            this.activity.fillTrackInfo(this.item, this.metadata);
            // The progress dialog is removed before the info dialog is shown, and showingTrackInfo
            // is set first so onPrepareDialog fills the view.
            this.activity.removeDialog(3);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Hears the stream server's metadata. A stream whose page could not be read is remembered in
     * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
     */
    static final class StreamMetadataCallback implements MetadataTaskListener<StreamMetadata> {
        private final Podcast12536 activity;
        private final AudioItem item;

        StreamMetadataCallback(final Podcast12536 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(final StreamMetadata metadata) {
            this.activity.loadTrackMetadata(this.item, metadata);
        }

        @Override
        public void onMetadataFailed() {
            // The failed uri is stored before the info is shown, so opening this stream's info
            // again skips the fetch.
            this.activity.lastHtml = this.item.getUri();
            this.activity.loadTrackMetadata(this.item, StreamMetadata.empty());
        }

        @Override
        public void onMetadataCancelled() {
        }
    }

    /**
     * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
     * own title and description where the tags have none.
     */
    static final class TrackMetadataCallback implements MetadataTaskListener<AudioItem> {
        private final Podcast12536 activity;
        private final AudioItem item;

        TrackMetadataCallback(final Podcast12536 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(final AudioItem tags) {
            // Blank tag titles are replaced by the track's title; the description always comes
            // from the track, and the result shows with empty stream metadata.
            if (tags.title == null || tags.title.length() == 0) {
                tags.title = this.item.getTitle();
            }
            tags.description = this.item.getDescription();
            this.activity.loadTrackMetadata(tags, StreamMetadata.empty());
        }

        @Override
        public void onMetadataFailed() {
            // The lookup state is cleared before posting, as loadTrackMetadata does, and the
            // item's own info is then shown.
            this.activity.pendingTask = null;
            this.activity.trackInfoItem = null;
            this.activity.mainHandler.post(new TrackInfoFailedRunnable(this.activity, this.item));
        }

        @Override
        public void onMetadataCancelled() {
        }
    }

    /** A track's tags could not be read: its info shows what the playlist knows of it. */
    static final class TrackInfoFailedRunnable implements Runnable {
        private final Podcast12536 activity;
        private final AudioItem item;

        TrackInfoFailedRunnable(final Podcast12536 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Runs the ready path directly with empty metadata, so the dialog shows the item's
            // title and description.
            new TrackInfoReadyRunnable(this.activity, this.item, StreamMetadata.empty()).run();
        }
    }

    /** There was no track to look up: closes the progress dialog and says so. */
    static final class NoTrackInfoRunnable implements Runnable {
        private final Podcast12536 activity;

        NoTrackInfoRunnable(final Podcast12536 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The progress dialog is dropped, and the error Toast is shown.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Puts the track-info text at its saved scroll position, the top unless one was restored. */
    static final class TrackInfoScrollRunnable implements Runnable {
        private final Podcast12536 activity;
        private final ScrollView scroller;

        TrackInfoScrollRunnable(final Podcast12536 activity, final ScrollView scroller) {
            this.activity = activity;
            this.scroller = scroller;
        }

        @Override
        public void run() {
            // The offset is used once and then set back to 0.
            this.scroller.scrollTo(0, this.activity.trackInfoScrollY);
            this.activity.trackInfoScrollY = 0;
        }
    }

    /**
     * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
     * info gets a dialog made and filled afresh.
     */
    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        private final Podcast12536 activity;

        TrackInfoOkListener(final Podcast12536 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // removeDialog drops the dialog, and onCreateDialog builds a new view the next time
            // dialog 2 is shown.
            this.activity.showingTrackInfo = false;
            this.activity.removeDialog(2);
        }
    }

    /** The track-info dialog was cancelled: it is dropped, as its OK button does. */
    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast12536 activity;

        TrackInfoCancelListener(final Podcast12536 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            this.activity.showingTrackInfo = false;
            this.activity.removeDialog(2);
        }
    }

    /** The progress dialog was cancelled: the pending metadata lookup is dropped. */
    static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast12536 activity;

        TrackInfoProgressCancelListener(final Podcast12536 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            if (this.activity.pendingTask != null) {
                // cancel(true) also interrupts the task's thread if it is running; clearing
                // trackInfoItem keeps CacheLoadTask from reopening the lookup.
                this.activity.pendingTask.cancel(true);
            }
            this.activity.pendingTask = null;
            this.activity.trackInfoItem = null;
        }
    }
}
