/*
 * A list screen for one podcast's tracks that plays, downloads and describes them. The playlist is
 * built straight from resource arrays, or, when expandable, loaded or expanded by the playlist
 * manager service and saved as JSON. It is shown through a PlaylistAdapter. onStart binds
 * AudioService and AudioCacheService and registers four broadcast receivers, and onStop saves,
 * unbinds and unregisters them, so the service fields can be null and each use checks them. A
 * per-row context menu drives playback, caching, sharing and track info. Track info runs a
 * metadata task behind progress dialog 3 and shows the result in dialog 2, with its state kept in
 * the instance-state bundle across recreation.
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

public class Podcast12518 extends SherlockListActivity implements View.OnClickListener {
  /** When true, the context menu offers the download entries. */
  private static boolean sIsFirstLaunch = true;
  /** Theme helper object for styling the activity based on themes */
  private static ThemeHelper themeHelper = new ThemeHelper();

  /**
   * -1 means not yet resolved; onCreate fills it from UiHelper once.
   */
  int themeId = -1;
  /** Current play mode. */
  private PlayMode playbackType = PlayMode.STREAM;
  /** Reusable toast for brief text feedback. */
  private Toast toast = null;

  /** Track list with podcast and resource URIs and data. */
  Playlist playlist;
  /** Audio player service. */
  AudioService audioService;
  /** True once we're connected to the service; false otherwise. */
  boolean serviceBound = false;
  /** Flag set after initiating a bind request until bind completes. */
  private boolean bindPending = false;
  /**
   * These four flags gate context groups 1 to 4 in onContextItemSelected; onCreateContextMenu adds
   * only the share entry, under shareMenuEnabled.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /** True if the Share action uses an action provider. */
  private boolean shareActionEnabled = false;
  boolean pendingUpdate = false;
  /** Audio cache service. */
  AudioCacheService audioCacheService;
  /**
   * Set and cleared by AudioCacheServiceConnection and onStop.
   */
  boolean audioCacheBound;
  /**
   * True between bindService and the connection callback, so onStart does not bind the cache
   * service twice.
   */
  private boolean audioCacheBinding;

  /**
   * Chooses the asynchronous load-and-expand path over building from resources, and whether onStop
   * and onRestart save or reload. Kept in the instance-state bundle.
   */
  private boolean playlistExpandable;
  PlaylistListener playlistListener;
  /** Metadata fetching task. */
  MetadataTask metadataTask;
  /** The most recent stream URI whose metadata page was invalid. */
  volatile String lastBadHtml;

  /** AudioItem being displayed in the current or soon-to-be-displayed track info dialog, if any. */
  AudioItem trackInfoItem;
  /** Track info title text (usually song name). */
  String trackInfoTitle;
  /** Track info album text. */
  String trackInfoAlbum;
  /** Track info artist text. */
  String trackInfoArtist;
  /** Track info year text. */
  String trackInfoYear;
  /** Track info Shoutcast text if available. */
  String trackInfoShoutcast;
  /** Track info description text. */
  String trackInfoDescription;
  /** View (for dialog template) containing the track information views. */
  private View trackInfoView;
  /** True while a track info dialog is being shown or prepared, false otherwise. */
  boolean showingTrackInfo;
  /** Y-scroll position for the track info dialog. */
  int trackInfoScrollY;

  /** The handler used to switch threads for UI updates. */
  private final Handler uiHandler = new Handler();
  private int lastRotation = -1;
  /** Service connection object used in "bindService()" to communicate with the audio service. */
  private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
  /** Service connection object used in "bindService()" to communicate with the audio cache service. */
  private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);
  /**
   * A ProgressTimer whose listener runs progressUpdater to redraw the rows.
   */
  private ProgressTimer audioServiceBinder = new ProgressTimer(new ProgressTimerListener(this));
  Runnable progressUpdater = new ProgressUpdateRunnable(this);
  /** Seek bar to display progress position. */
  SeekBar progressSeekBar;
  /** Text view for displaying the current progress time. */
  TextView currentTimeView;
  /** If true, need to get the audio service's current mode and/or start playback. */
  boolean needsPlaybackSync;
  /** Track name (or other status message) text view. */
  private TextView trackTitleView;
  /** Current status text. */
  private String statusText;

  /** Background image behind the list. */
  private ImageView backgroundImage;
  /** Task for loading the track cache file. */
  CacheLoadTask cacheLoadTask;

  ////// Refreshable list hooks
  /** View state for restoring the user's scroll position in the list. */
  private Parcelable savedListState;
  /** The action bar item representing our refresh button, if we chose to show one. */
  private MenuItem refreshMenuItem;
  /** The flag for showing the refresh button. */
  private boolean needRefreshAction;
  /** Flag set true when we should show refresh progress but the Refresh button isn't yet initialized. */
  private boolean refreshPending;

  ////// Retainable-data hooks
  /** Flag set true when snapshotting data for new configuration. */
  private boolean retainingConfig;
  /** Offset of first item in current screen-full of list data. */
  private int playlistOffset;

  /**
   * Each receiver is non-null only while registered, from onStart to onStop; the null checks in
   * onStart stop a second registration.
   */
  private Podcast12518$SetRingtoneReceiver setRingtoneReceiver;
  private Podcast12518$AudioCacheServiceReceiver audioCacheServiceReceiver;
  private Podcast12518$AudioServiceReceiver audioServiceReceiver;
  private Podcast12518$PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Builds the share text for a track. For example, title "T", album "A" and artist "R" give "T
   * (A, R) uri", which is then wrapped in the listening_to string. An item without a title
   * contributes only its URI. A null item or an empty URI gives an empty string.
   */
  private String buildTitleText(AudioItem itemToDescribe) {
    // Stays empty for a null item, or for an untitled item without a URI, so callers can fall back
    // to the theme name.
    String status = "";

    if (itemToDescribe != null) {
      String title = itemToDescribe.getTitle();

      if ((title != null) && (title.length() > 0)) {
        String album = itemToDescribe.getAlbum();
        String artist = itemToDescribe.getArtist();
        String year = itemToDescribe.getYear();

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        // The parentheses are added only when at least one of album, artist or year is present.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";

          if (hasAlbum) {
            title += album;

            if (hasArtist)
              title += ", " + artist;

            // The year string goes through DateParser and is shown as an abbreviated date.
            if (hasYear)
              title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                       DateUtils.FORMAT_ABBREV_ALL);
          }
          else if (hasArtist) {
            title += artist;

            if (hasYear)
              title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                       DateUtils.FORMAT_ABBREV_ALL);
          }
          else
            title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE |
                                              DateUtils.FORMAT_ABBREV_ALL);

          title += ")";
        }

        if (title.length() > 0)
          status = title + " ";

        status += itemToDescribe.getUri();
      }
      else {
        // Without a title, the share text is the bare URI.
        String trackUri = itemToDescribe.getUri();

        if ((trackUri != null) && (trackUri.length() > 0))
          status = itemToDescribe.getUri();
      }
    }
    // Only non-empty text is wrapped, so an empty result stays empty for the callers' length
    // checks.
    if (status.length() > 0)
      status = getString(R.string.listening_to, status);
    return status;
  }

  /**
   * Sends one track to SetRingtoneService as a ringtone, notification or alarm sound. It first
   * checks, with a toast for each failure, that external storage is mounted, that a playlist
   * exists, that the index is valid and that the track is not a live stream. A ringtone also needs
   * a phone radio. type must be one of the three RingtoneManager types, because getTypeName throws
   * for any other when a toast needs it. The outcome comes back as a SetRingtoneService broadcast.
   */
  private void setAsRingtoneOrSound(int trackIndex, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedItem = null;

        // An out-of-range index leaves selectedItem null, which gives the could-not-get-item
        // toast.
        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        }

        if (selectedItem != null) {
          if (selectedItem.getTrackType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

            // Block setting a ringtone on devices without telephony.
            boolean phoneTypeGsm = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

            // Notification and alarm sounds pass this check on any device.
            if (phoneTypeGsm || (type != RingtoneManager.TYPE_RINGTONE)) {
              Intent i = new Intent(this, SetRingtoneService.class);
              i.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
              i.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              i.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", type);

              startService(i);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Load the playlist from a JSON file.
   *
   * @param maxEntryAge The latest file age to use, in milliseconds.
   */
  private void loadPlaylist(long maxEntryAge) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
    // PlaylistManagerReceiver handles.
    Intent loadIntent = new Intent("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.action.LOAD", null, this, Podcast12518_PlaylistManager.class);

    loadIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12518_playlist.json");
    // Callers pass one day (24*60*60*1000 = 86,400,000 ms) or 0 while track info is pending.
    loadIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxEntryAge);
    startService(loadIntent);
  }

  /**
   * Update the list adapter with playlist data.
   *
   * @param list The list containing the adapter.
   */
  void updateListAdapter(ListView list) {
    // A null list does nothing at all, including the playback sync below.
    if (list != null) {
      // The first call makes the adapter with whatever cache service is bound then, possibly null.
      // Later calls swap in the playlist and attach the cache service once it is bound, as
      // AudioCacheServiceConnection also does on connect.
      if (getListAdapter() == null)
        setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
                                                  R.layout.podcast_list_row_podcast12518));
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);

          if (audioCacheService != null)
            adapter.setPlaylistListener(audioCacheService);
        }
      }

      // Restore the saved scroll position.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // Written by saveListState; both default to 0, the top of the list.
        int viewIndex = prefs.getInt("listIndex", 0);
        int viewTop = prefs.getInt("listTop", 0);

        getListView().setSelectionFromTop(viewIndex, viewTop);
      }

      // When a sync is requested, track 0 starts if the service is stopped, or paused on another
      // playlist. The flag is then cleared so this happens once.
      if (needsPlaybackSync && (playlist != null) && (audioService != null)) {
        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
          playTrack(0);

        needsPlaybackSync = false;
      }
    }
  }

  /**
   * Post a message to the UI thread to display the track info.
   */
  private void postTrackInfo(AudioItem item, StreamMetadata metadata) {
    // Clearing these marks the lookup as finished, so CacheLoadTask and ProgressCancelListener no
    // longer see one pending.
    metadataTask = null;
    trackInfoItem = null;

    // The dialog work is posted to the UI-thread handler, so the callers of this method need not
    // be on that thread.
    if (uiHandler != null) {
      uiHandler.post(new PlayTrackRunnable(this, item, metadata));
    }
  }

  /**
   * Fill in the track info texts from the item and its stream metadata.
   */
  void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    // A metadata object that is the StreamMetadata.empty() instance counts as having no server
    // data.
    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
      String lineSeparator = System.getProperty("line.separator");

      // A playing song is added after a blank line, for example "Title", a blank line, then the
      // song name.
      if (metadata.getCurrentSong().length() > 0)
        trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getCurrentSong();
      else
        trackInfoTitle = item.getTitle();

      // One line each: online or offline (any nonzero status means online), current and unique
      // listeners, peak, maximum and bitrate.
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners()))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
          .toString();
    }
    else {
      trackInfoTitle = item.getTitle();
      // An empty server text makes onPrepareDialog hide that section.
      trackInfoShoutcast = "";
    }

    // These three come from the item; onPrepareDialog hides the artist, album and year rows that
    // are empty.
    trackInfoArtist = item.getArtist();
    trackInfoAlbum = item.getAlbum();
    trackInfoYear = item.getYear();
    trackInfoDescription = item.getDescription();
  }

  /**
   * Check whether the audio cache holds a downloaded file for the given URI.
   */
  boolean isCachedFileAvailable(String uri) {
    // False while the cache service is unbound or the URI is null or empty; otherwise it tests for
    // the file at the cache's path.
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
        new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Hand a newly loaded playlist to the audio service, keeping the current track when possible.
   */
  void syncAudioServicePlaylist(Playlist newPlaylist) {
    // Does nothing while unbound or without a playlist.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      // A service holding no playlist just receives the new one below.
      if (servicePlaylist != null) {
        Playlist.reset();

        // When the service holds this screen's own playlist instance, the new playlist keeps its
        // own index. A service playing a different playlist is left untouched by the early return.
        if (!servicePlaylist.isSameInstance(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;

          // Carries the current track over. The service's index is kept when its item there is the
          // service's current item. Otherwise the current item is searched for in the new
          // playlist, first as an item and then by URI. For example, index 3 whose item is the
          // current one sets the new playlist to 3.
          int trackIndex = servicePlaylist.getCurrentIndex();

          if ((trackIndex == -1) ||
              !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              trackIndex = newPlaylist.indexOfItem(currentItem);

              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
            }
            else
              trackIndex = -1;
          }

          // -1 or any out-of-range index leaves the new playlist's own index unchanged.
          if (newPlaylist.isValidIndex(trackIndex))
            newPlaylist.setCurrentIndex(trackIndex);
        }

        // The service's repeat mode wins over the one set on the new playlist.
        newPlaylist.setRepeatMode(audioService.getRepeatMode());
      }

      audioService.setPlaylist(newPlaylist);
      audioService.reset();
    }
  }

  /**
   * Builds the share text in this order of preference. First the active service's now-playing name
   * (skipping the no_track placeholder) plus the current URI. Then the playlist's current item
   * through buildTitleText. Last the theme name.
   */
  private Intent createShareIntent() {
    String status = "";
    if ((audioService != null) && audioService.isActive()) {
      String nowPlayingText = audioService.getCurrentName();
      if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
          !nowPlayingText.equals(getString(R.string.no_track))) {
        status = getString(R.string.listening_to, nowPlayingText);
      }

      AudioItem currentItem = audioService.getCurrentItem();
      if (currentItem != null) {
        if (status.length() > 0)
          status += " ";

        status += currentItem.getUri();
      }
    }
    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
      AudioItem itemToDescribe = playlist.getCurrentItem();
      status = buildTitleText(itemToDescribe);
    }

    // Don't let sharing fail just because there's no track to describe.
    if (status.length() == 0) {
      status = getString(R.string.listening_to, UiHelper.getThemeName(this, themeId));
    }

    Intent i = new Intent(android.content.Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_TEXT, status);

    return i;
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Refreshable list hooks
  ////////////////////////////////////////////////////////////////////////////////

  /**
   * Show the refresh progress indicator.
   */
  private void showRefreshProgress() {
    // refreshMenuItem exists only after onCreateOptionsMenu has run with needRefreshAction set.
    // Until then the request is remembered in refreshPending, which onCreateOptionsMenu acts on
    // and the bundle keeps.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshPending = false;
    }
    else
      refreshPending = true;
  }

  /**
   * Hide the refresh progress indicator.
   */
  final void hideRefreshProgress() {
    if (refreshMenuItem != null)
      refreshMenuItem.setActionView(null);

    // Also clears a deferred show, so a hide before the menu exists cancels it.
    refreshPending = false;
  }

  // Expand the playlist in the playlist manager service.
  final void expandPlaylist() {
    // Puts an empty named playlist in the manager's static slot and asks the manager to fill it
    // from the four resource arrays and save it as JSON. The result comes back as
    // PLAYLIST_EXPANDED or an ERROR broadcast.
    Intent expandIntent = new Intent("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12518_PlaylistManager.class);

    Playlist newPlaylist = new PlaylistBuilder(this).setName("Podcast12518/podcast_playlist_477679_495624_12518")
      .setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(getPlayOrder()).setRepeatMode(RepeatMode.OFF)
      .setEpisodeClass("com.lanrera.murottal30juz.Podcast12518_Episode").build();
    // If the builder gives no playlist, the list is rebound with the existing one.
    if (newPlaylist != null) {
      Podcast12518_PlaylistManager.setCurrentPlaylist(newPlaylist);

      expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12518_track_files);
      expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12518_track_titles);
      expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12518_track_descriptions);
      expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12518_track_types);
      expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12518_playlist.json");
      expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      showRefreshProgress();
    }
    else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

      updateListAdapter(getListView());
    }
  }

  final ShuffleMode getPlayOrder() {
    ShuffleMode playOrder = null;

    if (playOrder == null) {
      // Takes the playlist's mode first, then the service's, and falls back to SEQUENTIAL.
      if (playlist != null)
        playOrder = playlist.getShuffleMode();
      else if (audioService != null)
        playOrder = audioService.getShuffleMode();
      else
        playOrder = ShuffleMode.SEQUENTIAL;
    }

    return playOrder;
  }

  ////////////////////////////////////////////////////////////////////////////////
  // App management
  ////////////////////////////////////////////////////////////////////////////////

  /**
   * Save the list view state as well as the current playlist play state.
   */
  private void saveListState() {
    // Stores the first visible row and its top offset in pixels, so updateListAdapter restores the
    // exact scroll.
    int viewIndex = getListView().getFirstVisiblePosition();
    View topView = getListView().getChildAt(0);
    // An empty list has no child view, so the offset is 0.
    int viewTop = (topView == null ? 0 : topView.getTop());

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putInt("listIndex", viewIndex);
        prefsEditor.putInt("listTop", viewTop);

        // The player state is stored by enum name beside the current index.
        if (playlist != null) {
          prefsEditor.putString("playerState", playlist.getPlayerState().name());
          prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes the preferences before returning.
        prefsEditor.commit();
      }
    }
  }

  final boolean isPlayingThisPlaylist() {
    // False whenever the service or the playlist is missing; the audio service receiver uses this
    // to ignore other playlists' broadcasts.
    boolean playingThisPlaylist =
        (audioService != null) && (playlist != null) &&
        (playlist.isSamePlaylist(audioService.getPlaylist()));

    return playingThisPlaylist;
  }

  final void savePlaylist() {
    // The manager saves whatever sits in its static slot, so the playlist is placed there before
    // the service starts. The PLAYLIST_SAVED reply is ignored.
    Intent saveIntent = new Intent("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.action.SAVE", null, this, Podcast12518_PlaylistManager.class);
    saveIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12518_playlist.json");
    Podcast12518_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  final void bindAudioService() {
    // bindPending is cleared by the connection callbacks or by onStop, which unbinds even a
    // pending bind.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Start playing when a track is selected from the list.
   *
   * @param position The position of the track in the list adapter.
   */
  private void playTrack(int position) {
    // The playlist index is moved before the row is read, so the service sees the chosen track as
    // current.
    if (playlist != null)
      playlist.setCurrentIndex(position);

    // Needs the adapter to be set; position indexes its rows.
    AudioItem item = (AudioItem)getListAdapter().getItem(position);

    if ((item != null) && (audioService != null)) {
      // Points the service at this playlist and lets it start on its own before the PLAY intent is
      // sent.
      audioService.setPlaylist(playlist);
      audioService.reset();
      audioService.setAutoStart(true);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", position);

      // Resume from the position saved in the audio cache, if any.
      if (audioCacheService != null) {
        int cachedFilePosition = audioCacheService.getProgress(item.getUri());
        // A negative progress means none is saved, so no SEEK_TO is sent; 0 is sent.
        if (cachedFilePosition >= 0)
          intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", cachedFilePosition);
      }

      startService(intent);

      // Forces setStatusText to look the title view up again.
      trackTitleView = null;

      // If not yet bound, binds with the same play intent.
      if (!serviceBound) {
        bindPending = true;

        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Android activity hooks
  ////////////////////////////////////////////////////////////////////////////////

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // The hooks run before the default back handling finishes the activity.
    ActivityHooks.onActivityBackPressed(this);

    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    int viewId;

    if (v != null) {
      viewId = v.getId();

      // Play uses the playlist's current index, or 0 without a playlist, and needs a bound
      // service; otherwise the tap does nothing.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.reset();

          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          int playPosition = (playlist != null ? playlist.getCurrentIndex() : 0);

          intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", playPosition);
          intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

          startService(intent);
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        // When the service plays this playlist it moves tracks itself; otherwise only the
        // playlist's index moves and the rows are redrawn.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

          startService(intent);
        }
        else if (playlist != null) {
          playlist.moveToPrevious();

          BaseAdapter adapter = (BaseAdapter)getListAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(intent);
        }
        else if (playlist != null) {
          playlist.moveToNext(AdvanceReason.MANUAL);

          BaseAdapter adapter = (BaseAdapter)getListAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (viewId == R.id.indicator_shuffle_box) {
        // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode falls to the SHUFFLE
        // case and becomes SEQUENTIAL.
        ShuffleMode playOrder = getPlayOrder();

        String resultText;
        switch (playOrder) {
        case SEQUENTIAL:
          playOrder = ShuffleMode.SHUFFLE;
          resultText = getString(R.string.audio_shuffle_is_on);
          break;
        default:
        case SHUFFLE:
          playOrder = ShuffleMode.SEQUENTIAL;
          resultText = getString(R.string.audio_shuffle_is_off);
          break;
        }

        if (playlist != null)
          playlist.setShuffleMode(playOrder);

        // The service's playlist may be a separate instance, so it is updated too.
        if (isPlayingThisPlaylist())
          audioService.getPlaylist().setShuffleMode(playOrder);

        // One toast is reused, so quick taps replace its text instead of queueing toasts.
        if (toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        toast.setText(resultText);
        toast.show();
      }
      else if (viewId == R.id.indicator_repeat_box) {
        // Cycles the repeat mode stored by setRepeatMode: OFF, then ONE_TRACK, then ALL_TRACKS,
        // then OFF. A stored name the enum lacks makes valueOf throw.
        RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE)
            .getString("REPEAT_MODE", RepeatMode.OFF.name()));

        switch (repeat) {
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

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean result;
    int itemId = item.getItemId();
    // The item ID is the row position set in onCreateContextMenu and the group ID picks the
    // action; an ID of -1 goes to the superclass.
    if (itemId != -1) {
      // Add playlist base offset to menu ID to get actual intended track.
      int position = itemId + playlistOffset;

      switch (item.getGroupId()) {
      // Groups 1 to 3 act only when their flag is set; they all go through setAsRingtoneOrSound.
      case 1: // Ringtone
        if (ringtoneMenuEnabled)
          setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: // Notification
        if (notificationMenuEnabled)
          setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: // Alarm
        if (alarmMenuEnabled)
          setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
        break;
      case 4: // Share
        if (shareMenuEnabled) {
          Intent shareIntent = null;

          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
              String status = buildTitleText(selectedItem);
              // An item with neither title nor URI is shared under the theme name.
              if (status.length() == 0) {
                status = getString(R.string.listening_to, UiHelper.getThemeName(this, themeId));
              }

              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the metadata
      // lookup.
      case 6: // Show Track Info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.getTrackType().isLiveStream();
            trackInfoItem = audioItem;

            showDialog(3);
          }
        }
        break;
      // Downloads through the bound service when possible; otherwise starts the cache service with
      // AUTOPLAY, and its DOWNLOADED broadcast then plays the track.
      case 11: // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Live streams and non-downloadable items are skipped without a message.
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.getUri(), false, true);
            }
            else {
              Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
              downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 12: // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.getUri(), false, false);
            }
            else {
              Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
              downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound service; there is no intent fallback.
      case 13: // Cancel Download
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.getUri());
          }
        }
        break;
      // Stream and Play both go through playTrack, which resumes from the cache's saved position.
      case 14: // Stream
        playTrack(position);
        break;
      case 15: // Play
        playTrack(position);
        break;
      // Pause and Stop act only when this row is the service's current track in this playlist.
      case 16: // Pause
        if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)) {
          audioService.reset();
          audioService.setAutoStart(true);

          final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(pauseIntent);
        }
        break;
      case 17: // Stop
        if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)) {
          audioService.reset();
          audioService.setAutoStart(true);

          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(stopIntent);
        }
        break;
      // Rewind seeks the service to 0 when this row is playing, and zeroes the cache's saved
      // progress so the next playTrack starts at the beginning. The rows are redrawn when either
      // happened.
      case 18: // Rewind
        if ((audioService != null) && (playlist != null)) {
          boolean playingFromOnline = false;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position)) {
            audioService.reset();
            audioService.setAutoStart(true);
            audioService.seekTo(0);

            playingFromOnline = true;
          }

          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemUri(position), 0);
            playingFromOnline = true;
          }

          if (playingFromOnline) {
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19: // Delete downloaded file from local audio cache.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.getUri());
            }
            else {
              Intent deleteIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
              startService(deleteIntent);
            }
          }
        }
        break;
      // Unknown groups go to the superclass and return early, skipping result = true.
      default:
        return super.onContextItemSelected(item);
      }

      result = true;
    }
    else
      result = super.onContextItemSelected(item);

    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);

    // The theme is resolved once per instance.
    if (themeId == -1) {
      themeId = UiHelper.getThemeId(this);
    }

    final ActionBar ab = getSupportActionBar();
    if (ab != null) {
      UiHelper.setupActionBar(ab, false, themeHelper.getIconId(this, "list"));

      UiHelper.applyTheme(this, ab, themeId);
    }

    final ListView list = getListView();

    registerForContextMenu(list);

    backgroundImage = (ImageView)findViewById(R.id.background_image);
    if (backgroundImage != null)
      ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12518_background_image);

    final View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      frosting.setBackgroundColor(0x7f333333);
    }

    boolean gettingTrackInfo;
    // Restores track-info state, the last bad stream URI, the status text and the refresh flags
    // saved by onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup counts as in progress when an item was being fetched or the info dialog was
      // showing.
      gettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
        savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      gettingTrackInfo = false;

    needsPlaybackSync = false;

    // While the manager is idle, the playlist is loaded or built here; while it is loading or
    // expanding, its broadcast will deliver the playlist.
    if (!Podcast12518_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Podcast12518_track_types, R.array.Podcast12518_track_files);

      // Load an expandable playlist asynchronously; otherwise build it from the resources.
      if (playlistExpandable) {
        needRefreshAction = true;

        // One day in milliseconds: 24*60*60*1000 = 86,400,000.
        long maxEntryAge = 24 * 60 * 60 * 1000l;

        if (showingTrackInfo || gettingTrackInfo) {
          // An age of 0 is passed while track info is pending.
          maxEntryAge = 0;
        }

        loadPlaylist(maxEntryAge);
      }
      else {
        // The non-expandable playlist is built synchronously from the resource arrays and shown at
        // once.
        playlist = new PlaylistBuilder(this)
                       .setName("Podcast12518/podcast_playlist_477679_495624_12518")
                       .setTrackResources(this,
                          R.array.Podcast12518_track_files,
                          R.array.Podcast12518_track_titles,
                          R.array.Podcast12518_track_descriptions,
                          R.array.Podcast12518_track_types)

        .setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(getPlayOrder()).setRepeatMode(RepeatMode.OFF).setEpisodeClass("com.lanrera.murottal30juz.Podcast12518_Episode").build();
        updateListAdapter(list);
      }
    }
    else {
      // On a fresh start the flags are worked out here; after recreation the bundle already
      // restored them.
      if (savedInstanceState == null) {
        playlistExpandable =
          Playlist.isExpandable(this,
                     R.array.Podcast12518_track_types,
                     R.array.Podcast12518_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Brings back the spinner for an expansion still running.
      if (Podcast12518_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }

    // Volume keys control the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityHooks.attachToLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
    ThemeHelper.apply(this);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

    int rowPosition = info.position;
    // Rows are offset by playlistOffset to get the track, but the menu items store the row
    // position, which onContextItemSelected offsets again.
    final int trackPos = rowPosition + playlistOffset;

    if ((playlist != null) && playlist.isValidIndex(trackPos)) {
      final AudioItem item = playlist.getItem(trackPos);

      if (item != null)
        menu.setHeaderTitle(item.getTitle());
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Cache and playback entries need the bound cache service; share and track info are added
      // either way.
      if (audioCacheService != null) {
        // Remote downloadable tracks not yet cached get download, stream and transport entries;
        // local, cached or non-downloadable tracks get play, transport and delete entries.
        if ((item != null) && item.isDownloadable() &&
            !item.isLocalFile() &&
            !audioCacheService.hasFile(item.getUri())) {
          // The static sIsFirstLaunch flag gates both download entries.
          if (sIsFirstLaunch) {
            CacheStatus playNowStatus = audioCacheService.getStatus(item.getUri());
            // Downloads are offered unless the track is queued, downloading, downloaded or
            // playing; "Download and play" is also hidden while it streams.
            boolean playNowEnabled =
              (audioCacheService != null) &&
              ((playNowStatus != CacheStatus.QUEUED) &&
               (playNowStatus != CacheStatus.DOWNLOADING) &&
               (playNowStatus != CacheStatus.DOWNLOADED) &&
               (playNowStatus != CacheStatus.PLAYING));

            if (playNowEnabled) {
              // Hide "Download and Play" for media that's already streaming.
              if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING)
                  menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);

              menu.add(12, info.position, 0, R.string.audio_context_menu_download);
            }
          }

          boolean downloading =
            (audioCacheService != null) &&
            (audioCacheService.getStatus(item.getUri()) == CacheStatus.DOWNLOADING);

          if (downloading) {
            menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
          }

          CacheStatus playStatus = audioCacheService.getStatus(item.getUri());
          // Streaming is offered unless the track is already streaming, downloading, downloaded or
          // playing.
          boolean playEnabled =
            (audioCacheService != null) &&
            ((playStatus != CacheStatus.STREAMING) &&
             (playStatus != CacheStatus.DOWNLOADING) &&
             (playStatus != CacheStatus.DOWNLOADED) &&
             (playStatus != CacheStatus.PLAYING));

          if (playEnabled) {
            menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
          }

          // True only when the service holds this playlist and this row is its current track.
          boolean playing =
            ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
             playlist.isCurrentIndex(trackPos);

          // Pause needs active playback, Stop needs playing or paused, and Rewind a position above
          // 0. A track not playing gets Rewind when the cache saved progress above 0.
          if (playing && audioService.isPlaying()) {
            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
          }

          if (playing && ((audioService.isPlaying() || (audioService.isPaused())))) {
            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);

            if ((audioService != null) &&
                (audioService.getPosition() > 0))
              menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
          }
          else if (audioCacheService.getProgress(item.getUri()) > 0)
            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
        }
        else {
          boolean playing =
            ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
             playlist.isCurrentIndex(trackPos);

          // This branch goes by the playlist's own player state rather than asking the service.
          PlayerState releasePlayerState = playlist.getPlayerState();

          // Play is offered unless this row is current and in the Playing state.
          if (!playing ||
              (releasePlayerState != PlayerState.Playing)) {
            menu.add(15, info.position, 0, R.string.audio_context_menu_play);
          }

          if (playing) {
            // Pause when Playing or Preparing, Stop unless Stopped.
            if ((releasePlayerState == PlayerState.Playing) || (releasePlayerState == PlayerState.Preparing))
              menu.add(16, info.position, 0, R.string.audio_context_menu_pause);

            if (releasePlayerState != PlayerState.Stopped)
              menu.add(17, info.position, 0, R.string.audio_context_menu_stop);

            if ((audioService != null) &&
                (audioService.getPosition() > 0))
              menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
          }
          else if (audioCacheService.getProgress(item.getUri()) > 0)
            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);

          if ((item != null) && audioCacheService.hasFile(item.getUri())) {
            menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareMenuEnabled) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
      // Track info, which onContextItemSelected handles as group 6.
      menu.add(6, info.position, 0, R.string.track_info_dialog_title);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    // Dialog 0 is the about box, 2 the track-info dialog and 3 the lookup progress dialog.
    switch (id) {
    case 0:
      dialog = DialogFactory.createAboutDialog(this);
      break;
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      // The inflated view is kept so onPrepareDialog can fill it each time dialog 2 is shown.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
        R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
        new InfoDialogOkListener(this)).setOnCancelListener(new InfoDialogCancelListener(this)).create();

      dialog = alertDialog;
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      String fetchingText = getString(R.string.getting_track_info);
      progressDialog.setMessage(fetchingText);
      progressDialog.setIndeterminate(true);

      // Cancelling the progress dialog cancels the running lookup.
      progressDialog.setOnCancelListener(new ProgressCancelListener(this));

      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // Without the action provider, the share item from the menu resource is removed.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
        if (actionProvider != null)
        {
          actionProvider.setShareHistoryFileName("share_history.xml");
          Intent av = createShareIntent();
          actionProvider.setShareIntent(av);
        }
      }
    }
    else
      menu.removeItem(R.id.share);


    UiHelper.addCommonMenuItems(inflater, menu, true);

    // The refresh item is captured so show and hide can swap its view, and a spinner requested
    // earlier is shown now. Otherwise the reference is cleared and show and hide only flip the
    // flag.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshPending)
        showRefreshProgress();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    ActivityHooks.onActivityDestroyed(this);

    super.onDestroy();

    final AudioService service = audioService;

    // The lookup is cancelled; both callbacks ignore cancellation, so no dialog is posted
    // afterwards.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    trackInfoItem = null;

    // Only the reference is dropped; onStop has already released the binding.
    audioService = null;

    // Don't keep the potentially large background image around when the view ends.
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);

      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Add playlist base offset to get actual intended track.
    int trackPos = position + playlistOffset;

    // Opens the episode screen for the track. The playlist is shared through the manager's static
    // slot, and CLEAR_TOP reuses an existing episode screen.
    if (trackPos >= 0) {
      Intent intent = new Intent(this,
        Podcast12518_Episode.class);

      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      intent.putExtra("TRACK_INDEX", trackPos);

      Podcast12518_PlaylistManager.setCurrentPlaylist(playlist);

      ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, intent));
    }

    super.onListItemClick(l, v, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
    case R.id.stop:
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

        startService(intent);
      }

      handled = true;
      break;

    case R.id.share:
      {
        Intent shareIntent = createShareIntent();

        startActivity(shareIntent);
      }

      handled = true;
      break;

    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      handled = true;
      break;

    // Saves the scroll position first, so rebinding after the expansion restores it.
    case R.id.refresh:
      saveListState();

      expandPlaylist();

      handled = true;
      break;

    // The shuffle items are left unhandled here and fall to the common menu handler and the
    // superclass.
    case R.id.shuffle_mode_on: {
      final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
      handled = false;
      break;
      }

    case R.id.shuffle_mode_off: {
      final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      handled = false;
      break;
      }

    // The repeat items pass no text, so no toast is shown.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    // Opens the current track only when the service plays this playlist and the playlist has a
    // current index; otherwise a toast says there is none.
    case R.id.goto_current_track:
      if ((playlist != null) && (audioService != null)) {
        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();

        if (playingThisPlaylist && (currentTrack != -1)) {
          Intent intent = new Intent(this, Podcast12518_Episode.class);

          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

          intent.putExtra("TRACK_INDEX", currentTrack);

          Podcast12518_PlaylistManager.setCurrentPlaylist(playlist);

          startActivity(intent);
        }
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

      handled = true;
      break;
    }

    // Unhandled items go to the common menu handler, then to the superclass.
    return handled || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    ActivityHooks.onActivityPaused(this);

    super.onPause();

    // The scroll position and player state are saved on every pause.
    saveListState();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set; each empty
    // section is hidden with its heading and separator.
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          // Populate prepared dialog with title and other metadata.

          TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            // An empty title is shown as the no-title placeholder instead of a blank line.
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
              titleTextView.setText(trackInfoTitle);
            else
              titleTextView.setText(getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);

            if (artistSeparator != null)
              artistSeparator.setVisibility(View.VISIBLE);

            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);

            if (artistSeparator != null)
              artistSeparator.setVisibility(View.GONE);

            if (artistTextView != null)
              artistTextView.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumSeparator = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);

            if (albumSeparator != null)
              albumSeparator.setVisibility(View.VISIBLE);

            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);

            if (albumSeparator != null)
              albumSeparator.setVisibility(View.GONE);

            if (albumTextView != null)
              albumTextView.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearSeparator = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);

            if (yearSeparator != null)
              yearSeparator.setVisibility(View.VISIBLE);

            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);

            if (yearSeparator != null)
              yearSeparator.setVisibility(View.GONE);

            if (yearTextView != null)
              yearTextView.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);

            if (shoutcastSeparator != null)
              shoutcastSeparator.setVisibility(View.VISIBLE);

            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);

            if (shoutcastSeparator != null)
              shoutcastSeparator.setVisibility(View.GONE);

            if (shoutcastTextView != null)
              shoutcastTextView.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);

            if (descriptionSeparator != null)
              descriptionSeparator.setVisibility(View.VISIBLE);

            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after layout, when the text height is known.
              ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
                scrollView.post(new ScrollToEndRunnable(this, scrollView));
            }
          }
          else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);

            if (descriptionSeparator != null)
              descriptionSeparator.setVisibility(View.GONE);

            if (descriptionTextView != null)
              descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 starts the lookup for trackInfoItem, with callbacks leading to postTrackInfo. A
      // live stream fetches server metadata, a bundled file reads its asset, and anything else is
      // read remotely.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.getTrackType().isLiveStream()) {
          final String currentHtml = item.getUri();

          // A stream whose metadata page failed last time is not fetched again; its info shows at
          // once with empty metadata. For example, with lastBadHtml equal to the URI, no fetch
          // runs.
          if (isNewBadHtml(currentHtml)) {
            trackInfoItem = item;

            StreamInfoCallback callback = new StreamInfoCallback(this, item);

            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);

            metadataTask = fetchTask;
            fetchTask.execute(item.getUri());
          }
          else
            postTrackInfo(item, StreamMetadata.empty());
        }
        else {
          trackInfoItem = item;

          TrackInfoCallback callback = new TrackInfoCallback(this, item);

          if (item.isLocalFile()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            metadataTask = assetInfoTask;

            try {
              String track = item.getUri();
              String assetFolder = playlist.getFolder();

              // Assets sit under the playlist's folder when it has one, as "folder/track".
              if ((assetFolder != null) && !"".equals(assetFolder))
                track = assetFolder + "/" + track;

              AssetFileDescriptor assetFd = getAssets().openFd(track);

              assetInfoTask.execute(assetFd);
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;

              trackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new TrackErrorRunnable(this, item));
              }
            }
          }
          else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            metadataTask = remoteTask;
            remoteTask.execute(item.getUri());
          }
        }
      }
      else {
        // Without a track, the progress dialog is closed with an error toast.
        if (uiHandler != null) {
          uiHandler.post(new NoTrackRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Don't present the "Show Current Track" item if there's no current track.

    MenuItem currentItem = menu.findItem(R.id.goto_current_track);
    if (currentItem != null) {
      // Same test as the goto_current_track handler, so the item shows only when it would work.
      if ((playlist != null) && (audioService != null)) {
        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();

        currentItem.setVisible(playingThisPlaylist && (currentTrack != -1));
      }
      else
        currentItem.setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // After a restart, an expanded playlist is expanded again and a saved one is reloaded with a
    // one-day age limit; other statuses do nothing.
    if (playlistExpandable) {
      ActivityHooks.onActivityRestart();

      PlaylistStatus status = Podcast12518_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000l);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Kept until onResume applies it to the list, then cleared so it is used once.
    savedListState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (savedListState != null) {
      getListView().onRestoreInstanceState(savedListState);
      savedListState = null;
    }

    ActivityHooks.onActivityResumed(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    savedListState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", savedListState);

    // The item is saved only while a lookup is pending; onCreate treats its presence as a lookup
    // in progress.
    if (trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", trackInfoItem);

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read only while the dialog is up, because otherwise its view is stale.
    if (showingTrackInfo && (trackInfoView != null)) {
      View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null) {
        trackInfoScrollY = trackInfoScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    ActivityHooks.onActivityStarted(this);

    final ActionBar ab = getSupportActionBar();

    // progressSeekBar is looked up again here because onStop drops it.
    UiHelper.updateActionBar(ab, themeId);
    // onStop drops the seek bar; the service receiver moves it while it is set.
    progressSeekBar = (SeekBar)findViewById(R.id.seekbar);

    // Resolve default play mode upon each start.
    playbackType = PodcastPreferences.getDefaultPlayMode(this);

    // Both services are bound on every start and unbound in onStop.
    bindAudioService();

    if (!audioCacheBound && !audioCacheBinding) {
      audioCacheBinding = true;

      bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class),
                  audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters it and nulls the
    // field.
    if (audioCacheServiceReceiver == null) {
      // Receive state change notifications from the AudioCacheService.
      final IntentFilter audioServiceFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");

      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new Podcast12518$AudioCacheServiceReceiver(this);
      if (audioCacheServiceReceiver != null)
        registerReceiver(audioCacheServiceReceiver, audioServiceFilter);
    }

    if (audioServiceReceiver == null) {
      // Receive state change notifications from the AudioService.

      final IntentFilter audioServiceFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");

      audioServiceFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");

      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Podcast12518$AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, audioServiceFilter);
    }

    if (setRingtoneReceiver == null) {
      // Receive notifications from the SetRingtoneService.

      final IntentFilter setRingtoneFilter = new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");

      setRingtoneFilter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");

      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new Podcast12518$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null)
        registerReceiver(setRingtoneReceiver, setRingtoneFilter);
    }

    if (playlistManagerReceiver == null) {
      // Receive state change notifications from the playlist manager service.
      final IntentFilter audioServiceFilter = new IntentFilter("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_LOADED");

      audioServiceFilter.addAction("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_SAVED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      audioServiceFilter.addAction("com.lanrera.murottal30juz.Podcast12518.PlaylistManager.broadcast.ERROR");

      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new Podcast12518$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null)
        registerReceiver(playlistManagerReceiver, audioServiceFilter);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves on stop unless the manager is already saving or expanding, which would write the file
    // itself.
    if (playlistExpandable && !Podcast12518_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // Clean up cache load task.
    if (cacheLoadTask != null) {
      // The cache task is cancelled so its onPostExecute cannot open a dialog on a stopped screen.
      cacheLoadTask.cancel(true);
      cacheLoadTask = null;
    }

    // bindPending is cleared together with an existing or pending binding.
    if (serviceBound || bindPending) {
      // Unbinds a finished or pending bind alike; the service field stays set until disconnect or
      // onDestroy.
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
    }

    final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    if (adapter != null) {
      // The adapter lets go of the cache service before the cache binding is released.
      adapter.setPlaylistListener(null);
    }

    if (audioCacheBound || audioCacheBinding) {
      unbindService(audioCacheServiceConnection);
      audioCacheBound = false;
      audioCacheBinding = false;
    }

    if (audioCacheServiceReceiver != null) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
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

    trackTitleView = null;
    // With the seek bar null, position broadcasts no longer move it; the title view is looked up
    // again when next needed.
    progressSeekBar = null;

    // A refresh still running leaves no spinner behind.
    hideRefreshProgress();

    ActivityHooks.onActivityStopped(this);
  }

  @Override
  protected void onUserLeaveHint() {
    AudioService service = audioService;
  }

  ////////////////////////////////////////////////////////////////////////////////
  // private helpers
  ////////////////////////////////////////////////////////////////////////////////

  private void setRepeatMode(RepeatMode repeat, String resultText) {
    // Applies the mode to the service and the playlist and stores it under REPEAT_MODE, where the
    // repeat button's cycle reads it back.
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }

    if (playlist != null)
      playlist.setRepeatMode(repeat);

    ////// Persist the repeat mode in general default preferences
    SharedPreferences defaultPrefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE);

    if (defaultPrefs != null) {
      SharedPreferences.Editor prefsEditor = defaultPrefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeat.name());
        prefsEditor.commit();
      }
    }

    // Null or empty text means no toast, as the options menu uses.
    if ((resultText != null) && (resultText.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(resultText);
        toast.show();
      }
    }
  }

  /**
   * Check whether the given stream URI differs from the last one whose
   * metadata page was invalid.
   *
   * @param currentHtml The stream URI about to be fetched.
   * @return True if the URI is not the last bad one.
   */
  private boolean isNewBadHtml(final String currentHtml) {
    return ((currentHtml != null) && !currentHtml.equals(lastBadHtml));
  }

  void setStatusText(String s) {
    // Kept so onSaveInstanceState can restore it; the title view is looked up once and cached.
    statusText = s;

    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(s);
  }

  private String getTypeName(int type) {
    String name;

    // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
    switch (type) {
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

  /** Keeps the bound AudioService in the screen's field and clears the pending bind. */
  static final class AudioServiceConnection implements ServiceConnection {
    private final Podcast12518 podcast;

    AudioServiceConnection(Podcast12518 podcast) {
      this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be the AudioService's own binder type, or the cast throws.
      podcast.audioService = ((AudioService.AudioServiceBinder)binder).getService();
      podcast.serviceBound = true;
      // Clearing bindPending allows a later bindAudioService call after an unbind.
      podcast.bindPending = false;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      podcast.audioService = null;
      podcast.serviceBound = false;
      podcast.bindPending = false;
    }
  }

  /**
   * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it for
   * this screen's cache file, whose LOADED broadcast the cache receiver waits for.
   */
  static final class AudioCacheServiceConnection implements ServiceConnection {
    private final Podcast12518 podcast;

    AudioCacheServiceConnection(Podcast12518 podcast) {
      this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder, or the cast throws.
      podcast.audioCacheService = ((ServiceBinder)binder).getService();
      podcast.audioCacheBound = true;
      podcast.audioCacheBinding = false;
      // Before the adapter exists, updateListAdapter attaches the cache service when it creates or
      // updates it.
      PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
      if (adapter != null)
        adapter.setPlaylistListener(podcast.audioCacheService);
      // The cache answers with a LOADED broadcast naming this file, which starts CacheLoadTask.
      podcast.audioCacheService.queueLoad("Podcast12518_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      podcast.audioCacheService = null;
      podcast.audioCacheBound = false;
      podcast.audioCacheBinding = false;
    }
  }

  /** The progress timer's tick: redraws the rows through progressUpdater. */
  static final class ProgressTimerListener implements Runnable {
    private final Podcast12518 podcast;

    ProgressTimerListener(Podcast12518 podcast) {
      this.podcast = podcast;
    }

    @Override
    public void run() {
      podcast.progressUpdater.run();
    }
  }

  /** Redraws the rows, so their overlays follow the cache and the player. */
  static final class ProgressUpdateRunnable implements Runnable {
    private final Podcast12518 podcast;

    ProgressUpdateRunnable(Podcast12518 podcast) {
      this.podcast = podcast;
    }

    @Override
    public void run() {
      BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Runs on the UI thread once a track's metadata is ready: fills the track-info fields, closes
   * the progress dialog and shows the track-info dialog.
   */
  static final class PlayTrackRunnable implements Runnable {
    private final Podcast12518 podcast;
    private final AudioItem item;
    private final StreamMetadata metadata;

    PlayTrackRunnable(Podcast12518 podcast, AudioItem item, StreamMetadata metadata) {
      this.podcast = podcast;
      this.item = item;
      this.metadata = metadata;
    }

    @Override
    public void run() {
      // The fields are filled and showingTrackInfo set before showDialog(2), because
      // onPrepareDialog reads both; dialog 3 is removed first.
      podcast.setTrackInfo(item, metadata);
      podcast.removeDialog(3);
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
    }
  }

  /**
   * Hears the stream server's metadata. A stream whose page could not be read is remembered in
   * lastBadHtml, so it is not fetched again, and its info shows without the server's numbers.
   */
  static final class StreamInfoCallback implements MetadataTaskListener<StreamMetadata> {
    private final Podcast12518 podcast;
    private final AudioItem item;

    StreamInfoCallback(Podcast12518 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
    }

    @Override
    public void onMetadataLoaded(StreamMetadata metadata) {
      podcast.postTrackInfo(item, metadata);
    }

    @Override
    public void onMetadataFailed() {
      // Remembering the URI makes isNewBadHtml skip the fetch next time.
      podcast.lastBadHtml = item.getUri();
      podcast.postTrackInfo(item, StreamMetadata.empty());
    }

    @Override
    public void onMetadataCancelled() {
    }
  }

  /**
   * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's own
   * title and description where the tags have none.
   */
  static final class TrackInfoCallback implements MetadataTaskListener<AudioItem> {
    private final Podcast12518 podcast;
    private final AudioItem item;

    TrackInfoCallback(Podcast12518 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
    }

    @Override
    public void onMetadataLoaded(AudioItem tags) {
      // Tags without a title or description take the playlist item's, and the tagged item is what
      // the dialog shows.
      if ((tags.title == null) || (tags.title.length() == 0))
        tags.title = item.getTitle();
      if ((tags.description == null) || (tags.description.length() == 0))
        tags.description = item.getDescription();
      podcast.postTrackInfo(tags, StreamMetadata.empty());
    }

    @Override
    public void onMetadataFailed() {
      // Clearing both ends the lookup before the fallback dialog is posted.
      podcast.metadataTask = null;
      podcast.trackInfoItem = null;
      podcast.uiHandler.post(new TrackErrorRunnable(podcast, item));
    }

    @Override
    public void onMetadataCancelled() {
    }
  }

  /**
   * Started when this screen's cache file has loaded: resumes a track-info lookup that was pending
   * when the screen was recreated, by showing the progress dialog that starts it.
   */
  static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
    private final Podcast12518 podcast;

    CacheLoadTask(Podcast12518 podcast) {
      this.podcast = podcast;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // There is no background work; the task exists to run onPostExecute on the UI thread after
      // the cache file has loaded.
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      podcast.cacheLoadTask = null;
      // Shows the progress dialog, and so restarts the lookup, only when an item is pending, no
      // task runs and no info dialog is up.
      if ((podcast.trackInfoItem != null) && (podcast.metadataTask == null) && !podcast.showingTrackInfo)
        podcast.showDialog(3);
    }
  }

  /** A track's tags could not be read: its info shows what the playlist knows of it. */
  static final class TrackErrorRunnable implements Runnable {
    private final Podcast12518 podcast;
    private final AudioItem item;

    TrackErrorRunnable(Podcast12518 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
    }

    @Override
    public void run() {
      // Already on the UI thread through the handler, so the dialog runnable runs directly with
      // empty metadata.
      new PlayTrackRunnable(podcast, item, StreamMetadata.empty()).run();
    }
  }

  /** There was no track to look up: closes the progress dialog and says so. */
  static final class NoTrackRunnable implements Runnable {
    private final Podcast12518 podcast;

    NoTrackRunnable(Podcast12518 podcast) {
      this.podcast = podcast;
    }

    @Override
    public void run() {
      podcast.removeDialog(3);
      Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }

  /** Puts the track-info text at its saved scroll position, the top unless one was restored. */
  static final class ScrollToEndRunnable implements Runnable {
    private final Podcast12518 podcast;
    private final ScrollView scrollView;

    ScrollToEndRunnable(Podcast12518 podcast, ScrollView scrollView) {
      this.podcast = podcast;
      this.scrollView = scrollView;
    }

    @Override
    public void run() {
      // The saved offset is used once and then reset, so later dialogs open at the top.
      scrollView.scrollTo(0, podcast.trackInfoScrollY);
      podcast.trackInfoScrollY = 0;
    }
  }

  /**
   * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's info
   * gets a dialog made and filled afresh.
   */
  static final class InfoDialogOkListener implements DialogInterface.OnClickListener {
    private final Podcast12518 podcast;

    InfoDialogOkListener(Podcast12518 podcast) {
      this.podcast = podcast;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      podcast.showingTrackInfo = false;
      // removeDialog drops the cached dialog, so onCreateDialog builds and inflates it again next
      // time.
      podcast.removeDialog(2);
    }
  }

  /** The track-info dialog was cancelled: it is dropped, as its OK button does. */
  static final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast12518 podcast;

    InfoDialogCancelListener(Podcast12518 podcast) {
      this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      podcast.showingTrackInfo = false;
      podcast.removeDialog(2);
    }
  }

  /** The progress dialog was cancelled: the pending metadata lookup is dropped. */
  static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast12518 podcast;

    ProgressCancelListener(Podcast12518 podcast) {
      this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // Cancelling the task leaves its callbacks silent, and clearing trackInfoItem stops
      // CacheLoadTask from reopening the dialog.
      if (podcast.metadataTask != null)
        podcast.metadataTask.cancel(true);
      podcast.metadataTask = null;
      podcast.trackInfoItem = null;
    }
  }
}
