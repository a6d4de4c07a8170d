/*
 * Runs the podcast list screen. It shows the playlist's tracks, binds the audio and cache services
 * in onStart, and releases them and its four broadcast receivers in onStop. Taps, buttons and both
 * menus become intents or direct calls to those services. The playlist is built straight from
 * string-array resources, or, when those resources mark it expandable, comes from the playlist
 * manager service through the playlist-manager receiver. Track info is fetched by tasks whose
 * callbacks post back to the main thread, moving from progress dialog 3 to info dialog 2, and the
 * fields they share survive recreation through onSaveInstanceState.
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
import android.widget.ListAdapter;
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

public class Podcast12531 extends SherlockListActivity implements View.OnClickListener
{    
    /**
     * Looked up lazily by showTrackTitle. onStop and playTrack set it back to null, so the next
     * call finds the view again.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * The last message shown in the title line, saved and restored across recreation.
     */
    private String statusText;

    /**
     * Set and cleared by AudioServiceConnection and nulled in onDestroy. It is package-visible so
     * the receivers and the connection can reach it.
     */
    AudioService audioService;    
    private Podcast12531$AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    /**
     * Set by CacheServiceConnection. While it is null, downloads and deletes are sent to the cache
     * service as intents instead of direct calls.
     */
    AudioCacheService cacheService;
    private Podcast12531$AudioCacheServiceReceiver audioCacheReceiver;
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

    private Podcast12531$SetRingtoneReceiver setRingtoneReceiver;

    private Podcast12531$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist shown in the list. The playlist-manager receiver replaces it when a loaded or
     * expanded one arrives.
     */
    Playlist playlist;

    private View trackInfoView;
    
    /**
     * Scroll offset of the track-info text. It is restored from saved state and used by
     * ScrollRunnable, which sets it back to 0.
     */
    int trackInfoScrollY;
    
    /**
     * Added to a list position to get a playlist index in onCreateContextMenu,
     * onContextItemSelected and onListItemClick.
     */
    private int listOffset;

    /**
     * Gates the download entries of the context menu.
     */
    private static boolean downloadEnabled = true;

    private static ThemeHelper styleHelper = new ThemeHelper();

    /**
     * -1 until onCreate asks UiHelper for the theme. The value is also used for share fallback
     * text.
     */
    int themeId = -1;

    /**
     * Kept only when the refresh action stays in the menu. While it is null, spinner requests wait
     * in progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the spinner was asked for before the menu existed, so onCreateOptionsMenu shows it
     * then. It is saved across recreation.
     */
    private boolean progressPending;

    private boolean retainingConfig;

    private Parcelable listState; 

    /**
     * Computed by Playlist.isExpandable from the track types and files. When true, the manager
     * service builds, saves and reloads the playlist instead of the screen building it directly.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it along with
     * playlistExpandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The default play mode from preferences, read again on each start.
     */
    private PlayMode playbackType = PlayMode.STREAM;
    
    /**
     * Set once the connection reports in. bindRequested covers the gap between bindService and
     * that callback, so startAudioService does not bind twice, and onStop unbinds in either state.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * The track whose info is being fetched. It is non-null while a lookup is pending and is saved
     * so the lookup can resume after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * The task that resumes a pending lookup once the cache file has loaded. onStop cancels it.
     */
    PendingMetadataFetchTask metadataTask;
    /**
     * The running track-info task. It is cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    MetadataTask currentTask;
    /**
     * True while the info dialog is up. It is saved so the dialog and its fields come back after
     * recreation.
     */
    boolean showingTrackInfo;
    
    /**
     * URI of the last stream whose metadata fetch failed. isDifferentFromLastHtml compares against
     * it to skip fetching that stream again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
        
    /**
     * Texts for the info dialog, filled by setTrackInfo and saved across recreation. A null or
     * empty field hides its row in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One shared toast, so quick taps on shuffle or repeat replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * These three flags gate the ringtone, notification and alarm actions in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    
    boolean actionPending = false;
    
    /**
     * shareEnabled adds a share entry to each track's context menu. shareMenuEnabled puts a share
     * provider in the options menu, and the share item is removed when it is false.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * Like serviceBound and bindRequested, but for the cache service. They keep onStart from
     * binding twice and let onStop unbind a bind that is still pending.
     */
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * When set, the next refreshListAdapter starts track 0 if the service is stopped, or paused on
     * another playlist. The flag is cleared after that one try.
     */
    boolean needsInitialSync;
    
    PlaylistListener pendingPlaylistLoad;

    /**
     * Moved by the audio service receiver on position ticks. It is set in onStart and cleared in
     * onStop.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * The display's rotation when the screen was created, or -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * Each tick of this timer redraws the rows through TrackStateListener and updateRunnable.
     */
    private ProgressTimer progressTracker = new ProgressTimer(new TrackStateListener(this));

    Runnable updateRunnable = new UpdateRunnable(this);
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        // ActivityHooks is told about the back press before the default handling finishes the
        // screen.
        ActivityHooks.onActivityBackPressed(this);
        
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int viewId = v.getId();        
            
            if(viewId == R.id.play)
            {
                // The service is pointed at this playlist and reset before PLAY, so the track
                // index refers to this list. Without a bound service the tap does nothing.
                if(this.audioService != null)
                {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.reset();
                    
                    // Action names come from the service itself, and the intent targets its class.
                    Intent playIntent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    this.startService(playIntent);
                }
            }
            else if(viewId == R.id.pause)
            {
                if(this.audioService != null)
                    this.startService(new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass()));
            }
            else if(viewId == R.id.stop)
            {
                if(this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass()));
            }
            else if(viewId == R.id.prev)
            {
                // When the service plays this playlist, prev is a service command. Otherwise only
                // the list's selection moves back, and the row redraw shows the change.
                if(this.isPlayingThisPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(),
                        null, this, this.audioService.getClass()));
                }
                else
                {
                    if(this.playlist != null)
                    {
                        this.playlist.moveToPrevious();
                        
                        BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                        if(listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }            
                }
            }
            else if(viewId == R.id.next)
            {
                // Same split as prev: a service command while this playlist plays, otherwise a
                // manual move of the selection.
                if(this.isPlayingThisPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass()));
                }
                else
                {
                    if(this.playlist != null)
                    {
                        this.playlist.moveToNext(AdvanceReason.MANUAL);
                        
                        BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                        if(listAdapter != null)
                            listAdapter.notifyDataSetChanged();                
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }            
                }
            }
            else if(viewId == R.id.indicator_shuffle_box)
            {
                String text = null;
                
                // Flips between the two shuffle modes, starting from the playlist's mode, or the
                // service's mode when there is no playlist.
                ShuffleMode newShuffleMode = this.getPlayOrder() == ShuffleMode.SEQUENTIAL ?
                    ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                        
                if(newShuffleMode == ShuffleMode.SHUFFLE)
                    text = this.getString(R.string.audio_shuffle_is_on);
                else
                    text = this.getString(R.string.audio_shuffle_is_off);
                
                if(this.playlist != null)
                {
                    this.playlist.setShuffleMode(newShuffleMode);
                    // The service only gets the reshuffled playlist when it is already playing
                    // this same one.
                    if(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        this.audioService.setPlaylist(this.playlist);
                }
                
                if(toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                this.toast.setText(text);
                this.toast.show();
            }
            else if(viewId == R.id.indicator_repeat_box)
            {
                String text = null;
                // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // stored preference rather than the playlist. A stored name that is not a
                // RepeatMode constant makes valueOf throw.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                
                switch(repeatMode)
                {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        break;
                        
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        break;
                        
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        break;
                }
                
                if(repeatMode != null)
                    setRepeatMode(repeatMode, text);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean processed = false;
        
        // Each entry's item id is the list position it was added for, and its group id is the
        // action, both set in onCreateContextMenu.
        int index = item.getItemId();
        if(index != -1)
        {
            // Turns the list position into a playlist index.
            index += this.listOffset;
            
            switch(item.getGroupId())
            {
                // Each sound action counts as handled even when it is disabled, so these groups
                // never reach the default handling.
                case 1:  // Ringtone
                    if(this.ringtoneEnabled) setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    processed = true;
                    break;
                    
                case 2:  // Notification
                    if(this.notificationEnabled) setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    processed = true;
                    break;
                    
                case 3:  // Alarm
                    if(this.alarmEnabled) setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    processed = true;
                    break;
                    
                case 4:  // Share
                {
                    if(this.shareEnabled)
                    {
                        Intent shareIntent = null;
                        
                        if(this.playlist != null)
                        {
                            // When the track gives no description, for example one with neither
                            // title nor URI, the share text falls back to listening_to with the
                            // theme name.
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if(selectedItem != null)
                            {
                                String shareText = buildTrackDescription(selectedItem);
                                if(shareText == null || shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                        UiHelper.getThemeName(this, this.themeId));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                                
                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    
                    processed = true;
                    break;
                }
                
                case 6:  // Show track info
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null)
                        {
                            selectedItem.getTrackType().isLiveStream();
                            // The chosen track is remembered and progress dialog 3 is shown.
                            // onPrepareDialog starts the lookup, and its result opens dialog 2.
                            this.trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    
                    processed = true;
                    break;
                    
                // Live streams are not downloaded. With the cache service bound, the request goes
                // straight to it. Otherwise an intent with AUTOPLAY true starts the service, and
                // its DOWNLOADED broadcast later plays the track through the cache receiver.
                case 11:  // Download (and play when done)
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null && selectedItem.isDownloadable())
                        {
                            final boolean liveStream = selectedItem.getTrackType().isLiveStream();

                            if(!liveStream)
                            {
                                if(this.cacheService != null)
                                {
                                    this.cacheService.download(selectedItem.getUri(), false, true);
                                }
                                else
                                {
                                    final Intent downloadIntent = new Intent(
                                        "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", selectedItem.getUri());
                                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    
                    processed = true;
                    break;
                    
                // Same path as download-and-play, with AUTOPLAY false, so finishing only changes
                // the row's status.
                case 12:  // Download (only)
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null && selectedItem.isDownloadable())
                        {
                            final boolean liveStream = selectedItem.getTrackType().isLiveStream();

                            if(!liveStream)
                            {
                                if(this.cacheService != null)
                                {
                                    this.cacheService.download(selectedItem.getUri(), false, false);
                                }
                                else
                                {
                                    final Intent downloadIntent = new Intent(
                                        "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", selectedItem.getUri());
                                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    
                    processed = true;
                    break;
                    
                case 13:  // Cancel download
                    // Cancelling needs the bound cache service and has no intent fallback.
                    if(this.playlist != null && this.cacheService != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null)
                            this.cacheService.cancelDownload(selectedItem.getUri());
                    }

                    processed = true;
                    break;
                    
                // Stream and play both go through playTrack, which resumes from the cached
                // progress when there is any.
                case 14:  // Stream
                    playTrack(index);
                    processed = true;
                    break;
                    
                case 15:  // Play
                    playTrack(index);
                    processed = true;
                    break;
                    
                case 16:  // Pause (this audio service)
                    // Pause only acts when the chosen row is the current track of the playlist the
                    // service is playing. Any other row does nothing.
                    if(this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.reset();
                        this.audioService.setAutoStart(true);

                        this.startService(new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                    }
                    
                    processed = true;
                    break;
                    
                case 17:  // Stop (this audio service)
                    // Stop has the same condition as pause: only the service's current track of
                    // this playlist.
                    if(this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.reset();
                        this.audioService.setAutoStart(true);

                        this.startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                    }
                    
                    processed = true;
                    break;
                    
                case 18:  // Rewind
                    if(this.audioService != null && this.playlist != null)
                    {
                        boolean needsRefresh = false;
                        
                        // For the service's current track, the service seeks to 0. For any other
                        // track only the stored progress is cleared, so the next playTrack sends
                        // SEEK_TO 0 and the track starts from the beginning.
                        boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index);
                        
                        if(playing)
                        {
                            this.audioService.reset();
                            this.audioService.setAutoStart(true);
                            this.audioService.seekTo(0);
                            
                            if(this.cacheService != null)
                                this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
                            
                            needsRefresh = true;
                        }
                        else
                        {
                            if(this.cacheService != null)
                            {
                                this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
                                needsRefresh = true;
                            }
                        }
                    
                        // Rows draw progress, so they redraw only when something changed.
                        if(needsRefresh)
                        {
                            ListAdapter listAdapter = this.getListAdapter();
                            if(listAdapter != null)
                                ((BaseAdapter)listAdapter).notifyDataSetChanged();
                        }
                    }
                    
                    processed = true;                    
                    break;

                // Deleting works through the bound service, or through a DELETE intent when it is
                // unbound. The DELETED broadcast then shows a toast for tracks of this playlist.
                case 19:  // Delete downloaded file(s)
                    if(this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null)
                        {
                            if(this.cacheService != null)
                            {
                                this.cacheService.deleteItem(selectedItem.getUri());
                            }
                            else
                            {
                                final Intent deleteIntent = new Intent(
                                    "com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", selectedItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    
                    processed = true;
                    break;
                    
                default:
                    break;
            }
        }
        
        // Groups not handled here fall through to the default handling.
        if(!processed)
            processed = super.onContextItemSelected(item);

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before any findViewById and before getListView, which needs the
        // layout's list view.
        setContentView(R.layout.audio_list);
        
        if(this.themeId == -1)
        {
            this.themeId = UiHelper.getThemeId(this);
        }
    
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null)
        {
            UiHelper.setupActionBar(actionBar, false, styleHelper.getIconId(this, "list"));
            
            UiHelper.applyTheme(this, actionBar, this.themeId);
        }
                
        ListView listView = this.getListView();
        // Long presses on rows open the context menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast12531_background_image);
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if(backgroundFrosting != null)
            backgroundFrosting.setBackgroundColor(0x7f333333);
        
        // When a lookup or the info dialog is restored, loadPlaylist gets a maximum age of 0
        // instead of one day.
        boolean autoLoadPlaylist = false;
        
        if(savedInstanceState != null)
        {
            // showingTrackInfo and autoLoadPlaylist both start from the saved dialog flag.
            autoLoadPlaylist = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            
            // A saved pending lookup also sets autoLoadPlaylist. PendingMetadataFetchTask resumes
            // it after the cache file loads.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                autoLoadPlaylist = true;
                
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");                    
                    
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once.
            if(this.statusText != null)
                showTrackTitle(this.statusText);
            
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Starts false here, so refreshListAdapter does not start a track on its own.
        this.needsInitialSync = false;

        // When the manager is idle, this screen starts the work. Otherwise it waits for the
        // manager's broadcast and shows the spinner while an expansion runs.
        if(!Podcast12531_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast12531_track_types, R.array.Podcast12531_track_files);

            if(this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Loads the saved playlist file with a maximum age of one day on a fresh start. A
                // PLAYLIST_NOT_LOADED answer leads on to expandPlaylist.
                loadPlaylist(!this.showingTrackInfo && !autoLoadPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A fixed playlist is built straight from the four resource arrays and shown at
                // once, with manual advance and repeat off.
                this.playlist = new PlaylistBuilder(this)
                    .setName("Podcast12531/podcast_playlist_477679_495624_12531")
                    .setTrackResources(this,
                        R.array.Podcast12531_track_files,
                        R.array.Podcast12531_track_titles,
                        R.array.Podcast12531_track_descriptions,
                        R.array.Podcast12531_track_types)
                    .setAdvanceMode(AdvanceMode.MANUAL)
                    .setShuffleMode(this.getPlayOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setEpisodeClass("com.lanrera.murottal30juz.Podcast12531_Episode")
                    .build();
                
                refreshListAdapter(listView);
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is worked out here,
            // because no saved state carries it.
            if(savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast12531_track_types, R.array.Podcast12531_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            
            boolean refreshing = Podcast12531_PlaylistManager.isExpanding(this);
            if(refreshing)
                showRefreshIndicator();
        }

        // Volume keys control music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // ActivityHooks attaches its own content to the layout.
        ActivityHooks.attachToLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
        ThemeHelper.apply(this);
        
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if(defaultDisplay != null)
        {
            this.displayRotation =
                defaultDisplay.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // This cast holds for a ListView's context menu, which onCreate registers.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        int selectedIndex = info.position;
        // globalIndex indexes the playlist. The entries keep info.position as their id, so
        // onContextItemSelected adds the same offset again.
        int globalIndex = selectedIndex + this.listOffset;
        
        if(this.playlist != null && this.playlist.isValidIndex(globalIndex))
        {
            AudioItem selectedItem = this.playlist.getItem(globalIndex);
            if(selectedItem != null)
                menu.setHeaderTitle(selectedItem.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // Without the cache service, only the share and track-info entries are offered.
            if(this.cacheService != null)
            {
                // Remote, downloadable tracks without a cached file get the download, cancel,
                // stream and player entries. Other tracks get the player entries and, when a file
                // is cached, delete.
                if(selectedItem != null && selectedItem.isDownloadable() &&
                    !selectedItem.isLocalFile() &&
                    !this.cacheService.hasFile(selectedItem.getUri()))
                {
                    if(downloadEnabled)
                    {
                        String uri = selectedItem.getUri();
                        
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing. For example, a STREAMING track gets plain download but not
                        // download-and-play.
                        boolean downloadable = true;
                        if(this.cacheService != null)
                        {
                            CacheStatus status = this.cacheService.getStatus(uri);
                            if(status == CacheStatus.QUEUED ||
                                status == CacheStatus.DOWNLOADING ||
                                status == CacheStatus.DOWNLOADED ||
                                status == CacheStatus.PLAYING)
                            {
                                downloadable = false;
                            }
                        }
                        
                        if(downloadable)
                        {
                            if(this.cacheService.getStatus(selectedItem.getUri()) != CacheStatus.STREAMING)
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    
                    String uri = selectedItem.getUri();
                    
                    // Cancel appears only while the track is downloading.
                    boolean cancellable = false;
                    if(this.cacheService != null)
                    {
                        CacheStatus status = this.cacheService.getStatus(uri);
                        if(status == CacheStatus.DOWNLOADING)
                            cancellable = true;
                    }
                    
                    if(cancellable)
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);

                    uri = selectedItem.getUri();
                    
                    // Stream is hidden while the track is streaming, downloading, downloaded or
                    // playing.
                    boolean streamable = true;
                    if(this.cacheService != null)
                    {
                        CacheStatus status = this.cacheService.getStatus(uri);
                        if(status == CacheStatus.STREAMING ||
                            status == CacheStatus.DOWNLOADING ||
                            status == CacheStatus.DOWNLOADED ||
                            status == CacheStatus.PLAYING)
                        {
                            streamable = false;
                        }
                    }
                    
                    if(streamable)
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);

                    // The player entries apply only to the current track of the playlist the
                    // service plays.
                    boolean thisPlaylistSelected = this.audioService != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean buttonsEnabled = thisPlaylistSelected &&
                        this.playlist.isCurrentIndex(globalIndex);

                    if(buttonsEnabled && this.audioService.isPlaying())
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);

                    if(buttonsEnabled &&
                        (this.audioService.isPlaying() ||
                            this.audioService.isPaused()))
                    {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        
                        // Rewind is offered only once the service has moved past position 0.
                        if(this.audioService != null && this.audioService.getPosition() > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        // Tracks that are not current can still be rewound when the cache holds a
                        // saved position for them.
                        long lastPosition = cacheService.getProgress(selectedItem.getUri());
                        
                        if(lastPosition > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean thisPlaylistSelected = this.audioService != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean buttonsEnabled = thisPlaylistSelected &&
                        this.playlist.isCurrentIndex(globalIndex);
    
                    // In this branch the player state comes from the playlist rather than the
                    // service.
                    PlayerState playerState = this.playlist.getPlayerState();
    
                    // Play is offered for every track except the current one while it plays.
                    if(!buttonsEnabled || playerState != PlayerState.Playing)
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
    
                    if(buttonsEnabled)
                    {                    
                        // Pause fits a current track that is playing or preparing, and stop fits
                        // any state but stopped.
                        if(playerState == PlayerState.Playing ||
                            playerState == PlayerState.Preparing)
                        {
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }
    
                        if(playerState != PlayerState.Stopped)
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
    
                        if(this.audioService != null && this.audioService.getPosition() > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        long lastPosition = cacheService.getProgress(selectedItem.getUri());
                        
                        if(lastPosition > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds the track's file.
                    if(selectedItem != null && cacheService.hasFile(selectedItem.getUri()))
                    {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            
            if(this.shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);            
            // Track info, which onContextItemSelected handles as group 6.
            menu.add(6, info.position, 0, R.string.track_info_dialog_title);
        }
    }
        
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch(id)
        {
        case 0:
            dialog = DialogFactory.createAboutDialog(this);
            break;
            
        case 2:  // AlertDialog
        {
            LayoutInflater content = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            this.trackInfoView = content.inflate(R.layout.audio_track_info, null);
            
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                .setOnCancelListener(new CancelListener(this))                
                .create();

            break;
        }
        
        case 3:  // ProgressDialog
        {
            // Showing this dialog starts a lookup, because onPrepareDialog picks and runs the task
            // for the track's kind.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new ProgressCancelListener(this));

            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if(this.shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if(provider != null)
                {
                    // The provider keeps its share history in this file.
                    provider.setShareHistoryFileName("share_history.xml");
                    
                    // The intent is fixed when the menu is built, and invalidateOptionsMenu
                    // rebuilds it.
                    Intent shareIntent = buildShareIntent();

                    provider.setShareIntent(shareIntent);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        UiHelper.addCommonMenuItems(inflater, menu, true);
        
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is shown now.
        if(this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending)
                showRefreshIndicator();
        }
        else
        {
            this.refreshMenuItem = null;        
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        ActivityHooks.onActivityDestroyed(this);
        
        super.onDestroy();

        AudioService serviceToDestroy = this.audioService;
        
        // The running info task is cancelled along with the screen.
        if(this.currentTask != null)
        {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
    
        this.trackInfoItem = null;
        this.audioService = null;

        if(this.backgroundImage != null)
        {
            // The background drawables are released with the screen.
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped track. The intent carries only the index, so the
     * playlist is handed over through Podcast12531_PlaylistManager.setCurrentPlaylist first.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task.
     */
    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id)
    {
        int selectedIndex = position + this.listOffset;
        
        if(selectedIndex >= 0)
        {
            final Intent episodeIntent = new Intent(this, Podcast12531_Episode.class);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", selectedIndex);
    
            Podcast12531_PlaylistManager.setCurrentPlaylist(Podcast12531.this.playlist);
    
            // ActivityHooks decides when EpisodeLaunchRunnable starts the episode screen with this
            // intent.
            ActivityHooks.runWhenReady(Podcast12531.this, new EpisodeLaunchRunnable(this, episodeIntent));
        }
        
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        boolean consumed = false;
        
        switch(item.getItemId())
        {
            case R.id.stop:
                if(this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass()));
                
                consumed = true;
                break;
            
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                consumed = true;
                break;
                
            case R.id.refresh:
                // The list position is saved first, so refreshListAdapter restores the same rows
                // after the rebuild.
                saveListPosition();
                this.expandPlaylist();
                consumed = true;
                break;
                
            case R.id.share:
            {
                Intent shareIntent = buildShareIntent();
                // The text names the streamed broadcaster or the current track, as
                // buildShareIntent builds it.
                this.startActivity(shareIntent);
                consumed = true;
                break;
            }
                
            case R.id.shuffle_mode_on:
            {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                consumed = false;
                break;
            }
    
            case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                consumed = false;
                break;
            }
    
            case R.id.repeat_mode_off:
                // The options-menu repeat items pass no message, so setRepeatMode shows no toast.
                if(this.playlist != null)
                {
                    consumed = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
    
            case R.id.repeat_mode_single:
                if(this.playlist != null)
                {
                    consumed = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
    
            case R.id.repeat_mode_all:
                if(this.playlist != null)
                {
                    consumed = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
    
            case R.id.goto_current_track:
                if(this.playlist != null && this.audioService != null)
                {
                    // Opens the episode screen for the current track, like a row tap, when the
                    // service plays this playlist.
                    boolean thisPlaylistSelected = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int newTrackIndex = this.playlist.getCurrentIndex();
    
                    if(thisPlaylistSelected && newTrackIndex != -1)
                    {
                        final Intent episodeIntent = new Intent(this, Podcast12531_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", newTrackIndex);
    
                        Podcast12531_PlaylistManager.setCurrentPlaylist(this.playlist);
                        
                        this.startActivity(episodeIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                
                consumed = true;
                break;
                
            default:
                break;
        }
        
        // Items not handled above go to UiHelper's common items and then to the default handling.
        consumed = consumed || UiHelper.handleCommonMenuItem(this, item);
        
        consumed = consumed || super.onOptionsItemSelected(item);
        
        return consumed;
    }
    
    @Override
    protected void onPause()
    {
        ActivityHooks.onActivityPaused(this);
        
        super.onPause();

    	// Saves the list's scroll position and the playlist's state to the activity's preferences.
    	this.saveListPosition();
        
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the track-info fields. Each optional field hides its heading,
        // line and text when empty.
        if(id == 2)
        {
            if(this.showingTrackInfo)
            {
                if(this.trackInfoView != null)
                {
                    TextView textView = null;
                    
                    textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        // An empty title shows a placeholder instead of hiding the row.
                        if(this.trackInfoTitle == null || this.trackInfoTitle.length() == 0)
                            textView.setText(this.getString(R.string.track_has_no_title));
                        else
                            textView.setText(this.trackInfoTitle);
                    }
    
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    
                    if(this.trackInfoArtist == null || this.trackInfoArtist.length() == 0)
                    {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        
                        if(textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    
                    if(this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0)
                    {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        
                        if(textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    
                    if(this.trackInfoYear == null || this.trackInfoYear.length() == 0)
                    {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        
                        if(textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0)
                    {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        
                        if(textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    
                    if(this.trackInfoDescription == null || this.trackInfoDescription.length() == 0)
                    {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        
                        if(textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted so it runs after layout, when the text has its
                            // full height.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new ScrollRunnable(this, scrollView));
                            }
                        }
                    }
                }
            }
        }
        else if(id == 3)
        {
            // Dialog 3 starts one of three lookups: stream metadata for live streams, tags read
            // from the bundled asset for local files, or remote tags otherwise.
            AudioItem audioItem = this.trackInfoItem;

            if(audioItem != null)
            {
                if(audioItem.getTrackType().isLiveStream())
                {
                    // A URI equal to lastBadHtml skips the fetch and uses empty metadata.
                    if(isDifferentFromLastHtml(audioItem.getUri()))
                    {
                        this.trackInfoItem = audioItem;

                        MetadataCallback metadataListener = new MetadataCallback(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(metadataListener);
                        this.currentTask = task;
                        
                        // The task's callback posts FetchTrackRunnable, which swaps dialog 3 for
                        // dialog 2.
                        task.execute(new String[]{audioItem.getUri()});
                    }
                    else
                    {
                        // A stream that failed last time is shown with empty metadata and is not
                        // fetched again.
                        fetchTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    this.trackInfoItem = audioItem;

                    TrackInfoCallback trackInfoListener = new TrackInfoCallback(this, audioItem);
                    if(audioItem.isLocalFile())
                    {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        this.currentTask = task;

                        try
                        {
                            String selectedFile = audioItem.getUri();
                            
                            // Bundled files sit under the playlist's folder in the assets. For
                            // example, folder "a" and file "b.mp3" open "a/b.mp3", and an empty
                            // folder opens "b.mp3" alone.
                            String assetPath = this.playlist.getFolder();
                            if(assetPath == null || "".equals(assetPath))
                                assetPath = selectedFile;
                            else
                                assetPath += "/" + selectedFile;
                            
                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException ex)
                        {
                            // An asset that cannot be opened still shows the info, from what the
                            // playlist knows, through IoErrorRunnable.
                            ex.printStackTrace();
                            this.currentTask = null;
                            this.trackInfoItem = null;
    
                            if(this.handler != null)
                                this.handler.post(new IoErrorRunnable(this, audioItem));
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                        this.currentTask = task;

                        task.execute(new String[]{audioItem.getUri()});
                    }
                }
            }
            else
            {
                // With no item to look up, the dialog is closed and an error toast is shown.
                if(this.handler != null)
                    this.handler.post(new NoItemRunnable(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
    {
        MenuItem openCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if(openCurrentTrackMenuItem != null)
        {
            if(this.playlist != null && this.audioService != null)
            {
                boolean thisPlaylistSelected = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int newTrackIndex = this.playlist.getCurrentIndex();
    
                // Shown only when the service plays this playlist and the playlist has a current
                // track.
                openCurrentTrackMenuItem.setVisible(thisPlaylistSelected && newTrackIndex != -1);
            }
            else
            {
                openCurrentTrackMenuItem.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On coming back, an expanded playlist is expanded again, and a saved one is reloaded with
        // a one-day age limit. Other statuses are left alone.
        if(this.playlistExpandable)
        {
            ActivityHooks.onActivityRestart();
            
            PlaylistStatus playlistStatus = Podcast12531_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if(playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override    
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        
        // Kept until onResume, when the list view is given the scroll state.
        this.listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(this.listState != null)
        {
            // The list's scroll state is restored once and then dropped.
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        
        ActivityHooks.onActivityResumed(this);
    }

    @Override    
    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration change in progress. onPause clears the flag.
        this.retainingConfig = true;
        
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        
        this.listState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        
        // A pending lookup is saved so onCreate can resume it.
        if(this.trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);

        bundle.putString("LastBad7Html", this.lastBadHtml);
        
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open.
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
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
    protected void onStart()
    {
        super.onStart();
        
        ActivityHooks.onActivityStarted(this);
        
        // The seek bar found here is what the service receiver moves.
        UiHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
        // onStop drops the seek bar; the service receiver moves it while it is set.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        this.playbackType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind runs on each start, because onStop unbinds.
        this.startAudioService();

        // cacheServiceBinding stops a second start from binding again before the first connection
        // arrives.
        if(!this.cacheServiceBound && !this.cacheServiceBinding)
        {
            this.cacheServiceBinding = true;
            
            Intent bindIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START",
                null, this, AudioCacheService.class);
            this.bindService(bindIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only if absent. onStop unregisters it and sets it to null,
        // so starts and stops stay paired.
        if(this.audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            this.audioCacheReceiver = new Podcast12531$AudioCacheServiceReceiver(this);
            if(this.audioCacheReceiver != null)
                this.registerReceiver(this.audioCacheReceiver, filter);
        }

        if(this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            this.audioServiceReceiver = new Podcast12531$AudioServiceReceiver(this);
            if(this.audioServiceReceiver != null)
                this.registerReceiver(this.audioServiceReceiver, filter);            
        }

        if(this.setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            this.setRingtoneReceiver = new Podcast12531$SetRingtoneReceiver(this);
            if(this.setRingtoneReceiver != null)
                this.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
        }
 
        if(this.playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            this.playlistManagerReceiver = new Podcast12531$PlaylistManagerReceiver(this);
            if(this.playlistManagerReceiver != null)
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // The playlist is saved unless the manager is already saving or expanding it.
        if(this.playlistExpandable && !Podcast12531_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        // The resume task is cancelled. The pending item stays, for a later LOADED broadcast or a
        // saved state.
        if(this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        
        // Unbinds whether the bind completed or is still pending.
        if(this.serviceBound || this.bindRequested)
        {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        
        // The rows stop reporting to the cache service before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
        if(adapter != null)
            adapter.setPlaylistListener(null);

        if(this.cacheServiceBound || this.cacheServiceBinding)
        {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
        }
        
        if(this.audioCacheReceiver != null)
        {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if(this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropped so showTrackTitle finds the title view again and onStart sets the seek bar
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        
        // The spinner stops, and progressPending is cleared with it.
        this.hideRefreshIndicator();
        
        ActivityHooks.onActivityStopped(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = this.audioService;
    }

    // Fills the track info fields from the item and, when available, the stream's metadata.
    final void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // Metadata adds the current song below the title after a blank line and fills the server
        // block. For example, title "Radio" and song "X" give "Radio", two line separators, then
        // "X".
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            
            if(metadata.getCurrentSong().length() > 0)
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getCurrentSong();
            else
                this.trackInfoTitle = item.getTitle();
            
            // Any nonzero stream status reads as online.
            this.trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStreamStatus() != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                .append(lineSeparator)
                .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.getBitrate()))).toString();
        }
        else
        {
            // Without metadata the server block is empty, which hides its rows in the dialog.
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }
        
        // Artist, album, year and description always come from the item.
        this.trackInfoArtist = item.getArtist();
        this.trackInfoAlbum = item.getAlbum();
        this.trackInfoYear = item.getYear();
        this.trackInfoDescription = item.getDescription();
    }

    final boolean isCachedFilePresent(String uri)
    {
        // False when the cache service is unbound or the URI is null or empty. Otherwise it checks
        // that the cache's file for the URI exists on disk.
        return this.cacheService != null && uri != null && uri.length() > 0 &&
            new File(this.cacheService.getFilePath(uri)).exists();
    }

    // Hands the new playlist to the audio service, keeping the track it is currently playing selected.
    final void synchronizeService(Playlist newPlaylist)
    {
        // Nothing happens while unbound or without a new playlist.
        if(this.audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            // When the service holds no playlist, the new one is handed over as it is.
            if(currentPlaylist != null)
            {
                Playlist.reset();
                
                // When the service holds a different list, the method returns and leaves the
                // service untouched. When it holds the same list under another instance, the
                // current index is carried over.
                if(!currentPlaylist.isSameInstance(this.playlist))
                {
                    if(!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    
                    // The service's current index is kept if it still names the item being played.
                    // Otherwise that item is searched for in the new list, first as an item, then
                    // by URI.
                    int index = currentPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSame(
                            currentPlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            index = newPlaylist.indexOfItem(audioItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(audioItem.getUri());
                        }
                        else
                            index = -1;
                    }
                    
                    // An index of -1 or out of range leaves the new list's selection as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                
                // The new playlist takes the service's repeat mode.
                newPlaylist.setRepeatMode(this.audioService.getRepeatMode());
            }
            
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.reset();
        }
    }
    
    /**
     * Builds "Title (Album, Artist, date) URI" inside the listening_to string. Absent parts are
     * skipped, and the parentheses are dropped when none of them exist; e.g. with only an artist:
     * "Title (Artist) " followed by the URI. Without a title only the URI is used. A null item or
     * empty URI gives an empty string.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";
        
        if(item != null)
        {
            String name = item.getTitle();
            if(name != null && name.length() > 0)
            {
                String albumName = item.getAlbum();
                String artistName = item.getArtist();
                String recordedAt = item.getDate();
                
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasRecordingDate = recordedAt != null && recordedAt.length() > 0;
                
                if(hasAlbum || hasArtist || hasRecordingDate)
                    name += " (";
                
                if(hasAlbum)
                {
                    name += albumName;
                    
                    if(hasArtist)
                        name += ", " + artistName;
                    
                    if(hasRecordingDate)
                    {
                        // The date string is parsed and shown abbreviated, date only.
                        name += ", " + DateUtils.formatDateTime(Podcast12531.this,
                            DateParser.parse(recordedAt).getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if(hasArtist)
                {
                    name += artistName;
    
                    if(hasRecordingDate)
                    {
                        name += ", " + DateUtils.formatDateTime(Podcast12531.this,
                            DateParser.parse(recordedAt).getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if(hasRecordingDate)
                {
                    name += DateUtils.formatDateTime(Podcast12531.this,
                        DateParser.parse(recordedAt).getTime(),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
                
                if(hasAlbum || hasArtist || hasRecordingDate)
                    name += ")";
                
                if(name.length() > 0)
                    name += " ";
                
                // For example, title "T" with artist "A" gives "T (A) " followed by the URI.
                description = name + item.getUri();
            }
            else
            {
                String title = item.getUri();
                if(title != null && title.length() > 0)
                    description = item.getUri();
            }
        }
        
        // A non-empty result is wrapped in listening_to, and an empty one stays empty, so callers
        // can test for length 0.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }
    
    private String getSoundTypeName(int type)
    {
        String result;
        
        switch(type)
        {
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
            // Only the three RingtoneManager types are accepted.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return result;
    }

    void showTrackTitle(String message)
    {        
        // Stored even when the view is missing, so the text returns after recreation.
        this.statusText = message;
        
        if(this.trackTitleView == null)
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);

        if(this.trackTitleView != null)
            this.trackTitleView.setText(message);
    }
    
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast12531_PlaylistManager.class);
        
        // The manager gets this screen's playlist settings through the static slot and the four
        // resource arrays through the intent. It answers with PLAYLIST_EXPANDED or an ERROR whose
        // status stops the spinner.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist playlist = builder
            .setName("Podcast12531/podcast_playlist_477679_495624_12531")
            .setAdvanceMode(AdvanceMode.MANUAL)
            .setShuffleMode(this.getPlayOrder())
            .setRepeatMode(RepeatMode.OFF)
            .setEpisodeClass("com.lanrera.murottal30juz.Podcast12531_Episode")
            .build();
        
        if(playlist != null)
        {
            Podcast12531_PlaylistManager.setCurrentPlaylist(playlist);
        
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12531_track_files);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12531_track_titles);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12531_track_descriptions);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12531_track_types);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12531_playlist.json");
            // Asks the manager to save after expanding, which is why the expanded branch of the
            // receiver does not save.
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
            startService(intent);
        
            // The spinner runs until the receiver hides it.
            showRefreshIndicator();
        }
        else
        {
            // If no playlist could be built, the list is redrawn with the old playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            refreshListAdapter(this.getListView());
        }
    }
    
    private void fetchTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        // The pending lookup is cleared first, so a recreation after this point does not resume
        // it. The dialog switch is then posted to the main thread.
        this.currentTask = null; 
        this.trackInfoItem = null;
        
        if(this.handler != null)
            this.handler.post(new FetchTrackRunnable(this, audioItem, metadata));
    }

    final ShuffleMode getPlayOrder()
    {
        ShuffleMode result = null;
        
        if(result == null)
        {
            // The shuffle mode comes from the playlist, else from the service, else it is
            // sequential.
            if(this.playlist != null)
                result = this.playlist.getShuffleMode();
            else if(this.audioService != null)
                result = this.audioService.getShuffleMode();
            else
                result = ShuffleMode.SEQUENTIAL;
        }
        
        return result;
    }
    
    private boolean isDifferentFromLastHtml(String html)
    {
        // True only for a non-null URI that differs from the last failing one.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.action.LOAD",
            null, Podcast12531.this, Podcast12531_PlaylistManager.class);
        
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis goes along
        // as MAX_AGE_MILLISECS.
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12531_playlist.json");
        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        
        startService(intent);        
    }
    
    private void playTrack(int index)
    {
        // The selection is set first, so the service, given this playlist, starts at this index.
        if(this.playlist != null)
            this.playlist.setCurrentIndex(index);
        
        // The item is read from the adapter with the same index, so list and playlist positions
        // must agree.
        AudioItem selectedItem = (AudioItem)this.getListAdapter().getItem(index);
        if(selectedItem != null)
        {
            if(this.audioService != null)
            {
                // The service is pointed at this playlist, reset and set to start by itself before
                // PLAY.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.reset();
                
                this.audioService.setAutoStart(true);
                
                Intent playTrackIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
                playTrackIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
                    index);
                
                if(cacheService != null)
                {
                    // A progress of 0 or more is sent as SEEK_TO, so the track resumes where it
                    // stopped. A negative value sends no seek.
                    int position = cacheService.getProgress(selectedItem.getUri());
                    if(position >= 0)
                        playTrackIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", position);
                }

                this.startService(playTrackIntent);
                
                // The next showTrackTitle looks up the title view again.
                this.trackTitleView = null;
                
                // Binds with the same intent if the screen is not yet bound, so the service field
                // gets filled.
                if(!this.serviceBound)
                {
                    this.bindRequested = true;
                    this.bindService(playTrackIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    void refreshListAdapter(ListView listView)
    {
        if(listView != null)
        {
            ListAdapter listAdapter = this.getListAdapter();
            // The first call creates the adapter with the current playlist and cache service.
            // Later calls swap in the playlist and register the cache service again.
            if(listAdapter == null)
            {
                listAdapter =
                    new PlaylistAdapter(Podcast12531.this, this.playlist,
                        this.cacheService, R.layout.podcast_list_row_podcast12531);
                this.setListAdapter(listAdapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)listAdapter;
                if(adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                    
                    if(this.cacheService != null)
                        adapter.setPlaylistListener(this.cacheService);
                }
            }
            
            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null)
            {
                // Restores the scroll position saved by saveListPosition, or the top of the list
                // when none was saved.
                int storedTrackIndex = preferences.getInt("listIndex", 0);
                int storedDistance = preferences.getInt("listTop", 0);
                
                this.getListView().setSelectionFromTop(storedTrackIndex, storedDistance);
            }
            
            if(this.needsInitialSync && this.playlist != null && this.audioService != null)
            {
                boolean thisPlaylistSelected = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                
                // Starts the first track only if the service is stopped, or paused on another
                // playlist.
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !thisPlaylistSelected))
                    playTrack(0);
                
                this.needsInitialSync = false;
            }
        }
    }    
    
    private void setTrackAsSound(int positionInPlaylist, int type)
    {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage. Otherwise a toast names the sound type.
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(this.playlist != null)
            {
                AudioItem audioItem = null;
                
                if(this.playlist.isValidIndex(positionInPlaylist))
                    audioItem = this.playlist.getItem(positionInPlaylist);
                
                if(audioItem != null)
                {
                    // A live stream has no file to use as a sound.
                    if(audioItem.getTrackType().isLiveStream())
                    {
                        String message = this.getString(R.string.unable_to_set_live_stream,
                            this.getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // Only a phone type of none counts as having no phone. A missing telephony
                        // service counts as a phone.
                        boolean hasPhone = !(telephonyManager != null &&
                            telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        // Devices without a phone cannot take a ringtone but may still set
                        // notification and alarm sounds.
                        if(!hasPhone && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // SetRingtoneService does the work and answers with RINGTONE_SET or
                            // ERROR.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", type);
                            
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        // The mode goes to the service, to the playlist, and to the REPEAT_MODE preference the
        // repeat button cycles from.
        if(this.audioService != null)
            this.audioService.setRepeatMode(mode);
        
        if(this.playlist != null)
            this.playlist.setRepeatMode(mode);
        
        SharedPreferences settings = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        // A null or empty message shows no toast, as with the options-menu items.
        if(toastMessage != null && toastMessage.length() > 0)
        {
            if(toastMessage != null && toastMessage.length() > 0)
            {
                if(toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        
                if(toast != null)
                {                
                    this.toast.setText(toastMessage);
                    this.toast.show();
                }
            }
        }
    }

    private void showRefreshIndicator()
    {
        // Without the menu item yet, the request is kept in progressPending for
        // onCreateOptionsMenu.
        if(this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else
            this.progressPending = true;        
    }

    private Intent buildShareIntent()
    {
        String text = "";
        
        // While the service streams, the text names the broadcaster and adds the URI. For example,
        // name "N" and URI "u" give listening_to("N"), a space, then "u".
        if(this.audioService != null && this.audioService.isStreaming())
        {
            String broadcasterName = this.audioService.getCurrentName();
            // A name equal to the no_track string counts as no name.
            if(broadcasterName != null && broadcasterName.length() > 0 &&
                !broadcasterName.equals(this.getString(R.string.no_track)))
                text = getString(R.string.listening_to, broadcasterName);

            AudioItem audioItem = this.audioService.getCurrentItem();
            if(audioItem != null)
            {
                if(text.length() > 0)
                    text += " ";
                text += audioItem.getUri();
            }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1)
            text = buildTrackDescription(playlist.getCurrentItem());
        
        // The fallback is listening_to with the theme name.
        if(text == null || text.length() == 0)
        {
            text = getString(R.string.listening_to,
                UiHelper.getThemeName(Podcast12531.this, themeId));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
    
        return intent;
    }

    final void savePlaylist()
    {
        Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12531.PlaylistManager.action.SAVE",
            null, this, Podcast12531_PlaylistManager.class);

        intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12531_playlist.json");
        
        // The playlist travels through the manager's static slot, not the intent.
        Podcast12531_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);                            
    }
    
    private void saveListPosition()
    {
    	// The first visible row and its top edge are stored. For example, row 5 scrolled 12 px up
    	// gives listIndex 5 and listTop -12, which refreshListAdapter restores exactly.
    	int listIndex = this.getListView().getFirstVisiblePosition();

        View firstRowView = this.getListView().getChildAt(0);
        int topEdge = firstRowView == null ? 0 : firstRowView.getTop();
        
    	SharedPreferences preferences = this.getPreferences(0);
    	if(preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();
    		
    		if(editor != null)
    		{
    		   editor.putInt("listIndex", listIndex);
    		   editor.putInt("listTop", topEdge);
    		   
    		   if(this.playlist != null)
    		   {
    		       // The player state and current track are stored beside the scroll position.
    		       editor.putString("playerState", this.playlist.getPlayerState().name());
    		       editor.putInt("currentTrack", this.playlist.getCurrentIndex());
    		   }
    		   
    		   // commit writes the values at once.
    		   editor.commit();
    		}
    	}
    }
    
    final void hideRefreshIndicator()
    {
        if(this.refreshMenuItem != null)
            this.refreshMenuItem.setActionView(null);
        
        this.progressPending = false;
    }

    final void startAudioService()
    {
        // bindRequested keeps further calls from binding again before the connection arrives.
        // BIND_AUTO_CREATE creates the service if needed.
        if(!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            
            Intent startAudioServiceIntent = new Intent("com.lanrera.murottal30juz.audio.action.START",
                null, this, AudioService.class);
            startAudioServiceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
                2);
            
            this.bindService(startAudioServiceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    final boolean isPlayingThisPlaylist()
    {
        // False while unbound or without a playlist.
        boolean result = this.audioService != null &&
            this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        
        return result;
    }

    /** Keeps the bound AudioService in the screen's field and clears the pending bind. */
    static final class AudioServiceConnection implements ServiceConnection
    {
        private final Podcast12531 activity;

        AudioServiceConnection(Podcast12531 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to the service's own binder type, so this connection works only
            // with AudioService.
            activity.audioService = ((AudioService.AudioServiceBinder)binder).getService();
            activity.serviceBound = true;
            activity.bindRequested = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            activity.audioService = null;
            activity.serviceBound = false;
            activity.bindRequested = false;
        }
    }

    /**
     * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
     * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
     */
    static final class CacheServiceConnection implements ServiceConnection
    {
        private final Podcast12531 activity;

        CacheServiceConnection(Podcast12531 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            activity.cacheService = ((ServiceBinder)binder).getService();
            activity.cacheServiceBound = true;
            activity.cacheServiceBinding = false;
            // Rows created before the bind get the cache service now.
            PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
            if(adapter != null)
                adapter.setPlaylistListener(activity.cacheService);
            // Queues loading this screen's cache file. Its LOADED broadcast reaches the cache
            // receiver, which resumes a pending lookup.
            activity.cacheService.queueLoad("Podcast12531_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            activity.cacheService = null;
            activity.cacheServiceBound = false;
            activity.cacheServiceBinding = false;
        }
    }

    /** The progress timer's tick: redraws the rows through the screen's update runnable. */
    static final class TrackStateListener implements Runnable
    {
        private final Podcast12531 activity;

        TrackStateListener(Podcast12531 activity)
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
        private final Podcast12531 activity;

        UpdateRunnable(Podcast12531 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
     * closes the progress dialog and shows the track-info dialog.
     */
    static final class FetchTrackRunnable implements Runnable
    {
        private final Podcast12531 activity;
        private final AudioItem audioItem;
        private final StreamMetadata metadata;

        FetchTrackRunnable(Podcast12531 activity, AudioItem audioItem, StreamMetadata metadata)
        {
            this.activity = activity;
            this.audioItem = audioItem;
            this.metadata = metadata;
        }

        @Override
        public void run()
        {
            activity.setTrackInfo(audioItem, metadata);
            // The progress dialog is removed so the next lookup gets a fresh one. showingTrackInfo
            // is set before showDialog so onPrepareDialog fills the fields.
            activity.removeDialog(3);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Hears the stream server's metadata. A stream whose page could not be read is remembered in
     * lastBadHtml, so it is not fetched again, and its info shows without the server's numbers.
     */
    static final class MetadataCallback implements MetadataTaskListener<StreamMetadata>
    {
        private final Podcast12531 activity;
        private final AudioItem audioItem;

        MetadataCallback(Podcast12531 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onMetadataLoaded(StreamMetadata metadata)
        {
            activity.fetchTrackInfo(audioItem, metadata);
        }

        @Override
        public void onMetadataFailed()
        {
            activity.lastBadHtml = audioItem.getUri();
            activity.fetchTrackInfo(audioItem, StreamMetadata.empty());
        }

        @Override
        public void onMetadataCancelled()
        {
        }
    }

    /**
     * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
     * own title and description where the tags have none.
     */
    static final class TrackInfoCallback implements MetadataTaskListener<AudioItem>
    {
        private final Podcast12531 activity;
        private final AudioItem audioItem;

        TrackInfoCallback(Podcast12531 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onMetadataLoaded(AudioItem tags)
        {
            // Tags without a title take the track's title. The description is always the
            // playlist's.
            if(tags.title == null || tags.title.length() == 0)
                tags.title = audioItem.getTitle();
            tags.description = audioItem.getDescription();
            activity.fetchTrackInfo(tags, StreamMetadata.empty());
        }

        @Override
        public void onMetadataFailed()
        {
            // The pending lookup is cleared at once, as fetchTrackInfo does, and the info is shown
            // from the playlist item.
            activity.currentTask = null;
            activity.trackInfoItem = null;
            activity.handler.post(new IoErrorRunnable(activity, audioItem));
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
    static final class PendingMetadataFetchTask extends AsyncTask<Void, Void, Void>
    {
        private final Podcast12531 activity;

        PendingMetadataFetchTask(Podcast12531 activity)
        {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The background step does nothing. The task only runs its check on the main thread
            // once it completes.
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            activity.metadataTask = null;
            // Resumes only when a track was pending, no task is running and no info dialog is up,
            // so a lookup is not started twice.
            if(activity.trackInfoItem != null && activity.currentTask == null && !activity.showingTrackInfo)
                activity.showDialog(3);
        }
    }

    /** A track's tags could not be read: its info shows what the playlist knows of it. */
    static final class IoErrorRunnable implements Runnable
    {
        private final Podcast12531 activity;
        private final AudioItem audioItem;

        IoErrorRunnable(Podcast12531 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run()
        {
            new FetchTrackRunnable(activity, audioItem, StreamMetadata.empty()).run();
        }
    }

    /** There was no track to look up: closes the progress dialog and says so. */
    static final class NoItemRunnable implements Runnable
    {
        private final Podcast12531 activity;

        NoItemRunnable(Podcast12531 activity)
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
    static final class ScrollRunnable implements Runnable
    {
        private final Podcast12531 activity;
        private final ScrollView scrollView;

        ScrollRunnable(Podcast12531 activity, ScrollView scrollView)
        {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run()
        {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
            // Reset so a later dialog starts at the top.
            activity.trackInfoScrollY = 0;
        }
    }

    /**
     * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
     * info gets a dialog made and filled afresh.
     */
    static final class OkClickListener implements DialogInterface.OnClickListener
    {
        private final Podcast12531 activity;

        OkClickListener(Podcast12531 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            activity.showingTrackInfo = false;
            // removeDialog drops the dialog, so onCreateDialog inflates a new view next time.
            activity.removeDialog(2);
        }
    }

    /** The track-info dialog was cancelled: it is dropped, as its OK button does. */
    static final class CancelListener implements DialogInterface.OnCancelListener
    {
        private final Podcast12531 activity;

        CancelListener(Podcast12531 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            activity.showingTrackInfo = false;
            activity.removeDialog(2);
        }
    }

    /** The progress dialog was cancelled: the pending metadata lookup is dropped. */
    static final class ProgressCancelListener implements DialogInterface.OnCancelListener
    {
        private final Podcast12531 activity;

        ProgressCancelListener(Podcast12531 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if(activity.currentTask != null)
                activity.currentTask.cancel(true);
            // Clearing trackInfoItem keeps the lookup from resuming after a recreation or a later
            // cache load.
            activity.currentTask = null;
            activity.trackInfoItem = null;
        }
    }
}
