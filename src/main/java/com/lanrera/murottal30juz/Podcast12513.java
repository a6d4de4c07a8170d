/*
 * Runs the list screen for one podcast playlist. It builds or loads the playlist, shows it through
 * a PlaylistAdapter, and drives playback, downloads, ringtones, sharing and a track-info dialog.
 * The playlist is built straight from the bundled track arrays, or, when they are expandable,
 * comes from Podcast12513_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies.
 * onStart binds AudioService and AudioCacheService and registers four receivers; onStop saves,
 * unbinds and unregisters, and each use of a service field checks it for null. Track info is shown
 * in two steps: progress dialog 3 runs a metadata task, then PlaylistRunnable replaces it with
 * dialog 2.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.AsyncTask;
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

public class Podcast12513
    extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Saved in onSaveInstanceState and restored in onCreate; ScrollToTopRunnable applies it and
     * sets it back to 0.
     */
    int infoScrollY;              // Scroll position of dialog showing trackMetadata

    /**
     * The playlist on screen. It is null until onCreate builds it or the playlist manager delivers
     * one, and PlaylistManagerReceiver replaces it with a whole new object.
     */
    Playlist playlist;
    PlaylistListener playlistListener;
    /**
     * Set by AudioServiceConnection when the bind completes and cleared on disconnect and in
     * onDestroy, so every use checks it for null.
     */
    AudioService audioService;
    /**
     * Set and cleared by AudioCacheConnection; null until the bind started in onStart completes.
     */
    AudioCacheService audioCacheService;

    AudioItem pendingItem;        // Item for which track metadata is being obtained
    /**
     * The running metadata task. It is cleared when the task reports back or fails, or when the
     * progress dialog is cancelled; TrackInfoLoader reads null here as "no lookup running".
     */
    MetadataTask pendingTask;
    /**
     * URI of the last stream whose metadata fetch failed, set by StreamCallback. isNewHtml
     * compares against it, and it survives recreation under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * Set by PlaylistRunnable just before dialog 2 opens, and cleared by that dialog's OK and
     * cancel listeners.
     */
    boolean showingTrackInfo;     // Whether a track metadata dialog is being shown

    SeekBar seekBar;      // Progress of current track
    /**
     * Looked up on the first position broadcast and kept from then on.
     */
    TextView currentTimeView;   // Elapsed time for current track
    /**
     * Found by showTrackTitle on demand; playTrack and onStop set it to null, so the next call
     * looks it up again.
     */
    private TextView titleView;   // Metadata about current track
    private ImageView backgroundImage;

    /**
     * The two flags together keep onStart from binding twice and let onStop unbind a bind that
     * hasn't reported back yet.
     */
    boolean audioCacheBound;      // Whether we're bound to AudioCacheService
    private boolean audioCacheBinding;   // Whether we're binding to AudioCacheService

    private Podcast12513$AudioServiceReceiver audioReceiver;

    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
     */
    private Parcelable listState;
    /**
     * True when the track arrays need the playlist manager; it decides whether onRestart reloads
     * the playlist and onStop saves it.
     */
    private boolean playlistExpandable;

    private boolean retainingConfig;

    /**
     * Added to a list row to get the playlist index, in the context menu and in item clicks; as an
     * int field it starts at 0, so rows and indexes match unless it is set.
     */
    private int positionOffset;

    /**
     * Controls the two download entries of the context menu; it is static, so every instance of
     * the screen shares it.
     */
    private static boolean downloadEnabled = true;

    private static ThemeHelper trackingHelper = new ThemeHelper();
    /**
     * -1 means the theme hasn't been looked up yet; onCreate fills it in from UiHelper.
     */
    int themeId = -1;
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * One toast is reused by the shuffle and repeat toggles, so quick toggles change its text
     * instead of stacking several toasts.
     */
    private Toast toast = null;
    /**
     * bindPending covers the time between bindService and onServiceConnected. Together with
     * serviceBound it stops bindPlayerService from binding a second time and tells onStop to
     * unbind.
     */
    boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * When true, the next refreshListAdapter with a bound service may start track 0, and then
     * clears the flag.
     */
    boolean needsInitialSeek;
    /**
     * The three tone flags start false, so context groups 1 to 3 do nothing until one is set.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * False removes the share action from the options menu in onCreateOptionsMenu.
     */
    private boolean shareActionEnabled = false;

    // The refresh menu item may not exist yet when the refresh indicator is
    // turned on, so "refreshPending" defers it until the menu is created.
    // "needRefreshAction" tells whether the menu keeps the refresh item.
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;  // Set after we check if expandable

    // Variables for track metadata dialog
    boolean infoFlag = false;
    String infoTitle;             // Title of track
    String infoAlbum;             // Album of track
    String infoArtist;            // Artist of track
    String infoYear;              // Year of track
    String infoShoutcast;         // Shoutcast data of track
    String infoDescription;       // Description of track
    /**
     * Loader started when the cache file has loaded. The cache receiver cancels and replaces it,
     * onStop cancels it, and it clears itself when it finishes.
     */
    TrackInfoLoader infoTask;
    /**
     * Content view of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read its child views.
     */
    private View infoDialogView;

    /**
     * Last text given to showTrackTitle, saved under StatusText so that onCreate can show it again
     * after recreation.
     */
    private String statusText;

    /**
     * The activity is constructed on the main thread, so this handler posts metadata results back
     * to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * True for any non-null URI other than the stream whose fetch last failed. For example, after
     * a fetch of u fails, isNewHtml(u) is false and the progress dialog skips straight to empty
     * metadata; a null URI also gives false.
     */
    boolean isNewHtml(String html)
    {
        if (html != null && !html.equals(lastHtml))
            return true;
        else
            return false;
    }

    /**
     * Builds the text/plain share intent. With no service, or an inactive one, it uses
     * buildNowPlayingText on the playlist's current item. With an active service it uses the
     * service's current name wrapped in listening_to, followed by the current item's URI. If both
     * give nothing, the theme name is shared.
     */
    private Intent buildShareIntent()
    {
        String listeningTo = "";

        String name;

        // While the service is active, its own idea of what plays wins over the playlist's current
        // index.
        if (audioService == null || !audioService.isActive())
        {
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listeningTo = buildNowPlayingText(playlist.getCurrentItem());
            }
        }
        else
        {
            name = audioService.getCurrentName();
            // A name equal to the no_track string means nothing is playing, so no name is shared.
            if (name != null && name.length() > 0 &&
                !name.equals(getString(R.string.no_track)))
                listeningTo = getString(R.string.listening_to, name);
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                // For example, name "T" and URI "u" give listening_to("T") followed by " u"; with
                // no usable name the text is just "u".
                if (listeningTo.length() > 0)
                    listeningTo += " ";
                listeningTo += item.getUri();
            }
        }

        // Fall back to the theme name if there's nothing else to share
        if (listeningTo.length() == 0)
        {
            listeningTo = getString(
                R.string.listening_to,
                UiHelper.getThemeName(this, themeId)
            );
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return sendIntent;
    }

    /**
     * Points the list at the current playlist. It creates the adapter the first time and reuses it
     * afterwards, then scrolls to the row that savePlaybackState stored. A null list does nothing
     * at all.
     */
    void refreshListAdapter(ListView list)
    {
        if (list != null)
        {
            PlaylistAdapter adapter;
            if (getListAdapter() == null)
            {
                // The cache service may not be bound yet; AudioCacheConnection hands it to the
                // adapter once it is.
                adapter = new PlaylistAdapter(
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast12513
                );
                setListAdapter(adapter);
            }
            else
            {
                adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    // Reuse the existing adapter to keep the scroll position
                    adapter.setPlaylist(playlist);
                    // With no cache service bound, the adapter keeps whatever listener it had.
                    if (audioCacheService != null)
                        adapter.setPlaylistListener(audioCacheService);
                }
            }

            // Restore state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Both default to 0, the top of the list, when nothing has been saved yet.
                int oldListIndex = prefs.getInt("listIndex", 0);
                int oldListTop = prefs.getInt("listTop", 0);

                // Scroll to the right place
                getListView().setSelectionFromTop(oldListIndex, oldListTop);
            }
            // Start the first track if the player is loading, or if it is
            // paused on a different playlist.
            if (needsInitialSeek && playlist != null && audioService != null)
            {
                // For example, a service paused on another playlist is given track 0 of this one,
                // while a service paused on this same playlist keeps its place.
                boolean theSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !theSame))
                    playTrack(0);
                needsInitialSeek = false;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other type throws
     * IllegalArgumentException; setAsTone's callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(final int ringtoneType)
    {
        String retval;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                retval = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retval = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retval = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return retval;
    }

    /**
     * Text for sharing one item. With an empty title the result is the URI alone, or "" when the
     * URI is empty too, and album, artist and year are ignored. With a title, the result is "title
     * (album, artist, date) uri", where absent parts and their commas are left out. For example,
     * title "T", album "A", no artist or year, and URI "u" give "T (A) u". A non-empty text is then
     * wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        String album;
        String artist;
        String year;
        String metadata;

        // Get info we need to build the text to show in the title bar
        if (item != null)
        {
            nowPlaying = item.getTitle();
            if (nowPlaying == null || nowPlaying.length() <= 0)
            {
                nowPlaying = item.getUri();
                if (nowPlaying == null || nowPlaying.length() <= 0)
                    nowPlaying = "";
                else
                    nowPlaying = item.getUri();
            }
            else
            {
                album = item.getAlbum();
                artist = item.getArtist();
                year = item.getYear();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    metadata = nowPlaying + " (";
                    if (hasAlbum)
                    {
                        metadata += album;
                        if (hasArtist)
                            metadata += ", " + artist;
                        if (hasYear)
                        {
                            // The year text goes through DateParser and is shown as a DateUtils
                            // date with abbreviated fields, not as the raw text.
                            metadata += ", " + DateUtils.formatDateTime(
                                this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    }
                    else if (hasArtist)
                    {
                        metadata += artist;
                        if (hasYear)
                        {
                            metadata += ", " + DateUtils.formatDateTime(
                                this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    }
                    else if (hasYear)
                    {
                        metadata += DateUtils.formatDateTime(
                            this,
                            DateParser.parse(year).getTime(),
                            DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL
                        );
                    }
                    metadata += ")";
                    nowPlaying = metadata;
                }
                if (nowPlaying.length() > 0)
                    nowPlaying += " ";
                nowPlaying += item.getUri();
            }
        }

        // An empty result stays empty, so callers can tell that nothing was found and share the
        // theme name instead.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Starts SetRingtoneService for the track at a playlist index after checking, in order:
     * mounted external storage, a playlist, a valid item, that the item isn't a live stream and,
     * for ringtones only, that the device is a phone. Each failed check shows its own toast.
     */
    private void setAsTone(final int position, final int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An index outside the playlist gives a null item, which is reported as "could not
                // get selected item".
                AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.getTrackType().isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG
                        )
                            .show();
                    }
                    else
                    {
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as able to ring; only an explicit
                        // PHONE_TYPE_NONE blocks a ringtone.
                        boolean canSetRingtone = true;
                        if (tm != null)
                        {
                            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                                canSetRingtone = false;
                        }
                        // Notification and alarm sounds are allowed even on a device with no
                        // phone.
                        if (canSetRingtone || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The service copies the file, so it keeps running
                            // even if the activity goes away.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            // Can't set ringtone because there's no telephony device
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            )
                                .show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    )
                        .show();
                }
            }
            else
            {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                )
                    .show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG
            )
                .show();
        }
    }

    /**
     * True only with a bound service and a playlist that matches the service's own. The service
     * receiver and the previous, next and shuffle controls use it to choose between driving the
     * service and only changing the local playlist.
     */
    final boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load Podcast12513_playlist.json, the file savePlaylistToFile
     * writes; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0
     * as the max age while track info is pending or shown, and one day otherwise.
     */
    private void loadPlaylistWithMaxAge(final long maxAge)
    {
        Intent intent = new Intent(
            "com.lanrera.murottal30juz.Podcast12513.PlaylistManager.action.LOAD",
            null,
            this,
            Podcast12513_PlaylistManager.class
        );
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12513_playlist.json");
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist with this screen's name, modes and episode class but no track resources,
     * and publishes it as the manager's current playlist. It then asks the manager to fill it from
     * the four track arrays and save it; PlaylistManagerReceiver handles the EXPANDED or ERROR
     * reply.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.lanrera.murottal30juz.Podcast12513.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast12513_PlaylistManager.class
        );

        Playlist newPlaylist = new PlaylistBuilder(this)
            .setName("Podcast12513/podcast_playlist_477679_495624_12513")
            .setAdvanceMode(AdvanceMode.MANUAL)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setEpisodeClass("com.lanrera.murottal30juz.Podcast12513_Episode")
            .build();

        if (newPlaylist != null)
        {

            // PlaylistManagerReceiver reads the result back from this same slot through
            // getCurrentPlaylist.
            Podcast12513_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12513_track_files);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12513_track_titles);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12513_track_descriptions);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12513_track_types);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12513_playlist.json");
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // If the menu isn't built yet, the spinner request waits in refreshPending.
            showRefreshIndicator();

        }//if newPlaylist
        else
        {
            Toast.makeText(
                this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG
            )
                .show();
            // Without a new playlist, the list keeps showing the current one.
            refreshListAdapter(getListView());
        }
    }

    private void showRefreshIndicator()
    {
        // The refresh item shows an indeterminate progress view in place of its icon.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    final void hideRefreshIndicator()
    {

        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        // Also drops a deferred request, so a menu created later shows no spinner.
        refreshPending = false;
    }

    /**
     * Publishes the screen's playlist in the manager's shared slot and asks the manager to write
     * it to the file that loadPlaylistWithMaxAge reads; the PLAYLIST_SAVED reply is ignored.
     */
    final void savePlaylistToFile()
    {
        Intent intent = new Intent(
            "com.lanrera.murottal30juz.Podcast12513.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast12513_PlaylistManager.class
        );
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12513_playlist.json");
        Podcast12513_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The playlist's shuffle mode, else the service's default, else SEQUENTIAL. That value seeds
     * the shuffle mode of playlists built or loaded here, and of the shuffle toggle.
     */
    final ShuffleMode getShuffleMode()
    {
        ShuffleMode retval = null;
        if (retval == null)
        {
            if (playlist != null)
                retval = playlist.getShuffleMode();
            else if (audioService != null)
                retval = audioService.getDefaultShuffleMode();
            else
                retval = ShuffleMode.SEQUENTIAL;
        }
        return retval;
    }

    /**
     * Stores the list's first visible row and its pixel offset, which refreshListAdapter reads
     * back, plus the player state and current index. For example, with row 7 at the top and
     * scrolled 12 px past its top edge, it stores listIndex 7 and listTop -12.
     */
    private void savePlaybackState()
    {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes the values synchronously, so they are on disk before onPause
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Clears the pending request and posts the track metadata to the main
     * thread.
     */
    void onMetadataReady(final AudioItem item, final StreamMetadata metadata)
    {
        // Cleared before posting, so TrackInfoLoader and the cancel listener see no lookup in
        // progress.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new PlaylistRunnable(this, item, metadata));
    }

    /**
     * Fills the track info dialog fields from the item and, if present, its
     * stream metadata.
     */
    void applyTrackMetadata(final AudioItem item, final StreamMetadata metadata)
    {
        // Compared by reference with StreamMetadata.empty(), the value the callbacks pass when
        // there is no stream data.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            // With current song "S", the title reads as the item's title, a blank line, then "S".
            if (metadata.getCurrentSong().length() > 0)
                infoTitle = item.getTitle() + newline + newline + metadata.getCurrentSong();
            else
                infoTitle = item.getTitle();
            infoShoutcast = new StringBuilder()
                .append(metadata.getStreamStatus() != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(newline)
                .append(getString(
                    R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()),
                    Integer.valueOf(metadata.getUniqueListeners())))
                .append(newline)
                .append(getString(
                    R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners())))
                .append(newline)
                .append(getString(
                    R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners())))
                .append(newline)
                .append(getString(
                    R.string.metadata_bitrate,
                    Integer.valueOf(metadata.getBitrate())))
                .toString();
        }
        else
        {
            infoTitle = item.getTitle();
            infoShoutcast = "";
        }
        // Artist, album and year come from the item; playlist items carry none, so onPrepareDialog
        // hides those rows for stream info.
        infoArtist = item.getArtist();
        infoAlbum = item.getAlbum();
        infoYear = item.getYear();
        infoDescription = item.getDescription();
    }

    /**
     * Applies the mode to the service and the playlist, whichever exist. It then stores the enum
     * name under REPEAT_MODE in the "com.lanrera.murottal30juz.SoundBoardActivity" preferences. A
     * null or empty message changes the mode silently.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);

        // Remember the repeat mode in the shared preferences
        SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty URI whose cache path exists as a file.
     */
    boolean isFileCached(final String uri)
    {
        return audioCacheService != null &&
            uri != null &&
            uri.length() > 0 &&
            new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE, so the service is created if needed. bindPending
     * blocks a second bind until AudioServiceConnection reports back.
     */
    final void bindPlayerService()
    {
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent(
                "com.lanrera.murottal30juz.audio.action.START",
                null,
                this,
                AudioService.class
            );

            intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Makes the index current in the playlist. With a bound service, it hands over the playlist,
     * turns on autostart and sends the play action for that index, adding a resume point when the
     * cache service has one stored.
     */
    void playTrack(final int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = (AudioItem)getListAdapter().getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.reset();
                // Attempt to start playing immediately
                audioService.setAutoStart(true);
                Intent start = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                start.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
                if (audioCacheService != null)
                {
                    int seekTo = audioCacheService.getProgress(item.getUri());
                    // For example, a stored progress of 45000 adds SEEK_TO 45000; a negative value
                    // adds no extra.
                    if (seekTo >= 0)
                        start.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
                }
                startService(start);
                // Dropped so that the next showTrackTitle finds the view again.
                titleView = null;
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(start, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands the playlist to the service, keeping the service's current track
     * selected in it when the service plays a matching playlist.
     */
    void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null)
            {
                Playlist.reset();
                // When the service already holds this screen's playlist object, only the shuffle
                // mode below is copied.
                if (!otherPlaylist.isSameInstance(playlist))
                {
                    // A service playing a different playlist keeps it: the method returns without
                    // handing anything over.
                    if (!otherPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept only if it still points at the item the service
                    // plays; otherwise that item is looked up in the new playlist, first as an
                    // item and then by URI. For example, index -1 with item X at position 5 of the
                    // new playlist gives 5. An index of -1 leaves the new playlist's current index
                    // alone.
                    int index = otherPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(
                        otherPlaylist.getItem(index),
                        audioService.getCurrentItem()
                    ))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.getUri());
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Must match the shuffle mode of the player
                newPlaylist.setShuffleMode(audioService.getShuffleMode());
            }
            // Also reached when the service has no playlist yet, so a first playlist is handed
            // over without any matching.
            audioService.setPlaylist(newPlaylist);
            audioService.reset();
        }
    }

    /**
     * Remembers the text so it can be shown again after recreation, then shows it in track_title
     * if that view exists.
     */
    void showTrackTitle(final String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Field initialisers run before onCreate, so the connection exists by the time onStart first
     * calls bindService.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection(this);

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ServiceConnection cacheServiceConnection = new AudioCacheConnection(this);

    private Podcast12513$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12513$SetRingtoneReceiver ringtoneReceiver;
    private Podcast12513$PlaylistManagerReceiver playlistReceiver;
    /**
     * Wraps PlaylistLoadCallback, whose run redraws the rows through updateRunnable.
     */
    private ProgressTimer progressCallback = new ProgressTimer(new PlaylistLoadCallback(this));
    Runnable updateRunnable = new UpdateRunnable(this);

    @Override
    public void onBackPressed()
    {
        ActivityHooks.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat toggles. Play, pause and stop go to
     * the service whenever it is bound. Previous and next go to the service only while it plays
     * this playlist; otherwise they move the playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist first, so the play intent resumes at its
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.reset();
                    Intent resume = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    resume.putExtra(
                        "com.lanrera.murottal30juz.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    resume.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    startService(resume);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pause = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent previous = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(previous);
                }
                else
                {
                    // This moves the playlist's current index without telling the service.
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        )
                            .show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent next = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(next);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    )
                        .show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                ShuffleMode current = getShuffleMode();
                ShuffleMode newMode;
                String toastMsg;
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle turns it off.
                if (current == ShuffleMode.SEQUENTIAL)
                {
                    newMode = ShuffleMode.SHUFFLE;
                    toastMsg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = ShuffleMode.SEQUENTIAL;
                    toastMsg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                    playlist.setShuffleMode(newMode);
                // The playlist is handed over again only while the service plays it, so a toggle
                // here never takes over another playlist's playback.
                if (isPlayingThisPlaylist())
                    audioService.setPlaylist(playlist);
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText(toastMsg);
                toast.show();
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // The toggle reads the current mode from the preference that setRepeatMode writes,
                // not from the playlist, so the cycle OFF, ONE_TRACK, ALL_TRACKS carries on across
                // restarts. For example, a stored ONE_TRACK moves to ALL_TRACKS. valueOf throws on
                // a stored name the enum doesn't have.
                RepeatMode current = RepeatMode.OFF;
                SharedPreferences repeatPrefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE);
                if (repeatPrefs != null)
                    current = RepeatMode.valueOf(repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (current)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
     * Dispatches the list context menu. The group id set by onCreateContextMenu picks the action,
     * and the item id carries the list row. Groups outside the handled set, or an item id of -1,
     * go to the superclass. Every handled group returns true, even when its flag is off or its
     * guards fail.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        boolean retval = true;
        String sendText = null;
        Intent sendIntent = null;

        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        switch (groupId)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                if (itemId != -1)
                {
                    // The item id is the list row; add the offset to get
                    // the playlist index.
                    int position = positionOffset + itemId;
                    switch (groupId)
                    {
                        case 1:
                            // Ringtone
                            if (ringtoneMenuEnabled)
                                setAsTone(position, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            // Notification
                            if (notificationMenuEnabled)
                                setAsTone(position, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            // Alarm
                            if (alarmMenuEnabled)
                                setAsTone(position, RingtoneManager.TYPE_ALARM);
                            break;
                        case 4:
                            // Share
                            if (shareMenuEnabled)
                            {
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null)
                                    {
                                        // An item with no title and no URI gives "", and the theme
                                        // name is shared instead.
                                        sendText = buildNowPlayingText(audioItem);
                                        if (sendText.length() == 0)
                                        {
                                            sendText = getString(
                                                R.string.listening_to,
                                                UiHelper.getThemeName(this, themeId)
                                            );
                                        }
                                        sendIntent = new Intent(Intent.ACTION_SEND);
                                        sendIntent.setType("text/plain");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                                    }
                                    else
                                    {
                                        Toast.makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG
                                        )
                                            .show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG
                                    )
                                        .show();
                                }
                                if (sendIntent != null)
                                    startActivity(sendIntent);
                            }
                            break;
                        case 6:
                            // Track info
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    boolean isStream = audioItem.getTrackType().isLiveStream();
                                    // showDialog(3) opens the progress dialog, whose
                                    // onPrepareDialog starts the lookup for pendingItem.
                                    pendingItem = audioItem;
                                    showDialog(3);
                                }
                            }
                            break;
                        case 11:
                            // Download and play
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                                {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY starts the service, and the
                                    // resulting DOWNLOADED broadcast makes the cache receiver play
                                    // the track.
                                    if (audioCacheService != null)
                                        audioCacheService.download(audioItem.getUri(), false, true);
                                    else
                                    {
                                        Intent intent = new Intent(
                                            "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                        );
                                        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
                                        intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        case 12:
                            // Download
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                                {
                                    if (audioCacheService != null)
                                        audioCacheService.download(audioItem.getUri(), false, false);
                                    else
                                    {
                                        Intent intent = new Intent(
                                            "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                        );
                                        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
                                        intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancel download
                            if (playlist != null && audioCacheService != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                    audioCacheService.cancelDownload(audioItem.getUri());
                            }
                            break;
                        // Stream (14) and play (15) both start the track through playTrack.
                        case 14:
                            playTrack(position);
                            break;
                        case 15:
                            playTrack(position);
                            break;
                        case 16:
                            // Pause and stop act only on the row the service is playing in this
                            // playlist; other rows do nothing.
                            if (audioService != null && playlist != null)
                            {
                                boolean isThisPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                                if (isThisPlaylist && playlist.isCurrentIndex(position))
                                {
                                    audioService.reset();
                                    audioService.setAutoStart(true);
                                    Intent pause = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                    );
                                    startService(pause);
                                }
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null)
                            {
                                boolean isThisPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                                if (isThisPlaylist && playlist.isCurrentIndex(position))
                                {
                                    audioService.reset();
                                    audioService.setAutoStart(true);
                                    Intent stop = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                    );
                                    startService(stop);
                                }
                            }
                            break;
                        case 18:
                            // Rewind
                            if (audioService != null && playlist != null)
                            {
                                boolean isThisPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean done = false;
                                // On the playing row the service also seeks to 0; on any other row
                                // only the stored resume point is cleared, which needs the cache
                                // service. The rows are redrawn only if something changed.
                                if (isThisPlaylist && playlist.isCurrentIndex(position))
                                {
                                    done = true;
                                    audioService.reset();
                                    audioService.setAutoStart(true);
                                    audioService.seekTo(0);

                                    if (audioCacheService != null)
                                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                }
                                else if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                    done = true;
                                }
                                if (done)
                                {
                                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        case 19:
                            // Delete
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    // The cache's DELETED broadcast then shows the deleted-file
                                    // toast, since the track is in this playlist.
                                    if (audioCacheService != null)
                                        audioCacheService.deleteItem(audioItem.getUri());
                                    else
                                    {
                                        Intent intent = new Intent(
                                            "com.lanrera.murottal30juz.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                        );
                                        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                else
                    retval = super.onContextItemSelected(item);
                break;
            default:
                retval = super.onContextItemSelected(item);
                break;
        }
        return retval;
    }

    /**
     * Sets up the theme, action bar, background and list, and restores the saved track-info and
     * refresh state. It then gets the playlist, either from the playlist manager when the track
     * arrays are expandable or built directly from them. If the manager is already busy, only the
     * refresh state is set here and the playlist arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        if (themeId == -1)
            themeId = UiHelper.getThemeId(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            UiHelper.setupActionBar(
                actionBar,
                false,
                trackingHelper.getIconId(this, "list")
            );
            UiHelper.applyTheme(this, actionBar, themeId);
        }

        ListView list = getListView();
        registerForContextMenu(list);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(
                backgroundImage,
                getResources(),
                R.drawable.podcast12513_background_image
            );
        }

        View background = findViewById(R.id.background_frosting);
        if (background != null)
        {
            background.setBackgroundColor(2134061875);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in flight or a dialog on screen at recreation both count as pending, which
            // makes the load below use a max age of 0.
            trackInfoPending = pendingItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;
        needsInitialSeek = false;
        // A new load starts only when the manager isn't already busy; otherwise
        // PlaylistManagerReceiver applies the result when its broadcast arrives.
        if (!Podcast12513_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Podcast12513_track_types,
                R.array.Podcast12513_track_files
            );
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 while track info is pending or shown, otherwise 86400000 ms, which is one day.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // Not expandable: the playlist is built straight from the four track arrays and
                // shown at once.
                playlist = new PlaylistBuilder(this)
                    .setName("Podcast12513/podcast_playlist_477679_495624_12513")
                    .setTrackResources
                        (
                            this,
                            R.array.Podcast12513_track_files,
                            R.array.Podcast12513_track_titles,
                            R.array.Podcast12513_track_descriptions,
                            R.array.Podcast12513_track_types
                        )
                    .setAdvanceMode(AdvanceMode.MANUAL)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setEpisodeClass("com.lanrera.murottal30juz.Podcast12513_Episode")
                    .build();

                refreshListAdapter(list);
            }
        }
        else
        {
            // After recreation these values come from the saved state; only a fresh start works
            // them out again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast12513_track_types,
                    R.array.Podcast12513_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is still running gets its spinner back.
            if (Podcast12513_PlaylistManager.isExpanding(this))
                showRefreshIndicator();
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.attachToLayout(this, (LinearLayout)findViewById(R.id.contentLayout));

        ThemeHelper.apply(this);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Builds the menu for one row. Each entry's group id is the action onContextItemSelected runs,
     * and its item id is the list row. Without a bound cache service only share and track info
     * appear. Remote downloadable files not yet cached get download, cancel, stream and player
     * entries. Other files get play, the player entries and delete.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                    final View view,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AudioItem item;
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo =
            (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The menu position is the list row; add the offset to get the
        // playlist index.
        int index = positionOffset + adapterContextMenuInfo.position;

        // A row outside the playlist gets no header and no entries.
        if (playlist != null && playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null)
            {
                // True when the row is the current track of the playlist the service holds.
                boolean isCurrentFile = audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index);
                // Offer downloading only for remote files that aren't cached yet
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasFile(item.getUri()))
                {
                    CacheStatus status;
                    String uri;
                    if (downloadEnabled)
                    {
                        boolean enableMenu = false;
                        uri = item.getUri();
                        if (audioCacheService != null)
                        {
                            status = audioCacheService.getStatus(uri);
                            // Download is offered only when the URI is queued, downloading,
                            // downloaded or playing in none of these cases; a QUEUED file, for
                            // example, shows neither download entry.
                            enableMenu = status != CacheStatus.QUEUED &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING;
                        }
                        if (enableMenu)
                        {
                            // Show download and play only for non-streaming files
                            if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING)
                                menu.add(11, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancel = false;
                    uri = item.getUri();
                    if (audioCacheService != null)
                    {
                        status = audioCacheService.getStatus(uri);
                        // Cancel appears only while DOWNLOADING, so a QUEUED file can't be
                        // cancelled from here.
                        canCancel = status == CacheStatus.DOWNLOADING;
                    }
                    if (canCancel)
                        menu.add(13, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_cancel_download);
                    boolean enableStream = false;
                    uri = item.getUri();
                    if (audioCacheService != null)
                    {
                        status = audioCacheService.getStatus(uri);
                        // Stream is offered unless the file is streaming, downloading, downloaded
                        // or playing, so a QUEUED file still shows it.
                        enableStream = status != CacheStatus.STREAMING &&
                            status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED &&
                            status != CacheStatus.PLAYING;
                    }
                    if (enableStream)
                        menu.add(14, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_stream);

                    if (isCurrentFile && audioService.isPlaying())
                    {
                        menu.add(
                            16,
                            adapterContextMenuInfo.position,
                            0,
                            R.string.audio_context_menu_pause
                        );
                    }
                    if (isCurrentFile && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(
                            17,
                            adapterContextMenuInfo.position,
                            0,
                            R.string.audio_context_menu_stop
                        );
                        // Rewind needs a position past 0; a paused track at 0 shows only stop.
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(
                                18,
                                adapterContextMenuInfo.position,
                                0,
                                R.string.audio_context_menu_rewind
                            );
                        }
                    }
                    else if (audioCacheService.getProgress(item.getUri()) > 0)
                    {
                        // A row that isn't playing offers rewind when the cache stores a resume
                        // point above 0 for it.
                        menu.add(
                            18,
                            adapterContextMenuInfo.position,
                            0,
                            R.string.audio_context_menu_rewind
                        );
                    }
                }
                else
                {
                    PlayerState state = playlist.getPlayerState();
                    // The state comes from the playlist, not the service; play is hidden only on
                    // the current row while it is Playing.
                    if (!isCurrentFile || state != PlayerState.Playing)
                    {
                        menu.add(
                            15,
                            adapterContextMenuInfo.position,
                            0,
                            R.string.audio_context_menu_play
                        );
                    }
                    if (isCurrentFile)
                    {
                        // Pause appears while Playing or Preparing, and stop in any state except
                        // Stopped.
                        if (state == PlayerState.Playing || state == PlayerState.Preparing)
                        {
                            menu.add(
                                16,
                                adapterContextMenuInfo.position,
                                0,
                                R.string.audio_context_menu_pause
                            );
                        }
                        if (state != PlayerState.Stopped)
                        {
                            menu.add(
                                17,
                                adapterContextMenuInfo.position,
                                0,
                                R.string.audio_context_menu_stop
                            );
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(
                                18,
                                adapterContextMenuInfo.position,
                                0,
                                R.string.audio_context_menu_rewind
                            );
                        }
                    }
                    else if (audioCacheService.getProgress(item.getUri()) > 0)
                    {
                        menu.add(
                            18,
                            adapterContextMenuInfo.position,
                            0,
                            R.string.audio_context_menu_rewind
                        );
                    }
                    // Delete is offered only when the cache holds the file.
                    if (item != null && audioCacheService.hasFile(item.getUri()))
                    {
                        menu.add(
                            19,
                            adapterContextMenuInfo.position,
                            0,
                            R.string.audio_context_menu_delete
                        );
                    }
                }
            }//if audioCacheservice
            if (shareMenuEnabled)
            {
                menu.add(
                    4,
                    adapterContextMenuInfo.position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
            // Track info, which onContextItemSelected handles as group 6.
            menu.add(6, adapterContextMenuInfo.position, 0, R.string.track_info_dialog_title);
        }
    }

    /**
     * Creates the about dialog (0), the track-info dialog (2) and the progress dialog (3).
     * onPrepareDialog fills in dialog 2 and starts the lookup for dialog 3 each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog retval = null;

        switch (id)
        {
            case 0:
                retval = DialogFactory.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in infoDialogView because onPrepareDialog and onSaveInstanceState read its
                // child views later.
                infoDialogView = factory.inflate(
                    R.layout.audio_track_info,
                    null
                );
                retval =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(
                            android.R.string.ok,
                            new InfoOkListener(this)
                        )
                        .setOnCancelListener(new InfoCancelListener(this))
                        .create();
                break;
            case 3:
                // Indeterminate, since the lookup reports no progress; cancelling it stops the
                // task through ProgressCancelListener.
                ProgressDialog progress = new ProgressDialog(this);
                retval = progress;
                progress.setMessage(
                    getString(R.string.getting_track_info)
                );
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return retval;
    }

    /**
     * Inflates the options menu, removes share and refresh when they are turned off, and shows a
     * spinner that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider shareActionProvider =
                    (ShareActionProvider)item.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share text is built now, when the menu is created, not when the action
                    // is tapped.
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        UiHelper.addCommonMenuItems(inflater, menu, true);
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A request made while refreshMenuItem was still null is shown now.
            if (refreshPending)
                showRefreshIndicator();
        }
        else
        {
            // With the item null, later show and hide calls don't touch the removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a metadata task that is still running and drops the service and image references;
     * the services are unbound and the receivers removed in onStop.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onActivityDestroyed(this);

        super.onDestroy();
        AudioService service = audioService;
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            // Both drawables are cleared so that the view no longer refers to the loaded
            // background image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped track. The playlist is passed through the manager's
     * shared slot and the index as TRACK_INDEX.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Add the offset to the list row to get the playlist index
        int adjusted = positionOffset + position;

        if (adjusted >= 0)
        {
            // Launch the episodes screen
            Intent intent = new Intent(this, Podcast12513_Episode.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task instead of
            // stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", adjusted);
            Podcast12513_PlaylistManager.setCurrentPlaylist(playlist);
            EpisodeLaunchRunnable runnable = new EpisodeLaunchRunnable(this, intent);
            ActivityHooks.runWhenReady(this, runnable);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles this screen's menu ids and returns true for them; any id left false goes to
     * UiHelper's common items and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stop = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stop);
                }
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                break;
            // The shuffle ids are left to the common handler and the superclass.
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleOn = ShuffleMode.SHUFFLE;
                retval = false;
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleOff = ShuffleMode.SEQUENTIAL;
                retval = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat ids change the mode without a toast and need a playlist; without one
                // they fall through.
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    retval = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    retval = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    retval = false;
                break;
            case R.id.goto_current_track:
                // The same test that onPrepareOptionsMenu uses to show this item.
                boolean playAny = false;
                if (playlist != null && audioService != null)
                    playAny = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = -1;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                if (playAny && index != -1)
                {
                    Intent player =
                        new Intent(this, Podcast12513_Episode.class);
                    player.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    player.putExtra("TRACK_INDEX", index);
                    Podcast12513_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(player);
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                    )
                        .show();
                }
                break;
            default:
                retval = false;
                break;
        }

        return retval || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onActivityPaused(this);
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs each time dialog 2 or 3 is shown. For 2 it copies the info fields into the view and
     * hides each row whose value is empty. For 3 it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;
        View line;


        if (id == 2)
        {
            // Filled only while showingTrackInfo is true, which PlaylistRunnable sets before
            // showing the dialog.
            if (showingTrackInfo && infoDialogView != null)
            {
                textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (infoTitle != null && infoTitle.length() > 0)
                        textView.setText(infoTitle);
                    else
                    {
                        // Show that it's blank since a user could miss it
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                heading = infoDialogView.findViewById(R.id.artist_heading);
                line = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the entire record to avoid clutter on the screen
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album
                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView)infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the entire record to avoid clutter on the screen
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year
                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView)infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the entire record to avoid clutter on the screen
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast
                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the entire record to avoid clutter on the screen
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                heading = infoDialogView.findViewById(R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView)infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scroller = (ScrollView)
                            infoDialogView.findViewById(R.id.scrollview);
                        if (scroller != null)
                        {
                            final ScrollView finalScroller = scroller;
                            // Posted to the view, so the scroll runs after the dialog has laid out
                            // its text.
                            finalScroller.post(new ScrollToTopRunnable(this, finalScroller));
                        }
                    }
                }
                else
                {
                    // Hide the entire record to avoid clutter on the screen
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingItem;
            if (item != null)
            {
                // Streams are queried by URL; other items are read from the
                // assets or from their location.
                boolean isStream = item.getTrackType().isLiveStream();
                if (isStream)
                {
                    if (isNewHtml(item.getUri()))
                    {
                        pendingItem = item;
                        StreamCallback streamCallback = new StreamCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamCallback);
                        // Kept so that onDestroy and the progress dialog's cancel can stop it.
                        pendingTask = fetchTask;

                        fetchTask.execute(new String[]{item.getUri()});
                    }
                    else
                    {
                        // We've seen this before, so skip it
                        onMetadataReady(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;


                    TrackLoadCallback callback = new TrackLoadCallback(this, item);


                    if (item.isLocalFile())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try
                        {
                            // Local files are bundled assets, opened under the playlist's folder
                            // when it has one; for example, folder "audio" and URI "a.mp3" open
                            // "audio/a.mp3".
                            String filename = item.getUri();
                            String folder = playlist.getFolder();
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException e)
                        {
                            // A missing asset still leads to the info dialog, filled from the
                            // playlist item through ErrorRunnable.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new ErrorRunnable(this, item));
                        }

                    }
                    else
                    {
                        // Remote files are read from their URI by the task.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{ item.getUri() });
                    }
                }
            }
            else
            {
                // Nothing to look up, so give up with an error message.
                if (handler != null)
                    handler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // "Go to current track" is visible only when the service holds this playlist and the
        // playlist has a current index, the same test onOptionsItemSelected makes.
        MenuItem goto_current = menu.findItem(R.id.goto_current_track);
        if (goto_current != null)
        {
            boolean playAny = false;
            if (playlist != null && audioService != null)
                playAny = playlist.isSamePlaylist(audioService.getPlaylist());
            int index = -1;
            if (playlist != null)
                index = playlist.getCurrentIndex();
            if (playAny && index != -1)
                goto_current.setVisible(true);
            else
                goto_current.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is brought up to date according to the status the manager last
        // recorded: EXPANDED starts another expansion, SAVED loads the saved file, and any other
        // status leaves it as it is.
        if (playlistExpandable)
        {
            ActivityHooks.onActivityRestart();
            PlaylistStatus status = Podcast12513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000;    // 24 hours
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The scroll state restored in onRestoreInstanceState is applied once and then dropped.
        if (listState != null)
        {
            ListView view = getListView();
            view.onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // Saves the list scroll state and everything onCreate restores: the track-info fields and
        // flags, the pending item, the failed stream URI, the refresh flags and the status text.
        super.onSaveInstanceState(savedInstanceState);
        ListView view = getListView();
        listState = view.onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the view only while the dialog is up; otherwise the key
        // is left out and onCreate reads 0.
        if (showingTrackInfo && infoDialogView != null)
        {
            View control = infoDialogView.findViewById(R.id.scrollview);
            if (control != null)
            {
                infoScrollY = control.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds both services and registers the four receivers, each only if not already bound or
        // registered. onStop undoes all of it, so these broadcasts reach the screen only between
        // onStart and onStop.
        super.onStart();
        ActivityHooks.onActivityStarted(this);

        UiHelper.updateActionBar(getSupportActionBar(), themeId);
        // onStop drops the seek bar; the service receiver moves it while it is set.
        seekBar = (SeekBar)findViewById(R.id.seekbar);


        streamType = PodcastPreferences.getDefaultPlayMode(this);
        bindPlayerService();

        // Connect to AudioCacheService
        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
            // CANCELLED is received, but the cache receiver has no branch for it.
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast12513$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, filter);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are received but match no branch in the
            // service receiver.
            filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast12513$AudioServiceReceiver(this);
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast12513$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast12513$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart. It saves an expandable playlist, cancels the info loader, unbinds both
        // services, detaches the cache service from the adapter, unregisters the receivers, and
        // drops the views the receivers write to.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving
        // or expanding it.
        if (playlistExpandable && !Podcast12513_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Unbinds even while a bind is pending, since bindService has already been called; the
        // flags are cleared so that onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null)
            adapter.setPlaylistListener(null);

        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Hides the spinner and drops any deferred request; onRestart may start a new expansion.
        hideRefreshIndicator();
        ActivityHooks.onActivityStopped(this);

    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

    /**
     * Keeps the bound AudioService in the screen's field and clears the pending bind.
     */
    static final class AudioServiceConnection implements ServiceConnection
    {
        private final Podcast12513 activity;

        AudioServiceConnection(final Podcast12513 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // Runs on the main thread. Nothing is sent to the service here, so a playlist reaches
            // it only through later calls such as playTrack or syncServicePlaylist.
            activity.audioService = ((AudioService.AudioServiceBinder)binder).getService();
            activity.serviceBound = true;
            activity.bindPending = false;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Losing the connection clears both flags, so the next bindPlayerService call binds
            // again.
            activity.audioService = null;
            activity.serviceBound = false;
            activity.bindPending = false;
        }
    }

    /**
     * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
     * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
     */
    static final class AudioCacheConnection implements ServiceConnection
    {
        private final Podcast12513 activity;

        AudioCacheConnection(final Podcast12513 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            activity.audioCacheService = ((ServiceBinder)binder).getService();
            activity.audioCacheBound = true;
            activity.audioCacheBinding = false;
            PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
            if (adapter != null)
                adapter.setPlaylistListener(activity.audioCacheService);
            activity.audioCacheService.queueLoad("Podcast12513_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            activity.audioCacheService = null;
            activity.audioCacheBound = false;
            activity.audioCacheBinding = false;
        }
    }

    /** The progress timer's tick: redraws the rows through the screen's update runnable. */
    static final class PlaylistLoadCallback implements Runnable
    {
        private final Podcast12513 activity;

        PlaylistLoadCallback(final Podcast12513 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.updateRunnable.run();
        }
    }

    /** Redraws the rows, so their overlays follow the cache and the player. */
    static final class UpdateRunnable implements Runnable
    {
        private final Podcast12513 activity;

        UpdateRunnable(final Podcast12513 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
     * closes the progress dialog and shows the track-info dialog.
     */
    static final class PlaylistRunnable implements Runnable
    {
        private final Podcast12513 activity;
        private final AudioItem item;
        private final StreamMetadata metadata;

        PlaylistRunnable(final Podcast12513 activity, final AudioItem item, final StreamMetadata metadata)
        {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run()
        {
            activity.applyTrackMetadata(item, metadata);
            // removeDialog rather than dismiss, so the progress dialog is created afresh for the
            // next lookup.
            activity.removeDialog(3);
            // Set before showDialog(2), because onPrepareDialog fills in the view only while this
            // is true.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Hears the stream server's metadata. A stream whose page could not be read is remembered in
     * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
     */
    static final class StreamCallback implements MetadataTaskListener<StreamMetadata>
    {
        private final Podcast12513 activity;
        private final AudioItem item;

        StreamCallback(final Podcast12513 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(final StreamMetadata metadata)
        {
            activity.onMetadataReady(item, metadata);
        }

        @Override
        public void onMetadataFailed()
        {
            activity.lastHtml = item.getUri();
            activity.onMetadataReady(item, StreamMetadata.empty());
        }

        /**
         * A cancelled fetch reports nothing here; both places that cancel it have already cleared
         * the pending fields.
         */
        @Override
        public void onMetadataCancelled()
        {
        }
    }

    /**
     * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
     * own title and description where the tags have none.
     */
    static final class TrackLoadCallback implements MetadataTaskListener<AudioItem>
    {
        private final Podcast12513 activity;
        private final AudioItem item;

        TrackLoadCallback(final Podcast12513 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(final AudioItem tags)
        {
            if (tags.title == null || tags.title.length() == 0)
                tags.title = item.getTitle();
            if (tags.description == null || tags.description.length() == 0)
                tags.description = item.getDescription();
            activity.onMetadataReady(tags, StreamMetadata.empty());
        }

        @Override
        public void onMetadataFailed()
        {
            // Cleared here, as onMetadataReady does on success, before the error dialog is posted.
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.handler.post(new ErrorRunnable(activity, item));
        }

        @Override
        public void onMetadataCancelled()
        {
        }
    }

    /**
     * Started when this screen's cache file has loaded: resumes a track-info lookup that was
     * pending when the screen was recreated, by showing the progress dialog that starts it.
     */
    static final class TrackInfoLoader extends AsyncTask<Void, Void, Void>
    {
        private final Podcast12513 activity;

        TrackInfoLoader(final Podcast12513 activity)
        {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            // No work happens here; the task exists so that onPostExecute runs on the main thread
            // afterwards.
            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            activity.infoTask = null;
            // Restarts only a lookup that has no task running and no dialog on screen. For
            // example, a screen recreated mid-lookup restores pendingItem but not pendingTask, so
            // showDialog(3) starts the fetch again.
            if (activity.pendingItem != null && activity.pendingTask == null && !activity.showingTrackInfo)
                activity.showDialog(3);
        }
    }

    /** A track's tags could not be read: its info shows what the playlist knows of it. */
    static final class ErrorRunnable implements Runnable
    {
        private final Podcast12513 activity;
        private final AudioItem item;

        ErrorRunnable(final Podcast12513 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            // Takes the same steps as a successful lookup with empty metadata, so the dialog shows
            // the item's own fields.
            new PlaylistRunnable(activity, item, StreamMetadata.empty()).run();
        }
    }

    /** There was no track to look up: closes the progress dialog and says so. */
    static final class NoTrackRunnable implements Runnable
    {
        private final Podcast12513 activity;

        NoTrackRunnable(final Podcast12513 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Puts the track-info text at its saved scroll position, the top unless one was restored. */
    static final class ScrollToTopRunnable implements Runnable
    {
        private final Podcast12513 activity;
        private final ScrollView scroller;

        ScrollToTopRunnable(final Podcast12513 activity, final ScrollView scroller)
        {
            this.activity = activity;
            this.scroller = scroller;
        }

        @Override
        public void run()
        {
            scroller.scrollTo(0, activity.infoScrollY);
            activity.infoScrollY = 0;
        }
    }

    /**
     * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
     * info gets a dialog made and filled afresh.
     */
    static final class InfoOkListener implements DialogInterface.OnClickListener
    {
        private final Podcast12513 activity;

        InfoOkListener(final Podcast12513 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
            activity.showingTrackInfo = false;
            activity.removeDialog(2);
        }
    }

    /** The track-info dialog was cancelled: it is dropped, as its OK button does. */
    static final class InfoCancelListener implements DialogInterface.OnCancelListener
    {
        private final Podcast12513 activity;

        InfoCancelListener(final Podcast12513 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog)
        {
            activity.showingTrackInfo = false;
            activity.removeDialog(2);
        }
    }

    /** The progress dialog was cancelled: the pending metadata lookup is dropped. */
    static final class ProgressCancelListener implements DialogInterface.OnCancelListener
    {
        private final Podcast12513 activity;

        ProgressCancelListener(final Podcast12513 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog)
        {
            // cancel(true) may interrupt the running task; its cancelled callback does nothing, so
            // clearing the fields here is what ends the lookup.
            if (activity.pendingTask != null)
                activity.pendingTask.cancel(true);
            activity.pendingTask = null;
            activity.pendingItem = null;
        }
    }
}
