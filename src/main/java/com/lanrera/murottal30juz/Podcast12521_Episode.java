/*
 * Runs the screen for one podcast episode. It shows a track of the current playlist, plays,
 * streams or downloads it, and keeps the seek bar, status line and menus in step with two bound
 * services. onStart fetches the playlist, shows the track, binds AudioService and
 * AudioCacheService and registers three broadcast receivers. onStop saves the cache file, unbinds,
 * unregisters and drops cached views, so bindings and receivers live only between those two calls.
 * The ServiceConnection classes fill the audioService and audioCache fields that the other methods
 * check for null. Commands reach the services as intents, and changes come back through the
 * receivers, which call the package-private methods here.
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

public class Podcast12521_Episode extends SherlockActivity
{
    /**
     * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and
     * onCreateContextMenu leaves out both download choices.
     */
    private static boolean          allowDownload           = true;

    /**
     * Supplies the action bar icon in onCreate.
     */
    private static ThemeHelper      themeHelper = new ThemeHelper();

    // Service objects
    AudioCacheService               audioCache;
    boolean                         cacheBindRequested;
    /**
     * True from onServiceConnected until onStop or a disconnect clears it. startAudioService binds
     * again only while this is false.
     */
    boolean                         audioServiceBound;
    /**
     * True between a bindService call and its connection. It keeps onStart from binding a second
     * time, and it lets onStop unbind a bind that has not connected yet.
     */
    private boolean                 audioServiceBinding;
    /**
     * Null until AudioServiceConnection connects, and null again after onStop or a disconnect. The
     * uses here sit behind a null test or behind isServiceOnPlaylist or isCurrentTrackActive,
     * which include one.
     */
    AudioService                    audioService;
    private Podcast12521_Episode$AudioServiceReceiver    audioServiceReceiver;
    private Podcast12521_Episode$FileDownloaderReceiver  fileDownloaderReceiver;

    // Cache service binding state
    boolean                         cacheServiceBound;
    /**
     * Same role for the cache service as audioServiceBinding: set before bindService in onStart,
     * and cleared on connect, on disconnect and in onStop.
     */
    private boolean                 cacheServiceBinding;

    /**
     * Created and registered in onStart, and unregistered and nulled in onStop, so each start
     * registers a new one.
     */
    private Podcast12521_Episode$AudioCacheServiceReceiver   audioCacheReceiver;
    /**
     * These menu items are found in onCreateOptionsMenu and stay null until the options menu is
     * built. updateGotoTrackItem, updateDownloadItems and onPrepareOptionsMenu therefore test each
     * one before use.
     */
    private MenuItem                gotoTrackItem;
    private MenuItem                downloadItem;
    private MenuItem                cancelDownloadItem;
    private MenuItem                deleteItem;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of filling its share intent.
     */
    private boolean                 shareEnabled            = false;

    private TextView                statusText;
    private ImageView               backgroundImage;
    // Play/pause buttons
    private View                    buttonsView;
    private ImageButton             playButton;
    private ImageButton             pauseButton;
    /**
     * Stays null until one of the two download receivers looks it up; both receivers then reuse it
     * to show or hide download progress.
     */
    ProgressBar                     downloadProgress;

    // Seek bar
    SeekBar                         seekBar;
    TextView                        currentTimeText;
    private TextView                totalTimeText;

    /**
     * The playlist being browsed, from Podcast12521_PlaylistManager. It is null until onStart or
     * onNewIntent fetches it, and most methods do nothing without it.
     */
    Playlist                        playlist;

    /**
     * Index of the shown track in playlist, or -1 while none is shown. showTrack sets it only when
     * the index yields an item, and onSaveInstanceState stores it under "Track".
     */
    int                             currentTrack            = -1;
    /**
     * Runs the delayed reset of the "deleted" label that AudioCacheServiceReceiver posts.
     */
    final Handler                   handler                 = new Handler();

    // Button listeners
    private PlayClickListener       playClickListener       = new PlayClickListener(this);
    private PauseClickListener      pauseClickListener      = new PauseClickListener(this);

    private ServiceConnection       audioServiceConnection  = new AudioServiceConnection(this);
    private ServiceConnection       cacheServiceConnection  = new AudioCacheServiceConnection(this);

    // Timer for updating the seek bar
    private ProgressTimer           playbackTicker          = new ProgressTimer(new TickerCallback(this));

    /**
     * refreshSeekBar posts this one second ahead while the player is playing. When it runs it
     * calls refreshSeekBar again, so the bar refreshes about once a second for as long as playback
     * continues.
     */
    Runnable                        seekUpdater             = new SeekUpdater(this);
    /**
     * The bar is looked up on first use. onStop clears the field, so it is found again after the
     * screen restarts.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Looked up by name in onCreate. A negative result makes the action bar fall back to the
     * app_name title.
     */
    int                             playlistTitleId         = -1;


    /**
     * The mode the play button passes to startPlayback. onStart replaces it with the preference on
     * every start, so a changed preference applies when the user returns.
     */
    PlayMode                        playerMode              = PlayMode.STREAM;

    /**
     * The cache's stored status takes precedence, and defaultStatus is used only when the cache
     * reports NONE or no cache is bound. For example, if the player is playing but the cache says
     * DOWNLOADED, the label is DOWNLOADED; if the cache says NONE, it is PLAYING.
     */
    final CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus)
    {
        CacheStatus             status      = audioCache != null ? audioCache.getStatus(uri) :
                                                                   CacheStatus.NONE;

        if (status == CacheStatus.NONE)
        {
            status = defaultStatus;
        }

        return status;
    }

    /**
     * Makes trackIndex the shown track and fills in the title, track count, date and description.
     * It then restores the cache status, saved progress, duration, menu items and play state. When
     * there is no playlist or the index yields no item, nothing changes and currentTrack keeps its
     * previous value.
     */
    void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            String          title = "";
            String          description = "";
            String          date = "";
            String          artist = "";
            AudioItem       item = playlist.getItem(trackIndex);

            if (item != null)
            {
                currentTrack = trackIndex;
                title = item.getTitle();
                description = item.getDescription();

                // A date the parser understands is shown relative to now, abbreviated and to the
                // minute. Any other non-empty date text is shown exactly as given, and an empty
                // date hides the date view.
                if (item.getDate() != null && item.getDate().length() > 0)
                {
                    Date                    dateObj = DateParser.parse(item.getDate());
                    Date                    now = new Date();

                    if (dateObj != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(
                                    dateObj.getTime(),
                                    now.getTime(),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE |
                                    DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = item.getDate();
                    }
                }

                TextView    titleText = (TextView)findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(title);
                }

                TextView                trackCountText;

                // Display track number in track list format (e.g., "track 7 of 12")
                trackCountText = (TextView)findViewById(R.id.track_text);

                if (currentTrack != -1 && playlist != null)
                {
                    String              trackCountString;

                    // The position is shown 1-based: index 4 in a 12-item playlist passes 5 and 12
                    // to the x_of_y string.
                    trackCountString = getString(R.string.x_of_y, currentTrack + 1,
                                                 playlist.size());

                    if (trackCountText != null)
                    {
                        trackCountText.setText(trackCountString);
                        trackCountText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackCountText != null)
                    {
                        trackCountText.setVisibility(View.GONE);
                    }
                }

                TextView    dateText = (TextView)findViewById(R.id.date_text);

                if (date != null && date.length() > 0)
                {
                    if (dateText != null)
                    {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView    descriptionText = (TextView)findViewById(R.id.description_text);

                if (descriptionText != null)
                {
                    // A null description shows the no_description text, so the view never keeps
                    // the previous track's text.
                    if (description != null)
                    {
                        descriptionText.setText(description);
                    }
                    else
                    {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView    artistHeading = (TextView)findViewById(R.id.artist_heading);
                View        artistLine = findViewById(R.id.artist_line);
                TextView    artistText = (TextView)findViewById(R.id.artist_text);
                String      full_artist = artist;

                if (full_artist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(full_artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Both calls read the cache and do nothing until the cache service is bound.
                // AudioCacheServiceConnection calls updateCacheStatus again when it connects.
                updateCacheStatus(item.getUri());
                restoreSavedProgress(item.getUri());

                // Display track length if it is known.
                if (item.getDuration() > 0)
                {
                    // Item durations are in seconds. The label is formatted from seconds, while
                    // the bar's max is in milliseconds: 245 seconds gives a max of 245000, the
                    // unit of the positions the player reports.
                    setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                // If the user jumped to a different track, enable the "Go to
                // current track" menu item.
                updateGotoTrackItem();
                updateDownloadItems();

                // Applies the same handling as AudioServiceReceiver's STATE_CHANGED, so a newly
                // shown track reflects the player's state at once instead of waiting for the next
                // broadcast.
                if (audioService != null)
                {
                    boolean         playerActive = audioService.isPlaying();

                    updatePlayPauseButtons(playerActive);

                    PlayerState     playerState = audioService.getPlayerState();

                    if (playerState == PlayerState.Playing)
                    {
                        refreshSeekBar();
                        startProgressTimer();
                        showStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));
                    }
                    else if (playerState == PlayerState.Paused)
                    {
                        stopProgressTimer();
                        showStatus(CacheStatus.PAUSED);
                    }
                    else if (playerState == PlayerState.Stopped)
                    {
                        resetProgress();
                        startProgressTimer();
                        showStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));
                    }
                    else if (playerState == PlayerState.Preparing)
                    {
                        startProgressTimer();

                        if (playlist != null)
                        {
                            AudioItem           currentItem;

                            currentItem = playlist.getItem(currentTrack);

                            if (currentItem != null && currentItem.isRemote())
                            {
                                if (audioCache == null || !audioCache.hasFile(currentItem.getUri()))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String      episodeInfo = "Podcast ("
                                        + UiHelper.getThemeName(
                                                            this, playlistTitleId)
                                        + ")";
            }
        }
    }

    /**
     * startService delivers the command in the intent. When the service is not bound, the same
     * intent is then used to bind it, so audioService becomes available; when it is already bound,
     * the seek bar is refreshed at once. The binding flag is set before bindService so onStart
     * does not start a second bind.
     */
    void startAudioService(Intent intent)
    {
        startService(intent);

        if (audioServiceBound == false)
        {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshSeekBar();
        }
    }

    /**
     * Skips an id that is already in the menu, so each item appears at most once however many
     * branches of onCreateContextMenu reach it.
     */
    private static void addContextItem(ContextMenu menu, int id, int title)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * STOPPED and READY clear the line instead of showing a label, and every other status shows
     * status.getLabel(this). The TextView is found once and kept until onStop clears it.
     */
    void showStatus(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless currentTrack is a valid index. The bound service first receives this
     * playlist, is reset and is set to auto-start, so the TRACK_INDEX in the PLAY intent refers to
     * these items. The track's kind then chooses the path: a local file plays; a remote file that
     * is cached plays; a remote file that is not cached streams in STREAM mode or is queued for
     * download otherwise.
     */
    void startPlayback(PlayMode playerMode)
    {
        if (playlist != null && playlist.isValidIndex(currentTrack))
        {
            // Make sure the playlist of items playing in the service is the same as
            // these items.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.reset();
                audioService.setAutoStart(true);
            }

            AudioItem               currentItem;

            currentItem = playlist.getItem(currentTrack);

            if (currentItem != null)
            {
                if (currentItem.isLocalFile() || currentItem.isLocalFile())
                {
                    Intent                      intent;

                    intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
                                        getApplicationContext(),
                                        AudioService.class);
                    intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

                    // The bar's position becomes both SEEK_TO and the stored progress, so playback
                    // starts where the bar shows: a bar at 60000 starts one minute in.
                    int                                 seekTo = getSeekPosition();

                    intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);

                    if (audioCache != null)
                    {
                        audioCache.setProgress(currentItem.getUri(), seekTo);
                    }

                    showStatus(CacheStatus.PLAYING);
                    startAudioService(intent);
                }
                else if (!currentItem.isUnavailable() && currentItem.isRemote())
                {
                    if (audioCache != null && currentItem != null)
                    {
                        if (audioCache.hasFile(currentItem.getUri()))
                        {
                            Intent                      intent;

                            intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
                                                getApplicationContext(),
                                                AudioService.class);
                            intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

                            int     seekTo = getSeekPosition();

                            intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
                            audioCache.setProgress(currentItem.getUri(), seekTo);

                            // A cached file is labelled STREAMING only when the service is already
                            // streaming this same file; otherwise it is labelled PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) &&
                                audioService.isStreaming())
                            {
                                showStatus(CacheStatus.STREAMING);
                            }
                            else
                            {
                                showStatus(CacheStatus.PLAYING);
                            }

                            startAudioService(intent);
                        }
                        else
                        {
                            if (playerMode == PlayMode.STREAM)
                            {
                                Intent                      intent;

                                intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
                                                    getApplicationContext(),
                                                    AudioService.class);
                                intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

                                int     seekTo = getSeekPosition();

                                intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
                                audioCache.setProgress(currentItem.getUri(), seekTo);

                                // The reverse of the cached case: a stream is labelled STREAMING
                                // unless the service is already playing this file from local
                                // storage.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) &&
                                    audioService.isPlayingLocalFile())
                                {
                                    showStatus(CacheStatus.PLAYING);
                                }
                                else
                                {
                                    showStatus(CacheStatus.STREAMING);
                                }

                                startAudioService(intent);
                            }
                            else
                            {
                                // Outside STREAM mode an uncached track is downloaded instead.
                                // This happens only when its status allows a download, its URI is
                                // non-empty and external storage is writable. The third download
                                // argument is the one the "Download and play" menu item sets to
                                // true.
                                if (isDownloadable(currentItem.getUri()))
                                {
                                    String                  fileKey = currentItem.getUri();

                                    if (fileKey != null && fileKey.length() > 0)
                                    {
                                        if (StorageUtils.isStorageWritable())
                                        {
                                            // The bar's position is stored first, so the track
                                            // resumes there once the download has finished and
                                            // playback begins.
                                            audioCache.setProgress(currentItem.getUri(), getSeekPosition());

                                            // A false result means the download did not start, and
                                            // the user is told so with a toast.
                                            if (audioCache.download(fileKey, false, true) != true)
                                            {
                                                Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // A remote track needs the cache service to decide how to play it. While
                        // the service is not bound, only a toast is shown and nothing plays.
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. The click listener of the surrounding
     * buttons view follows the same choice, so tapping it pauses while the player is active and
     * plays otherwise.
     */
    void updatePlayPauseButtons(boolean mediaPlayerActive)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(mediaPlayerActive ? pauseClickListener :
                                                               playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(mediaPlayerActive ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(mediaPlayerActive ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false while no cache service is bound, so no download is offered until its status
     * can be checked.
     */
    private boolean isDownloadable(String uri)
    {
        boolean         canDownload = false;

        if (audioCache != null)
        {
            CacheStatus             status = audioCache.getStatus(uri);

            // You can only download files that aren't already queued, already in the
            // process of downloading, already downloaded, or already playing.
            canDownload = (status != CacheStatus.QUEUED)        &&
                          (status != CacheStatus.DOWNLOADING)   &&
                          (status != CacheStatus.DOWNLOADED)    &&
                          (status != CacheStatus.PLAYING);
        }

        return canDownload;
    }

    /**
     * True when the bound player holds this playlist, whatever track it is on. Stop and rewind
     * need only this, while pause needs isCurrentTrackActive.
     */
    private boolean isServiceOnPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                // Is the media player playing the selected playlist?
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Decides whether the context menu offers cancel. It returns false when no cache service is
     * bound.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        boolean         queuedOrDownloading = false;

        if (audioCache != null)
        {
            CacheStatus     status;

            status = audioCache.getStatus(uri);

            queuedOrDownloading = (status == CacheStatus.QUEUED) ||
                                  (status == CacheStatus.DOWNLOADING);
        }

        return queuedOrDownloading;
    }

    /**
     * Stricter than isServiceOnPlaylist: the player's track index must also equal the shown track.
     * Pausing, seeking from the bar and TickerCallback's updates depend on it, and its null test
     * makes audioService safe to call after it returns true.
     */
    private boolean isCurrentTrackActive()
    {
        boolean         active;

        active = (audioService != null) &&
                 (playlist != null) &&
                 // Is the media player playing the selected playlist?
                 playlist.isSamePlaylist(audioService.getPlaylist()) &&
                 // Is the media player playing the current track?
                 (audioService.getTrackIndex() == currentTrack);

        return active;
    }

    /**
     * A null or empty name never matches, including when getCurrentUrl() returns its empty
     * fallback.
     */
    final boolean isCurrentFile(String fileName)
    {
        return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentUrl());
    }

    /**
     * Pauses only when the player is on the shown track of this playlist. PAUSED is stored in the
     * cache before the PAUSE intent is sent, and the resulting Paused broadcast stops the timer in
     * AudioServiceReceiver.
     */
    final void pausePlayback()
    {
        boolean                 playingCurrentTrack = false;

        playingCurrentTrack = (audioService != null) &&
                              (playlist != null) &&
                              // Is the media player playing the selected playlist?
                              playlist.isSamePlaylist(audioService.getPlaylist()) &&
                              // Is the media player playing the current track?
                              (audioService.getTrackIndex() == currentTrack);

        if (playingCurrentTrack)
        {
            Intent              intent;

            if (audioCache != null)
            {
                audioCache.setItemStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }

            intent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null,
                                getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Sets free text such as buffering, progress or error messages, bypassing the status labels of
     * showStatus.
     */
    final void setStatusText(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Returns the bar's progress in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekPosition()
    {
        int             result = 0;

        if (getSeekBar() != null)
        {
            result = seekBar.getProgress();
        }

        return result;
    }

    /**
     * Does nothing while no cache service is bound, so the label keeps its previous text until
     * AudioCacheServiceConnection calls this again.
     */
    final void updateCacheStatus(String url)
    {
        if (audioCache != null)
        {
            CacheStatus status = audioCache.getStatus(url);

            showStatus(status);
        }
    }

    /**
     * Returns the URI of the shown track, or an empty string when there is no playlist or
     * currentTrack yields no item. The receivers and isCurrentFile rely on that empty value never
     * matching a real URI.
     */
    final String getCurrentUrl()
    {
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        String fileName = item != null ? item.getUri() : "";

        return fileName;
    }

    /**
     * Only a positive saved progress moves the bar, so a track with none leaves the bar as it was.
     */
    final void restoreSavedProgress(String url)
    {
        if (audioCache != null)
        {
            int             savedProgress = audioCache.getProgress(url);

            if (savedProgress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(savedProgress);
                setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
            }
        }
    }

    /**
     * Shows the item only when the player holds this playlist and the playlist's current index is
     * not the shown track. For example, with the player on index 3 and the user viewing index 5
     * the item is shown, and returning to 3 hides it. invalidateOptionsMenu runs only when
     * visibility actually changes.
     */
    final void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean         currentlyVisible = gotoTrackItem.isVisible();
            boolean         shouldBeVisible = (audioService != null) &&
                                              (currentTrack != -1) &&
                                              isServiceOnPlaylist() &&
                                              (playlist == null ||
                                               (playlist.getCurrentIndex() != currentTrack));

            if (currentlyVisible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Looked up on first use and reused afterwards, like the other text views.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * "present" means a remote track whose file is not cached. Download shows when the track is
     * present and downloadable, cancel when it is present and the cache says DOWNLOADING, and
     * delete when it is remote and cached. Without a cache service or a playlist all three are
     * hidden. A single invalidateOptionsMenu follows any change, and onPrepareOptionsMenu then
     * recomputes the items.
     */
    final void updateDownloadItems()
    {
        boolean             changed = false;

        if (audioCache != null && playlist != null)
        {
            String      currentUrl = getCurrentUrl();
            AudioItem   currentItem = playlist.getItem(currentTrack);
            boolean     present = (currentItem != null) && currentItem.isRemote() &&
                                  !audioCache.hasFile(currentUrl);

            if (downloadItem != null)
            {
                boolean         currentlyVisible = downloadItem.isVisible();
                boolean         shouldBeVisible = present && isDownloadable(currentUrl);

                if (currentlyVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
                else
                {
                    changed |= false;
                }
            }
            else
            {
                changed |= false;
            }

            if (cancelDownloadItem != null)
            {
                boolean         currentlyVisible = cancelDownloadItem.isVisible();
                boolean         shouldBeVisible = present &&
                                                  audioCache != null &&
                                                  (audioCache.getStatus(currentUrl) ==
                                                   CacheStatus.DOWNLOADING);

                if (currentlyVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
                else
                {
                    changed |= false;
                }
            }
            else
            {
                changed |= false;
            }

            if (deleteItem != null)
            {
                boolean         currentlyVisible = deleteItem.isVisible();
                boolean         shouldBeVisible = (currentItem != null) && currentItem.isRemote() &&
                                                  audioCache.hasFile(getCurrentUrl());

                if (currentlyVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
                else
                {
                    changed |= false;
                }
            }
            else
            {
                changed |= false;
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            else
            {
                changed |= false;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            else
            {
                changed |= false;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
            else
            {
                changed |= false;
            }
        }

        // The menu is invalidated only when an item's visibility changed, which avoids rebuilding
        // it on every progress broadcast.
        if (changed)
        {
            invalidateOptionsMenu();
        }
    }

    /**
     * Looked up on first use. startProgressTimer works only once this lookup has happened.
     */
    final void setCurrentTimeText(String timeText)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Used when the player stops or an event is about another track. It moves the bar and the time
     * label back to the start without touching the stored progress.
     */
    final void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again and does nothing until the audio service is bound. When the
     * prepared player is on the shown track, the bar takes its duration and position; otherwise it
     * shows the cache's saved progress, or 0. Each call reattaches the listener and sets the
     * buttons. While playing it posts seekUpdater, which calls this method again one second later,
     * so the loop ends once the player stops.
     */
    final void refreshSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean onCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                     audioService.getTrackIndex() == currentTrack;

            if (audioService.isPrepared() && onCurrentTrack)
            {
                seekBar.setMax(audioService.getDuration());

                int             currentPosition = audioService.getPosition();

                // A position of 0 or less is shown as the start of the track.
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int             duration = audioService.getDuration();

                if (duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                // The next refresh is posted on the bar itself, so it is scheduled only while a
                // bar exists.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else
            {
                AudioItem					item;

                if (playlist != null)
                {
                    item = playlist.getItem(currentTrack);
                }
                else
                {
                    item = null;
                }

                if (audioCache != null && item != null)
                {
                    int					savedProgress = audioCache.getProgress(item.getUri());

                    if (savedProgress > 0)
                    {
                        seekBar.setProgress(savedProgress);
                        setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is attached on every refresh. User drags are therefore handled only
            // after a refresh has run with the service bound, which AudioServiceConnection ensures
            // on connect.
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

            // The pause button shows only when the player is playing the shown track; any other
            // track playing leaves the play button.
            updatePlayPauseButtons(audioService.isPlaying() && onCurrentTrack);
        }
    }

    /**
     * Called when the player pauses and in onDestroy, so ticks stop moving the bar.
     */
    final void stopProgressTimer()
    {
        if (playbackTicker != null)
        {
            playbackTicker.stop();
        }
    }

    /**
     * Has no effect until currentTimeText has been found by setCurrentTimeText, because both the
     * ticker start and the label's visibility depend on it.
     */
    final void startProgressTimer()
    {
        if (playbackTicker != null && currentTimeText != null)
        {
            playbackTicker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The hook runs before finish, while the activity is still intact.
     */
    @Override
    public void onBackPressed()
    {
        ActivityHooks.onActivityBackPressed(this);
        finish();
    }

    /**
     * The ids 11 to 19 are the ones onCreateContextMenu adds. The download items use the bound
     * cache service and fall back to a DOWNLOAD intent to AudioCacheService, with FROM_URI and
     * AUTOPLAY, while it is not bound. Every listed id reports the selection as handled, even when
     * its action does nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean                 handled = false;

        switch (item.getItemId())
        {
            case 12:    // Download
            {
                if (audioCache != null)
                {
                    audioCache.download(getCurrentUrl(), false, false);
                }
                else
                {
                    Intent          intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);

                    startService(intent);
                }

                handled = true;

                break;
            }

            case 11:    // Download and play
            {
                if (audioCache != null)
                {
                    audioCache.download(getCurrentUrl(), false, true);
                }
                else
                {
                    Intent          intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);

                    startService(intent);
                }

                handled = true;

                break;
            }

            // Cancelling has no intent fallback, so it does nothing while the cache service is not
            // bound.
            case 13:    // Cancel download
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentUrl());
                }

                handled = true;
                break;

            // Stream forces STREAM mode, while Play uses the mode read from preferences in
            // onStart.
            case 14:    // Stream
                startPlayback(PlayMode.STREAM);
                handled = true;
                break;

            case 15:    // Play
                startPlayback(playerMode);
                handled = true;
                break;

            case 16:    // Pause
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }

                handled = true;
                break;

            case 17:    // Stop
                if (isServiceOnPlaylist())
                {
                    Intent                      stopIntent;

                    stopIntent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
                                            getApplicationContext(),
                                            AudioService.class);

                    startService(stopIntent);
                }

                handled = true;
                break;

            // Seeks the player to 0 and clears the saved progress of the playlist's current item.
            // The bar is reset only when the shown track is the one playing.
            case 18:    // Rewind
                if (isServiceOnPlaylist())
                {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null)
                    {
                        AudioItem               currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioCache.setProgress(currentItem.getUri(), 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                handled = true;
                break;

            case 19:    // Delete
            {
                if (audioCache != null)
                {
                    audioCache.deleteItem(getCurrentUrl());
                }
                else
                {
                    // Cache service not bound yet; ask it to delete the item via an intent.
                    Intent          intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());

                    startService(intent);
                }

                handled = true;

                break;
            }

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Lays out the screen, wires the buttons, sets the action bar title and loads the background.
     * The playlist, services and receivers come later, in onStart, so what is shown here depends
     * only on the saved state and resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast12521);

        TextView        status = (TextView)findViewById(R.id.status_text);

        if (status != null)
        {
            // If ColorParser throws IllegalArgumentException, the status text keeps the colour
            // from the layout.
            try
            {
                status.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException e)
            {
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // The theme id is looked up only once per instance; a negative result leads to the
        // app_name title further down.
        if (playlistTitleId == -1)
        {
            playlistTitleId = UiHelper.getThemeId(this,
                                                         "com.lanrera.murottal30juz.Podcast12521");
        }

        ActionBar        ab = getSupportActionBar();

        if (ab != null)
        {
            UiHelper.setupActionBar(ab, true, themeHelper.getIconId(this, "list"));

            if (playlistTitleId >= 0)
            {
                UiHelper.setActionBarTitle(ab, UiHelper.getThemeName(this, playlistTitleId));
            }
            else
            {
                UiHelper.setActionBarTitle(ab, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);

        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(),
                                      R.drawable.podcast12521_background_image);
        }

        View        frosting = findViewById(R.id.background_frosting);

        if (frosting != null)
        {
            frosting.setBackgroundColor(0x7F333333);
        }

        if (savedInstanceState != null)
        {
            // The index saved under "Track" in onSaveInstanceState. onStart shows it once the
            // playlist has been fetched, because showTrack does nothing while the playlist is
            // null.
            currentTrack = savedInstanceState.getInt("Track");

            if (playlist != null && currentTrack != -1)
            {
                showTrack(currentTrack);
            }
        }

        if (playlist != null && currentTrack == -1)
        {
            Intent          intent = getIntent();

            if (intent != null)
            {
                // The caller picks the track with the TRACK_INDEX extra; -1 is used when the extra
                // is absent.
                int         newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast12521_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        ActivityHooks.onActivityCreated(this);

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Built anew each time it opens, from the current cache and player state. Without a bound
     * cache service or a playlist, the menu has only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null)
            {
                AudioItem           currentItem = playlist.getItem(currentTrack);
                // A remote track that is not cached gets the download, cancel and stream choices.
                // Any other track is local or already cached, so it gets Play instead.
                boolean             present = (currentItem != null) && currentItem.isRemote() &&
                                              !audioCache.hasFile(getCurrentUrl());

                if (present)
                {
                    if (allowDownload && isDownloadable(getCurrentUrl()))
                    {
                        addContextItem(menu, 11,
                                    R.string.audio_context_menu_download_and_play);
                        addContextItem(menu, 12,
                                    R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentUrl()))
                    {
                        addContextItem(menu, 13,
                                       R.string.audio_context_menu_cancel_download);
                    }

                    boolean                     canStream = true;

                    if (audioCache != null)
                    {
                        CacheStatus                 status;

                        String uri = getCurrentUrl();

                        status = audioCache.getStatus(uri);

                        // Streaming is offered unless the cache says the track is already
                        // streaming, downloading, downloaded, playing or paused.
                        canStream = (status != CacheStatus.STREAMING) &&
                                    (status != CacheStatus.DOWNLOADING) &&
                                    (status != CacheStatus.DOWNLOADED) &&
                                    (status != CacheStatus.PLAYING) &&
                                    (status != CacheStatus.PAUSED);
                    }
                    if (canStream)
                    {
                        addContextItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive()) {
                        if (audioService.isPlaying()) {
                            addContextItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }

                    if (isCurrentTrackActive())
                    {
                        if (audioService.isPlaying() || audioService.isPaused())
                        {
                            addContextItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }

                }
                else
                {
                    if (audioService != null)
                    {
                        // Play is offered unless the shown track is the one currently playing.
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                        {
                            addContextItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackActive())
                        {
                            if (audioService.isPlaying())
                            {
                                addContextItem(menu, 16,
                                               R.string.audio_context_menu_pause);
                            }
                        }

                        if (isCurrentTrackActive())
                        {
                            if (audioService.isPlaying() || audioService.isPaused())
                            {
                                addContextItem(menu, 17, R.string.audio_context_menu_stop);
                            }
                        }
                    }
                    else
                    {
                        // With no bound service, isCurrentTrackActive() is false, so Play is added
                        // and isPlaying() is never reached.
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                        {
                            addContextItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind is offered only when the bar has moved past 0.
                boolean                         hasProgressBeenMade = false;

                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    hasProgressBeenMade = true;
                }

                if (hasProgressBeenMade)
                {
                    addContextItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever the cache holds the shown track's file.
                if (audioCache.hasFile(getCurrentUrl()))
                {
                    addContextItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Dialog id 0 is the about dialog; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog              dialog;

        switch (id)
        {
            case 0:
                dialog = DialogFactory.createAboutDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps references to four menu items so their visibility can change later without rebuilding
     * the menu. onPrepareOptionsMenu then sets their first visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater                    inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem            item = menu.findItem(R.id.share);

            if (item != null)
            {
                ShareActionProvider             shareProvider;

                shareProvider = (ShareActionProvider) item.getActionProvider();

                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    // The share text is the title followed, in parentheses, by whichever of
                    // artist, site and date are present, joined by ", ", and then the URI. For a
                    // title T, artist A, no site and a parsable date, it becomes "T (A, <date>)
                    // <uri>". A date that does not parse is left out.
                    String                          subject = "";
                    String                          title = getTitle().toString();

                    if (playlist != null)
                    {
                        AudioItem           currentItem = playlist.getItem(currentTrack);

                        if (currentItem != null)
                        {
                            String              description = currentItem.getTitle();
                            String				artist = currentItem.getArtist();
                            String				site = currentItem.getAlbum();
                            String              date = currentItem.getDate();
                            boolean				hasArtist = artist != null && artist.length() > 0;
                            boolean				hasSite = site != null && site.length() > 0;
                            boolean				hasDate = date != null && date.length() > 0;

                            if (hasArtist || hasSite || hasDate)
                            {
                                description += " (";
                            }

                            if (hasArtist)
                            {
                                description += artist;

                                if (hasSite)
                                {
                                    description += ", " + site;
                                }

                                if (hasDate)
                                {
                                    Date        dateObj = DateParser.parse(date);

                                    if (dateObj != null)
                                    {
                                        description += ", " +
                                                       DateUtils.formatDateTime(this,
                                                                                dateObj.getTime(),
                                                                                DateUtils.FORMAT_ABBREV_ALL |
                                                                                DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else
                            {
                                if (hasSite)
                                {
                                    description += site;

                                    if (hasDate)
                                    {
                                        Date        dateObj = DateParser.parse(date);

                                        if (dateObj != null)
                                        {
                                            description += ", " +
                                                           DateUtils.formatDateTime(this,
                                                                                    dateObj.getTime(),
                                                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                                                    DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }

                            if (hasDate && !hasArtist && !hasSite)
                            {
                                Date            dateObj = DateParser.parse(date);

                                if (dateObj != null)
                                {
                                    description += DateUtils.formatDateTime(this,
                                                                            dateObj.getTime(),
                                                                            DateUtils.FORMAT_ABBREV_ALL |
                                                                            DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            if (hasArtist || hasSite || hasDate)
                            {
                                description += ")";
                            }

                            subject = description;
                            subject += " ";
                            subject += currentItem.getUri();
                        }
                    }
                    else
                    {
                        // Without a playlist, the activity's own title is shared.
                        subject = title;
                    }

                    Intent                      shareIntent;

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The subject is wrapped in the listening_to string before it is handed to the
                    // share provider.
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                                         getString(R.string.listening_to,
                                                   subject));

                    shareProvider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
            // With sharing off, the share item is removed rather than hidden, so
            // onPrepareOptionsMenu has nothing to update for it.
            menu.removeItem(R.id.share);
        }

        UiHelper.addCommonMenuItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the ticker before the activity is torn down. The background view drops its drawables
     * so it no longer holds the image after destruction.
     */
    @Override
    protected void onDestroy()
    {
        stopProgressTimer();
        ActivityHooks.onActivityDestroyed(this);
        super.onDestroy();

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Reuses the running screen for a new request. The playlist is replaced only when the manager
     * returns one, and the track changes only when TRACK_INDEX is given; otherwise the shown track
     * stays.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            Playlist        newPlaylist;

            setIntent(intent);

            newPlaylist = Podcast12521_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }

            int             track = intent.getIntExtra("TRACK_INDEX", -1);

            if (track != -1)
            {
                showTrack(track);
            }
        }
    }

    /**
     * The download, cancel, stop, rewind and delete items behave exactly like their context menu
     * counterparts. Unknown items go first to the common menu handler and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean                 handled = false;

        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                Intent              intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.download:
            {
                if (audioCache != null)
                {
                    audioCache.download(getCurrentUrl(), false, false);
                }
                else
                {
                    Intent          intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);

                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.cancel_download:
            {
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentUrl());
                }

                handled = true;
                break;
            }

            case R.id.stop:
                if (isServiceOnPlaylist())
                {
                    Intent                      stopIntent;

                    stopIntent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
                                            getApplicationContext(),
                                            AudioService.class);

                    startService(stopIntent);
                }

                handled = true;

                break;

            case R.id.rewind:
                if (isServiceOnPlaylist())
                {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null)
                    {
                        AudioItem               currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioCache.setProgress(currentItem.getUri(), 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                handled = true;
                break;

            case R.id.delete:
            {
                if (audioCache != null)
                {
                    audioCache.deleteItem(getCurrentUrl());
                }
                else
                {
                    // Cache service not bound yet; ask it to delete the item via an intent.
                    Intent          intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());

                    startService(intent);
                }

                handled = true;

                break;
            }

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // This local value is the playlist's current index, meaning the player's
                    // track, rather than the shown track; showTrack then moves the field to it.
                    int         currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            default:
                handled = UiHelper.handleCommonMenuItem(this, item);

                if (!handled)
                {
                    handled = super.onOptionsItemSelected(item);
                }

                break;
        }

        return handled;
    }

    /**
     * Playback and bindings continue while paused; they are released only in onStop.
     */
    @Override
    protected void onPause()
    {
        ActivityHooks.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Recomputes item visibility each time the menu is prepared. The go-to item follows the same
     * rule as updateGotoTrackItem. Here cancel shows while the track is queued or downloading, and
     * all download items are hidden when allowDownload is false or no cache or playlist is
     * present.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist == null || audioService == null)
            {
                gotoTrackItem.setVisible(false);
            }
            else
            {
                boolean         onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int             current = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(onPlaylist && current != -1 &&
                                         current != currentTrack);
            }
        }

        if (allowDownload && audioCache != null && playlist != null)
        {
            String                  currentUrl = getCurrentUrl();
            AudioItem               currentItem = playlist.getItem(currentTrack);
            boolean                 present = (currentItem != null) && currentItem.isRemote() &&
                                              !audioCache.hasFile(currentUrl);

            if (downloadItem != null)
            {
                downloadItem.setVisible(present && isDownloadable(currentUrl));
            }

            if (cancelDownloadItem != null)
            {
                boolean     showCancelDownload = present && isQueuedOrDownloading(currentUrl);

                cancelDownloadItem.setVisible(showCancelDownload);
            }

            if (deleteItem != null)
            {
                boolean             showDeleteItem = (currentItem != null) && currentItem.isRemote() &&
                                                     audioCache.hasFile(getCurrentUrl());

                deleteItem.setVisible(showDeleteItem);
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ActivityHooks.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The key written here is the one onCreate reads to restore the shown track.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        savedState.putInt("Track", currentTrack);
    }

    /**
     * The order of steps matters. The playlist is fetched before any track is shown, and the track
     * comes from currentTrack or else from the intent's TRACK_INDEX. Then the play mode is read,
     * both services are bound, the three receivers are registered, and the seek bar is refreshed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityHooks.onActivityStarted(this);

        // Fetch the playlist if we don't have one yet.
        if (playlist == null)
        {
            playlist = Podcast12521_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast12521_PlaylistManager.getCurrentPlaylist();
        }

        Intent          intent;

        if (playlist != null)
        {
            if (currentTrack != -1)
            {
                showTrack(currentTrack);
            }
            else
            {
                intent = getIntent();

                if (intent != null)
                {
                    int             newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (newTrackIndex != -1)
                    {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Determine from preferences whether to stream or download when playing.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The two flags keep a start from binding again while a bind is already in progress or
        // connected.
        if (!audioServiceBound && !audioServiceBinding)
        {
            Intent      bindIntent = new Intent("com.lanrera.murottal30juz.audio.action.START", null,
                                                 getApplicationContext(),
                                                 AudioService.class);

            // Player type 2 is the same value the PLAY intents carry, which AudioServiceReceiver
            // requires before it follows a state change.
            bindIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
            audioServiceBinding = true;
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            Intent      bindIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null,
                                             getApplicationContext(),
                                             AudioCacheService.class);

            cacheServiceBinding = true;
            bindService(bindIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly one.
        if (audioServiceReceiver == null)
        {
            IntentFilter                filter;

            filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast12521_Episode$AudioServiceReceiver(this);

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter            filter;

            filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new Podcast12521_Episode$FileDownloaderReceiver(this);

            if (fileDownloaderReceiver != null)
            {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter                    filter;

            filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new Podcast12521_Episode$AudioCacheServiceReceiver(this);

            if (audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // When the audio service is not bound yet this does nothing, and AudioServiceConnection
        // calls it again once the service connects.
        refreshSeekBar();
    }

    /**
     * Saves the cache file through the bound service, or with a SAVE_CACHE intent when it is not
     * bound. It then unbinds both services, unregisters the receivers and drops cached views.
     * Unbinding happens only when a bind was made, because Android's unbindService throws for a
     * connection that is not bound.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (audioCache != null)
        {
            audioCache.startSave("Podcast12521_cache.dat");
        }
        else
        {
            Intent              intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

            intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12521_cache.dat");
            startService(intent);
        }

        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCache = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These views are cleared so the next start looks them up again.
        statusText = null;
        seekBar = null;
        ActivityHooks.onActivityStopped(this);
    }

    /** The play button: plays the track in the preferred play mode. */
    static final class PlayClickListener implements View.OnClickListener
    {
        private final Podcast12521_Episode episode;

        PlayClickListener(Podcast12521_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onClick(View view)
        {
            // Reads playerMode at click time, so the mode loaded in the latest onStart applies.
            episode.startPlayback(episode.playerMode);
        }
    }

    /** The pause button. */
    static final class PauseClickListener implements View.OnClickListener
    {
        private final Podcast12521_Episode episode;

        PauseClickListener(Podcast12521_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onClick(View view)
        {
            // pausePlayback does nothing unless the player is on the shown track.
            episode.pausePlayback();
        }
    }

    /**
     * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
     * seek bar and buttons in line with the player.
     */
    static final class AudioServiceConnection implements ServiceConnection
    {
        private final Podcast12521_Episode episode;

        AudioServiceConnection(Podcast12521_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to AudioService.AudioServiceBinder to reach the service. The seek
            // bar is refreshed now, since earlier refreshes returned early without a service.
            episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
            episode.audioServiceBound = true;
            episode.audioServiceBinding = false;
            episode.refreshSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the fields only; the binding is released in onStop.
            episode.audioService = null;
            episode.audioServiceBound = false;
            episode.audioServiceBinding = false;
        }
    }

    /**
     * Keeps the bound AudioCacheService in the screen's field, asks it for this screen's cache
     * file, and shows the track's cache status and download items.
     */
    static final class AudioCacheServiceConnection implements ServiceConnection
    {
        private final Podcast12521_Episode episode;

        AudioCacheServiceConnection(Podcast12521_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            episode.audioCache = ((ServiceBinder) binder).getService();
            episode.cacheServiceBound = true;
            episode.cacheServiceBinding = false;
            // Loads this screen's cache file into the service. When AudioCacheServiceReceiver
            // receives LOADED for this file name, it refreshes the download items.
            episode.audioCache.queueLoad("Podcast12521_cache.dat");
            // The status is shown only when a track is on screen, since an empty URL has no entry.
            if (episode.playlist != null && episode.currentTrack != -1)
                episode.updateCacheStatus(episode.getCurrentUrl());
            episode.updateDownloadItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the fields only; the binding is released in onStop.
            episode.audioCache = null;
            episode.cacheServiceBound = false;
            episode.cacheServiceBinding = false;
        }
    }

    /** The playback ticker's tick: moves the seek bar and time along while this track plays. */
    static final class TickerCallback implements Runnable
    {
        private final Podcast12521_Episode episode;

        TickerCallback(Podcast12521_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void run()
        {
            // isCurrentTrackActive is tested first, because it guarantees that audioService is
            // non-null before isPlaying is called.
            if (episode.isCurrentTrackActive() && episode.audioService.isPlaying() && episode.getSeekBar() != null)
            {
                int position = episode.audioService.getPosition();

                episode.seekBar.setProgress(position);
                episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }

    /** Posted every second while the track plays, to move the seek bar and time along. */
    static final class SeekUpdater implements Runnable
    {
        private final Podcast12521_Episode episode;

        SeekUpdater(Podcast12521_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void run()
        {
            // refreshSeekBar reposts this runnable while the player is still playing, so a single
            // post keeps the once-a-second refresh going.
            episode.refreshSeekBar();
        }
    }

    /**
     * A move of the seek bar by the user: the playing track seeks there, and the position is kept
     * as the track's saved progress, where a later play starts.
     */
    static final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        private final Podcast12521_Episode episode;

        SeekBarChangeListener(Podcast12521_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                // The player seeks only when it is on the shown track. Otherwise only the stored
                // progress changes, and startPlayback later begins from the bar's position.
                if (episode.isCurrentTrackActive())
                    episode.audioService.seekTo(progress);
                // The progress is stored under the shown track's URL, so it survives switching
                // tracks and restarting the screen.
                if (episode.audioCache != null)
                    episode.audioCache.setProgress(episode.getCurrentUrl(), progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    }
}
