/*
 * Runs a list screen for one podcast's tracks. It builds or loads the playlist, shows it through a
 * PlaylistAdapter, and drives the bound AudioService and AudioCacheService from buttons, the
 * options menu and a per-row context menu. Between onStart and onStop it binds both services and
 * registers four receivers that write service broadcasts back into its fields; onStop undoes each
 * of these. An expandable playlist goes through Podcast12517_PlaylistManager, whose static current
 * playlist is where loads, expansion, saving and the episode screen hand lists over. Track info
 * uses two dialogs: the progress dialog 3, whose preparation starts a metadata task, and dialog 2,
 * filled from the trackInfo fields that the task's callback sets.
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
 * Also receives the transport and indicator clicks through onClick. The separate receiver classes
 * and the static nested classes below read and write its package-private fields, so those fields
 * are the state they all share.
 */
public class Podcast12517 extends SherlockListActivity
implements
    View.OnClickListener
{

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private Podcast12517$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12517$AudioServiceReceiver audioServiceReceiver;
    private Podcast12517$PlaylistManagerReceiver playlistManagerReceiver;
    private Podcast12517$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not yet resolved; onCreate asks UiHelper once, and the id then supplies the theme
     * name used in share text.
     */
    int themeId = -1;
    private PlayMode sourceMode = PlayMode.STREAM;
    /**
     * One toast is reused for shuffle and repeat messages, so quick repeated taps update a single
     * toast instead of making a new one each time.
     */
    private Toast statusToast = null;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    /**
     * Set by AudioServiceConnection. serviceBindPending covers the gap between bindService and
     * that callback, so bindAudioService and playTrack do not bind a second time, and onStop
     * unbinds in either state.
     */
    boolean audioServiceConnected = false;
    private boolean serviceBindPending = false;
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    /**
     * audioCacheBound and audioCacheBinding play the same roles for the cache service, which
     * onStart binds and onStop unbinds.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    PlaylistListener playlistListener;
    /**
     * Feature switches for the context menu: groups 1 to 3 act only when their flag is set,
     * shareEnabled adds and handles group 4, and shareMenuEnabled keeps the share item in the
     * action bar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    boolean extraFeatureEnabled = false;
    /**
     * Static, so one value serves every instance; it gates the download entries of the context
     * menu.
     */
    private static boolean downloadEnabled = true;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Added to a row position to get the playlist index in the context menu and on row clicks; for
     * example, with offset 0, row 5 means track 5.
     */
    private int listOffset;
    /**
     * When set, populateList starts track 0 if the service is stopped, or paused on another list,
     * and then clears the flag.
     */
    boolean scrollToCurrent;
    /**
     * Each tick of the timer runs playlistRunnable through ProgressTimerListener and redraws the
     * rows.
     */
    private ProgressTimer timeTracker = new ProgressTimer(new ProgressTimerListener(this));
    /**
     * Whether the track resources are expanded through the playlist manager; it decides loading in
     * onCreate, reloading in onRestart and saving in onStop, and it is kept in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * shows it once refreshMenuItem has been found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The list's scroll state, saved in onSaveInstanceState, read in onRestoreInstanceState, and
     * applied once in onResume.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * The screen's playlist. It is null until one is built or delivered by
     * PlaylistManagerReceiver, which replaces it after each load or expansion, so most methods
     * check it before use.
     */
    Playlist playlist;
    /**
     * The last title text, saved as StatusText so a recreated screen shows it again.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * Package-private so AudioServiceReceiver can set the bar's range and progress.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    /**
     * Only the newest task is kept: startCacheLoadTask cancels the previous one, and onStop
     * cancels the current one and clears the field.
     */
    CacheLoadTask cacheLoadTask;
    /**
     * URI of the stream whose metadata fetch last failed. StreamInfoCallback writes it and
     * isNewTrackHtml reads it, so that stream is not fetched again; it is kept in the bundle under
     * LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * The inflated body of dialog 2; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is shown: TrackInfoRunnable sets it, and the dialog's OK and cancel
     * listeners clear it. onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The texts dialog 2 shows; setTrackInfo sets them, and they are saved across recreation so a
     * reopened dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A scroll offset restored from the bundle; ScrollRunnable applies it once and then sets it
     * back to 0.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. It is saved as GettingTrackInfo, so CacheLoadTask can
     * restart the lookup after recreation, and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, or null; it is cancelled from the progress dialog's cancel
     * listener and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Set and cleared by the two ServiceConnection classes below; both are null while unbound, so
     * callers check them before use.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    private int lastRotation = -1;
    /**
     * Created when the activity is constructed, on the main thread; the metadata callbacks post
     * dialog updates through it.
     */
    private final Handler handler = new Handler();
    /**
     * Redraws the list; the progress timer runs it through ProgressTimerListener.
     */
    Runnable playlistRunnable = new PlaylistRunnable(Podcast12517.this);

    /**
     * Builds the status line for a track in the form "title (artist, album, date) uri", dropping
     * the parts that are empty. For example, title "T", artist "A", no album and a year gives "T
     * (A, <date>) <uri>". With no title the uri stands alone, and a null track or missing uri
     * gives an empty string. A non-empty result is wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem track) {
        // Stays null for a null track, and the fallback below turns that into an empty string.
        String trackName = null;
        if (track != null) {
            trackName = track.getTitle();

            if (trackName != null && trackName.length() > 0) {
                String trackArtist = track.getArtist();
                String trackAlbum = track.getAlbum();
                String trackYear = track.getYear();

                boolean haveArtist =
                    (trackArtist != null && trackArtist.length() > 0);

                boolean haveAlbum =
                    (trackAlbum != null && trackAlbum.length() > 0);

                boolean haveYear =
                    (trackYear != null && trackYear.length() > 0);

                // The parenthesis opens only when artist, album or year has text, so a bare title
                // gets no empty brackets; for example, title "T" with only an album "B" and a year
                // gives "T (B, <date>)".
                if (haveArtist || haveAlbum || haveYear) {
                    trackName += " (";

                    if (haveArtist) {
                        trackName += trackArtist;

                        if (haveAlbum) {
                            trackName += ", " + trackAlbum;
                        }

                        if (haveYear) {
                            // The year text is parsed by DateParser and written as an abbreviated
                            // date for the device's locale by DateUtils.
                            trackName +=
                                ", " + DateUtils.formatDateTime(
                                    Podcast12517.this,
                                    DateParser.parse(trackYear).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                );
                        }
                    }

                    else if (haveAlbum) {
                        trackName += trackAlbum;
                        if (haveYear) {
                            trackName += ", " + DateUtils.formatDateTime(
                                Podcast12517.this,
                                DateParser.parse(trackYear).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    }

                    else if (haveYear) {
                        trackName += DateUtils.formatDateTime(
                            Podcast12517.this,
                            DateParser.parse(trackYear).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                        );
                    }

                    trackName += ")";
                }

                // The text is non-empty here because the title was, so a space always separates it
                // from the URI that follows.
                if (trackName.length() > 0) {
                    trackName += " ";
                }

                trackName += track.getUri();
            }

            else {
                trackName = track.getUri();

                if (trackName == null || trackName.length() <= 0) {
                    trackName = "";
                }
                else {
                    trackName = track.getUri();
                }
            }
        }

        if (trackName == null) {
            trackName = "";
        }

        // An empty result stays empty instead of being wrapped, so callers can put their own text
        // in its place, as the share paths do with the theme name.
        String statusTxt =
            trackName.length() == 0 ? trackName : getString(
                R.string.listening_to,
                trackName
            );

        return statusTxt;
    }


    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index names an item,
     * the item is not a live stream, and, for a ringtone, the device has a phone. Each failed
     * check shows its own toast. When all pass, the item, the playlist folder and the type go to
     * SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                else {
                    item = null;
                }

                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(
                            Podcast12517.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();
                    }

                    else {
                        TelephonyManager telephonyManager =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                        // A missing TelephonyManager counts as having a phone. Only
                        // PHONE_TYPE_NONE blocks the ringtone type; notification and alarm sounds
                        // still go through on such a device.
                        boolean hasPhone =
                            !(telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                Podcast12517.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }

                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }

                else {
                    Toast.makeText(
                        Podcast12517.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }

            else {
                Toast.makeText(
                    Podcast12517.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }

        else {
            Toast.makeText(
                Podcast12517.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }


    /**
     * Asks Podcast12517_PlaylistManager to load the saved JSON playlist, passing the given age as
     * MAX_AGE_MILLISECS; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
            new Intent(
                "com.lanrera.murottal30juz.Podcast12517.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast12517_PlaylistManager.class
            );

        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12517_playlist.json");
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    /**
     * Creates the adapter on the first call; later calls only give it the current playlist and the
     * cache listener. It then restores the saved scroll and may start the first track. A null
     * listView does nothing.
     */
    void populateList(ListView listView) {
        if (listView != null) {
            // The new adapter gets whatever cache service is bound now; if that is still null,
            // AudioCacheConnection passes the service to the adapter when it binds.
            if (getListAdapter() == null) {
                setListAdapter(
                    new PlaylistAdapter(
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast12517
                    )
                );
            }

            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        playlistAdapter.setPlaylistListener(audioCacheService);
                    }
                }
            }

            // Restore the scroll position saved by savePlayerState()
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                // The defaults of 0 put the list at its top on first run; a saved 12 and -30 put
                // row 12 thirty pixels above the list's top edge.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (scrollToCurrent && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so a stopped service always starts track 0, while a
                // paused one does so only when it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                scrollToCurrent = false;
            }
        }
    }


    /**
     * Clears the task and the pending item first, so neither CacheLoadTask nor onSaveInstanceState
     * carries a finished lookup forward, then posts TrackInfoRunnable to fill and show dialog 2
     * from the handler.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new TrackInfoRunnable(this, item, metadata));
        }
    }


    /**
     * Fills the fields that onPrepareDialog reads for dialog 2. Metadata is compared by reference
     * with StreamMetadata.empty(). Real metadata puts the song title under the item title after a
     * blank line, e.g. "Item", separator, separator, "Song", and adds a five-line listener
     * summary. Artist, album and year come from the item; a section without one is hidden.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getCurrentSong().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getCurrentSong();
            }

            else {
                trackInfoTitle = item.getTitle();
            }

            trackInfoShoutcast =
                new StringBuilder()
                    .append(
                        metadata.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)
                    )
                    .append(lineSeparator)
                    .append(
                        getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())
                        )
                    )
                    .append(lineSeparator)
                    .append(
                        getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())
                        )
                    )
                    .append(lineSeparator)
                    .append(
                        getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())
                        )
                    )
                    .append(lineSeparator)
                    .append(
                        getString(
                            R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())
                        )
                    )
                    .toString();
        }

        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        trackInfoArtist = item.getArtist();
        trackInfoAlbum = item.getAlbum();
        trackInfoYear = item.getYear();
        trackInfoDescription = item.getDescription();
    }


    /**
     * Applies the mode to the bound service and to the playlist, then stores its enum name under
     * REPEAT_MODE in the "com.lanrera.murottal30juz.SoundBoardActivity" preferences file. A null
     * or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences p =
            getSharedPreferences(
                "com.lanrera.murottal30juz.SoundBoardActivity",
                MODE_PRIVATE
            );

        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                // Stored by enum name, which the repeat indicator's click handler reads back
                // through RepeatMode.valueOf, with OFF as the default.
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused, as in onClick's shuffle
            // handler.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }


    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps that URI to; an unbound service or an empty URI gives false without touching
     * the file system.
     */
    boolean isDownloaded(String uri) {
        return audioCacheService != null
            && uri != null
            && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }


    /**
     * False for a null URI or for the stream whose fetch last failed; for example, after a failure
     * for URI U, isNewTrackHtml(U) stays false until another failure replaces lastHtml, so dialog
     * 3 shows U's info without fetching.
     */
    boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }


    /**
     * Marks the index as current in the screen's playlist, gives the list to the service, and
     * starts it on that track, resuming from the cache's saved progress when there is one; a bind
     * follows if none is connected. getListAdapter must already be set, as populateList does. With
     * no service bound, only the playlist index changes.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter at the same index, so adapter rows and playlist
        // indexes are taken to match.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.reset();
            audioService.setAutoStart(true);

            Intent intent =
                new Intent(
                    audioService.getPlayAction(),
                    null,
                    Podcast12517.this,
                    audioService.getClass()
                );

            intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);

            // Resume from the saved position of this item, if there is one
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.getUri());
                // Only a progress of 0 or more is sent as SEEK_TO; for example, 45000 resumes at
                // that position, while -1 sends no seek extra.
                if (seekTo >= 0) {
                    intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // Binds with the same PLAY intent. Setting serviceBindPending first keeps
            // bindAudioService from binding again until AudioServiceConnection reports.
            if (!audioServiceConnected) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Gives the service newPlaylist while keeping its place. When the service's list is the same
     * playlist but not the screen's own instance, the track it is on is found in newPlaylist, and
     * its player state is copied across. A service holding a different playlist returns before
     * setPlaylist, so it keeps its list.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.reset();

                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newIndex = currentPlaylist.getCurrentIndex();

                    // The service's own index is kept when the item there is the item being
                    // played. When it is -1 or points at another item, the playing item is
                    // searched for in newPlaylist, first as an item and then by URI; for example,
                    // if the service's index 4 holds Y while X plays, and X is at 6 in
                    // newPlaylist, newIndex becomes 6.
                    if (newIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();

                        if (currentTrackItem != null) {
                            newIndex = newPlaylist.indexOfItem(currentTrackItem);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentTrackItem.getUri());
                            }
                        }

                        else {
                            newIndex = -1;
                        }
                    }

                    // An index that is not valid in newPlaylist, including -1 when the track was
                    // not found, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.setPlayerState(audioService.getPlayerState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.reset();
        }
    }


    /**
     * Stores the text in statusText even when no title view exists, so it is still saved in the
     * bundle; the view is looked up once and reused until playTrack or onStop drops it.
     */
    void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM, as the context menu's groups 1 to 3 do.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }


    /**
     * Builds a playlist with the screen's name, manual advance, the current shuffle mode and
     * repeat off, and with no track resources set. It then asks the manager to fill that playlist
     * from the four resource arrays and save it to the JSON file. PlaylistManagerReceiver takes up
     * the result on PLAYLIST_EXPANDED.
     */
    final void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.lanrera.murottal30juz.Podcast12517.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast12517_PlaylistManager.class
            );

        Playlist newPlaylist =
            new PlaylistBuilder(this)
                .setName("Podcast12517/podcast_playlist_477679_495624_12517")
                .setAdvanceMode(AdvanceMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeClass("com.lanrera.murottal30juz.Podcast12517_Episode")
                .build();

        if (newPlaylist != null) {
            // Published before the EXPAND request goes out; the receiver later reads the manager's
            // static slot back.
            Podcast12517_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12517_track_files);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12517_track_titles);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12517_track_descriptions);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12517_track_types);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12517_playlist.json");
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Shows the spinner now, or marks it as pending until the options menu exists.
            showRefreshProgress();
        }

        else {
            Toast.makeText(
                Podcast12517.this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG
            ).show();

            // When no playlist could be built, the list is redrawn with the playlist the screen
            // already had.
            populateList(getListView());
        }
    }


    /**
     * Prefers the screen's playlist, then the bound service, then SEQUENTIAL; for example, with
     * neither a playlist nor a service it returns SEQUENTIAL.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            }

            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }

            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Stores the first visible row and its top offset, and the playlist's player-state name and
     * current index, in the activity's private preferences; populateList reads listIndex and
     * listTop back. Called from onPause and before a refresh.
     */
    private void savePlayerState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // With no rows laid out there is no first child, and the offset is 0.
        int listTop = firstChild == null ? 0 : firstChild.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null) {
                    // The player state is stored by enum name and the current index as an int, the
                    // value the rest of this class treats as -1 when no track is current.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }


    /**
     * True only with a bound service whose list isSamePlaylist reports as the screen's. The
     * receivers and the prev and next buttons use it to choose between commanding the service and
     * only moving the screen's own index.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Takes the share text from what the service is playing while it is active. Otherwise it uses
     * describeTrack on the playlist's current track. If neither gives text, it uses listening_to
     * with the theme name. For example, an active service naming "N" at URI U gives
     * listening_to("N") followed by a space and U.
     */
    private Intent createShareIntent() {
        String statusTxt = "";

        if (audioService != null && audioService.isActive()) {
            String nowPlaying = audioService.getCurrentName();

            // A name equal to the no_track string is left out, so only the URI is shared then.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                statusTxt = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (statusTxt.length() > 0) {
                    statusTxt += " ";
                }

                statusTxt += currentItem.getUri();
            }
        }

        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            statusTxt = describeTrack(playlist.getCurrentItem());
        }

        String shareText =
            statusTxt.length() == 0
                ? getString(R.string.listening_to, UiHelper.getThemeName(this, themeId))
                : statusTxt;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }


    /**
     * Looks time_current up once and reuses it; in a layout without that view the call does
     * nothing.
     */
    void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }


    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // The refresh item's icon is replaced by an indeterminate progress layout until
            // hideRefreshProgress clears it.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }

        else {
            // The menu isn't ready yet; show progress once it is
            progressPending = true;
        }
    }


    /**
     * Clears the pending flag even when there is no menu item, so a spinner requested earlier is
     * not shown later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }


    /**
     * Cancels any earlier run, so only the newest CacheLoadTask acts; AudioCacheServiceReceiver
     * calls this when this screen's cache file has loaded.
     */
    void startCacheLoadTask() {
        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
        }
        cacheLoadTask = new CacheLoadTask(this);
        if (cacheLoadTask != null) {
            cacheLoadTask.execute(new Void[0]);
        }
    }


    /**
     * Publishes the screen's playlist as the manager's current one and asks for it to be written
     * to the JSON file; the PLAYLIST_SAVED answer leads to no action in the receiver.
     */
    final void savePlaylist() {
        Intent intent =
            new Intent(
                "com.lanrera.murottal30juz.Podcast12517.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast12517_PlaylistManager.class
            );

        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12517_playlist.json");
        Podcast12517_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Binds with a START intent unless a connection exists or a bind is in flight, and
     * BIND_AUTO_CREATE creates the service if it is not running; the pending flag is set first, so
     * a second call before the callback does nothing.
     */
    final void bindAudioService() {
        if (!audioServiceConnected && !serviceBindPending) {
            serviceBindPending = true;

            Intent intent =
                new Intent(
                    "com.lanrera.murottal30juz.audio.action.START",
                    null,
                    this,
                    AudioService.class
                );

            intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed() {
        // ActivityHooks sees the back press before the superclass finishes the activity.
        ActivityHooks.onActivityBackPressed(Podcast12517.this);

        super.onBackPressed();
    }


    /**
     * Dispatches on the view id. Play always gives the screen's playlist to the service. Prev and
     * next reach the service only while it plays this playlist; otherwise they move the screen's
     * current index and redraw. Pause and stop go to any bound service, whatever list it holds.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.reset();

                    Intent intent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            Podcast12517.this,
                            audioService.getClass()
                        );

                    // Without a playlist the service is asked for track 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }

            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            Podcast12517.this,
                            audioService.getClass()
                        );
                    startService(startIntent);
                }
            }

            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            Podcast12517.this,
                            audioService.getClass()
                        );
                    startService(startIntent);
                }
            }

            else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent startIntent =
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Podcast12517.this,
                            audioService.getClass()
                        );
                    startService(startIntent);
                }

                else if (playlist != null) {
                    // Nothing plays here: only the screen's index moves, and the redraw shows the
                    // new current row.
                    playlist.moveToPrevious();

                    BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast toasty =
                        Toast.makeText(
                            Podcast12517.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toasty.show();
                }
            }

            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent startIntent =
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            Podcast12517.this,
                            audioService.getClass()
                        );
                    startService(startIntent);
                }

                else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);

                    BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast toasty =
                        Toast.makeText(
                            Podcast12517.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toasty.show();
                }
            }

            else if (viewId == R.id.indicator_shuffle_box) {
                ShuffleMode shuffleMode = getShuffleMode();
                ShuffleMode newMode;
                String shuffleStateMessage;

                // Only SEQUENTIAL turns shuffle on; any other value turns it off.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    newMode = ShuffleMode.SHUFFLE;
                    shuffleStateMessage =
                        getString(R.string.audio_shuffle_is_on);
                }

                else {
                    newMode = ShuffleMode.SEQUENTIAL;
                    shuffleStateMessage =
                        getString(R.string.audio_shuffle_is_off);
                }

                if (playlist != null) {
                    playlist.setShuffleMode(newMode);
                }

                // The service's list is changed as well while it plays this playlist, since it may
                // hold a separate instance of it.
                if (isPlayingPlaylist()) {
                    audioService.getPlaylist().setShuffleMode(newMode);
                }

                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                statusToast.setText(shuffleStateMessage);
                statusToast.show();
            }

            else if (viewId == R.id.indicator_repeat_box) {
                // The repeat indicator reads its state from preferences, not from the playlist,
                // and cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a stored name that is
                // not a RepeatMode makes valueOf throw.
                RepeatMode currentRepeatMode =
                    RepeatMode.valueOf(
                        getSharedPreferences(
                            "com.lanrera.murottal30juz.SoundBoardActivity",
                            MODE_PRIVATE
                        ).getString("REPEAT_MODE", RepeatMode.OFF.name())
                    );

                switch (currentRepeatMode) {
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
     * Reads back onCreateContextMenu's encoding: the group id picks the action, and the item id
     * holds the row position, to which listOffset is added. Each listed group counts as handled
     * even when its guard skips the action; other groups, and an item id of -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id != -1) {
            // For example, item id 3 with offset 0 acts on playlist index 3.
            int index = id + listOffset;

            // Group ids are those added in onCreateContextMenu()
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound, each
                // only while its feature flag is on.
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String statusTxt =
                                    describeTrack(selectedItem);
        
                                // A track with no title and no URI describes as empty, so the
                                // theme name is shared in its place.
                                if (statusTxt.length() == 0) {
                                    String appTitle =
                                        UiHelper.getThemeName(
                                            Podcast12517.this,
                                            themeId
                                        );
        
                                    statusTxt =
                                        getString(
                                            R.string.listening_to,
                                            appTitle
                                        );
                                }
        
                                shareIntent = new Intent(Intent.ACTION_SEND);
        
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusTxt);
                            }
        
                            else {
                                Toast toasty =
                                    Toast.makeText(
                                        Podcast12517.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toasty.show();
                            }
                        }
                        else {
                            Toast toasty =
                                Toast.makeText(
                                    Podcast12517.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toasty.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            selectedItem.getTrackType().isLiveStream();
                            // Stored so that preparing dialog 3 knows which track to look up;
                            // showDialog runs that preparation, which starts the fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        // Download entries act only on downloadable tracks that are not live
                        // streams; group 11 downloads and plays, group 12 only downloads.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    selectedItem.getUri(),
                                    false,
                                    true
                                );
                            }

                            else {
                                // Without a bound cache service the request goes out as a DOWNLOAD
                                // intent with AUTOPLAY true, which AudioCacheServiceReceiver turns
                                // into playback on DOWNLOADED or ALREADY_IN_CACHE.
                                Intent intent =
                                    new Intent(
                                        "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                intent.putExtra(
                                    "com.lanrera.murottal30juz.extra.FROM_URI",
                                    selectedItem.getUri()
                                );

                                intent.putExtra(
                                    "com.lanrera.murottal30juz.extra.AUTOPLAY",
                                    true
                                );

                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    selectedItem.getUri(),
                                    false,
                                    false
                                );
                            }

                            else {
                                Intent intent =
                                    new Intent(
                                        "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                intent.putExtra(
                                    "com.lanrera.murottal30juz.extra.FROM_URI",
                                    selectedItem.getUri()
                                );

                                // AUTOPLAY false, so the receiver starts nothing when this
                                // download completes.
                                intent.putExtra(
                                    "com.lanrera.murottal30juz.extra.AUTOPLAY",
                                    false
                                );

                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it
                    // here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    // Stream (14) and play (15) both start the track through playTrack.
                    playTrack(index);
                    handled = true;
                    break;

                case 15:
                    playTrack(index);
                    handled = true;
                    break;

                case 16:
                    // Pause (16), stop (17) and rewind (18) act on the service only when this row
                    // is the current track of the list the service is playing.
                    if (audioService != null && playlist != null) {
                        boolean playlistIsPlaying = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                playlistIsPlaying = true;
                            }
                        }

                        if (playlistIsPlaying) {
                            audioService.reset();
                            audioService.setAutoStart(true);

                            Intent intent =
                                new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Podcast12517.this,
                                    audioService.getClass()
                                );

                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistIsPlaying = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                playlistIsPlaying = true;
                            }
                        }

                        if (playlistIsPlaying) {
                            audioService.reset();
                            audioService.setAutoStart(true);

                            Intent intent =
                                new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Podcast12517.this,
                                    audioService.getClass()
                                );

                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        boolean playlistIsPlaying = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                playlistIsPlaying = true;
                            }
                        }

                        if (playlistIsPlaying) {
                            audioService.reset();
                            audioService.setAutoStart(true);
                            // Rewinding the playing track seeks to 0 and also clears its saved
                            // progress, so a later playTrack does not resume partway; for any
                            // other row only the saved progress is cleared.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    playlist.getItemUri(index),
                                    0
                                );
                            }

                            refreshList = true;
                        }

                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getItemUri(index),
                                0
                            );

                            refreshList = true;
                        }

                        if (refreshList) {
                            // Redrawn so the rows reflect the cleared progress.
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // A bound service deletes directly; otherwise a DELETE intent goes
                                // out. AudioCacheServiceReceiver shows a toast when a DELETED
                                // broadcast names a track of this playlist.
                                audioCacheService.deleteItem(selectedItem.getUri());
                            }

                            else {
                                Intent intent =
                                    new Intent(
                                        "com.lanrera.murottal30juz.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                intent.putExtra(
                                    "com.lanrera.murottal30juz.extra.FROM_URI",
                                    selectedItem.getUri()
                                );

                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Sets up the layout, theme and action bar and registers the list for context menus. It
     * restores dialog and title state from the bundle, then gets a playlist: an expandable one is
     * loaded through the manager unless a load or expansion is already running, and a fixed one is
     * built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // -1 only on this instance's first creation; the resolved id is then kept.
        if (themeId == -1) {
            themeId = UiHelper.getThemeId(Podcast12517.this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, themeHelper.getIconId(this, "list"));
            UiHelper.applyTheme(
                this,
                actionBar,
                themeId
            );
        }

        ListView listView = getListView();
        // A long press on a row then calls onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(
                backgroundImage,
                getResources(),
                R.drawable.podcast12517_background_image
            );
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // True if a lookup was pending or the info dialog was open; either one makes the load
            // below ask for an age of 0.
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0 /* defValue */);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner, refresh-item and expandable flags come back too, so a manager still
            // busy from before recreation is reflected in the menu.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else {
            restoringTrackInfo = false;
        }

        // Creation never starts track 0 through populateList.
        scrollToCurrent = false;

        // When the manager is idle the screen decides afresh; when it is busy, its broadcast will
        // deliver the playlist, so only the flags and the spinner are set.
        if (!Podcast12517_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Podcast12517_track_types,
                    R.array.Podcast12517_track_files
                );

            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a playlist up to a day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }

            else {
                // A list that is not expandable is built directly from the four resource arrays
                // and shown at once, with no round trip through the manager.
                playlist =
                    new PlaylistBuilder(this)
                    .setName("Podcast12517/podcast_playlist_477679_495624_12517")
                    .setTrackResources(
                        this,
                        R.array.Podcast12517_track_files,
                        R.array.Podcast12517_track_titles,
                        R.array.Podcast12517_track_descriptions,
                        R.array.Podcast12517_track_types
                    )
                    .setAdvanceMode(AdvanceMode.MANUAL)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)

                    // Episode class shown when a list row is clicked
                    .setEpisodeClass(
                        "com.lanrera.murottal30juz.Podcast12517_Episode"
                    )

                    .build();

                populateList(listView);
            }
        }

        else {
            // A recreated screen keeps the flags restored from the bundle; a fresh one computes
            // them, and the refresh item follows expandability.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Podcast12517_track_types,
                        R.array.Podcast12517_track_files
                    );
            }

            // Only an expansion, not a plain load, shows the refresh spinner.
            if (Podcast12517_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachToLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

        ThemeHelper.apply(this);
    
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the per-row menu from the cache and player state. Each item's group id is the action
     * onContextItemSelected dispatches on, and its item id is the row position. Nothing is added
     * without a playlist or for a position outside it, and the play and cache entries need a bound
     * cache service.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because onCreate registers only the list view for context menus.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int i = info.position;
        int newPos = i + listOffset;

        if (playlist != null) {
            if (playlist.isValidIndex(newPos)) {
                AudioItem audioItem = playlist.getItem(newPos);

                if (audioItem != null) {
                    String title = audioItem.getTitle();
                    menu.setHeaderTitle(title);
                }

                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null) {
                    // Remote, downloadable tracks that are not yet cached get the download-related
                    // entries; local files, cached tracks and other items take the else branch,
                    // with play, pause, stop, rewind and delete.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.hasFile(audioItem.getUri())) {
                        if (downloadEnabled) {
                            String fromUri = audioItem.getUri();

                            boolean offerDownload = false;

                            if (audioCacheService != null) {
                                CacheStatus currentStatus =
                                    audioCacheService.getStatus(fromUri);
                                // Download is offered unless the track is queued, downloading,
                                // downloaded or playing; for example, a STREAMING track gets plain
                                // download (12) but not download-and-play (11).
                                if (
                                       currentStatus != CacheStatus.QUEUED
                                    && currentStatus != CacheStatus.DOWNLOADING
                                    && currentStatus != CacheStatus.DOWNLOADED
                                    && currentStatus != CacheStatus.PLAYING
                                ) {
                                    offerDownload = true;
                                }
                            }

                            if (offerDownload) {
                                if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
                                    menu.add(
                                        11,
                                        info.position,
                                        0 /* order */,
                                        R.string.audio_context_menu_download_and_play
                                    );
                                }

                                menu.add(
                                    12,
                                    info.position,
                                    0 /* order */,
                                    R.string.audio_context_menu_download
                                );
                            }
                        }

                        String uri = audioItem.getUri();
                        boolean offerCancelDownload = false;

                        if (audioCacheService != null) {
                            CacheStatus currentStatus =
                                audioCacheService.getStatus(uri);
                            // Cancel appears only during an active download, not while the track
                            // is only queued.
                            if (currentStatus == CacheStatus.DOWNLOADING) {
                                offerCancelDownload = true;
                            }
                        }

                        if (offerCancelDownload) {
                            menu.add(
                                13,
                                info.position,
                                0 /* order */,
                                R.string.audio_context_menu_cancel_download
                            );
                        }

                        String fromUri = audioItem.getUri();

                        boolean offerStream = false;

                        if (audioCacheService != null) {
                            CacheStatus currentStatus =
                                audioCacheService.getStatus(fromUri);
                            // Stream is offered unless the track is streaming, downloading,
                            // downloaded or playing, so a QUEUED track can still be streamed.
                            if (
                                   currentStatus != CacheStatus.STREAMING
                                && currentStatus != CacheStatus.DOWNLOADING
                                && currentStatus != CacheStatus.DOWNLOADED
                                && currentStatus != CacheStatus.PLAYING
                            ) {
                                offerStream = true;
                            }
                        }

                        if (offerStream) {
                            menu.add(
                                14,
                                info.position,
                                0 /* order */,
                                R.string.audio_context_menu_stream
                            );
                        }

                        boolean playlistIsPlaying = false;

                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(newPos)) {
                                playlistIsPlaying = true;
                            }
                        }

                        // For these tracks pause needs the service to be playing, stop needs it
                        // playing or paused, and rewind needs a position past 0; a row that is not
                        // current gets rewind only when the cache holds saved progress for it.
                        if (playlistIsPlaying && audioService.isPlaying()) {
                            menu.add(
                                16,
                                info.position,
                                0 /* order */,
                                R.string.audio_context_menu_pause
                            );
                        }

                        if (playlistIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(
                                17,
                                info.position,
                                0 /* order */,
                                R.string.audio_context_menu_stop
                            );

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(
                                    18,
                                    info.position,
                                    0 /* order */,
                                    R.string.audio_context_menu_rewind
                                );
                            }
                        }

                        else {
                            if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
                                menu.add(
                                    18,
                                    info.position,
                                    0 /* order */,
                                    R.string.audio_context_menu_rewind
                                );
                            }
                        }
                    }

                    else {
                        boolean playlistIsPlaying = false;

                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(newPos)) {
                                playlistIsPlaying = true;
                            }
                        }

                        // For cached or local tracks, the screen playlist's own player state
                        // decides instead of the service's flags; play is offered unless this row
                        // is current and Playing.
                        PlayerState currentPlayerState =
                            playlist.getPlayerState();

                        if (!playlistIsPlaying || currentPlayerState != PlayerState.Playing) {
                            menu.add(
                                15,
                                info.position,
                                0 /* order */,
                                R.string.audio_context_menu_play
                            );
                        }

                        if (playlistIsPlaying) {
                            // Pause also covers Preparing, and stop covers every state except
                            // Stopped.
                            if (currentPlayerState == PlayerState.Playing || currentPlayerState == PlayerState.Preparing) {
                                menu.add(
                                    16,
                                    info.position,
                                    0 /* order */,
                                    R.string.audio_context_menu_pause
                                );
                            }

                            if (currentPlayerState != PlayerState.Stopped) {
                                menu.add(
                                    17,
                                    info.position,
                                    0 /* order */,
                                    R.string.audio_context_menu_stop
                                );
                            }

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(
                                    18,
                                    info.position,
                                    0 /* order */,
                                    R.string.audio_context_menu_rewind
                                );
                            }
                        }

                        else {
                            if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
                                menu.add(
                                    18,
                                    info.position,
                                    0 /* order */,
                                    R.string.audio_context_menu_rewind
                                );
                            }
                        }

                        if (audioItem != null) {
                            // Delete appears only when the cache holds a file for the track.
                            if (audioCacheService.hasFile(audioItem.getUri())) {
                                menu.add(
                                    19,
                                    info.position,
                                    0 /* order */,
                                    R.string.audio_context_menu_delete
                                );
                            }
                        }
                    }
                }

                // Share and track info are added for every valid row, even with no cache service
                // bound.
                if (shareEnabled) {
                    menu.add(
                        4,
                        info.position,
                        0 /* order */,
                        R.string.audio_context_menu_share
                    );
                }
                // Track info, which onContextItemSelected handles as group 6.
                menu.add(6, info.position, 0, R.string.track_info_dialog_title);
            }
        }
    }

    /**
     * Creates dialogs by id: 0 is the about dialog, 3 the indeterminate progress shown while
     * metadata is fetched, and 2 the track-info dialog. onPrepareDialog does the work for 2 and 3,
     * and other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = DialogFactory.createAboutDialog(this);
                break;

            case 3:
                ProgressDialog progressDialog =
                    new ProgressDialog(
                        this
                    );

                dialog = progressDialog;

                progressDialog.setMessage(
                    getString(
                        R.string.getting_track_info
                    )
                );

                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the pending
                // track.
                progressDialog.setOnCancelListener(
                    new TrackInfoProgressCancelListener(this)
                );

                break;

            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // views; both listeners remove the dialog, so the next track's info builds it
                // again.
                trackInfoView =
                    inflater.inflate(
                        R.layout.audio_track_info,
                        null
                    );

                dialog =
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new TrackInfoOkListener(this)
                    )
                    .setOnCancelListener(
                        new TrackInfoCancelListener(this)
                    )
                    .create();
            }

            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Inflates the list menu and trims it: the share item stays only with shareMenuEnabled and
     * gets an intent built now from the current track, and the refresh item stays only while
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                ShareActionProvider shareProvider =
                    (ShareActionProvider) menuItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    // The share text is fixed when the menu is built; PlaylistManagerReceiver's
                    // invalidateOptionsMenu rebuilds it for a new list.
                    Intent intent = createShareIntent();
                    shareProvider.setShareIntent(intent);
                }
            }
        }

        else {
            menu.removeItem(R.id.share);
        }

        UiHelper.addCommonMenuItems(
            inflater,
            menu,
            true
        );

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        }

        else {
            // With refreshMenuItem null, showRefreshProgress only marks the spinner as pending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }


    @Override
    protected void onDestroy() {
        // Cancels a running metadata task, clears the pending track and the service reference, and
        // releases the background image's drawables; the bindings themselves are undone in onStop.
        ActivityHooks.onActivityDestroyed(Podcast12517.this);

        super.onDestroy();

        AudioService service = this.audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        this.audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }


    /**
     * Opens Podcast12517_Episode for the clicked track through ActivityHooks.runWhenReady, passing
     * the index as TRACK_INDEX and the playlist through the manager's static slot. CLEAR_TOP
     * closes any screens above an episode screen already in the task.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int i, long id) {
        int newPos = i + listOffset;

        if (newPos >= 0) {
            Intent intent =
                new Intent(this, Podcast12517_Episode.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", newPos /* track */);

            Podcast12517_PlaylistManager.setCurrentPlaylist(playlist);

            ActivityHooks.runWhenReady(Podcast12517.this, new EpisodeLaunchRunnable(Podcast12517.this, intent));
        }

        super.onListItemClick(listView, view, i, id);
    }


    /**
     * Handles stop, preferences, refresh, share, the repeat choices and going to the current
     * track. Repeat items count as handled only while there is a playlist. Unhandled ids try
     * UiHelper's common items and then the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );

                    // Stop goes to the bound service whatever list it is playing, and the item
                    // counts as handled even when no service is bound.
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so populateList can restore it once the
                // expanded list arrives.
                savePlayerState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                Intent shareIntent = createShareIntent();
                // Built now instead of reusing the menu's intent, so the text reflects the current
                // track.
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
            {
                ShuffleMode playMode = ShuffleMode.SHUFFLE;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    // A null message means no toast for a repeat change made from the menu.
                    setRepeatMode(RepeatMode.OFF, null);

                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null) {
                    int currentTrack;

                    boolean playlistIsPlaying = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playlistIsPlaying = true;
                    }

                    currentTrack = playlist.getCurrentIndex();

                    // The episode screen opens only while the service plays this playlist and it
                    // has a current index; otherwise a toast says there is no current track.
                    if (!playlistIsPlaying || currentTrack == -1) {
                        Toast toasty =
                            Toast.makeText(
                                Podcast12517.this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG
                            );

                        toasty.show();
                    }

                    else {
                        Intent intent =
                            new Intent(this, Podcast12517_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);

                        // Published before the launch, so the episode screen reads the same
                        // playlist.
                        Podcast12517_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    }
                }
    
                else {
                    Toast toasty =
                        Toast.makeText(
                            Podcast12517.this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG
                        );
    
                    toasty.show();
                }
            }
    
            handled = true;
            break;

            default:
            break;
        }

        if (!handled) {
            // UiHelper is tried first for unhandled ids; || skips the superclass when UiHelper
            // handles the item.
            handled = UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Saves the list scroll and player state each time the screen leaves the front, so
     * populateList can restore them.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onActivityPaused(Podcast12517.this);

        super.onPause();

        savePlayerState();

        retainingInstance = false;
    }


    /**
     * Dialog 2 is filled from the trackInfo fields, and each optional section shows with its
     * heading and line only when it has text. Preparing dialog 3 starts a lookup: a live stream
     * fetches server metadata unless it last failed, a bundled track reads its tags from the
     * asset, and a remote track reads them from its URI. Each path ends in showTrackInfo, which
     * swaps dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        // An empty title shows the no-title string instead of a blank line.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);

                View artistLineView =
                    trackInfoView.findViewById(R.id.artist_line);

                TextView artistView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);

                View albumLineView =
                    trackInfoView.findViewById(R.id.album_line);

                TextView albumView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);

                View yearLineView =
                    trackInfoView.findViewById(R.id.year_line);

                TextView yearView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);

                View shoutcastLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);

                View descriptionLineView =
                    trackInfoView.findViewById(R.id.description_line);

                TextView descriptionView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out;
                            // ScrollRunnable applies a restored offset once.
                            scrollView.post(
                                new ScrollRunnable(this, scrollView)
                            );
                        }
                    }
                }

                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == 3) {
            // Held in a local so this preparation is not affected when showTrackInfo clears the
            // field.
            final AudioItem currentItem = pendingTrackItem;
            if (currentItem != null) {
                boolean isLiveStream = currentItem.getTrackType().isLiveStream();
                final String trackUri = currentItem.getUri();

                if (isLiveStream) {
                    // A stream whose last fetch failed skips the network and shows its info at
                    // once, with empty metadata.
                    boolean haveHtml = isNewTrackHtml(trackUri);

                    if (haveHtml) {
                        pendingTrackItem = currentItem;

                        StreamInfoCallback callback =
                            new StreamInfoCallback(
                                Podcast12517.this,
                                currentItem
                            );

                        MetadataFetchTask task =
                            new MetadataFetchTask(callback);
                        // Stored so that cancelling the progress dialog, or onDestroy, can cancel
                        // it.
                        trackInfoTask = task;
                        task.execute(new String[] { trackUri });
                    }

                    else {
                        StreamMetadata metadata =
                            StreamMetadata.empty();
                        showTrackInfo(currentItem, metadata);
                    }
                }

                else {
                    // Recorded so a recreated screen can restart the lookup through CacheLoadTask.
                    pendingTrackItem = currentItem;

                    TrackInfoCallback callback =
                        new TrackInfoCallback(
                            this,
                            currentItem
                        );

                    if (currentItem.isLocalFile()) {
                        // Bundled tracks open from the app's assets; with a folder, the path is
                        // folder, slash, URI, so folder "a" and URI "b.mp3" give "a/b.mp3", and an
                        // empty folder uses the URI alone.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String filename = currentItem.getUri();
                            String name = playlist.getFolder();
                            String fullname;

                            if (name == null || "".equals(name)) {
                                fullname = filename;
                            }

                            else {
                                fullname = name + "/" + filename;
                            }

                            AssetFileDescriptor fd =
                                getAssets().openFd(fullname);

                            task.execute(new AssetFileDescriptor[] { fd });
                        }

                        catch (IOException e) {
                            // An unreadable asset clears the lookup state, and the info dialog
                            // still shows, built from the playlist's item alone.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, currentItem));
                            }
                        }
                    }

                    else {
                        // Remote tracks have their tags read from the URI itself.
                        RemoteInfoTask task =
                            new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { trackUri });
                    }
                }
            }
            else {
                // With no pending track, the progress dialog is closed from a posted runnable and
                // an error toast is shown.
                if (handler != null) {
                    handler.post(
                        new MissingTrackRunnable(this)
                    );
                }
            }
        }
    }


    /**
     * goto_current_track is shown only while the service plays this playlist and it has a current
     * index, the same test the item's handler applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            if (playlist == null || audioService == null) {
                item.setVisible(false);
            }

            else {
                boolean playlistIsPlaying = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playlistIsPlaying = true;
                }

                int currentTrack = playlist.getCurrentIndex();
                item.setVisible(playlistIsPlaying && currentTrack != -1);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }



    @Override
    protected void onRestart() {
        PlaylistStatus playlistStatus;

        super.onRestart();

        if (playlistExpandable) {
            ActivityHooks.onActivityRestart();
            // On returning from stopped, an expandable list follows the manager's last status:
            // EXPANDED expands again, SAVED reloads the saved copy, and any other status leaves
            // the list as it is.
            playlistStatus = Podcast12517_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            else if (playlistStatus == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, the same age onCreate uses.
                long ageMillisecs = 1000 * 60 * 60 * 24;
                loadPlaylist(ageMillisecs);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Only the list state is taken here; onResume applies it once the list exists, and
        // onCreate reads the rest of the bundle.
        listState = state.getParcelable("listState");
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Applied once and then cleared, so a later resume does not jump back.
            listState = null;
        }

        ActivityHooks.onActivityResumed(Podcast12517.this);
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
        // Stays true until the next onPause clears it.
        retainingInstance = true;

        Object result = super.onRetainNonConfigurationInstance();

        return result;
    }


    /**
     * Saves the list scroll, the dialog state and the flags under the keys that onCreate and
     * onRestoreInstanceState read; a pending lookup is saved only when there is one, and the info
     * scroll only while that dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Saved even when null, so the restored value is then null too.
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Kept in the field as well, so ScrollRunnable restores the same offset once the
                // dialog is rebuilt.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio and cache services and registers the four receivers, each step skipped when
     * already done; onStop reverses every step, so each start needs its stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onActivityStarted(this);

        ActionBar bar = getSupportActionBar();

        UiHelper.updateActionBar(
            bar,
            themeId
        );
        // onStop drops the seek bar; the service receiver moves it while it is set.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        sourceMode =
            PodcastPreferences.getDefaultPlayMode(Podcast12517.this);

        bindAudioService();

        // audioCacheBinding blocks a second bind until AudioCacheConnection reports.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            Intent startIntent =
                    new Intent(
                        "com.lanrera.murottal30juz.AudioCache.action.START",
                        null /* data */,
                        Podcast12517.this,
                        AudioCacheService.class
                    );

            bindService(
                startIntent,
                audioCacheConnection,
                BIND_AUTO_CREATE
            );
        }

        if (audioCacheReceiver == null) {
            // These actions must match the names AudioCacheServiceReceiver compares against; an
            // action added on one side needs a match on the other.
            IntentFilter cacheFilter =
                new IntentFilter(
                    "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED"
                );

            cacheFilter.addAction(
                "com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE"
            );

            cacheFilter.addAction(
                "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE"
            );

            cacheFilter.addAction(
                "com.lanrera.murottal30juz.AudioCache.broadcast.DELETED"
            );

            cacheFilter.addAction(
                "com.lanrera.murottal30juz.AudioCache.broadcast.LOADED"
            );

            cacheFilter.addAction(
                "com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED"
            );

            cacheFilter.addAction(
                "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR"
            );

            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new Podcast12517$AudioCacheServiceReceiver(this);

            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // The five actions AudioServiceReceiver tells apart; a new broadcast needs both a
            // filter entry here and a branch there.
            IntentFilter serviceFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");

            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12517$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Both actions are ones SetRingtoneReceiver compares against.
            IntentFilter setRingtoneFilter =
                new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast12517$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Includes PLAYLIST_SAVED, for which the receiver takes no action, alongside the four
            // actions that change the screen.
            IntentFilter filter =
                new IntentFilter("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Podcast12517$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }


    /**
     * Saves an expandable list unless an expansion is writing it, cancels the cache load task,
     * unbinds both services, detaches the adapter's cache listener and unregisters all four
     * receivers, in that order.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast12517_PlaylistManager.isExpanding(Podcast12517.this)) {
                savePlaylist();
            }
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // Also unbinds while a bind is only pending, since bindService has already recorded the
        // connection.
        if (audioServiceConnected || serviceBindPending) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            serviceBindPending = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();

        if (playlistAdapter != null) {
            // The adapter lets go of the cache service before that service is unbound.
            playlistAdapter.setPlaylistListener(null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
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

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped, and setTrackTitle and onStart look them up again.
        trackTitleView = null;
        seekBar = null;

        // Clears both the spinner and any pending request, so a restart does not bring back an old
        // spinner.
        hideRefreshProgress();

        ActivityHooks.onActivityStopped(Podcast12517.this);
    }


    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }

    /** Keeps the bound AudioService in the screen's field and clears the pending bind. */
    static final class AudioServiceConnection implements ServiceConnection {
        private final Podcast12517 podcast;

        AudioServiceConnection(Podcast12517 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Cast to AudioService's binder type to reach the service instance; the service must
            // return that binder.
            podcast.audioService = ((AudioService.AudioServiceBinder) binder).getService();
            podcast.audioServiceConnected = true;
            podcast.serviceBindPending = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The pending flag is cleared too, so bindAudioService can bind again.
            podcast.audioService = null;
            podcast.audioServiceConnected = false;
            podcast.serviceBindPending = false;
        }
    }

    /**
     * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
     * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
     */
    static final class AudioCacheConnection implements ServiceConnection {
        private final Podcast12517 podcast;

        AudioCacheConnection(Podcast12517 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the adapter exists, its rows get the cache service as their listener now;
            // otherwise populateList passes it when the adapter is created.
            podcast.audioCacheService = ((ServiceBinder) binder).getService();
            podcast.audioCacheBound = true;
            podcast.audioCacheBinding = false;
            PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylistListener(podcast.audioCacheService);
            }
            podcast.audioCacheService.queueLoad("Podcast12517_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            podcast.audioCacheService = null;
            podcast.audioCacheBound = false;
            podcast.audioCacheBinding = false;
        }
    }

    /** The progress timer's tick: redraws the rows through playlistRunnable. */
    static final class ProgressTimerListener implements Runnable {
        private final Podcast12517 podcast;

        ProgressTimerListener(Podcast12517 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            podcast.playlistRunnable.run();
        }
    }

    /** Redraws the rows, so their overlays follow the cache and the player. */
    static final class PlaylistRunnable implements Runnable {
        private final Podcast12517 podcast;

        PlaylistRunnable(Podcast12517 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
     * closes the progress dialog and shows the track-info dialog.
     */
    static final class TrackInfoRunnable implements Runnable {
        private final Podcast12517 podcast;
        private final AudioItem item;
        private final StreamMetadata metadata;

        TrackInfoRunnable(Podcast12517 podcast, AudioItem item, StreamMetadata metadata) {
            this.podcast = podcast;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            podcast.setTrackInfo(item, metadata);
            // removeDialog discards dialog 3 instead of hiding it, so the next lookup creates a
            // new one; showingTrackInfo is set before showDialog, because onPrepareDialog fills
            // dialog 2 only while it is set.
            podcast.removeDialog(3);
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }

    /**
     * Hears the stream server's metadata. A stream whose page could not be read is remembered in
     * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
     */
    static final class StreamInfoCallback implements MetadataTaskListener<StreamMetadata> {
        private final Podcast12517 podcast;
        private final AudioItem item;

        StreamInfoCallback(Podcast12517 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(StreamMetadata metadata) {
            podcast.showTrackInfo(item, metadata);
        }

        @Override
        public void onMetadataFailed() {
            // Recorded first, so isNewTrackHtml turns false for this URI before the info is shown.
            podcast.lastHtml = item.getUri();
            podcast.showTrackInfo(item, StreamMetadata.empty());
        }

        @Override
        public void onMetadataCancelled() {
        }
    }

    /**
     * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
     * own title and description where the tags have none.
     */
    static final class TrackInfoCallback implements MetadataTaskListener<AudioItem> {
        private final Podcast12517 podcast;
        private final AudioItem item;

        TrackInfoCallback(Podcast12517 podcast, AudioItem item) {
            this.podcast = podcast;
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
            podcast.showTrackInfo(tags, StreamMetadata.empty());
        }

        @Override
        public void onMetadataFailed() {
            podcast.trackInfoTask = null;
            podcast.pendingTrackItem = null;
            // Unlike a stream failure, nothing is remembered, so the next request reads the tags
            // again.
            podcast.handler.post(new TrackInfoErrorRunnable(podcast, item));
        }

        @Override
        public void onMetadataCancelled() {
        }
    }

    /**
     * Started when this screen's cache file has loaded: resumes a track-info lookup that was
     * pending when the screen was recreated, by showing the progress dialog that starts it.
     */
    static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
        private final Podcast12517 podcast;

        CacheLoadTask(Podcast12517 podcast) {
            this.podcast = podcast;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // No background work; the task only defers its check to onPostExecute, which runs on
            // the main thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            podcast.cacheLoadTask = null;
            // A lookup restarts only when one was pending, none is running and the info dialog is
            // not open, so a recreated screen does not start a second fetch.
            if (podcast.pendingTrackItem != null && podcast.trackInfoTask == null && !podcast.showingTrackInfo) {
                podcast.showDialog(3);
            }
        }
    }

    /** A track's tags could not be read: its info shows what the playlist knows of it. */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Podcast12517 podcast;
        private final AudioItem item;

        TrackInfoErrorRunnable(Podcast12517 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void run() {
            // Runs TrackInfoRunnable inline, since this runnable was itself posted to the handler.
            new TrackInfoRunnable(podcast, item, StreamMetadata.empty()).run();
        }
    }

    /** There was no track to look up: closes the progress dialog and says so. */
    static final class MissingTrackRunnable implements Runnable {
        private final Podcast12517 podcast;

        MissingTrackRunnable(Podcast12517 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            podcast.removeDialog(3);
            Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Puts the track-info text at its saved scroll position, the top unless one was restored. */
    static final class ScrollRunnable implements Runnable {
        private final Podcast12517 podcast;
        private final ScrollView scrollView;

        ScrollRunnable(Podcast12517 podcast, ScrollView scrollView) {
            this.podcast = podcast;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, podcast.trackInfoScrollY);
            // Set back to 0 after use, so a later dialog starts at the top.
            podcast.trackInfoScrollY = 0;
        }
    }

    /**
     * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
     * info gets a dialog made and filled afresh.
     */
    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        private final Podcast12517 podcast;

        TrackInfoOkListener(Podcast12517 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            podcast.showingTrackInfo = false;
            podcast.removeDialog(2);
        }
    }

    /** The track-info dialog was cancelled: it is dropped, as its OK button does. */
    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast12517 podcast;

        TrackInfoCancelListener(Podcast12517 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            podcast.showingTrackInfo = false;
            podcast.removeDialog(2);
        }
    }

    /** The progress dialog was cancelled: the pending metadata lookup is dropped. */
    static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast12517 podcast;

        TrackInfoProgressCancelListener(Podcast12517 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (podcast.trackInfoTask != null) {
                podcast.trackInfoTask.cancel(true);
            }
            podcast.trackInfoTask = null;
            // Clearing the pending track keeps CacheLoadTask from reopening the lookup.
            podcast.pendingTrackItem = null;
        }
    }
}
