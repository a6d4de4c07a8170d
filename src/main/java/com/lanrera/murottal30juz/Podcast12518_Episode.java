/*
 * Shows one track of the current podcast playlist: title, position, date and description, a seek
 * bar with times, play and pause buttons, and context and options menus whose entries follow cache
 * and playback state. onStart loads the track, binds the audio service and the audio cache service
 * through the two ServiceConnection classes, and registers three receivers that push updates back
 * into the fields here. onStop saves the cache, unbinds, unregisters, and drops the cached status
 * and seek bar views. Downloads and deletes go through the bound cache service when present and
 * through plain service intents otherwise. Views are looked up lazily and kept in fields, and
 * services are null-checked before most uses because either may be unbound when a method runs.
 */
package com.lanrera.murottal30juz;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast12518_Episode extends SherlockActivity {
  /**
   * Gates the download entries in the context menu and in onPrepareOptionsMenu; nothing shown here
   * sets it to false.
   */
  private static boolean downloadEnabled = true;

  /**
   * Set by AudioCacheConnection on connect and cleared on disconnect or in onStop; while it is
   * null, cache-dependent menu entries are hidden and the menu actions fall back to service
   * intents.
   */
  AudioCacheService cacheService;

  boolean serviceActive;
  /**
   * Filled from Podcast12518_PlaylistManager in onStart or onNewIntent; trackIndex is an index
   * into it.
   */
  Playlist playlist;
  /**
   * The four menu items are captured in onCreateOptionsMenu and stay null until the menu is first
   * built, so the update methods skip them until then.
   */
  private MenuItem gotoItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Also set by the cache and downloader receivers, which look it up lazily the same way.
   */
  ProgressBar downloadProgress;
  SeekBar seekBar;
  TextView currentTimeView;
  private TextView totalTimeView;
  private TextView statusText;
  private ImageView backgroundImage;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  private static ThemeHelper themeHelper = new ThemeHelper();

  /**
   * -1 means the theme id is not resolved yet; onCreate resolves it once.
   */
  int titleResId = -1;
  /**
   * -1 means no track is loaded, in which case getCurrentUrl gives an empty string.
   */
  int trackIndex = -1;
  /**
   * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
   */
  private boolean showShare = false;

  /**
   * Indicates whether the playback service has been bound.
   */
  boolean audioBound;
  /**
   * True between bindService and onServiceConnected, so onStart does not bind twice and onStop
   * still unbinds a bind that has not connected yet.
   */
  private boolean audioBindPending;
  /**
   * AudioService instance.
   */
  AudioService audioService;

  /**
   * Indicates whether the audio cache service has been bound.
   */
  boolean cacheBound;
  /**
   * Same role as audioBindPending, for the cache service binding.
   */
  private boolean cacheBindPending;

  /**
   * Replaced in onStart by PodcastPreferences.getDefaultPlayMode; the play button and the PLAY
   * menu item use it.
   */
  PlayMode playMode = PlayMode.STREAM;

  /**
   * The cache file the cache service is told to load on connect and to save in onStop; the cache
   * receiver matches LOADED broadcasts against this name.
   */
  static final String AUDIO_FILENAME = "Podcast12518_cache.dat";
  /**
   * The only dialog id onCreateDialog handles; it builds the about dialog.
   */
  private static final int DIALOG_CANCEL = 0;
  /**
   * The MENU_ITEM ids are context menu ids matched in onContextItemSelected, so they must stay
   * distinct from each other.
   */
  private static final int MENU_ITEM_DELETE = 19;

  private static final int MENU_ITEM_DOWNLOAD = 12;

  private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;

  private static final int MENU_ITEM_DOWNLOAD_CANCEL = 13;

  private static final int MENU_ITEM_PAUSE = 16;

  private static final int MENU_ITEM_PLAY = 15;

  private static final int MENU_ITEM_REWIND = 18;

  private static final int MENU_ITEM_STOP = 17;

  private static final int MENU_ITEM_STREAM = 14;

  /**
   * Created with the activity on the main thread, so runnables posted by the cache receiver run
   * there.
   */
  final Handler handler = new Handler();

  /**
   * The byte argument is ignored by the listener constructor.
   */
  private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);

  private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);

  private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

  private Podcast12518_Episode$AudioServiceReceiver audioServiceReceiver;

  /**
   * Each tick runs TimerTickListener; it is started while the player prepares and stopped on any
   * other state.
   */
  private ProgressTimer progressTimer = new ProgressTimer(new TimerTickListener(this));

  private ServiceConnection cacheServiceConnection = new AudioCacheConnection(this);

  private Podcast12518_Episode$FileDownloaderReceiver downloaderReceiver;

  private Podcast12518_Episode$AudioCacheServiceReceiver cacheReceiver;

  /**
   * updateSeekBar reposts this on the seek bar every second while playing, and it calls
   * updateSeekBar back, which keeps the refresh going until playback stops.
   */
  Runnable progressRunnable = new ProgressRunnable(this);

  /** Returns the SeekBar for this activity. */
  final SeekBar getSeekBar() {
    // Looks the view up only once, until onStop clears the field.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /** Returns the cache status of the item, or the given status if the cache has none. */
  final CacheStatus resolveStatus(String audioItem, CacheStatus status) {
    // The cache's status wins unless it is NONE or the cache is unbound. For example, a DOWNLOADED
    // track that is playing shows DOWNLOADED, and with no cache status the fallback PLAYING is
    // shown.
    CacheStatus realStatus = (cacheService != null) ? cacheService.getStatus(audioItem) : CacheStatus.NONE;
    return (realStatus != CacheStatus.NONE) ? realStatus : status;
  }

  /**
   * Shows the track at the given index of the current playlist.
   * 
   * @param index
   *          The index of the track to load.
   */
  final void loadTrack(int index) {
    // With no playlist, or no item at the index, nothing happens and trackIndex keeps its previous
    // value.
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        // trackIndex changes before any view is filled, so getCurrentUrl and the status lookups
        // below already refer to the new track.
        this.trackIndex = index;
        String title = item.getTitle();
        String description = item.getDescription();
        String datePublished = "";
        // A date that DateParser cannot read is shown as its raw string; a parsed one is shown as
        // an abbreviated time span relative to now.
        if (item.getDate() != null && item.getDate().length() > 0) {
          Date date = DateParser.parse(item.getDate());
          Date now = new Date();
          if (date != null) {
            datePublished = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            datePublished = item.getDate();
          }
        }
        String artist = "";

        // Update the title text.
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(title);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // x_of_y gets a 1-based position: index 0 in a 12-item playlist reads as "1 of 12".
          String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
          if (trackText != null) {
            trackText.setText(trackString);
            trackText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        // An empty date hides the date row instead of showing a blank line.
        if (datePublished != null && datePublished.length() > 0) {
          if (dateText != null) {
            dateText.setText(datePublished);
            dateText.setVisibility(View.VISIBLE);
          }
        } else {
          if (dateText != null) {
            dateText.setVisibility(View.GONE);
          }
        }
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
          if (description != null) {
            descriptionText.setText(description);
          } else {
            // A null description shows the no_description text.
            descriptionText.setText(getString(R.string.no_description));
          }
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // artist is the empty string set above, so this takes the else branch and hides the
        // heading, line and text.
        if (artist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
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
        String audioItem = item.getUri();
        // The cache status is shown before the saved progress is restored, and both come from the
        // bound cache service, so neither changes while the cache is unbound.
        updateCacheStatus(audioItem);
        restoreProgress(audioItem);
        // Duration is in seconds here: a 300 s item shows its total via formatSeconds and sets the
        // seek bar max to 300000, matching millisecond positions.
        if (item.getDuration() > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
          // Convert seconds to milliseconds.
          if (getSeekBar() != null) {
            seekBar.setMax(item.getDuration() * 1000);
          }
        }
        // Both menu refreshes run after trackIndex changes, because their visibility rules depend
        // on the shown track.
        updateGotoItem();
        updateMenuItems();
        // The player-state handling repeats the STATE_CHANGED branch of AudioServiceReceiver, so a
        // newly loaded track shows the status a live broadcast would have set.
        if (audioService != null) {
          setPlayButtons(audioService.isPlaying());
          PlayerState state = audioService.getPlayerState();
          if (state == PlayerState.Playing) {
            updateSeekBar();
            stopProgressTimer();
            showStatus(resolveStatus(getCurrentUrl(), CacheStatus.PLAYING));
          } else if (state == PlayerState.Paused) {
            stopProgressTimer();
            showStatus(CacheStatus.PAUSED);
          } else if (state == PlayerState.Stopped) {
            resetSeekBar();
            stopProgressTimer();
            showStatus(resolveStatus(getCurrentUrl(), CacheStatus.STOPPED));
          } else if (state == PlayerState.Preparing) {
            // While preparing, the time blinks, and buffering is shown for a remote item that is
            // not in the cache or when the cache is unbound.
            startProgressTimer();
            if (playlist != null) {
              AudioItem playlistItem = playlist.getItem(trackIndex);
              if (playlistItem != null && playlistItem.isRemote()) {
                if (cacheService == null || !cacheService.hasFile(playlistItem.getUri())) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
        }
        String ga_category = "Podcast (" + UiHelper.getThemeName(this, titleResId) + ")";
      }
    }
  }

  /**
   * startService runs first so the service is started and not only bound. Binding sets the pending
   * flag so onStop unbinds it, and if the service is already bound the seek bar is refreshed now
   * instead of in onServiceConnected.
   */
  void startAudioService(Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBindPending = true;
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * Add the specified menu item to the context menu if it is not already added.
   * 
   * @param menu
   *          The menu being constructed.
   * @param menuItemId
   *          The id of the menu item.
   * @param menuItemTitle
   *          The string resource id for the item's title.
   */
  private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int menuItemTitle) {
    // Skips ids already in the menu, so branches that each try to add the same entry produce only
    // one item.
    if (menu.findItem(menuItemId) == null) {
      menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemTitle);
    }
  }

  /** Shows the streaming cache item status. */
  final void showStatus(CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY blank the status line instead of showing their labels.
      if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
        statusText.setText(status.getLabel(this));
      } else {
        statusText.setText("");
      }
    }
  }

  /**
   * Starts playback of the current track; a remote item that is not cached is streamed or
   * downloaded depending on the given mode.
   */
  private void startPlayback(PlayMode mode) {
    // Nothing happens for an invalid track index or a missing playlist.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      // The bound player is given this playlist, reset and set to auto start before any PLAY
      // intent is sent.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.reset();
        audioService.setAutoStart(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        // Local files and live streams play directly, without a cache check.
        if (item.isLocalFile() || item.isLiveStream()) {
          Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
          // The seek bar position becomes both the SEEK_TO extra and the item's saved progress, so
          // playback resumes where the bar was.
          int seekPosition = getSeekPosition();
          intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
          if (cacheService != null) {
            cacheService.setProgress(item.getUri(), seekPosition);
          }
          showStatus(CacheStatus.PLAYING);
          startAudioService(intent);
        } else if (!item.isLocalFile() && item.isRemote()) {
          if (cacheService != null) {
            // A remote file already in the cache plays from there. STREAMING is shown only when
            // the player is already streaming this same URL.
            if (cacheService.hasFile(item.getUri())) {
              Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
              cacheService.setProgress(item.getUri(), seekPosition);
              if (audioService != null && isCurrentUrl(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                showStatus(CacheStatus.STREAMING);
              } else {
                showStatus(CacheStatus.PLAYING);
              }
              startAudioService(intent);
            } else {
              // In STREAM mode an uncached remote item is streamed. PLAYING is shown only when the
              // player is already on this URL playing a local file.
              if (mode == PlayMode.STREAM) {
                Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
                cacheService.setProgress(item.getUri(), seekPosition);
                if (audioService != null && isCurrentUrl(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
                  showStatus(CacheStatus.PLAYING);
                } else {
                  showStatus(CacheStatus.STREAMING);
                }
                startAudioService(intent);
              } else {
                // Otherwise the item is downloaded, unless canDownload finds it queued,
                // downloading, downloaded or playing.
                if (canDownload(item.getUri())) {
                  String fileToDownload = item.getUri();
                  if (fileToDownload != null && fileToDownload.length() > 0) {
                    // Make sure external storage is available.
                    if (StorageUtils.isStorageWritable()) {
                      // Stores the seek position as the item's progress, which restoreProgress and
                      // updateSeekBar read back later.
                      cacheService.setProgress(item.getUri(), getSeekPosition());
                      // The trailing true matches the download-and-play menu entry, whose intent
                      // fallback sends AUTOPLAY true; a false return is reported with a toast.
                      if (!cacheService.download(fileToDownload, false, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                      }
                    } else {
                      Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                  }
                }
              }
            }
          } else {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }

  }

  /**
   * Exactly one of play and pause is visible. The buttons area swaps between the two listeners, so
   * a tap anywhere on it does what the visible button does.
   */
  void setPlayButtons(boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Determines if the currently selected file may be downloaded.
   */
  private boolean canDownload(String url) {
    // False when the cache is unbound. QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new
    // download, while statuses such as NONE, CANCELLED or ERROR allow one.
    boolean download = false;
    if (cacheService != null) {
      CacheStatus status = cacheService.getStatus(url);
      if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
          && status != CacheStatus.PLAYING) {
        download = true;
      }
    }
    return download;
  }

  /**
   * Determines if the playing queue includes the current playlist.
   */
  private boolean isPlayingPlaylist() {
    // True when the player's current item belongs to this playlist, whatever track it is on.
    return (audioService != null && playlist != null && playlist.containsItem(audioService.getCurrentItem()));
  }

  private boolean isQueued(String url) {
    boolean queued = false;
    if (cacheService != null) {
      CacheStatus status = cacheService.getStatus(url);
      // Both waiting and running downloads count, which decides whether cancel is offered.
      if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
        queued = true;
      }
    }
    return queued;
  }

  /**
   * Determines if the currently playing track index is the current activity instance.
   */
  private boolean isPlayingTrack() {
    boolean currentItem = false;
    // Play state is not checked, so a paused player on this track also counts.
    if (audioService != null && playlist != null && playlist.containsItem(audioService.getCurrentItem())) {
      if (audioService.getTrackIndex() == trackIndex) {
        currentItem = true;
      }
    }
    return currentItem;
  }

  /**
   * Returns true if the specified URL matches the currently playing file.
   */
  final boolean isCurrentUrl(String url) {
    // An empty URL is rejected first, so an empty getCurrentUrl with no track loaded never
    // matches.
    return (url != null && url.length() > 0 && url.equals(getCurrentUrl()));
  }

  final void pausePlayback() {
    // Ensure the playing index is the current track.
    if (audioService != null && playlist != null && playlist.containsItem(audioService.getCurrentItem())) {
      if (audioService.getTrackIndex() == trackIndex) {
        if (cacheService != null) {
          // PAUSED is written to the cache before the PAUSE intent goes out.
          cacheService.setItemStatus(getCurrentUrl(), CacheStatus.PAUSED);
        }
        startService(new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
      }
    }
  }

  /**
   * Sets a generic status message in the status line.
   * 
   * @param message
   *          The message to display.
   */
  final void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /** Returns the current seek position in milliseconds. */
  private int getSeekPosition() {
    // Positions are milliseconds, and there is 0 when the seek bar is missing.
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  /** Updates the cache status of the currently selected item. */
  final void updateCacheStatus(String url) {
    // With the cache unbound the status line is left unchanged.
    if (cacheService != null) {
      showStatus(cacheService.getStatus(url));
    }
  }

  /**
   * Returns the URL of the current track, or an empty string when there is no playlist or no item
   * at the track index.
   */
  final String getCurrentUrl() {
    // An index the playlist has no item for, such as -1, also gives an empty string.
    AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
    return (item != null) ? item.getUri() : "";
  }

  // Shows the saved progress of the given item on the seek bar.
  final void restoreProgress(String url) {
    if (cacheService != null) {
      int progress = cacheService.getProgress(url);
      // A stored progress of 0 or less leaves the seek bar as it is rather than resetting it.
      if (progress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatMillis(progress));
        }
      }
    }
  }

  /**
   * Updates the navigation menu item based on playback state.
   */
  final void updateGotoItem() {
    if (gotoItem != null) {
      boolean currentState = gotoItem.isVisible();
      // Goto shows when the player is somewhere in this playlist but the playlist's current index
      // is not the shown track; for example, a player on track 3 while track 5 is viewed shows it.
      boolean newState = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && !(playlist != null && playlist
          .getCurrentIndex() == trackIndex));
      // The menu is invalidated only when visibility actually flips, and onPrepareOptionsMenu then
      // recomputes goto with its own rule.
      if (currentState != newState) {
        gotoItem.setVisible(newState);
        this.invalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String string) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(string);
    }
  }

  /** Updates the options menu items based on download state. */
  final void updateMenuItems() {
    // Collects whether any item changed, so invalidateOptionsMenu runs at most once per call.
    boolean refresh = false;
    if (cacheService != null && playlist != null) {
      String url = getCurrentUrl();
      AudioItem item = playlist.getItem(trackIndex);
      // Here remote means remote and not yet cached; a cached remote file instead gets the delete
      // entry.
      boolean isRemote = (item != null && item.isRemote() && !cacheService.hasFile(url));
      if (downloadItem != null) {
        boolean currentState = downloadItem.isVisible();
        boolean newState = (isRemote && canDownload(url));
        if (currentState != newState) {
          refresh = true;
          downloadItem.setVisible(newState);
        }
      }
      if (cancelDownloadItem != null) {
        boolean currentState = cancelDownloadItem.isVisible();
        // Cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also shows it for
        // QUEUED through isQueued.
        boolean newState = (isRemote && (cacheService != null && cacheService.getStatus(url) == CacheStatus.DOWNLOADING));
        if (currentState != newState) {
          refresh = true;
          cancelDownloadItem.setVisible(newState);
        }
      }
      if (deleteItem != null) {
        boolean currentState = deleteItem.isVisible();
        boolean newState = (item != null && item.isRemote() && cacheService.hasFile(getCurrentUrl()));
        if (currentState != newState) {
          refresh = true;
          deleteItem.setVisible(newState);
        }
      }

    } else {
      // With no cache service or playlist, all three download entries are hidden.
      if (downloadItem != null && downloadItem.isVisible()) {
        refresh = true;
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        refresh = true;
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        refresh = true;
        deleteItem.setVisible(false);
      }
    }
    if (refresh) {
      invalidateOptionsMenu();
    }
  }

  final void setCurrentTime(String string) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(string);
    }
  }

  final void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    // The time text is reset even when the seek bar view is missing.
    setCurrentTime("0:00");
  }

  /**
   * Update the SeekBar with the status of the currently playing, if any, audio file.
   */
  final void updateSeekBar() {
    // The seek bar is looked up again on every call, not taken from the cached field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean trackPlaying = false;
      // Progress is taken from the player only when it is on this playlist at this very track.
      if (playlist != null && playlist.containsItem(audioService.getCurrentItem())) {
        int currentIndex = audioService.getTrackIndex();
        if (currentIndex == trackIndex) {
          trackPlaying = true;
        }
      }
      // When the player is prepared on this track, max and position come from it in milliseconds,
      // and non-positive values show 0:00.
      if (audioService.isPrepared() && trackPlaying) {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatMillis(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTime(TimeFormatter.formatMillis(duration));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          // Reschedules progressRunnable one second later only while playing, so the once-a-second
          // refresh stops by itself when playback stops.
          seekBar.postDelayed(progressRunnable, 1000);
        }
      } else {
        // Not prepared or not this track, so display the saved progress of the current item.
        AudioItem item = null;
        int progress = 0;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        }
        if (cacheService != null && item != null) {
          progress = cacheService.getProgress(item.getUri());
          if (progress > 0) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          // Without the cache or an item, only the bar is zeroed and the time text is left as it
          // was.
          seekBar.setProgress(0);
        }
      }
      // A fresh SeekListener is set each time this runs.
      seekBar.setOnSeekBarChangeListener(new SeekListener(this));
      // Pause shows only when the player is playing this track; playing a different track shows
      // play.
      setPlayButtons((audioService.isPlaying() && trackPlaying));
    }
  }

  final void stopProgressTimer() {
    if (progressTimer != null) {
      progressTimer.stop();
    }
    // Makes the time visible again, because the timer may have stopped it mid-blink while it was
    // INVISIBLE.
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  final void startProgressTimer() {
    // The timer starts only once the time view has been found, which happens through
    // setCurrentTime or resetSeekBar.
    if (progressTimer != null && currentTimeView != null) {
      progressTimer.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed() {
    // The hook runs before finish closes the screen.
    ActivityHooks.onActivityBackPressed(this);
    finish();
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    // Uses the bound cache directly; unbound, a DOWNLOAD intent with AUTOPLAY true starts the
    // service so the cache receiver's autoplay branch plays the file when it arrives.
    case MENU_ITEM_DOWNLOAD_AND_PLAY:
      if (cacheService != null) {
        cacheService.download(getCurrentUrl(), false, true);
      } else {
        Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
        intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
        startService(intent);
      }
      handled = true;
      break;
    // Same as download-and-play but with autoplay false, so the finished download only updates
    // status.
    case MENU_ITEM_DOWNLOAD:
      if (cacheService != null) {
        cacheService.download(getCurrentUrl(), false, false);
      } else {
        Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
        intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
        startService(intent);
      }
      handled = true;
      break;
    // Cancel needs the bound cache and has no intent fallback.
    case MENU_ITEM_DOWNLOAD_CANCEL:
      if (cacheService != null) {
        cacheService.cancelDownload(getCurrentUrl());
      }
      handled = true;
      break;
    // STREAM forces streaming of an uncached file, while PLAY uses the preferred mode, which may
    // download first.
    case MENU_ITEM_STREAM:
      startPlayback(PlayMode.STREAM);
      handled = true;
      break;
    case MENU_ITEM_PLAY:
      startPlayback(playMode);
      handled = true;
      break;
    case MENU_ITEM_PAUSE:
      // Pause applies only when the player is on this track.
      if (isPlayingTrack()) {
        pausePlayback();
      }
      handled = true;
      break;
    case MENU_ITEM_STOP:
      // Stop is sent when the player is anywhere in this playlist, not only on this track.
      if (isPlayingPlaylist()) {
        startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class));
      }
      handled = true;
      break;
    case MENU_ITEM_REWIND:
      // Seeks the player to 0, and zeroes the seek bar only when the player is on the shown track.
      if (isPlayingPlaylist()) {
        audioService.seekTo(0);
        if (cacheService != null && playlist != null) {
          AudioItem firstItem = playlist.getCurrentItem();
          if (firstItem != null) {
            // The stored progress reset here is the playlist's current item, not the displayed
            // track's.
            cacheService.setProgress(firstItem.getUri(), 0);
          }
        }
        if (getSeekBar() != null && isPlayingTrack()) {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      handled = true;
      break;
    case MENU_ITEM_DELETE:
      if (cacheService != null) {
        // Delete uses the bound cache, or falls back to a DELETE intent; the DELETED broadcast
        // then updates the screen.
        cacheService.deleteItem(getCurrentUrl());
      } else {
        Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
        startService(intent);
      }
      handled = true;
      break;
    default:
      handled = super.onContextItemSelected(item);
      break;
    }

    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_episode_podcast12518);

    TextView tv = (TextView) findViewById(R.id.status_text);
    if (tv != null) {
      // A color ColorParser rejects is ignored, and the layout's own color stays.
      try {
        tv.setTextColor(ColorParser.parseColor("#bebebe"));
      } catch (IllegalArgumentException e) {
        // Do nothing.
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Registering the buttons lets a long press open the context menu built in
      // onCreateContextMenu.
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    if (titleResId == -1) {
      // Resolved only while still -1, so the theme lookup runs once.
      titleResId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12518");
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      UiHelper.setupActionBar(actionBar, true, themeHelper.getIconId(this, "list"));
      // A negative theme id falls back to the app name as title.
      if (titleResId >= 0) {
        UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, titleResId));
      } else {
        UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
      }
    }

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12518_background_image);
    }
    View backgroundFrosting = findViewById(R.id.background_frosting);
    if (backgroundFrosting != null) {
      backgroundFrosting.setBackgroundColor(0x7F333333);
    }

    if (savedInstanceState != null) {
      // Reads the "Track" key that onSaveInstanceState writes.
      trackIndex = savedInstanceState.getInt("Track");
      // The track loads here only when a playlist is already set; onStart loads it too.
      if (playlist != null && trackIndex != -1) {
        loadTrack(trackIndex);
      }
    }
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast12518_PlaylistManager.getCurrentPlaylist();
        loadTrack(index);
      }
    }
    ActivityHooks.onActivityCreated(this);
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Modify the menu based on connected services.
      if (cacheService != null && playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemote()) {
          // A remote file in the cache gets play, pause and stop entries according to the player
          // state.
          if (cacheService.hasFile(getCurrentUrl())) {
            if (audioService != null) {
              if (!isPlayingTrack() || !audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
              }
              if (isPlayingTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
              }
              if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfMissing(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            } else {
              // With no player bound isPlayingTrack is false, so the condition is true and PLAY is
              // always added.
              if (!isPlayingTrack() || !audioService.isPlaying())
                addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
            }

          } else {
            // An uncached remote file offers download entries when canDownload allows, cancel when
            // queued or downloading, and stream when its status is none of the five blocking ones.
            if (downloadEnabled && canDownload(getCurrentUrl())) {
              // If the file is downloadable, push the download menu items.
              addMenuItemIfMissing(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
              addMenuItemIfMissing(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueued(getCurrentUrl())) {
              addMenuItemIfMissing(menu, MENU_ITEM_DOWNLOAD_CANCEL, R.string.audio_context_menu_cancel_download);
            }
            String url = getCurrentUrl();
            boolean streamable = false;
            if (cacheService != null) {
              CacheStatus status = cacheService.getStatus(url);
              if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                  && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
                streamable = true;
              }
            }
            if (streamable) {
              addMenuItemIfMissing(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
            }
            if (isPlayingTrack() && audioService.isPlaying()) {
              addMenuItemIfMissing(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
              addMenuItemIfMissing(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
          }
        } else {
          // Non-remote items, such as local files, get only play, pause and stop.
          if (audioService != null) {
            if (!isPlayingTrack() || !audioService.isPlaying()) {
              addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
            }
            if (isPlayingTrack() && audioService.isPlaying()) {
              addMenuItemIfMissing(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
              addMenuItemIfMissing(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
          } else {
            if (!isPlayingTrack() || !audioService.isPlaying()) {
              addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
            }
          }
        }
        // If there is a current position to rewind to, allow the user to rewind.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItemIfMissing(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
        }
        // If the file is in the cache, give the user an option to delete the cached file.
        if (cacheService.hasFile(getCurrentUrl())) {
          addMenuItemIfMissing(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case DIALOG_CANCEL:
      // DIALOG_CANCEL builds the about dialog; other ids go to the default handling.
      dialog = DialogFactory.createAboutDialog(this);
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // These items are kept so updateMenuItems and onPrepareOptionsMenu can later toggle them
    // without reinflating.
    gotoItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (showShare) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          String text = "";
          String title = getTitle().toString();
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              String itemTitle = item.getTitle();
              String itemArtist = item.getArtist();
              String itemAlbum = item.getAlbum();
              String itemDate = item.getDate();
              boolean hasArtist = (itemArtist != null && itemArtist.length() > 0) ? true : false;
              boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0) ? true : false;
              boolean hasDate = (itemDate != null && itemDate.length() > 0) ? true : false;
              // Details are added only when artist, album or date exists; a title "Ep" with artist
              // "A" and album "B" becomes "Ep (A, B)", and the date is appended only if DateParser
              // reads it.
              if (hasArtist || hasAlbum || hasDate) {
                String details = itemTitle + " (";
                if (hasArtist) {
                  details += itemArtist;
                  if (hasAlbum) {
                    details += ", " + itemAlbum;
                  }
                  if (hasDate) {
                    Date date = DateParser.parse(itemDate);
                    if (date != null) {
                      details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                } else if (hasAlbum) {
                  details += itemAlbum;
                  if (hasDate) {
                    Date date = DateParser.parse(itemDate);
                    if (date != null) {
                      details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                } else if (hasDate) {
                  Date date = DateParser.parse(itemDate);
                  if (date != null) {
                    details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                details += ")";
                itemTitle = details;
              }
              String itemUrl = item.getUri();
              // The shared text is the possibly extended title followed by the item's URL.
              text = itemTitle + " " + itemUrl;
            }
          } else {
            // With no playlist the activity title is shared instead.
            text = title;
          }
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
          shareActionProvider.setShareIntent(shareIntent);
        }
      }
    } else {
      // When sharing is off the share item is removed, so it never shows.
      menu.removeItem(R.id.share);
    }
    // The shared menu items are added after this screen's items.
    UiHelper.addCommonMenuItems(menuInflater, menu, true);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // Stopping the timer first leaves the time visible and ends its ticks before the activity goes
    // away.
    stopProgressTimer();
    ActivityHooks.onActivityDestroyed(this);
    super.onDestroy();
    if (backgroundImage != null) {
      // Drops both drawables so the view no longer holds the loaded background image.
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    if (intent != null) {
      // setIntent makes a later getIntent in onStart see this intent's TRACK_INDEX.
      setIntent(intent);
      Playlist p = Podcast12518_PlaylistManager.getCurrentPlaylist();
      // If the manager has no playlist, the previous one is kept.
      if (p != null) {
        playlist = p;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      // An intent without TRACK_INDEX keeps the current track.
      if (index != -1) {
        loadTrack(index);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.stop:
      // Stop applies when the player is anywhere in this playlist.
      if (isPlayingPlaylist()) {
        startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class));
      }
      handled = true;
      break;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      handled = true;
      break;
    case R.id.download:
      // Same as the DOWNLOAD context entry: the bound cache is used, or an intent with AUTOPLAY
      // false.
      if (cacheService != null) {
        cacheService.download(getCurrentUrl(), false, false);
      } else {
        Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
        intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
        startService(intent);
      }
      handled = true;
      break;
    case R.id.cancel_download:
      if (cacheService != null) {
        // Cancel has no intent fallback, so it does nothing while the cache is unbound.
        cacheService.cancelDownload(getCurrentUrl());
      }
      handled = true;
      break;
    case R.id.goto_current_track:
      if (playlist != null) {
        // Jumps to the playlist's current index; -1 means nothing is current, which is reported
        // with a toast.
        int index = playlist.getCurrentIndex();
        if (index != -1) {
          loadTrack(index);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      handled = true;
      break;
    case R.id.rewind:
      if (isPlayingPlaylist()) {
        // Same rewind as the context menu: the player seeks to 0, and the bar is zeroed only when
        // the player is on the shown track.
        audioService.seekTo(0);
        if (cacheService != null && playlist != null) {
          AudioItem firstItem = playlist.getCurrentItem();
          if (firstItem != null) {
            cacheService.setProgress(firstItem.getUri(), 0);
          }
        }
        if (getSeekBar() != null && isPlayingTrack()) {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      handled = true;
      break;
    case R.id.delete:
      if (cacheService != null) {
        cacheService.deleteItem(getCurrentUrl());
      } else {
        Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
        startService(intent);
      }
      handled = true;
      break;
    // Items the shared handler takes return true at once; the rest go to the default handling.
    default: {
      // Let the shared menu handler try first.
      if (UiHelper.handleCommonMenuItem(this, item))
        return true;
      // Otherwise fall back to the default handling.
      boolean result = super.onOptionsItemSelected(item);
      return result;
    }
    }
    return handled;
  }

  @Override
  protected void onPause() {
    ActivityHooks.onActivityPaused(this);
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Goto shows when the player's item is in this playlist and the playlist's current index is
    // set and differs from the shown track.
    if (gotoItem != null) {
      if (playlist != null && audioService != null) {
        boolean currentState = playlist.containsItem(audioService.getCurrentItem());
        int currentIndex = playlist.getCurrentIndex();
        gotoItem.setVisible((currentState && currentIndex != -1 && currentIndex != trackIndex));
      } else {
        gotoItem.setVisible(false);
      }
    }
    // Cancel uses isQueued here, so it also shows for a queued download.
    if (downloadEnabled && cacheService != null && playlist != null) {
      String url = getCurrentUrl();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isRemote = (item != null && item.isRemote() && !cacheService.hasFile(url));
      if (downloadItem != null) {
        downloadItem.setVisible((isRemote && canDownload(url)));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible((isRemote && isQueued(url)));
      }
      if (deleteItem != null) {
        deleteItem.setVisible((item != null && item.isRemote() && cacheService.hasFile(getCurrentUrl())));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivityHooks.onActivityResumed(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Stores the shown track so onCreate can restore it after recreation.
    savedInstanceState.putInt("Track", trackIndex);
  }

  @Override
  protected void onStart() {
    super.onStart();
    ActivityHooks.onActivityStarted(this);
    // The playlist is fetched only when the field is still null, so one set by onNewIntent is
    // kept.
    if (playlist == null) {
      Playlist p = Podcast12518_PlaylistManager.getCurrentPlaylist();
      p = Podcast12518_PlaylistManager.getCurrentPlaylist();
      if (p != null) {
        playlist = p;
      }
    }
    if (playlist != null) {
      // An already shown track is reloaded, to refresh status and progress after the screen
      // returns; otherwise the track comes from the launch intent.
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            loadTrack(index);
          }
        }
      }
    }
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    // Bind to the audio service.
    if (!audioBound && !audioBindPending) {
      audioBindPending = true;
      Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindPending) {
      cacheBindPending = true;
      bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection,
          Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null; onStop unregisters and nulls all
    // three, so every start registers them once.
    if (audioServiceReceiver == null) {
      // Register intent filter and receiver for playback event updates.
      IntentFilter audioFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Podcast12518_Episode$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (downloaderReceiver == null) {
      // Register intent filter and receiver for FileDownloader status updates.
      IntentFilter downloaderFilter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new Podcast12518_Episode$FileDownloaderReceiver(this);
      if (downloaderReceiver != null) {
        registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }
    if (cacheReceiver == null) {
      // Register intent filter and receiver for AudioCacheService status updates.
      IntentFilter cacheFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new Podcast12518_Episode$AudioCacheServiceReceiver(this);
      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, cacheFilter);
      }
    }
    // The audio service may not be bound yet, in which case nothing changes here;
    // onServiceConnected then calls updateSeekBar again.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Save the audio cache to disk.
    if (cacheService != null) {
      // The bound cache saves directly; when it is unbound a SAVE_CACHE intent starts the service
      // to save the same file.
      cacheService.startSave(AUDIO_FILENAME);
    } else {
      Intent saveCacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      saveCacheIntent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", AUDIO_FILENAME);
      startService(saveCacheIntent);
    }
    // Unbinds both connected and still-pending binds, then clears the flags so the next onStart
    // binds again.
    if (audioBound || audioBindPending) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioBindPending = false;
      audioService = null;
    }
    if (cacheBound || cacheBindPending) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBindPending = false;
      cacheService = null;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Clearing these makes the next start look the views up again.
    statusText = null;
    seekBar = null;
    ActivityHooks.onActivityStopped(this);
  }

  /**
   * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
   * seek bar and buttons in line with the player.
   */
  static final class AudioServiceConnection implements ServiceConnection {
    private final Podcast12518_Episode episode;

    AudioServiceConnection(Podcast12518_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be an AudioService.AudioServiceBinder, or the cast throws.
      episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
      episode.audioBound = true;
      episode.audioBindPending = false;
      // The seek bar is brought in line with the player once it is available.
      episode.updateSeekBar();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clears the field so callers see the service as gone and the pending flag lets onStart bind
      // again.
      episode.audioService = null;
      episode.audioBound = false;
      episode.audioBindPending = false;
    }
  }

  /**
   * Keeps the bound AudioCacheService in the screen's field, asks it for AUDIO_FILENAME, whose
   * LOADED broadcast the cache receiver waits for, and shows the track's cache status.
   */
  static final class AudioCacheConnection implements ServiceConnection {
    private final Podcast12518_Episode episode;

    AudioCacheConnection(Podcast12518_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder, or the cast throws.
      episode.cacheService = ((ServiceBinder) binder).getService();
      episode.cacheBound = true;
      episode.cacheBindPending = false;
      // The LOADED broadcast for this load makes the cache receiver refresh the menus.
      episode.cacheService.queueLoad(AUDIO_FILENAME);
      // The status is shown at once if a track is already loaded; otherwise loadTrack shows it
      // later.
      if (episode.playlist != null && episode.trackIndex != -1) {
        episode.updateCacheStatus(episode.getCurrentUrl());
      }
      episode.updateMenuItems();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Without the cache, menus fall back to hiding the download entries.
      episode.cacheService = null;
      episode.cacheBound = false;
      episode.cacheBindPending = false;
    }
  }

  /** The play button: plays the track in the preferred play mode. */
  static final class PlayClickListener implements View.OnClickListener {
    private final Podcast12518_Episode episode;

    PlayClickListener(Podcast12518_Episode episode, byte unused) {
      this.episode = episode;
    }

    @Override
    public void onClick(View view) {
      // Uses the preferred play mode from onStart.
      episode.startPlayback(episode.playMode);
    }
  }

  /** The pause button. */
  static final class PauseClickListener implements View.OnClickListener {
    private final Podcast12518_Episode episode;

    PauseClickListener(Podcast12518_Episode episode, byte unused) {
      this.episode = episode;
    }

    @Override
    public void onClick(View view) {
      // pausePlayback decides whether this track is the one playing.
      episode.pausePlayback();
    }
  }

  /**
   * A move of the seek bar by the user: the playing track seeks there, and the position is kept as
   * the track's saved position, where a later play starts.
   */
  static final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    private final Podcast12518_Episode episode;

    SeekListener(Podcast12518_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user moves act here, so setProgress calls from updateSeekBar and restoreProgress do
      // not seek the player back.
      if (fromUser) {
        episode.setCurrentTime(TimeFormatter.formatMillis(progress));
        if (episode.isPlayingTrack()) {
          // The player seeks only when it is on this track; otherwise only the saved position
          // changes.
          episode.audioService.seekTo(progress);
        }
        if (episode.cacheService != null) {
          // Saving the position means a later play starts from it through getSeekPosition.
          episode.cacheService.setProgress(episode.getCurrentUrl(), progress);
        }
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
  }

  /** The progress timer's tick: blinks the current time while a track loads. */
  static final class TimerTickListener implements Runnable {
    private final Podcast12518_Episode episode;

    TimerTickListener(Podcast12518_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void run() {
      if (episode.currentTimeView != null) {
        // Each tick flips between VISIBLE and INVISIBLE; INVISIBLE keeps its space, so the layout
        // does not move.
        episode.currentTimeView.setVisibility(
            episode.currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
      }
    }
  }

  /** Posted every second while the track plays, to move the seek bar and time along. */
  static final class ProgressRunnable implements Runnable {
    private final Podcast12518_Episode episode;

    ProgressRunnable(Podcast12518_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void run() {
      // updateSeekBar posts this again while playing, which keeps the one-second loop going.
      episode.updateSeekBar();
    }
  }
}
