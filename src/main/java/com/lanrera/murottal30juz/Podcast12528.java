/*
 * Runs the podcast list screen. It shows the playlist in a list, plays tracks through a bound
 * AudioService, downloads and tracks files through a bound AudioCacheService, and asks a playlist
 * manager service to load, expand and save the playlist. onStart binds both services and registers
 * four broadcast receivers, and onStop undoes all of it, so the service fields are set only in
 * between and most uses check them for null. Work that finishes elsewhere comes back as broadcasts
 * or callbacks that write this activity's package-private fields directly. Track info is looked up
 * by a background task behind a progress dialog, then shown in a second dialog whose text survives
 * recreation through the saved state.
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
import android.content.res.AssetManager;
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

public class Podcast12528 extends SherlockListActivity
   implements View.OnClickListener
{
   /**
    * Added to list positions to turn them into playlist indexes; it keeps its default of 0, so
    * rows and indexes match.
    */
   private int listOffset;
   /**
    * The inflated body of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
    * reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track-info text saved across recreation; ScrollToTopRunnable applies it
    * once and sets it back to 0.
    */
   int trackInfoScrollY;
   /**
    * The track-info texts are filled by showStreamMetadata, shown by onPrepareDialog, and saved
    * and restored with the instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose info is being looked up; non-null means a lookup is pending, which is saved
    * across recreation and resumed by CacheLoadTask.
    */
   AudioItem trackInfoItem;
   /**
    * The running lookup task, kept so ProgressCancelListener and onDestroy can cancel it; null
    * once it has ended, failed or been cancelled.
    */
   MetadataTask metadataTask;
   /**
    * Set by MetadataCallback when a stream fetch fails, read by isNewHtml, and saved under
    * "LastBad7Html".
    */
   volatile String lastHtml;
   
   CacheLoadTask cacheLoadTask;
   /**
    * The screen's playlist; null until onCreate builds it or a playlist-manager broadcast delivers
    * one, and replaced on each PLAYLIST_LOADED or PLAYLIST_EXPANDED.
    */
   Playlist playlist;
   PlaylistListener playlistListener;
   /**
    * The last status line, kept so that it can be saved and restored by onCreate after recreation.
    */
   private String statusText;
   private TextView trackTitleView;
   TextView timeCurrentView;
   SeekBar progressBar;
   private ImageView backgroundImage;
   /**
    * -1 means not yet resolved; onCreate looks the theme up only then.
    */
   int themeId = -1;
   /**
    * When set, refreshList starts track 0 if the service is idle, then clears it; onCreate starts
    * it as false.
    */
   boolean pendingAutoSeek;
   private PlayMode playbackMode = PlayMode.STREAM;
   /**
    * Whether the options menu keeps the refresh item; true for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * Whether the playlist comes from the manager's load and expansion rather than being built in
    * onCreate.
    */
   private boolean playlistExpandable;
   /**
    * Records a spinner request made before the refresh item existed; onCreateOptionsMenu shows the
    * spinner then.
    */
   private boolean progressPending;
   /**
    * True from onRetainNonConfigurationInstance until the next onPause.
    */
   private boolean retainingConfig;
   private Toast toast = null;
   /**
    * The refresh item while the menu shows it, otherwise null; the spinner is set on it as an
    * action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * List scroll state carried from onRestoreInstanceState to onResume.
    */
   private Parcelable savedListState;
   /**
    * Gates for the ringtone, notification and alarm context actions; onContextItemSelected calls
    * setAsSound only when the matching flag is true.
    */
   private boolean allowSetRingtone = false;
   private boolean allowSetNotification = false;
   private boolean allowSetAlarm = false;
   private boolean allowShare = true;
   private boolean showShareMenu = false;
   
   /**
    * The AudioService binding; PlaybackConnection sets audioService, serviceBound and
    * bindingInProgress from its callbacks.
    */
   private ServiceConnection serviceConnection = new PlaybackConnection(this);
   boolean serviceBound = false;
   /**
    * True from bindService until a connection callback, so connectAudioService does not start a
    * second bind.
    */
   private boolean bindingInProgress = false;
   AudioService audioService;

   boolean restored = false;
   
   /**
    * The AudioCacheService binding, with cacheBound and cacheBinding playing the same roles as for
    * the audio service.
    */
   private ServiceConnection cacheServiceConnection = new CacheConnection(this);
   boolean cacheBound;
   private boolean cacheBinding;
   AudioCacheService audioCacheService;
   
   private Podcast12528$AudioServiceReceiver audioServiceReceiver;
   private Podcast12528$SetRingtoneReceiver ringtoneReceiver;
   private Podcast12528$PlaylistManagerReceiver playlistManagerReceiver;
   
   private Podcast12528$AudioCacheServiceReceiver cacheServiceReceiver;
   
   /**
    * A timer whose tick redraws the rows through refreshRunnable.
    */
   private ProgressTimer downloadQueue = new ProgressTimer(new QueueCallback(this));
   
   /**
    * Group ids of context-menu items; onContextItemSelected switches on the group and reads the
    * row position from the item id.
    */
   private static final int CONTEXT_MENU_SET_RINGTONE = 1;
   private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_SET_ALARM = 3;
   private static final int CONTEXT_MENU_SHARE_TRACK = 4;
   private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
   private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
   private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
   private static final int CONTEXT_MENU_STOP_DOWNLOADING = 13;
   private static final int CONTEXT_MENU_STREAM_TRACK = 14;
   private static final int CONTEXT_MENU_PLAY_TRACK = 15;
   private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
   private static final int CONTEXT_MENU_STOP_TRACK = 17;
   private static final int CONTEXT_MENU_REWIND_TRACK = 18;
   private static final int CONTEXT_MENU_DELETE_DOWNLOADED_TRACK = 19;
   
   /**
    * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
    */
   private static final int DIALOG_ABOUT = 0;
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   
   /**
    * True while the track-info dialog is up; onPrepareDialog fills the dialog only then, and
    * CacheLoadTask does not start a new lookup while it is set.
    */
   boolean showingTrackInfo;
   
   /**
    * Created with the activity on the main thread, so runnables posted here from task callbacks
    * run on the main thread.
    */
   private final Handler handler = new Handler();
   /**
    * -1 until onCreate reads the display's rotation.
    */
   private int displayRotation = -1;
   /**
    * Static switch for the download items in the context menu.
    */
   private static boolean downloadsEnabled = true;
   private static ThemeHelper themeHelper = new ThemeHelper();

   Runnable refreshRunnable = new RefreshTask(this);
   
   @Override
   public void onBackPressed()
   {
      // Lets ActivityHooks see the press before the default handling.
      ActivityHooks.onActivityBackPressed(this);
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_list);
      
      // A themeId already set is kept; only -1 is resolved from UiHelper.
      if (themeId == -1)
         themeId = UiHelper.getThemeId(this);

      ActionBar ab = getSupportActionBar();
      if (ab != null)
      {
         UiHelper.setupActionBar(ab, false, themeHelper.getIconId(this, "list"));
         UiHelper.applyTheme(this, ab, themeId);
      }
      
      ListView lv = getListView();
      // Long presses on rows open the menu built by onCreateContextMenu.
      registerForContextMenu(lv);
      
      backgroundImage = (ImageView)findViewById(R.id.background_image);
      if (backgroundImage != null)
         ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12528_background_image);
            
      View frosting = findViewById(R.id.background_frosting);
      if (frosting != null)
         frosting.setBackgroundColor(0x7f333333);
      
      boolean trackInfoActive = false; 
      // After recreation, the track-info texts, status line and menu flags come back from the keys
      // onSaveInstanceState wrote.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoActive = showingTrackInfo;
         lastHtml = savedInstanceState.getString("LastBad7Html");
         
         // A saved pending lookup also counts as active, which makes the playlist load below use a
         // max age of 0.
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null)
            trackInfoActive = true;
         
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // setStatusText stores the text again and puts it on the title view if it exists.
         if (statusText != null)
            setStatusText(statusText);
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      pendingAutoSeek = false;
      
      // A load starts only when the manager is not already loading or expanding; otherwise its
      // broadcast brings the playlist.
      if (!Podcast12528_PlaylistManager.isLoadingOrExpanding(this))
      {
         // An expandable playlist is loaded through the manager from its saved JSON; a fixed one
         // is built here from the track arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12528_track_types, R.array.Podcast12528_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Example: with no track info involved, maxAge is DAY_IN_MILLIS, 86,400,000 ms; while
            // track info is showing or pending it is 0.
            long maxAge = showingTrackInfo || trackInfoActive ? 0 : DateUtils.DAY_IN_MILLIS;
            loadPlaylist(maxAge);
         }
         else
         {
            // Built synchronously, so refreshList can show it at once.
            playlist = new PlaylistBuilder(this)
               .setName("Podcast12528/podcast_playlist_477679_495624_12528")
               .setTrackResources(this, R.array.Podcast12528_track_files, R.array.Podcast12528_track_titles, R.array.Podcast12528_track_descriptions, R.array.Podcast12528_track_types)
               .setAdvanceMode(AdvanceMode.MANUAL)
               .setShuffleMode(getShuffleMode())
               .setRepeatMode(RepeatMode.OFF)
               .setEpisodeClass("com.lanrera.murottal30juz.Podcast12528_Episode")
               .build();
            
            refreshList(lv);
         }
      }
      else
      {
         if (savedInstanceState == null)
         {
            // init needRefreshAction and playlistExpandable if loading/expanding
            // started elsewhere
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12528_track_types, R.array.Podcast12528_track_files);
            needRefreshAction = playlistExpandable;
         }
         
         // The PlaylistManager is still loading/expanding the playlist.
         // Make sure the spinning wheel action bar item is shown.
         if (Podcast12528_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }
            
      // The volume keys change the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      ActivityHooks.attachToLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
      
      ThemeHelper.apply(this);
      // displayRotation changes only when the window manager returns a display.
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();
   }

   /**
    * Creates the localized "listening to" text for an item.
    * @param playlistItem the item to describe
    */
   private String describeItem(AudioItem playlistItem)
   {
      // Falls back to the URL when the title is empty, and to "" when both are empty. A null item
      // yields an empty string.
      String status = "";
      String playlistItemTitle = "";
      boolean haveArtist = false;
      boolean haveAlbum = false;
      boolean haveYear = false;
      if (playlistItem != null)
      {
         playlistItemTitle = playlistItem.getTitle();
         if (playlistItemTitle == null || playlistItemTitle.length() <= 0)
         {
            // With no title, the URI is used alone, without artist, album or year.
            playlistItemTitle = playlistItem.getUri();
            if (playlistItemTitle == null || playlistItemTitle.length() <= 0)
               playlistItemTitle = "";
         }
         else
         {
            // The media item has a title. Create description string in the form:
            // Title (Artist, Album, Year)
            String artist = playlistItem.getArtist();
            String album = playlistItem.getAlbum();
            String year = playlistItem.getYear();
            haveArtist = artist != null && artist.length() > 0;
            haveAlbum = album != null && album.length() > 0;
            haveYear = year != null && year.length() > 0;
            // Example: title "T", artist "A", no album or year, URI "u" gives "T (A) u", which is
            // then put into the listening_to string.
            if (haveArtist || haveAlbum || haveYear)
            {
               // add opening bracket before artist / album / year
               playlistItemTitle += " (";
               
               if (haveArtist)
               {
                  playlistItemTitle += artist;
                  // Add Album and/or Year if they are available.
                  if (haveAlbum)
                     playlistItemTitle += ", " + album;
                  if (haveYear)         
                     playlistItemTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               else if (haveAlbum)
               {
                  // We have an album without artist
                  playlistItemTitle += album;
                  if (haveYear)         
                     playlistItemTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               else if (haveYear)
                  playlistItemTitle += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
   
               playlistItemTitle += ")";
            }
            // Append the item's URL, separated by a space.
            if (playlistItemTitle.length() > 0)
               playlistItemTitle += " ";
            playlistItemTitle += playlistItem.getUri();
         }
      }
      // An empty title gives an empty string, so callers can fall back to the app title.
      status = playlistItemTitle.length() > 0 ? getString(R.string.listening_to, playlistItemTitle) : playlistItemTitle;
      return status;
   }
   
   /**
    * Asks SetRingtoneService to make the track at _pos the sound of the given RingtoneManager
    * type. It checks, in order, that external storage is mounted, a playlist exists, the item
    * exists and is not a live stream, and for ringtones that the device has a phone radio. Each
    * failed check shows a toast instead.
    */
   private void setAsSound(int _pos, int type)
   {
      if ("mounted".equals(Environment.getExternalStorageState()))
      {
         AudioItem ai = null;
         if (playlist != null)
         {
            if (playlist.isValidIndex(_pos))
               ai = playlist.getItem(_pos);
            if (ai != null)
            {
               if (ai.getTrackType().isLiveStream())
                  Toast.makeText(Podcast12528.this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
               else
               {
                  TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                  // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE
                  // blocks a ringtone.
                  boolean phoneCapable = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                  if (phoneCapable == false && type == RingtoneManager.TYPE_RINGTONE)
                     Toast.makeText(Podcast12528.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  else
                  {
                     // The service gets the item, the playlist's folder and the sound type as
                     // extras.
                     Intent intent = new Intent(Podcast12528.this, SetRingtoneService.class);
                     intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", ai);
                     intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                     intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
               }
            }
            else
               Toast.makeText(Podcast12528.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(Podcast12528.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(Podcast12528.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
   }
   
   /**
    * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
    * callers pass only those.
    */
   private String soundTypeName(int type)
   {
      String name = "";
      switch (type)
      {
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
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   /**
    * Ends a lookup: the task and pending item are cleared first, so CacheLoadTask and the saved
    * state no longer see a lookup in progress, and the result is then posted to the main thread.
    */
   void fetchMetadata(AudioItem item, StreamMetadata metadata)
   {
      metadataTask = null;
      trackInfoItem = null;
      if (handler != null)
         handler.post(new MetadataPostRunnable(this, item, metadata));
   }
   
   // Fills the track info fields from the item and its stream metadata.
   void showStreamMetadata(AudioItem item, StreamMetadata metadata)
   {
      // StreamMetadata.empty() is compared by reference, as the marker for having no server data.
      if (metadata != null && metadata != StreamMetadata.empty())
      {
         String newline = System.getProperty("line.separator");
         // Example: item title "Radio" and current song "Song" give "Radio", two line separators,
         // then "Song".
         if (metadata.getCurrentSong().length() > 0)
            trackInfoTitle = item.getTitle() + newline + newline + metadata.getCurrentSong();
         else
            trackInfoTitle = item.getTitle();
         trackInfoShoutcast = new StringBuilder()
            .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
            .append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
            .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newline)
            .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newline)
            .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
            .toString();
      }
      else
      {
         trackInfoTitle = item.getTitle();
         trackInfoShoutcast = "";
      }
      // Artist, album and year come from the item; playlist items carry none, so onPrepareDialog
      // hides those sections for stream info.
      trackInfoArtist = item.getArtist();
      trackInfoAlbum = item.getAlbum();
      trackInfoYear = item.getYear();
      trackInfoDescription = item.getDescription();
   }
   
   /**
    * Sends a LOAD request to the playlist manager service; the outcome is received as the manager
    * broadcasts that PlaylistManagerReceiver handles.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      // NOT LOADING HERE; RATHER SENDING INTENT TO PLAYLISTMANAGER
      Intent i = new Intent("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.action.LOAD", null, this, Podcast12528_PlaylistManager.class);
      i.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12528_playlist.json");
      // onCreate passes one day or 0 here, and onRestart passes one day.
      i.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(i);
   }
   
   /**
    * Any earlier CacheLoadTask is cancelled first, and a cancelled AsyncTask skips onPostExecute,
    * so only the latest run can reopen the progress dialog.
    */
   void startCacheLoad()
   {
      if (cacheLoadTask != null)
         cacheLoadTask.cancel(true);
      cacheLoadTask = new CacheLoadTask(this);
      if (cacheLoadTask != null)
         cacheLoadTask.execute();
   }
   
   /**
    * True only when the cache service is bound, the URL is non-empty, and a file exists at the
    * path the cache service gives for it.
    */
   boolean isCachedFilePresent(String url)
   {
      return audioCacheService != null && url != null && url.length() > 0
         && new File(audioCacheService.getFilePath(url)).exists();
   }
   
   /**
    * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE,
    * where the repeat button reads the current mode back. A non-empty message reuses a single
    * toast, so quick presses replace its text instead of queuing toasts.
    */
   private void setRepeatMode(RepeatMode newMode, String msg)
   {
      if (audioService != null)
         audioService.setRepeatMode(newMode);
      if (playlist != null)
         playlist.setRepeatMode(newMode);
      SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }
      if (msg != null && msg.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }
   
   /**
    * If the menu is not built yet, progressPending records the request and onCreateOptionsMenu
    * shows the spinner once the refresh item exists.
    */
   private void showRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         progressPending = false;
      }
      else
         progressPending = true;
   }
   
   /**
    * progressPending is cleared too, so a menu built later does not bring back a spinner that was
    * already hidden.
    */
   final void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
         refreshMenuItem.setActionView(null);
      progressPending = false;
   }

   /**
    * False for null or for the URI recorded after a failed fetch; onPrepareDialog then skips the
    * network fetch.
    */
   boolean isNewHtml(String html)
   {
      return html != null && !html.equals(lastHtml);
   }
   
   /**
    * Shows the current playlist: it creates the PlaylistAdapter on first use, later swaps the
    * playlist into it, and then restores the saved scroll position.
    */
   void refreshList(ListView list)
   {
      if (list != null)
      {
         if (getListAdapter() == null)
         {
            // The first adapter gets the cache service as it is at that moment, possibly null;
            // CacheConnection hands it over once bound.
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12528);
            setListAdapter(listAdapter);
         }
         else
         {
            PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
            if (listAdapter != null)
            {
               listAdapter.setPlaylist(playlist);
               if (audioCacheService != null)
                  listAdapter.setPlaylistListener(audioCacheService);
            }
         }

         final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            // Index and top offset come from saveListPosition; with nothing saved they are 0 and
            // 0, the top of the list.
            final int index = prefs.getInt("listIndex", 0);
            final int top = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
         }      
         // Track 0 starts if the service is stopped, or paused on another playlist; a pause on
         // this playlist is left alone.
         if (pendingAutoSeek && playlist != null && audioService != null)
         {
            final boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded))
            {
               playTrack(0);
            }
            pendingAutoSeek = false;
         }
      }
   }
   
   void setCurrentTimeText(String text)
   {
      if (timeCurrentView == null)
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null)
         timeCurrentView.setText(text);
   }
   
   /**
    * The text is stored even when the view is missing, so it can be saved; onStop and playTrack
    * drop the cached view so it is looked up again.
    */
   void setStatusText(String text)
   {
      statusText = text;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }
   
   /**
    * Marks position as current, hands the playlist to the service, and sends a play request with a
    * resume offset. Without a bound service only the current index moves.
    */
   void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);
      // Assumes the adapter exists; it holds the same playlist, so the position indexes both.
      AudioItem ai = (AudioItem)getListAdapter().getItem(position);
      if (ai != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.reset();
            audioService.setAutoStart(true);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", position);
            if (audioCacheService != null)
            {
               // The cache service's saved progress for the URI; 0 or more is sent as SEEK_TO, a
               // negative value sends nothing.
               int offset = audioCacheService.getProgress(ai.getUri());
               if (offset >= 0)
                  play.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", offset);
            }
            startService(play);
            trackTitleView = null;
            // bindingInProgress is set first, so connectAudioService does not start a second bind.
            if (serviceBound == false)
            {
               bindingInProgress = true;
               bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
            }
         }
      }
   }
   
   /**
    * Saving goes through the manager's static current playlist: it is set to this list before SAVE
    * is sent, and the intent carries only the file name.
    */
   final void savePlaylist()
   {
      Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.action.SAVE", null, this, Podcast12528_PlaylistManager.class);
      intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12528_playlist.json");
      Playlist toSave = playlist;
      Podcast12528_PlaylistManager.setCurrentPlaylist(toSave);
      startService(intent);
   }
   
   /**
    * Binds to AudioService unless it is bound or a bind is pending; PlaybackConnection then sets
    * audioService. onStart and the auto-play download path call it.
    */
   final void connectAudioService()
   {
      if (!serviceBound && !bindingInProgress)
      {
         bindingInProgress = true;
         Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
   }
   
   private void saveListPosition()
   {
      // save current index and scroll offset, so the list position can be
      // restored later
      int index = getListView().getFirstVisiblePosition();
      // The first visible row's top in pixels, zero or negative when partly scrolled off; with no
      // rows it is 0.
      View childAt = getListView().getChildAt(0);
      int top = (childAt == null ? 0 : childAt.getTop());
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", index);
            editor.putInt("listTop", top);
            if (playlist != null)
            {
               // The player state and current track are stored under the same preferences as the
               // list position.
               editor.putString("playerState", playlist.getPlayerState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }
      
   /**
    * DIALOG_ABOUT comes from DialogFactory, and any unknown id goes to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case DIALOG_ABOUT:
         {
            dialog = DialogFactory.createAboutDialog(this);
            break;
         }
         
         // Its onPrepareDialog starts the lookup, and cancelling the dialog cancels the task.
         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new ProgressCancelListener(this));
            break;
         }
         
         case DIALOG_TRACK_INFO:
         {
            // Kept in trackInfoView, which onPrepareDialog fills every time the dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new InfoOkListener(this))
               .setOnCancelListener(new InfoCancelListener(this))
               .create();
            break;
         }
         
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }
   
   /**
    * Builds a playlist with the same name and modes but no track resources and hands it to the
    * manager through the static current playlist. The resource array ids travel in the intent. The
    * spinner shows until PLAYLIST_EXPANDED or an expansion error hides it.
    */
   final void expandPlaylist()
   {
      // NOT EXPANDING HERE; RATHER SENDING INTENT
      Intent expand = new Intent("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12528_PlaylistManager.class);

      Playlist expanding = new PlaylistBuilder(this)
         .setName("Podcast12528/podcast_playlist_477679_495624_12528")
         .setAdvanceMode(AdvanceMode.MANUAL)
         .setShuffleMode(getShuffleMode())
         .setRepeatMode(RepeatMode.OFF)
         .setEpisodeClass("com.lanrera.murottal30juz.Podcast12528_Episode")
         .build();
      // The else branch runs only if the builder returns null.
      if (expanding != null)
      {
         // hand the new playlist to the PlaylistManager to be picked up
         Podcast12528_PlaylistManager.setCurrentPlaylist(expanding);
         
         expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12528_track_files);
         expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12528_track_titles);
         expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12528_track_descriptions);
         expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12528_track_types);
         expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12528_playlist.json");
         // The EXPANDED branch of PlaylistManagerReceiver, unlike the LOADED one, does not call
         // savePlaylist.
         expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         
         startService(expand);
         showRefreshProgress();
      }
      else
      {
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         // just refresh with the playlist we currently have
         refreshList(getListView());
      }
   }
   
   /**
    * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
    * exists.
    */
   final ShuffleMode getShuffleMode()
   {
      ShuffleMode shuffleMode = null;
      
      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.getShuffleMode();
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else shuffleMode = ShuffleMode.SEQUENTIAL;
      }
      
      return shuffleMode;
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   /**
    * Builds the menu for a long-pressed row. Items go into groups named by the CONTEXT_MENU_
    * constants, with the row position as item id, which onContextItemSelected reads back.
    * Downloadable remote tracks not in the cache get download, stream and transport items chosen
    * by cache status. Other tracks get play, pause, stop, rewind and delete items chosen by player
    * state.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      int pos = info.position;
      // With listOffset at 0 the row is also the playlist index; the items still carry the
      // unadjusted row, which onContextItemSelected adjusts again.
      int adjustedPosition = pos + listOffset;
      if (playlist != null && playlist.isValidIndex(adjustedPosition))
      {
         AudioItem selectedItem = playlist.getItem(adjustedPosition);
         // set up the menu title
         if (selectedItem != null)
            menu.setHeaderTitle(selectedItem.getTitle());
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         if (audioCacheService != null)
         {
            // Remote downloadable tracks without a cached file take this branch; local or cached
            // ones take the else branch.
            if (selectedItem != null && (selectedItem.isDownloadable() && 
                                          !selectedItem.isLocalFile() &&
                                          !audioCacheService.hasFile(selectedItem.getUri())
                                        )
               )
            {
               if (downloadsEnabled)
               {
                  // check whether we can download this item
                  boolean canDownload = false;
                  final String name = selectedItem.getUri();
                  if (audioCacheService != null)
                  {
                     CacheStatus status = audioCacheService.getStatus(name);
                     // Downloading is offered unless the track is queued, downloading, downloaded
                     // or playing; download-and-play is also hidden while it streams.
                     canDownload = status != CacheStatus.QUEUED &&
                        status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED &&
                        status != CacheStatus.PLAYING;
                  }
                  if (canDownload)
                  {
                     if (audioCacheService.getStatus(selectedItem.getUri()) != CacheStatus.STREAMING)
                        menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK, info.position, 0, R.string.audio_context_menu_download_and_play);
                     menu.add(CONTEXT_MENU_DOWNLOAD_TRACK, info.position, 0, R.string.audio_context_menu_download);
                  }
               }
               boolean canStopDownload = false;
               String name = selectedItem.getUri();
               if (audioCacheService != null)
               {
                  CacheStatus status = audioCacheService.getStatus(name);
                  canStopDownload = status == CacheStatus.DOWNLOADING;
               }
               if (canStopDownload)
                  menu.add(CONTEXT_MENU_STOP_DOWNLOADING, info.position, 0, R.string.audio_context_menu_cancel_download);
               boolean canStream = false;
               name = selectedItem.getUri();
               if (audioCacheService != null)
               {
                  CacheStatus status = audioCacheService.getStatus(name);
                  // Streaming is offered on the same terms, except that a queued track can be
                  // streamed and a streaming one cannot.
                  canStream = status != CacheStatus.STREAMING &&
                     status != CacheStatus.DOWNLOADING &&
                     status != CacheStatus.DOWNLOADED &&
                     status != CacheStatus.PLAYING;
               }
               if (canStream)
                  menu.add(CONTEXT_MENU_STREAM_TRACK, info.position, 0, R.string.audio_context_menu_stream);
               // Pause and stop apply only to the current track of the playlist the service holds.
               boolean selectedItemIsCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
               boolean canPause = false;
               boolean canStop = false;
               if (selectedItemIsCurrent && playlist.isCurrentIndex(adjustedPosition))
               {
                  canPause = true;
                  canStop = true;
               }
               if (canPause && audioService.isPlaying())
                  menu.add(CONTEXT_MENU_PAUSE_TRACK, info.position, 0, R.string.audio_context_menu_pause);
               if (canStop && (audioService.isPlaying() || audioService.isPaused()))
               {
                  menu.add(CONTEXT_MENU_STOP_TRACK, info.position, 0, R.string.audio_context_menu_stop);
                  // In both branches, rewind appears for the current track once the player is past
                  // 0, and for another track when its saved cache progress is above 0.
                  if (audioService != null && audioService.getPosition() > 0)
                     menu.add(CONTEXT_MENU_REWIND_TRACK, info.position, 0, R.string.audio_context_menu_rewind);
               }
               else if (audioCacheService.getProgress(selectedItem.getUri()) > 0)
                  menu.add(CONTEXT_MENU_REWIND_TRACK, info.position, 0, R.string.audio_context_menu_rewind);
            }
            else
            {
               boolean selectedItemIsCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(adjustedPosition);
               // In this branch the state is read from the playlist, which applyPlaylist copies
               // from the service.
               PlayerState state = playlist.getPlayerState();
               // Example: a current track that is Playing gets pause and stop but no play; a
               // Paused one gets play and stop.
               if (!selectedItemIsCurrent || state != PlayerState.Playing)
                  menu.add(CONTEXT_MENU_PLAY_TRACK, info.position, 0, R.string.audio_context_menu_play);
               if (selectedItemIsCurrent)
               {
                  if (state == PlayerState.Playing || state == PlayerState.Preparing)
                     menu.add(CONTEXT_MENU_PAUSE_TRACK, info.position, 0, R.string.audio_context_menu_pause);
                  if (state != PlayerState.Stopped)
                     menu.add(CONTEXT_MENU_STOP_TRACK, info.position, 0, R.string.audio_context_menu_stop);
                  if (audioService != null && audioService.getPosition() > 0)
                     menu.add(CONTEXT_MENU_REWIND_TRACK, info.position, 0, R.string.audio_context_menu_rewind);
               }
               else if (audioCacheService.getProgress(selectedItem.getUri()) > 0)
                  menu.add(CONTEXT_MENU_REWIND_TRACK, info.position, 0, R.string.audio_context_menu_rewind);
               if (selectedItem != null && audioCacheService.hasFile(selectedItem.getUri()))
                  menu.add(CONTEXT_MENU_DELETE_DOWNLOADED_TRACK, info.position, 0, R.string.audio_context_menu_delete);
            }
         }
         if (allowShare)
            menu.add(CONTEXT_MENU_SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);
         // Track info, which onContextItemSelected handles as CONTEXT_MENU_SHOW_TRACK_INFO.
         menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, info.position, 0, R.string.track_info_dialog_title);
      }
   }
    
   /**
    * Carries out a context-menu choice; the group id names the action and the item id the row.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item)
   {
      boolean handled = true;
      Intent intent = null;
      // The item id is the unadjusted row set by onCreateContextMenu; adding listOffset gives the
      // playlist index, and -1 means no row.
      int position = item.getItemId();
      if (position == -1)
         return super.onContextItemSelected(item);
      // add list offset to get the actual position
      position += listOffset;
      switch (item.getGroupId())
      {
         case CONTEXT_MENU_SHARE_TRACK:
            if (allowShare)
            {
               if (playlist != null)
               {
                  AudioItem ai = playlist.getItem(position);
                  if (ai != null)
                  {
                     String status = describeItem(ai);
                     // When describeItem yields nothing, the text says listening to the theme
                     // name.
                     String text = status.length() == 0 ? getString(R.string.listening_to, UiHelper.getThemeName(this, themeId)) : status;
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                     Toast.makeText(Podcast12528.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(Podcast12528.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
               startActivity(intent);
            break;
         
         case CONTEXT_MENU_SET_RINGTONE:
            if (allowSetRingtone)
               setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
            
         case CONTEXT_MENU_SET_NOTIFICATION:
            if (allowSetNotification)
               setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
            
         case CONTEXT_MENU_SET_ALARM:
            if (allowSetAlarm)
               setAsSound(position, RingtoneManager.TYPE_ALARM);
            break;
         case CONTEXT_MENU_SHOW_TRACK_INFO:
         if (playlist != null)
         {
            AudioItem ai = playlist.getItem(position);
            if (ai != null)
            {
               ai.getTrackType().isLiveStream();
               // The lookup starts in the progress dialog's onPrepareDialog, which reads
               // trackInfoItem, so the item is set before showDialog.
               trackInfoItem = ai;
               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }
         break;
         
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK:
         if (playlist != null)
         {
            AudioItem ai = playlist.getItem(position);
            if (ai != null)
            {
               // Live streams and non-downloadable tracks are skipped without a message.
               if (ai.isDownloadable() && !ai.getTrackType().isLiveStream())
               {
                  // With the cache service bound, the download is requested directly; otherwise a
                  // DOWNLOAD intent starts the service. The two paths here and for plain download
                  // differ only in the last flag and the AUTOPLAY extra, true here and false
                  // there.
                  if (audioCacheService != null)
                     audioCacheService.download(ai.getUri(), false, true);
                  else
                  {
                     Intent download = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", ai.getUri());
                     download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
                     startService(download);
                  }
               }
            }
         }
         break;
         
      case CONTEXT_MENU_DOWNLOAD_TRACK:
         if (playlist != null)
         {
            AudioItem ai = playlist.getItem(position);
            if (ai != null)
            {
               if (ai.isDownloadable() && !ai.getTrackType().isLiveStream())
               {
                  if (audioCacheService != null)
                     audioCacheService.download(ai.getUri(), false, false);
                  else
                  {
                     Intent download = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", ai.getUri());
                     download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                     startService(download);
                  }
               }
            }
         }
         break;
         
      case CONTEXT_MENU_STOP_DOWNLOADING:
         if (playlist != null)
         {
            if (audioCacheService != null)
            {
               AudioItem ai = playlist.getItem(position);
               if (ai != null)
                  audioCacheService.cancelDownload(ai.getUri());
            }
         }
         break;

      case CONTEXT_MENU_STREAM_TRACK:
         // Streaming and playing both go through playTrack.
         playTrack(position);
         break;
         
      case CONTEXT_MENU_PLAY_TRACK:
         playTrack(position);
         break;
         
      case CONTEXT_MENU_PAUSE_TRACK:
         {
            if (audioService != null && playlist != null)
            {
               // Only the current track of the service's playlist can be paused or stopped; other
               // rows do nothing.
               boolean selectedItemIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position);
               if (selectedItemIsCurrent)
               {
                  audioService.reset();
                  audioService.setAutoStart(true);
                  Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pause);
               }
            }
         }
         break;

      case CONTEXT_MENU_STOP_TRACK:
         if (audioService != null && playlist != null)
         {
            boolean selectedRunning = playlist.isSamePlaylist(audioService.getPlaylist())
               && playlist.isCurrentIndex(position);
            if (selectedRunning)
            {
               audioService.reset();
               audioService.setAutoStart(true);
               Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stop);
            }
         }
         break;
         
      case CONTEXT_MENU_REWIND_TRACK:
         if (playlist != null)
            {
            // Rewinding the running track seeks the player to 0 and clears its saved progress; any
            // other track only has its cache progress cleared, which needs the cache service.
            boolean selectedRunning = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(position);
            boolean prepared = false;
            if (selectedRunning)
            {
               prepared = true;
               audioService.reset();
               audioService.setAutoStart(true);
               audioService.seekTo(0);
               if (audioCacheService != null)
                  audioCacheService.setProgress(playlist.getItemUri(position), 0);
            }
            else
            {
               if (audioCacheService != null)
               {
                  audioCacheService.setProgress(playlist.getItemUri(position), 0);
                  prepared = true;
               }
            }
            // The rows redraw only when something was reset, so their progress shows the change.
            if (prepared)
            {
               BaseAdapter adapter = (BaseAdapter)getListAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
         break;

      case CONTEXT_MENU_DELETE_DOWNLOADED_TRACK:
         if (playlist != null)
         {
            AudioItem ai = playlist.getItem(position);
            if (ai != null)
            {
               // Deletion goes to the bound cache service, or through a DELETE intent that starts
               // it; the receiver's DELETED branch is where the notice shows.
               if (audioCacheService != null)
                  audioCacheService.deleteItem(ai.getUri());
               else
               {
                  Intent download = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", ai.getUri());
                  startService(download);
               }
            }
         }
         break;
         
      default:
         handled = false;
         break;
      }
      return handled ? true : super.onContextItemSelected(item);
   }
   

   /**
    * Inflates the list menu, keeps or removes the share and refresh items, and remembers the
    * refresh item so the spinner can be placed on it.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      // The share provider gets a fresh intent only when showShareMenu is set; otherwise the share
      // item is removed.
      if (showShareMenu)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            // Get the provider and set the share intent on it.
            ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
            if (provider != null)
            {
               provider.setShareHistoryFileName("share_history.xml");
               provider.setShareIntent(createShareIntent());
            }
         }
      }
      else
         menu.removeItem(R.id.share);
      UiHelper.addCommonMenuItems(inflater, menu, true);
      MenuItem item;
      if (needRefreshAction)
      {
         item = menu.findItem(R.id.refresh);
         refreshMenuItem = item;
         // A spinner requested before the menu existed is shown now.
         if (progressPending)
            showRefreshProgress();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Builds the intent that shares the now-playing or current track text.
    */
   private Intent createShareIntent()
   {
      String status = "";
      // While the service is active the text names its current track and the track's URI, leaving
      // out a title equal to the no_track string; otherwise the playlist's current item is
      // described, and with nothing found the theme name is used.
      if (audioService != null && audioService.isActive())
      {
         String title = audioService.getCurrentName();
         if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
            status = getString(R.string.listening_to, title);
         AudioItem ai = audioService.getCurrentItem();
         if (ai != null)
         {
            if (status.length() > 0)
               status += " ";
            // Example: title "T" and URI "u" give the listening_to text for "T", a space, then
            // "u".
            status += ai.getUri();
         }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
         status = describeItem(playlist.getCurrentItem());
      if (status.length() == 0)
         status = getString(R.string.listening_to, UiHelper.getThemeName(this, themeId));
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, status);
      return intent;
   }
      
   @Override
   protected void onDestroy()
   {
      // Cancels a running lookup, drops the pending item and the service reference, and clears the
      // background image's drawables before releasing the view.
      ActivityHooks.onActivityDestroyed(this);
      super.onDestroy();
      AudioService service = audioService;
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      trackInfoItem = null;
      // Unbinding already happened in onStop; here only the reference is dropped.
      audioService = null;
      if (backgroundImage != null)
      {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }
   
   @Override
   protected void onListItemClick(ListView list, View view, int position, long id)
   {
      // A row tap opens the episode screen for that index; the playlist goes through the manager's
      // static current playlist, since the intent carries only TRACK_INDEX.
      int adjustedPosition = position + listOffset;
      if (adjustedPosition >= 0)
      {
         // open the details activity
         Intent detailsIntent = new Intent(this, Podcast12528_Episode.class);
         // CLEAR_TOP brings an existing episode screen to the top, closing the activities above
         // it, instead of stacking another.
         detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         detailsIntent.putExtra("TRACK_INDEX", adjustedPosition); 
         Podcast12528_PlaylistManager.setCurrentPlaylist(playlist);
         ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, detailsIntent));
      }
      super.onListItemClick(list, view, position, id);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent intent;
      boolean handled = true;
      switch (item.getItemId())
      {
         case R.id.refresh:
         {
            // The position is saved before expanding, so refreshList can scroll back to it when
            // the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            break;
         }
         
         case R.id.share:
         {
            intent = createShareIntent();
            startActivity(intent);
            break;
         }
         
         // Neither shuffle item is handled here; with handled false the item goes to
         // UiHelper.handleCommonMenuItem and then to the superclass.
         case R.id.shuffle_mode_on:
         {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            handled = false;
            break;
         }
            
         case R.id.shuffle_mode_off:
         {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
         }
            
         case R.id.repeat_mode_off:
            // Repeat items need a playlist; without one they are treated as unhandled.
            if (playlist != null)
               setRepeatMode(RepeatMode.OFF, null);
            else
               handled = false;
            break;
            
         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;

         // Opens the episode screen for the current track only when the service holds this
         // playlist and it has a current index; otherwise a toast says there is none.
         case R.id.goto_current_track:
         {
            boolean go = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null)
            {
               boolean selectedRunning = playlist.isSamePlaylist(audioService.getPlaylist());
               trackIndex = playlist.getCurrentIndex();
               go = selectedRunning && trackIndex != -1;
            }
            if (go)
            {
               Intent detailsIntent = new Intent(this, Podcast12528_Episode.class);
               detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               detailsIntent.putExtra("TRACK_INDEX", trackIndex); 
               Podcast12528_PlaylistManager.setCurrentPlaylist(playlist);
               startActivity(detailsIntent);
            }
            else
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
            
         case R.id.preferences:
            intent = new Intent(Podcast12528.this, PodcastPreferences.class);
            startActivity(intent);
            break;
            
         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
            
         default:
            handled = false;
            break;
      }
      // Example: repeat_mode_off with a playlist returns true at once; without one,
      // handleCommonMenuItem gets the item, and the superclass only if that returns false.
      return handled || UiHelper.handleCommonMenuItem(this, item) ? true : super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause()
   {
      ActivityHooks.onActivityPaused(this);
      super.onPause();
      // The position is written on each pause, so refreshList can restore it later.
      saveListPosition();
      retainingConfig = false;
   }
   
   /**
    * Fills the track-info dialog each time it is shown, and for the progress dialog starts the
    * metadata lookup for trackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO)
      {
         // Nothing is filled unless showingTrackInfo is set, which MetadataPostRunnable does
         // before showDialog.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  tv.setText(trackInfoTitle);
               else
                  tv.setText(getString(R.string.track_has_no_title));
            }
            // Each section (artist, album, year, server data, description) shows its heading,
            // divider and text only when its text is non-empty, and hides all three otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistSplitter = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistSplitter != null)
                  artistSplitter.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistSplitter != null)
                  artistSplitter.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumSplitter = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumSplitter != null)
                  albumSplitter.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumSplitter != null)
                  albumSplitter.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearSplitter = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearSplitter != null)
                  yearSplitter.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearSplitter != null)
                  yearSplitter.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastSplitter = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            // The server data is empty for anything but a stream with metadata, because
            // showStreamMetadata sets it to "" otherwise.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastSplitter != null)
                  shoutcastSplitter.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastSplitter != null)
                  shoutcastSplitter.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
            
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionSplitter = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionSplitter != null)
                  descriptionSplitter.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after layout, when the text's height is known.
                  final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scroller != null)
                  {
                     scroller.post(new ScrollToTopRunnable(this, scroller));
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionSplitter != null)
                  descriptionSplitter.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         // The lookup starts here because a managed dialog's onPrepareDialog runs on every
         // showDialog, including the one CacheLoadTask makes after recreation.
         AudioItem ti = trackInfoItem;
         if (ti != null)
         {
            if (ti.getTrackType().isLiveStream())
            {
               // A stream whose last fetch failed skips the network and goes straight to
               // fetchMetadata with empty metadata.
               if (isNewHtml(ti.getUri()))
               {
                  trackInfoItem = ti;
                  // metadataTask holds the task so that cancelling the progress dialog can stop
                  // it; the callback hands the result to fetchMetadata.
                  MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataCallback(this, ti));
                  metadataTask = fetchTask;
                  fetchTask.execute(ti.getUri());
               }
               else
                  fetchMetadata(ti, StreamMetadata.empty());
            }
            else
            {
               trackInfoItem = ti;
               AudioCallback callback = new AudioCallback(this, ti);
               // Local tracks are read from the app's assets, under the playlist folder when it is
               // non-empty; example: folder "audio" and URI "a.mp3" give "audio/a.mp3".
               if (ti.isLocalFile())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  metadataTask = assetTask;
                  AssetFileDescriptor afd = null;
                  try
                  {
                     String fileName = ti.getUri();
                     String audioFolder = playlist.getFolder();
                     if (audioFolder != null && "".equals(audioFolder) == false)
                     {
                        audioFolder += "/";
                        fileName = audioFolder + fileName;
                     }
                     AssetManager am = getAssets();
                     // openFd throws IOException when the asset cannot be opened as a descriptor,
                     // such as a compressed one; the catch then shows the info without tags.
                     afd = am.openFd(fileName);
                     assetTask.execute(afd);
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     // Cleared before the post, as fetchMetadata does, so no lookup appears
                     // pending.
                     metadataTask = null;
                     trackInfoItem = null;
                     if (handler != null)
                        handler.post(new ErrorPostRunnable(this, ti));
                  }
               }
               else
               {
                  // Remote tracks are read from their URI by RemoteInfoTask.
                  RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                  metadataTask = remoteTask;
                  remoteTask.execute(ti.getUri());
               }
            }
         }
         else
         {
            // With no pending item the dialog is closed by a post, so this runs after the dialog
            // has been shown.
            if (handler != null)
               handler.post(new NoItemPostRunnable(this));
         }
      }
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // The go-to-current item shows only under the test onOptionsItemSelected uses: the service
      // holds this playlist and it has a current index.
      MenuItem current = menu.findItem(R.id.goto_current_track);
      if (current != null)
      {
         boolean enabled = false;
         int trackIndex = -1;
         if (playlist != null && audioService != null)
         {
            boolean selectedRunning = playlist.isSamePlaylist(audioService.getPlaylist());
            trackIndex = playlist.getCurrentIndex();
            enabled = selectedRunning && trackIndex != -1;
         }
         current.setVisible(enabled);
      }
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   protected void onRestart()
   {
      super.onRestart();
      // A fixed playlist is left as it is. An expandable one is expanded again if the manager's
      // last status is EXPANDED, or reloaded with a one-day age if it is SAVED; other statuses do
      // nothing.
      if (playlistExpandable)
      {
         ActivityHooks.onActivityRestart();
         final PlaylistStatus status = Podcast12528_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
         {
            long ageLimit = DateUtils.DAY_IN_MILLIS;
            loadPlaylist(ageLimit);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      // The list state is applied later in onResume.
      savedListState = savedInstanceState.getParcelable("listState");
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
      if (savedListState != null)
      {
         // The saved state is applied once and then dropped, so later resumes keep the current
         // scrolling.
         getListView().onRestoreInstanceState(savedListState);
         savedListState = null;
      }
      ActivityHooks.onActivityResumed(this);
   }
   
   @Override
   public Object onRetainNonConfigurationInstance()
   {
      // Marks a retain for a configuration change; onPause clears the flag.
      retainingConfig = true;
      return super.onRetainNonConfigurationInstance();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // The list state is also kept in savedListState.
      savedListState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", savedListState);
      
      // Only a pending lookup is saved; onCreate then counts track info as active.
      if (trackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      outState.putString("LastBad7Html", lastHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is saved only while the dialog shows; otherwise the key is absent and
      // onCreate reads 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scroller = trackInfoView.findViewById(R.id.scrollview);
         if (scroller != null)
         {
            trackInfoScrollY = scroller.getScrollY();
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
      
   @Override
   protected void onStart()
   {
      super.onStart();      
      ActivityHooks.onActivityStarted(this);

      UiHelper.updateActionBar(getSupportActionBar(), themeId);
      // onStop drops the seek bar; the service receiver moves it while it is set.
      progressBar = (SeekBar)findViewById(R.id.seekbar);
      // playbackMode is read again from the preferences on every start.
      playbackMode = PodcastPreferences.getDefaultPlayMode(this);      
      // Both services are bound on each start and unbound in onStop, so their fields are null
      // while the screen is stopped.
      connectAudioService();
      // cacheBinding prevents a second bind while the first is pending; CacheConnection clears it.
      if (! cacheBound && ! cacheBinding)
      {
         cacheBinding = true;
         Intent i = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class);
         bindService(i, cacheServiceConnection, BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only if none is in place; onStop unregisters and
      // nulls all four.
      if (cacheServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
         filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
         filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheServiceReceiver = new Podcast12528$AudioCacheServiceReceiver(this);
         if (cacheServiceReceiver != null)
            registerReceiver(cacheServiceReceiver, filter);
      }
      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
         // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are registered as well, but
         // AudioServiceReceiver acts only on state, position and error.
         intentFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);         
         audioServiceReceiver = new Podcast12528$AudioServiceReceiver(this);
         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, intentFilter);
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Podcast12528$SetRingtoneReceiver(this);
         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, intentFilter);
      }
      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.lanrera.murottal30juz.Podcast12528.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new Podcast12528$PlaylistManagerReceiver(this);
         if (playlistManagerReceiver != null)
            registerReceiver(playlistManagerReceiver, intentFilter);
      }
   }
   
   @Override
   protected void onStop()
   {
      super.onStop();
      
      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable && ! Podcast12528_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
      
      if (cacheLoadTask != null)
      {
         // Cancelling keeps a pending CacheLoadTask from reopening the progress dialog after the
         // screen has stopped.
         cacheLoadTask.cancel(true);
         cacheLoadTask = null;
      }
      
      // A pending bind counts too, since bindService registered the connection before it connected
      // and it must still be unbound.
      if (serviceBound || bindingInProgress)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         bindingInProgress = false;
      }
      // The adapter stops listening to the cache service that is about to be unbound.
      PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
      if (adapter != null)
         adapter.setPlaylistListener(null);
      
      if (cacheBound || cacheBinding)
      {
         unbindService(cacheServiceConnection);
         cacheBound = false;
         cacheBinding = false;
      }
      if (cacheServiceReceiver != null)
      {
         unregisterReceiver(cacheServiceReceiver);
         cacheServiceReceiver = null;
      }
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Views are looked up again after the next start.
      trackTitleView = null;
      progressBar = null;
      hideRefreshProgress();
      ActivityHooks.onActivityStopped(this);
   }
   
   @Override
   protected void onUserLeaveHint()
   {
      AudioService service = audioService;
   }
   
   @Override
   public void onClick(View view)
   {
      // Handles the transport and mode buttons by view id.
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Play hands this playlist to the service and plays its current index, or 0 without
               // a playlist.
               audioService.setPlaylist(playlist);
               audioService.reset();
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
               startService(intent);                                                
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         else if (id == R.id.prev)
         {
            // Previous and next go to the service only while it holds this playlist; otherwise
            // they move the playlist's current index and redraw the rows.
            if (isPlayingThisPlaylist())
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               playlist.moveToPrevious();
               BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
               if (listAdapter != null)
                  listAdapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               playlist.moveToNext(AdvanceReason.MANUAL);
               BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
               if (listAdapter != null)
                  listAdapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle_box)
         {
            ShuffleMode shuffleMode;
            String message;
            // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode; the service gets the
            // updated playlist only while it holds this one.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
               shuffleMode = ShuffleMode.SHUFFLE;
               message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
               shuffleMode = ShuffleMode.SEQUENTIAL;
               message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null)
               playlist.setShuffleMode(shuffleMode);
            if (isPlayingThisPlaylist())
               audioService.setPlaylist(playlist);
            if (toast == null)
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(message);
            toast.show();
         }
         else if (id == R.id.indicator_repeat_box)
         {
            // The mode is read back from the preference setRepeatMode writes and cycles OFF to
            // ONE_TRACK to ALL_TRACKS and back to OFF; a stored name RepeatMode lacks makes
            // valueOf throw.
            RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE)
               .getString("REPEAT_MODE", RepeatMode.OFF.name()));
            switch (mode)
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
    * The receivers and buttons use this to decide whether broadcasts and commands concern this
    * list.
    */
   final boolean isPlayingThisPlaylist()
   {
      return audioService != null &&
         playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Brings a loaded or expanded playlist in line with the service before handing it over. If the
    * service holds an equal playlist from another instance, the new one takes the service's
    * current track and player state. If it holds a different playlist, nothing changes and the
    * service keeps its own.
    */
   void applyPlaylist(Playlist inPlaylist)
   {
      if (audioService != null && inPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.reset();
            if (!servicePlaylist.isSameInstance(playlist))
            {
               if (servicePlaylist.isSamePlaylist(inPlaylist))
               {
                  int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                  // The service's index is trusted only while it still points at the service's
                  // current item; otherwise the item is looked up in the new list with
                  // indexOfItem, then by URI.
                  if (serviceTrackIndex == -1 ||
                     !AudioItem.isSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                  {
                     AudioItem ai = audioService.getCurrentItem();
                     serviceTrackIndex = -1;
                     if (ai != null)
                     {
                        serviceTrackIndex = inPlaylist.indexOfItem(ai);
                        if (serviceTrackIndex == -1)
                        {
                           serviceTrackIndex = inPlaylist.indexOfUri(ai.getUri());
                        }
                     }
                  }
                  // An index of -1 or out of range leaves the new list's current index alone.
                  if (inPlaylist.isValidIndex(serviceTrackIndex))
                     inPlaylist.setCurrentIndex(serviceTrackIndex);
               }
               else
                  return;
            }
            inPlaylist.setPlayerState(audioService.getPlayerState());
         }
         // Also reached when the service has no playlist, so it takes this one.
         audioService.setPlaylist(inPlaylist);
         audioService.reset();
      }
   }
	/**
	 * Keeps the bound AudioService in the screen's field and clears the pending bind.
	 */
	static final class PlaybackConnection implements ServiceConnection {
		private final Podcast12528 podcast;

		PlaybackConnection(Podcast12528 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to AudioService's binder type; any other binder throws
			// ClassCastException.
			podcast.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			podcast.serviceBound = true;
			podcast.bindingInProgress = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing both flags lets the next connectAudioService bind again.
			podcast.audioService = null;
			podcast.serviceBound = false;
			podcast.bindingInProgress = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheConnection implements ServiceConnection {
		private final Podcast12528 podcast;

		CacheConnection(Podcast12528 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			podcast.audioCacheService = ((ServiceBinder) binder).getService();
			podcast.cacheBound = true;
			podcast.cacheBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
			if (adapter != null) {
				// Rows made before the service was bound get it as their listener here.
				adapter.setPlaylistListener(podcast.audioCacheService);
			}
			podcast.audioCacheService.queueLoad("Podcast12528_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCacheService = null;
			podcast.cacheBound = false;
			podcast.cacheBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's refresh runnable. */
	static final class QueueCallback implements Runnable {
		private final Podcast12528 podcast;

		QueueCallback(Podcast12528 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.refreshRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class RefreshTask implements Runnable {
		private final Podcast12528 podcast;

		RefreshTask(Podcast12528 podcast) {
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
	static final class MetadataPostRunnable implements Runnable {
		private final Podcast12528 podcast;
		private final AudioItem item;
		private final StreamMetadata metadata;

		MetadataPostRunnable(Podcast12528 podcast, AudioItem item, StreamMetadata metadata) {
			this.podcast = podcast;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			podcast.showStreamMetadata(item, metadata);
			// removeDialog drops the progress dialog instead of only hiding it. showingTrackInfo
			// is set before showDialog because onPrepareDialog fills the dialog only when it is
			// true.
			podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			podcast.showingTrackInfo = true;
			podcast.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12528 podcast;
		private final AudioItem item;

		MetadataCallback(Podcast12528 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			podcast.fetchMetadata(item, metadata);
		}

		@Override
		public void onMetadataFailed() {
			podcast.lastHtml = item.getUri();
			podcast.fetchMetadata(item, StreamMetadata.empty());
		}

		/**
		 * Cancelling is done by ProgressCancelListener or onDestroy, which clear the fields
		 * themselves.
		 */
		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class AudioCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12528 podcast;
		private final AudioItem item;

		AudioCallback(Podcast12528 podcast, AudioItem item) {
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
			podcast.fetchMetadata(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// Mirrors the IOException path in onPrepareDialog: the lookup is cleared, then the
			// item's own data shows on the main thread.
			podcast.metadataTask = null;
			podcast.trackInfoItem = null;
			podcast.handler.post(new ErrorPostRunnable(podcast, item));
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
		private final Podcast12528 podcast;

		CacheLoadTask(Podcast12528 podcast) {
			this.podcast = podcast;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No background work; the task only defers the check to onPostExecute on the main
			// thread.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			podcast.cacheLoadTask = null;
			// Example: after recreation with a lookup pending, trackInfoItem is restored,
			// metadataTask is null and no dialog shows, so the progress dialog opens and its
			// onPrepareDialog starts a new lookup.
			if (podcast.trackInfoItem != null && podcast.metadataTask == null && !podcast.showingTrackInfo) {
				podcast.showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class ErrorPostRunnable implements Runnable {
		private final Podcast12528 podcast;
		private final AudioItem item;

		ErrorPostRunnable(Podcast12528 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void run() {
			// Runs the success path with empty metadata, so the info shows the item's own title,
			// artist, album, year and description.
			new MetadataPostRunnable(podcast, item, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoItemPostRunnable implements Runnable {
		private final Podcast12528 podcast;

		NoItemPostRunnable(Podcast12528 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToTopRunnable implements Runnable {
		private final Podcast12528 podcast;
		private final ScrollView scrollView;

		ScrollToTopRunnable(Podcast12528 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
			// Reset so the next filling of the dialog starts at the top.
			podcast.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class InfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12528 podcast;

		InfoOkListener(Podcast12528 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			podcast.showingTrackInfo = false;
			podcast.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class InfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12528 podcast;

		InfoCancelListener(Podcast12528 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
			podcast.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12528 podcast;

		ProgressCancelListener(Podcast12528 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (podcast.metadataTask != null) {
				podcast.metadataTask.cancel(true);
			}
			// Clearing trackInfoItem keeps onSaveInstanceState and CacheLoadTask from resuming the
			// cancelled lookup.
			podcast.metadataTask = null;
			podcast.trackInfoItem = null;
		}
	}
}
