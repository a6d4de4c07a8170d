/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, delete and rewind it. onStart takes the playlist from
 * Podcast12531_PlaylistManager, loads the kept or intent-given track, binds the audio and cache
 * services and registers the three receivers; onStop saves the cache file and undoes the binds and
 * registrations. The service fields are null until their connection callbacks run and again after
 * onStop, so most methods check them first. Actions reach the services as direct calls or as
 * startService intents, and the services answer with broadcasts that the receivers turn into calls
 * on the update methods here.
 */
package com.lanrera.murottal30juz;

import android.app.Dialog;
import android.content.ComponentName;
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

public class Podcast12531_Episode extends SherlockActivity
{
    /**
     * Read by onCreateContextMenu and onPrepareOptionsMenu to gate the download entries;
     * updateDownloadMenu does not consult it.
     */
    private static boolean downloadEnabled = true;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Set by CacheServiceConnection and cleared in onStop or on disconnect; while it is null, the
     * download and delete actions fall back to intents sent with startService, and status and menu
     * lookups show nothing.
     */
    AudioCacheService cacheService;
    private Podcast12531_Episode$AudioCacheServiceReceiver cacheReceiver;
    boolean cacheBound;
    Playlist playlist;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteMenuItem;
    /**
     * Looked up lazily by the receivers and kept here; stays null if the layout lacks the view.
     */
    ProgressBar downloadProgress;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Finds the seek bar on first use and keeps it; onStop clears the field so the view is looked
     * up again after a restart. Callers read seekBar directly only after this has returned
     * non-null.
     */
    final SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private TextView statusView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * serviceBound becomes true only in the connection callback, while bindRequested marks a bind
     * still in flight; together they keep onStart and startPlayback from binding twice and tell
     * onStop whether unbindService is needed.
     */
    boolean serviceBound;
    private boolean bindRequested;
    AudioService audioService;
    private Podcast12531_Episode$AudioServiceReceiver audioReceiver;
    private Podcast12531_Episode$FileDownloaderReceiver downloaderReceiver;
    boolean cacheServiceBound;
    /**
     * -1 means not yet resolved; onCreate then looks the theme up by name.
     */
    int themeId = -1;
    /**
     * Index of the shown track in playlist, -1 when none is loaded. It is set by loadTrack and by
     * the saved-state restore in onCreate, and getCurrentUrl, the receivers and the menus all key
     * off it.
     */
    int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Replaced in every onStart by the preference value; the play button and the context menu's
     * play entry pass it to playWithMode.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Created on the main thread, so posted tasks such as the cache receiver's StatusClearTask run
     * there and may touch views.
     */
    final Handler handler = new Handler();
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    private boolean cacheBindRequested;

    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
    /**
     * Each tick runs ProgressTimerCallback; startTimer and stopTimer switch it as the player state
     * changes.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
    /**
     * Posted one second after updateProgressUi finds this track playing, then reposts itself every
     * 1000 ms while the service reports playing; once playback stops, or the seek bar or service
     * is gone, it ends without reposting.
     */
    Runnable seekUpdater = new Runnable()
    {

        public void run()
        {
            if (seekBar != null && audioService != null && audioService.isPrepared())
            {
                int seekPosition = audioService.getPosition();
                // A position of -1 is not applied, so the bar keeps its previous value.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                if (audioService != null && audioService.isPlaying())
                {
                    if (seekBar != null)
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Without a cache service the status counts as NONE. Example: resolveStatus(url, PLAYING)
     * gives DOWNLOADED when the cache reports DOWNLOADED, and PLAYING when it reports NONE.
     */
    final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus)
    {
        CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
        return (status == CacheStatus.NONE) ? defaultStatus : status;
    }

    /**
     * Attached to the play button, and through updateControls to the buttons container while not
     * playing; it plays with the preferred playMode.
     */
    class PlayClickListener implements View.OnClickListener
    {

        public void onClick(View v)
        {
            playWithMode(playMode);
        }
    }

    class PauseClickListener implements View.OnClickListener
    {

        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Fills every episode view from the playlist item at the given index, then pulls status, saved
     * progress, menus and controls from the services. If the playlist is null or returns no item
     * for the index, nothing changes, this.trackIndex included.
     */
    void loadTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                this.trackIndex = trackIndex;
                String title = audioItem.getTitle();
                String description = audioItem.getDescription();
                String relativeDate = "";
                String date = audioItem.getDate();
                if (date != null && date.length() > 0)
                {
                    Date parsedDate = DateParser.parse(date);
                    Date today = new Date();
                    if (parsedDate != null)
                    {
                        // Dates are shown relative to now with minute granularity and abbreviated
                        // words; a date DateParser cannot parse is shown as given, and an empty or
                        // missing date hides the date view.
                        relativeDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        relativeDate = date;
                    }
                }
                // Each view is looked up by id and skipped when the layout lacks it.
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null)
                {
                    // Shown one-based: index 0 in a playlist of 12 gives x_of_y with 1 and 12.
                    String parenthetical = getString(R.string.x_of_y, this.trackIndex + 1, Integer.valueOf(playlist.size()));
                    if (trackView != null)
                    {
                        trackView.setText(parenthetical);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null)
                {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (relativeDate != null && relativeDate.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(relativeDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null)
                {
                    dateView.setVisibility(View.GONE);
                }
                // A null description shows the no_description string; an empty one is set as it
                // is.
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null)
                {
                    if (description != null)
                    {
                        descriptionView.setText(description);
                    }
                    else
                    {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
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
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // refreshStatus shows nothing until the cache service is bound;
                // CacheServiceConnection calls it again once it is.
                refreshStatus(audioItem.getUri());
                if (audioItem.getDuration() > 0)
                {
                    // The item duration is formatted with formatSeconds, while bar positions are
                    // formatted with formatMillis, hence the factor 1000: a duration of 300 sets
                    // max 300000. Items without a positive duration keep the bar's previous max.
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.getDuration()));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(audioItem.getDuration() * 1000);
                    }
                }
                // A saved position from the cache service moves the bar before any live player
                // position is known.
                updateProgressFor(audioItem.getUri());
                updateMenuItems();
                updateDownloadMenu();
                // With a bound audio service, controls, timer and status follow its player state
                // the same way AudioServiceReceiver's STATE_CHANGED branch sets them.
                if (audioService != null)
                {
                    updateControls(audioService.isPlaying());
                    PlayerState playerState = audioService.getPlayerState();
                    if (playerState == PlayerState.Playing)
                    {
                        updateProgressUi();
                        startTimer();
                        Podcast12531_Episode.this.showStatus(
                                resolveStatus(getCurrentUrl(), CacheStatus.PLAYING));
                    }
                    else if (playerState == PlayerState.Paused)
                    {
                        stopTimer();
                        Podcast12531_Episode.this.showStatus(CacheStatus.PAUSED);
                    }
                    else if (playerState == PlayerState.Stopped)
                    {
                        resetSeekBar();
                        stopTimer();
                        Podcast12531_Episode.this.showStatus(
                                resolveStatus(getCurrentUrl(), CacheStatus.STOPPED));
                    }
                    else if (playerState == PlayerState.Preparing)
                    {
                        // In Preparing, the buffering label appears only for remote items the
                        // cache does not hold, as in AudioServiceReceiver.
                        startTimer();
                        AudioItem availableItem = null;
                        if (playlist != null && (availableItem = playlist.getItem(this.trackIndex)) != null && availableItem.isRemote()
                                && (cacheService == null || !cacheService.hasFile(availableItem.getUri())))
                        {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                String category = "Podcast (" + UiHelper.getThemeName(this, themeId) + ")";
            }
        }
    }

    /**
     * The service is started before binding so it keeps running when the screen unbinds in onStop.
     * Without a bind one is requested, and the connection callback refreshes the progress UI
     * later; with a bound service the UI is refreshed at once.
     */
    void startPlayback(Intent playIntent)
    {
        startService(playIntent);
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateProgressUi();
        }
    }

    /**
     * Skips ids already in the menu, so an entry is added at most once however many conditions ask
     * for it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleStringId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleStringId);
        }
    }

    void showStatus(CacheStatus status)
    {
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            // STOPPED and READY show no text; every other status shows the label from getLabel.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                statusView.setText("");
            }
            else
            {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Needs a playlist with a valid trackIndex. A bound service first gets this playlist, is reset
     * and set to start by itself. Local items then play at once; available remote items play from
     * the cache when cached, stream when mode is STREAM, and otherwise are handed to the cache
     * service for download.
     */
    private void playWithMode(PlayMode mode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.reset();
                audioService.setAutoStart(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                Intent playIntent;
                if (audioItem.isLocalFile() || audioItem.isLocalFile())
                {
                    playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    // Playback starts from the seek bar's position (0 without a seek bar), and the
                    // same value is stored as the track's saved progress.
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
                    if (cacheService != null)
                    {
                        cacheService.setProgress(audioItem.getUri(), seekPosition);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startPlayback(playIntent);
                }
                else if (!audioItem.isUnavailable() && audioItem.isRemote())
                {
                    if (cacheService != null)
                    {
                        if (cacheService.hasFile(audioItem.getUri()))
                        {
                            playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.getUri(), seekPosition);
                            // The label says STREAMING while the service is still streaming this
                            // same track, even though a cached copy now exists.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
                            {
                                showStatus(CacheStatus.STREAMING);
                            }
                            else
                            {
                                showStatus(CacheStatus.PLAYING);
                            }
                            startPlayback(playIntent);
                        }
                        else if (mode == PlayMode.STREAM)
                        {
                            playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.getUri(), seekPosition);
                            // Conversely, if the service already plays this track from a local
                            // file, PLAYING is shown instead of STREAMING.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
                            {
                                showStatus(CacheStatus.PLAYING);
                            }
                            else
                            {
                                showStatus(CacheStatus.STREAMING);
                            }
                            startPlayback(playIntent);
                        }
                        else
                        {
                            // In download mode nothing happens when the track is already queued,
                            // downloading, downloaded or playing, as isDownloadable reports.
                            if (isDownloadable(audioItem.getUri()))
                            {
                                String s = audioItem.getUri();
                                if (s != null && s.length() > 0)
                                {
                                    if (StorageUtils.isStorageWritable())
                                    {
                                        cacheService.setProgress(audioItem.getUri(), getSeekPosition());
                                        // The saved position is stored before the download starts,
                                        // and the arguments are those of the context menu's
                                        // download-and-play entry. A false result is reported with
                                        // a toast.
                                        boolean allowed = cacheService.download(s, false, true);
                                        if (!allowed)
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the buttons container's click at
     * the matching action: while playing a click pauses, otherwise it plays.
     */
    void updateControls(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service; otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String s)
    {
        boolean result = false;
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(s);
            if (status != CacheStatus.QUEUED
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the bound service holds this screen's playlist, whichever track it is on; stop and
     * rewind need only this, while pause needs isCurrentTrackPlaying.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Drives the cancel entries: true only for QUEUED or DOWNLOADING, false without a cache
     * service.
     */
    private boolean isQueuedOrDownloading(String s)
    {
        boolean result = false;
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(s);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Narrower than isPlaybackActive: the service's track index must also equal the shown
     * trackIndex. A true result means audioService is non-null, which ProgressTimerCallback,
     * SeekChangeListener and onCreateContextMenu rely on before calling it.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getTrackIndex() == trackIndex;
    }

    final boolean isCurrentTrack(String file)
    {
        return file != null && file.length() > 0 && file.equals(Podcast12531_Episode.this.getCurrentUrl());
    }

    /**
     * Does nothing unless the shown track is the service's track in this playlist. PAUSED is
     * written to the cache before the PAUSE intent is sent, so the stored status already reads
     * PAUSED when the service reports the change.
     */
    final void pausePlayback()
    {
        boolean isPlaying = audioService != null
                && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getTrackIndex() == trackIndex);
        if (!isPlaying)
        {
            return;
        }
        AudioCacheService cacheService = this.cacheService;
        if (cacheService != null)
        {
            cacheService.setItemStatus(getCurrentUrl(), CacheStatus.PAUSED);
        }
        Intent pauseIntent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(pauseIntent);
    }

    /**
     * Writes free text into the same view showStatus uses, so the two overwrite each other.
     */
    final void setStatusText(String text)
    {
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            statusView.setText(text);
        }
    }

    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing until the cache service is bound.
     */
    final void refreshStatus(String uri)
    {
        if (cacheService != null)
        {
            showStatus(cacheService.getStatus(uri));
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at the track index.
     * isCurrentTrack and the receivers' URL checks never match an empty value.
     */
    final String getCurrentUrl()
    {
        AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
        return audioItem != null ? audioItem.getUri() : "";
    }

    /**
     * Only positive saved positions move the bar; 0 or less leaves it as it was.
     */
    final void updateProgressFor(String uri)
    {
        if (cacheService != null)
        {
            int seekPosition = cacheService.getProgress(uri);
            if (seekPosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
        }
    }

    /**
     * Returns early until onCreateOptionsMenu has stored the item. The item is shown when the
     * bound service plays this playlist at an index other than the shown one;
     * invalidateOptionsMenu runs only when visibility flips, and onPrepareOptionsMenu then
     * recomputes it.
     */
    final void updateMenuItems()
    {
        if (goToTrackItem == null)
        {
            return;
        }
        boolean visible = goToTrackItem.isVisible();
        boolean newVisible = audioService != null
                && (trackIndex != -1
                && isPlaybackActive()
                && playlist != null
                && playlist.getCurrentIndex() != trackIndex);
        if (visible != newVisible)
        {
            goToTrackItem.setVisible(newVisible);
            invalidateOptionsMenu();
        }
    }

    private void setTotalTime(String formattedDuration)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(formattedDuration);
        }
    }

    /**
     * Runs after each cache or download broadcast. Download shows for remote, uncached tracks that
     * isDownloadable allows; cancel for remote, uncached tracks that are queued or downloading;
     * delete for remote tracks with a cached file. Without a cache service or playlist all three
     * hide. The menu is invalidated once, and only when some item changed.
     */
    final void updateDownloadMenu()
    {
        boolean needUpdate = false;
        if (cacheService != null && playlist != null)
        {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !cacheService.hasFile(url);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloadable(url);
                if (visible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    needUpdate = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = isDownloadable && isQueuedOrDownloading(url);
                if (visible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    needUpdate = true;
                }
            }
            if (deleteMenuItem != null)
            {
                boolean visible = deleteMenuItem.isVisible();
                boolean newVisible = audioItem != null && audioItem.isRemote() && cacheService.hasFile(getCurrentUrl());
                if (visible != newVisible)
                {
                    deleteMenuItem.setVisible(newVisible);
                    needUpdate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needUpdate = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible())
            {
                deleteMenuItem.setVisible(false);
                needUpdate = true;
            }
        }
        if (needUpdate)
        {
            invalidateOptionsMenu();
        }

    }

    final void setCurrentTime(String formattedDuration)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(formattedDuration);
        }
    }

    /**
     * Used when playback stops or a state broadcast concerns another track; the bar's max is left
     * untouched.
     */
    final void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up afresh. With a bound, prepared service on this very track it
     * copies the player's duration and position and schedules seekUpdater while playing; otherwise
     * it falls back to the cache service's saved position, or 0 without one. Without a bound audio
     * service the views are left untouched.
     */
    final void updateProgressUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null)
        {
            boolean isThisEpisodePlaying = (playlist != null && playlist.isSamePlaylist(
                    audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
            if (audioService.isPrepared() && isThisEpisodePlaying)
            {
                // The player's duration replaces the item-based max that loadTrack set.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
                if (audioService != null && audioService.isPlaying())
                {
                    if (seekBar != null)
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
            else
            {
                // Not prepared, or on another track: the saved progress from the cache service
                // stands in for the player position.
                AudioItem audioItem = null;
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && audioItem != null)
                {
                    int seekPosition = cacheService.getProgress(audioItem.getUri());
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // Without a cache service or item only the bar is reset; the time text keeps
                    // its value.
                    seekBar.setProgress(0);
                }
            }
            // A new listener is attached on every call; it sends user seeks to the player and the
            // cache service.
            seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
            // Pause shows only while the service is playing and its track is this episode.
            updateControls(audioService.isPlaying()
                    && (isThisEpisodePlaying));
        }
    }

    final void stopTimer()
    {
        if (progressTimer != null)
        {
            progressTimer.stop();
        }
    }

    /**
     * The timer starts only once timeCurrentView has been found by setCurrentTime; before that,
     * calls here do nothing.
     */
    final void startTimer()
    {
        if (progressTimer != null && timeCurrentView != null)
        {
            progressTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    public void onBackPressed()
    {
        ActivityHooks.onActivityBackPressed(this);
        finish();
    }

    /**
     * Handles the entries onCreateContextMenu adds, by the numeric ids given there. Download,
     * download-and-play and delete use the bound cache service when present and otherwise send the
     * matching action to AudioCacheService as an intent.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result = true;
        int item_id = item.getItemId();
        switch (item_id)
        {
            case 11: // download and play
            {
                // The last argument mirrors the AUTOPLAY extra of the intent fallback: true here,
                // false for the plain download entry below.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUrl(), false, true);
                }
                else
                {
                    Intent intentDownload = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intentDownload.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
                            getCurrentUrl());
                    intentDownload.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
                    startService(intentDownload);
                }
                break;
            }

            case 12: // download
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUrl(), false, false);
                }
                else
                {
                    Intent intentDownload = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intentDownload.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
                            getCurrentUrl());
                    intentDownload.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                    startService(intentDownload);
                }
                break;
            }

            case 13: // cancel download
            {
                // Without a bound cache service a cancel request is dropped, unlike download and
                // delete, which have intent fallbacks.
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                break;
            }

            case 14: // stream
            {
                playWithMode(PlayMode.STREAM);
                break;
            }

            case 15: // play
            {
                playWithMode(playMode);
                break;
            }

            case 16: // pause
            {
                // Pause acts only when the shown track is the service's current track.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                break;
            }

            case 17: // stop
            {
                // Stop is sent whenever the service holds this playlist, even if another of its
                // tracks is playing.
                if (isPlaybackActive())
                {
                    Intent intentStop = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intentStop);
                }
                break;
            }

            case 18: // rewind
            {
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item; the bar is reset only when that track is the one shown.
                if (isPlaybackActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            cacheService.setProgress(audioItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case 19: // delete
            {
                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentUrl());
                }
                else
                {
                    Intent intentDelete = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intentDelete.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
                            getCurrentUrl());
                    startService(intentDelete);
                }
                break;
            }

            default:
            {
                result = super.onContextItemSelected(item);
                break;
            }

        }
        return result;
    }

    /**
     * Sets up views, listeners and the action bar; the playlist, services and receivers are left
     * to onStart.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast12531);
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            int textColor = 0;
            // ColorParser may throw IllegalArgumentException; the status text then keeps the
            // layout's color.
            try
            {
                textColor = ColorParser.parseColor("#bebebe");
                statusTextView.setTextColor(textColor);
            }
            catch (IllegalArgumentException ex)
            {
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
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
        // Resolved once by name and used for the action-bar title and loadTrack's theme name.
        if (themeId == -1)
        {
            themeId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12531");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            boolean showIcon = true;
            int iconResourceId = themeHelper.getIconId(this, "list");
            UiHelper.setupActionBar(actionBar, showIcon, iconResourceId);
            if (themeId >= 0)
            {
                UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, themeId));
            }
            else
            {
                UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
            }
        }
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12531_background_image);
        }
        View backgroundFrostingView = findViewById(R.id.background_frosting);
        if (backgroundFrostingView != null)
        {
            int frostColor = 2134061875;
            backgroundFrostingView.setBackgroundColor(frostColor);
        }
        // The index saved under "Track" by onSaveInstanceState is restored here, so onStart, which
        // fetches the playlist, reloads that track instead of the intent's.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12531_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        ActivityHooks.onActivityCreated(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Rebuilt from the current state each time it opens. A remote track without a cached file gets
     * download, cancel, stream, pause and stop as each applies; a local or cached track gets play,
     * pause and stop. Rewind follows any positive seek position, delete any cached file. Without a
     * bound cache service or a playlist only the header is set.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && !cacheService.hasFile(getCurrentUrl()))
                {
                    if (downloadEnabled && isDownloadable(getCurrentUrl()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUrl()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String storedFilePath = getCurrentUrl();
                    CacheStatus status;
                    // Stream is offered only while the track is not already streaming,
                    // downloading, downloaded, playing or paused.
                    boolean isNotStreamedOrDownloading = (cacheService != null
                            && (status = cacheService.getStatus(storedFilePath)) != CacheStatus.STREAMING
                            && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING
                            && status != CacheStatus.PAUSED);
                    if (isNotStreamedOrDownloading)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackPlaying is checked first, so audioService is non-null by the
                    // time isPlaying or isPaused is called.
                    if (isCurrentTrackPlaying() &&
                            audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying()
                            && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if (audioService != null)
                    {
                        if (!isCurrentTrackPlaying()
                                || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying()
                                && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying()
                                && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        // With no audio service isCurrentTrackPlaying is false, so play is offered
                        // and the isPlaying call is never reached.
                        if (!isCurrentTrackPlaying()
                                || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind is offered for any positive bar value, whether it came from the player or
                // from saved progress.
                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // cacheService is non-null here because of the enclosing check.
                if (cacheService.hasFile(getCurrentUrl()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            case 0:
            {
                result = DialogFactory.createAboutDialog(this);
                break;
            }

            default:
            {
                result = super.onCreateDialog(id);
                break;
            }

        }
        return result;
    }

    /**
     * Stores the four menu items that updateMenuItems, updateDownloadMenu and onPrepareOptionsMenu
     * later toggle. With sharing on, the text is the item title, then artist, album and formatted
     * date in parentheses, then the URI: title T, artist A, no album, date D gives T (A, D)
     * followed by the URI, placed inside listening_to.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    String shareText = "";
                    String title = getTitle().toString();
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            title = audioItem.getTitle();
                            String artist = audioItem.getArtist();
                            String album = audioItem.getAlbum();
                            String date = audioItem.getDate();
                            boolean hasArtist = (artist != null && artist.length() > 0);
                            boolean hasAlbum = (album != null && album.length() > 0);
                            boolean hasDate = (date != null && date.length() > 0);
                            if (hasArtist || hasAlbum || hasDate)
                            {
                                title += " (";
                                if (hasArtist)
                                {
                                    title += artist;
                                    if (hasAlbum)
                                    {
                                        title += ", " + album;
                                    }
                                    if (hasDate)
                                    {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null)
                                        {
                                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else if (hasAlbum)
                                {
                                    title += album;
                                    if (hasDate)
                                    {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null)
                                        {
                                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else if (hasDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                title += ")";
                            }
                            title += " ";
                            title += audioItem.getUri();
                            shareText = title;
                        }
                    }
                    else
                    {
                        shareText = title;
                    }
                    Intent shareItemIntent = new Intent(Intent.ACTION_SEND);
                    shareItemIntent.setType("text/plain");
                    shareItemIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                    shareProvider.setShareIntent(shareItemIntent);
                }
            }
        }
        else
        {
            // With sharing off, the share item is removed from the inflated menu.
            menu.removeItem(R.id.share);
        }
        UiHelper.addCommonMenuItems(menuInflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The timer is stopped before teardown so no tick runs against a destroyed screen; the
     * background drawables are cleared so the image view no longer holds them.
     */
    protected void onDestroy()
    {
        stopTimer();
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
     * A new launch while the screen exists: the playlist is replaced only if the manager has one,
     * and a track is loaded only if the intent names an index.
     */
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist newPlaylist = Podcast12531_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Mirrors the context-menu actions by resource id; other items go to UiHelper's common handler
     * and then the superclass, and the result is false only when neither handles them.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (isPlaybackActive())
                {
                    Intent intentStop = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intentStop);
                }
                break;
            }

            case R.id.preferences:
            {
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                break;
            }

            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUrl(), false, false);
                }
                else
                {
                    Intent intentDownload = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intentDownload.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
                            getCurrentUrl());
                    intentDownload.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                    startService(intentDownload);
                }
                break;
            }

            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                break;
            }

            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    // -1 means the playlist has no current track, which a toast reports.
                    int curIndex = playlist.getCurrentIndex();
                    if (curIndex != -1)
                    {
                        loadTrack(curIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.rewind:
            {
                if (isPlaybackActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            cacheService.setProgress(audioItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentUrl());
                }
                else
                {
                    Intent intentDelete = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intentDelete.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
                            getCurrentUrl());
                    startService(intentDelete);
                }
                break;
            }

            default:
            {
                if (!UiHelper.handleCommonMenuItem(this, item)
                        && !super.onOptionsItemSelected(item))
                {
                    result = false;
                }
                break;
            }

        }
        return result;
    }

    protected void onPause()
    {
        ActivityHooks.onActivityPaused(this);
        super.onPause();
    }

    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Recomputes visibility every time the menu is prepared, including after the
     * invalidateOptionsMenu calls from updateMenuItems and updateDownloadMenu; unlike
     * updateDownloadMenu it also honours downloadEnabled and hides all three download items when
     * it is off.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (goToTrackItem != null)
        {
            boolean newItemVisible = false;
            int currentTrack = -1;
            if (playlist != null && audioService != null)
            {
                boolean isPlaybackActive = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
                // Shown when the service holds this playlist, the playlist has a current index and
                // that index is not the shown track: playing 5 while showing 3 shows it.
                newItemVisible = isPlaybackActive && currentTrack != -1
                        && currentTrack != trackIndex;
            }
            goToTrackItem.setVisible(newItemVisible);
        }
        if (downloadEnabled && cacheService != null && playlist != null)
        {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !cacheService.hasFile(url);
            if (downloadItem != null)
            {
                downloadItem.setVisible(isDownloadable && isDownloadable(url));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
            }
            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.hasFile(getCurrentUrl()));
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
            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume()
    {
        super.onResume();
        ActivityHooks.onActivityResumed(this);
    }

    public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The key "Track" is the one onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Restores everything onStop takes down. The playlist is fetched only when the field is null;
     * the track shown before a stop is reloaded, otherwise the intent's TRACK_INDEX if present.
     */
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onActivityStarted(this);
        if (playlist == null)
        {
            playlist = Podcast12531_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast12531_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        // Re-read on each start so a changed preference applies when the user returns to the
        // screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // A bind starts only if none is bound or pending; the START intent carries player type 2
        // like the PLAY intents.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, and onStop unregisters it and
        // nulls the field, so at most one registration exists while started.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast12531_Episode$AudioServiceReceiver(this);
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (downloaderReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
            audioFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
            audioFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
            audioFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new Podcast12531_Episode$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
            {
                registerReceiver(downloaderReceiver, audioFilter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
            audioFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
            audioFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
            audioFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
            audioFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
            audioFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
            audioFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast12531_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, audioFilter);
            }
        }
        // Refreshes the seek bar from the service state already known; if the audio service is not
        // yet bound nothing changes, and AudioServiceConnection calls it again.
        updateProgressUi();
    }

    protected void onStop()
    {
        super.onStop();
        // The cache is saved to the same file name CacheServiceConnection loads, directly when
        // bound or through a SAVE_CACHE intent otherwise.
        if (cacheService != null)
        {
            cacheService.startSave("Podcast12531_cache.dat");
        }
        else
        {
            Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12531_cache.dat");
            startService(intent);
        }
        // A pending bind must be undone too, hence the requested flag in the check; resetting the
        // fields makes onStart bind anew.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the lazy lookups find the views again after the next start.
        statusView = null;
        seekBar = null;
        ActivityHooks.onActivityStopped(this);
    }

    /**
     * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
     * controls in line with the player.
     */
    static final class AudioServiceConnection implements ServiceConnection
    {
        private final Podcast12531_Episode episode;

        AudioServiceConnection(Podcast12531_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to AudioService.AudioServiceBinder, so the service must return
            // that type from its bind.
            episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
            episode.serviceBound = true;
            episode.bindRequested = false;
            // The controls and seek bar could not follow the player before the service was known,
            // so they are refreshed now.
            episode.updateProgressUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the fields makes every later null check skip the service; bindRequested is
            // reset too, so the next onStart binds again.
            episode.audioService = null;
            episode.serviceBound = false;
            episode.bindRequested = false;
        }
    }

    /**
     * Keeps the bound AudioCacheService in the screen's field, asks it for this podcast's cache
     * file, and shows the track's cache status and download options.
     */
    static final class CacheServiceConnection implements ServiceConnection
    {
        private final Podcast12531_Episode episode;

        CacheServiceConnection(Podcast12531_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose getService yields the AudioCacheService.
            episode.cacheService = ((ServiceBinder) binder).getService();
            episode.cacheServiceBound = true;
            episode.cacheBindRequested = false;
            // Queues this podcast's cache file for loading; its LOADED broadcast, matched by this
            // file name in AudioCacheServiceReceiver, refreshes the download menu once statuses
            // are known.
            episode.cacheService.queueLoad("Podcast12531_cache.dat");
            // The status is shown only when a track is already loaded.
            if (episode.playlist != null && episode.trackIndex != -1)
            {
                episode.refreshStatus(episode.getCurrentUrl());
            }
            episode.updateDownloadMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            episode.cacheService = null;
            episode.cacheServiceBound = false;
            episode.cacheBindRequested = false;
        }
    }

    /** The progress timer's tick: moves the seek bar and time with the player on this track. */
    static final class ProgressTimerCallback implements Runnable
    {
        private final Podcast12531_Episode episode;

        ProgressTimerCallback(Podcast12531_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void run()
        {
            // isCurrentTrackPlaying comes first and guarantees audioService is non-null for the
            // calls after it.
            if (episode.isCurrentTrackPlaying() && episode.audioService.isPlaying() && episode.getSeekBar() != null)
            {
                int position = episode.audioService.getPosition();
                episode.seekBar.setProgress(position);
                episode.setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * A move of the seek bar by the user: the playing track seeks there, and the position is kept
     * as the track's saved position, where a later play starts.
     */
    static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        private final Podcast12531_Episode episode;

        SeekChangeListener(Podcast12531_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user moves count: the setProgress calls from seekUpdater, the timer and the
            // receivers also fire this callback and must not seek the player or rewrite saved
            // progress.
            if (fromUser)
            {
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
                // The player moves only when it is on this track of this playlist; the saved
                // progress is updated either way.
                if (episode.isCurrentTrackPlaying())
                {
                    episode.audioService.seekTo(progress);
                }
                if (episode.cacheService != null)
                {
                    episode.cacheService.setProgress(episode.getCurrentUrl(), progress);
                }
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
