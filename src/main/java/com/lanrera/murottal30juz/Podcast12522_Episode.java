/*
 * Shows one track of a podcast playlist and keeps its screen in step with two bound services:
 * AudioService plays the audio and AudioCacheService keeps downloaded files, per-file statuses and
 * saved positions. onStart takes the playlist from Podcast12522_PlaylistManager and loads the
 * track. It then binds both services and registers three receivers. onStop saves the cache,
 * unbinds the services and unregisters the receivers, so broadcasts reach this screen only while
 * it is started. The receivers, the click listeners and the menus all work through shared state:
 * currentTrack, playlist, and the two service references, each of which may be null at any time.
 * Every broadcast carries a file URI, and each handler acts only when that URI equals
 * getCurrentUri().
 */
package com.lanrera.murottal30juz;

import android.app.Dialog;
import android.content.BroadcastReceiver;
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

public class Podcast12522_Episode extends SherlockActivity
{

    /**
     * Handles broadcasts from the cache service. Most branches act only when the broadcast's
     * FROM_URI or FILE equals the current track's URI, because the service reports on every file
     * it handles. An empty URI is rejected first, so a screen with no track, where getCurrentUri()
     * returns "", never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();

            if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(act))
            {
                String path = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
                // LOADED is matched by cache file name, not by URI. This is the same name onStop
                // passes to startSave, so once the cache file is read in, the download menu items
                // are recomputed from the loaded statuses.
                if (path != null && path.equals("Podcast12522_cache.dat"))
                    updateDownloadItems();
            }
            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(act))
            {
                String from = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
                // A DOWNLOADING broadcast only refreshes the menu items. The byte counts and the
                // progress bar are updated from FileDownloaderReceiver's PROGRESS broadcasts.
                if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
                    updateDownloadItems();
            }
            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(act) || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(act))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar is
                // hidden, the menus are refreshed, and then the file either starts playing
                // (AUTOPLAY) or is only marked as downloaded.
                String from = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

                if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
                {
                    // The bar is looked up lazily. The layout may lack it, so the result is
                    // checked again before use.
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateDownloadItems();

                    // AUTOPLAY defaults to false, so a broadcast without the extra only marks the
                    // file downloaded. The download-and-play paths (menu id 11 and startPlayback's
                    // download branch) ask for autoplay.
                    boolean autoPlay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        // These are the same PLAY extras that startPlayback sends. PLAYER_TYPE 2
                        // is the only type AudioServiceReceiver treats as belonging to this
                        // screen.
                        Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        updateStatusText(CacheStatus.PLAYING);
                        if (audioCacheService != null && playlist != null)
                        {
                            // A position of -1 means no audio service is bound to this track, so only the status
                            // is stored, without a position.
                            int pos = audioService != null && AudioItem.isSame(audioService.getCurrentItem(), playlist.getItem(currentTrack))? audioService.getPosition() : -1;
                            if (pos != -1)
                                audioCacheService.setItemProgressStatus(from, pos, CacheStatus.PLAYING);
                            else
                                audioCacheService.setItemStatus(from, CacheStatus.PLAYING);
                        }

                        i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                        i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                        // startAudioService starts the service and binds to it if it is not yet
                        // bound, so autoplay works even while the connection is still pending.
                        startAudioService(i);
                    }
                    else
                    {
                        updateStatusText(CacheStatus.DOWNLOADED);
                        if (audioCacheService != null && playlist != null)
                        {
                            int pos = audioService != null && AudioItem.isSame(audioService.getCurrentItem(), playlist.getItem(currentTrack))? audioService.getPosition() : -1;
                            if (pos != -1)
                                audioCacheService.setItemProgressStatus(from, pos, CacheStatus.DOWNLOADED);
                            else
                                audioCacheService.setItemStatus(from, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(act))
            {
                String from = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

                if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
                {
                    // The deleted message stays for 4500 ms (3000 + 1500). After that the real
                    // cached status replaces it. The runnable reads getCurrentUri() when it runs,
                    // so if the user has moved to another track, that track's status is shown
                    // instead.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    int delayMillis = 3000 + 1500;
                    if (handler != null)
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                refreshStatus(getCurrentUri());
                            }
                        },
                            delayMillis);

                    String msg = context.getString(R.string.downloaded_file_deleted);
                    Toast toast = Toast.makeText(Podcast12522_Episode.this, msg, Toast.LENGTH_LONG);
                    toast.show();

                    updateDownloadItems();
                }
            }
            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(act))
            {
                String from = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

                if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
                {
                    // A cancel reported by the cache service clears the status to CANCELLED. Menu
                    // visibility follows, because a cancelled file can be downloaded again (see
                    // isDownloadable).
                    updateStatusText(CacheStatus.CANCELLED);

                    updateDownloadItems();
                }
            }
            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(act))
            {
                String from = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

                if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
                {
                    // The service's own error text is shown inside the error_message format when
                    // present. An empty or missing text falls back to the generic ERROR label.
                    String msg = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    else
                        updateStatusText(CacheStatus.ERROR);

                    updateDownloadItems();
                }
            }
            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(act))
            {
                // STATUS_CHANGE names the file in FILE, not in FROM_URI, but the same
                // current-track test applies.
                String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    String statusStr = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
                    if (statusStr != null)
                    {
                        // valueOf needs the exact name of a CacheStatus constant and throws
                        // IllegalArgumentException for any other string. A null string is skipped
                        // above.
                        CacheStatus status = CacheStatus.valueOf(statusStr);
                        updateStatusText(status);
                        updateDownloadItems();
                    }
                }
            }
        }
    }


    /**
     * Handles broadcasts from AudioService about state, position, track changes and errors.
     * Play/pause buttons, the seek bar, the progress timer and the status text are updated only
     * for this screen's own track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();

            if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(act))
            {
                String stateStr = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
                // PLAYER_TYPE defaults to 0, so a state broadcast that lacks the extra never
                // passes the test below and falls into the reset branch.
                int audioType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");

                // Accepted only when this screen's playlist has the shown track as its current
                // index, and the broadcast's item is that same item. Anything else counts as
                // another track playing.
                if (audioType == 2 && playlist != null && currentItem != null &&
                    playlist.getCurrentIndex() == currentTrack && AudioItem.isSame(currentItem, playlist.getCurrentItem()))
                {
                    // A null or unknown state name makes valueOf throw, so the service must send
                    // one of the PlayerState constant names.
                    PlayerState state = PlayerState.valueOf(stateStr);
                    updatePlayPauseButtons(state == PlayerState.Playing);
                    if (state == PlayerState.Playing)
                    {
                        refreshPlaybackProgress();
                        startProgressTimer();
                        // resolveStatus prefers the status stored in the cache. The given PLAYING
                        // is used only when the cache has NONE for this URI.
                        updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
                    }
                    else if (state == PlayerState.Paused)
                    {
                        stopProgressTimer();
                        updateStatusText(CacheStatus.PAUSED);
                    }
                    else if (state == PlayerState.Stopped)
                    {
                        resetSeekBar();
                        stopProgressTimer();
                        updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
                    }
                    else if (state == PlayerState.Preparing)
                    {
                        startProgressTimer();    // To update the current time text view

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(currentTrack);

                            // Buffering is shown only for a remote item with no cached copy.
                            // Without a bound cache service, every remote item counts as uncached.
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(item.getUri())))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }

                    // The go-to-track menu item is re-evaluated only on Playing, the state in
                    // which the playing track can differ from the shown one.
                    if (state == PlayerState.Playing)
                        updateGotoTrackItem();
                }
                else
                {
                    /* The state change belongs to another track or playlist */
                    resetSeekBar();
                    // The buttons fall back to the play state, because this screen's track is not
                    // the one the service reports on.
                    updatePlayPauseButtons(false);
                    stopProgressTimer();
                }
            }
            else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(act))
            {
                String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
                // isCurrentFile rejects null and empty names, so a position broadcast without FILE
                // is ignored.
                if (isCurrentFile(file))
                {
                    // SEEK_POSITION defaults to 0. The value is used both for the bar and for the
                    // cached progress, in the same unit that TimeFormatter.formatMillis formats.
                    int pos = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);

                    // getSeekBar stores the view it finds in the seekBar field, which is why the
                    // field can be used directly inside the block.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }

                    /* Store the position in the cache so it is restored when
                     * this track is shown again.
                     */
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, pos);
                }
            }
            else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act))
            {
                // Nothing to update for the now playing text
            }
            else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(act))
            {
                int trackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);

                // The service moved to another track, for example at the end of the previous one.
                // The screen follows unless it already shows that index.
                if (trackIndex != currentTrack)
                    loadTrack(trackIndex);
            }
            else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(act))
            {
                // Errors are shown only while the audio service is bound.
                if (audioService != null)
                    updateStatusText(CacheStatus.ERROR);
            }
        }
    }


    /**
     * Handles progress, cancel and error broadcasts from the file downloader for the current
     * track's URI. It drives the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();

            if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(act))
            {
                String from = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
                {
                    long pos = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);

                    // A positive TOTAL_BYTES means the size is known. In that case both counts go
                    // into the format and the bar; otherwise only the downloaded byte count is
                    // shown, with no bar change.
                    if (size > 0)
                    {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, pos, size, format));

                        // The bar works in kilobytes as returned by TimeFormatter.toKilobytes.
                        // Both values pass through the same conversion, so the bar shows the
                        // downloaded fraction of the file.
                        int maxKilobytes = TimeFormatter.toKilobytes(size);
                        int posKilobytes = TimeFormatter.toKilobytes(pos);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(maxKilobytes);
                            downloadProgress.setProgress(posKilobytes);
                            // The bar hides itself once the two kilobyte counts are equal, which
                            // marks the last progress broadcast of a finished download.
                            downloadProgress.setVisibility(posKilobytes < maxKilobytes? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String format = context.getString(R.string.downloading_x_bytesize);
                        setStatusMessage(TimeFormatter.formatDownloadedBytes(context, pos, format));
                    }

                    updateDownloadItems();
                }
            }
            else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(act))
            {
                String from = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

                if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
                {
                    // A cancelled download resets the status and hides the bar, which would
                    // otherwise stay at its last partial value.
                    updateStatusText(CacheStatus.CANCELLED);

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateDownloadItems();
                }
            }
            else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(act))
            {
                String from = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

                if (from != null && from.length() > 0 && from.equals(getCurrentUri()))
                {
                    String msg = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
                    // Same rule as the cache error: the service text if given, else the generic
                    // ERROR label. The progress bar is hidden in both cases.
                    if (msg != null && msg.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    else
                        updateStatusText(CacheStatus.ERROR);

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);

                    updateDownloadItems();
                }
            }
        }
    }


    /**
     * Tap handler for play. It starts playback in the preferred playMode unless the bound service
     * reports Playing, whichever track that is. An IllegalStateException from the service is
     * swallowed, so the tap has no effect.
     */
    private class PlayClickListener implements View.OnClickListener
    {

        public final void onClick(View view)
        {
            try
            {
                if (audioService == null || audioService.getPlayerState() != PlayerState.Playing)
                    startPlayback(playMode);
            }
            catch (IllegalStateException e)
            {
            }
        }

    }


    /**
     * Tap handler for pause. It pauses only when the bound service is playing, and pausePlayback
     * further limits this to the shown track. An IllegalStateException ends the tap silently.
     */
    private class PauseClickListener implements View.OnClickListener
    {

        public final void onClick(View view)
        {
            try
            {
                if (audioService != null && audioService.isPlaying())
                    pausePlayback();
            }
            catch (IllegalStateException illegalstateexception)
            {
                return;
            }
        }

    }


    /**
     * Receives the AudioService binder. The cast needs the service's onBind to return an
     * AudioServiceBinder.
     */
    private class AudioServiceConnection implements ServiceConnection
    {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            AudioService.AudioServiceBinder localbinder = (AudioService.AudioServiceBinder)ibinder;
            audioService = localbinder.getService();
            audioServiceBound = true;
            audioServiceBinding = false;
            // The seek bar is filled from the now-reachable service. The saved cache position is
            // restored only if the cache connection came first, so whichever connection arrives
            // second does the restore.
            refreshPlaybackProgress();

            if (cacheServiceBound)
                restoreProgress(getCurrentUri());
        }

        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Called when the service process goes away unexpectedly. Clearing both flags lets the
            // next onStart bind again.
            audioService = null;
            audioServiceBound = false;
            audioServiceBinding = false;
        }

    }


    /**
     * Receives the cache service binder. It restores the saved position if a playlist is loaded,
     * so the bar shows where the track was left.
     */
    private class AudioCacheConnection implements ServiceConnection
    {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            ServiceBinder localbinder = (ServiceBinder)ibinder;
            audioCacheService = localbinder.getService();
            cacheServiceBound = true;
            cacheServiceBinding = false;

            if (playlist != null)
                restoreProgress(getCurrentUri());
        }

        public final void onServiceDisconnected(ComponentName componentname)
        {
            // All flags are cleared so that onStart binds again and the menu code sees no cache
            // service.
            audioCacheService = null;
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

    }


    /**
     * Sets the "none" markers: -1 for titleId and currentTrack, null for the services and views.
     * The listeners and the two ServiceConnection objects are created once and reused, because
     * unbindService must receive the same connection instance that bindService used. playMode
     * stays STREAM until onStart reads the preference.
     */
    public Podcast12522_Episode()
    {
        audioServiceBinding = false;
        cacheServiceBinding = false;
        titleId = -1;
        currentTrack = -1;
        shareEnabled = false;
        playlist = null;
        audioService = null;
        audioServiceBound = false;
        playMode = PlayMode.STREAM;
        audioServiceReceiver = null;
        fileDownloaderReceiver = null;
        audioCacheService = null;
        cacheServiceBound = false;
        cacheReceiver = null;
        downloadProgress = null;
        seekBar = null;
        statusText = null;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        audioConnection = new AudioServiceConnection();
        cacheConnection = new AudioCacheConnection();
        backgroundImage = null;
        // The timer calls TimerCallback, which updates only the time text. positionUpdater is the
        // runnable that refreshPlaybackProgress reposts every second.
        progressTimer = new ProgressTimer(new TimerCallback(this));
        positionUpdater = new PositionUpdater(this);
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Also requires the service's track index to equal the shown track. If so, audioService is
     * non-null, so callers may use it right after this check.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.getTrackIndex() == currentTrack;
    }

    /**
     * False while no cache service is bound. Only QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * block a download; any other status, such as CANCELLED or ERROR, allows one again.
     */
    private boolean isDownloadable(String uri)
    {
        boolean downloadable = false;

        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(uri);
            downloadable = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
        }

        return downloadable;
    }

    /**
     * True only for QUEUED and DOWNLOADING, the states in which a cancel makes sense. Without a
     * cache service it is false.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        boolean downloading = false;

        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(uri);
            downloading = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
        }

        return downloading;
    }

    /**
     * Because getCurrentUri() returns "" when there is no track, rejecting empty names means no
     * broadcast can match a track-less screen.
     */
    final boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentUri());
    }

    /**
     * Gives 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress()
    {
        return getSeekBar() != null? seekBar.getProgress() : 0;
    }

    /**
     * startService keeps the service running after this screen unbinds. Binding is needed only
     * when not yet bound. When already bound, onServiceConnected will not fire again, so the
     * progress is refreshed right away instead.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackProgress();
    }

    /**
     * Starts the shown track in one of three ways: a local file plays directly, a cached remote
     * file plays from the cache, and an uncached remote file either streams or is downloaded,
     * depending on mode. Nothing happens unless currentTrack is a valid index. Live streams match
     * no branch.
     */
    private void startPlayback(PlayMode mode)
    {
        if (playlist != null && playlist.isValidIndex(currentTrack))
        {
            // The bound service gets this playlist and is reset with auto-start before the PLAY
            // intent arrives, so the TRACK_INDEX in that intent refers to this playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.reset();
                audioService.setAutoStart(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            if (item != null)
            {
                // Local files play directly, starting from the seek bar's position.
                if (item.isLocalFile() || item.isLocalFile())
                {
                    // Prepare intent to play the current audio
                    Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                    i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    // SEEK_TO takes the bar's position, so play resumes where the bar shows. For
                    // example, a bar at 65000 seeks there. The same value is stored as the cached
                    // progress.
                    int pos = getSeekProgress();
                    i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", pos);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.getUri(), pos);

                    updateStatusText(CacheStatus.PLAYING);

                    startAudioService(i);
                }
                else if (!item.isLiveStream() && item.isRemote())
                {
                    if (audioCacheService != null)
                    {
                        // A cached copy plays without any network access, through the same PLAY
                        // intent.
                        if (audioCacheService.hasFile(item.getUri()))
                        {
                            // Prepare intent to play the current audio
                            Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                            i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                            int pos = getSeekProgress();
                            i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", pos);
                            audioCacheService.setProgress(item.getUri(), pos);

                            /* Keep showing STREAMING while the service still streams this file */
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) &&
                                    audioService.isStreaming())
                                updateStatusText(CacheStatus.STREAMING);
                            else
                                updateStatusText(CacheStatus.PLAYING);

                            startAudioService(i);
                        }
                        else
                        {
                            // Not cached: in STREAM mode the file plays from the network, and in
                            // any other mode it is downloaded first and plays when the download
                            // completes.
                            if (mode == PlayMode.STREAM)
                            {
                                // Prepare intent to play the current audio
                                Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                                i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                                int pos = getSeekProgress();
                                i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", pos);
                                audioCacheService.setProgress(item.getUri(), pos);

                                /* Show PLAYING if the service already plays this file locally */
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) &&
                                        audioService.isPlayingLocalFile())
                                    updateStatusText(CacheStatus.PLAYING);
                                else
                                    updateStatusText(CacheStatus.STREAMING);

                                startAudioService(i);
                            }
                            else
                            {
                                // The item is not cached and can be downloaded
                                if (isDownloadable(item.getUri()))
                                {
                                    String url = item.getUri();
                                    if (url != null && url.length() > 0)
                                    {
                                        // The download writes to external storage. Without
                                        // writable storage a toast is shown and nothing starts.
                                        if (StorageUtils.isStorageWritable())
                                        {
                                            int pos = getSeekProgress();
                                            audioCacheService.setProgress(item.getUri(), pos);

                                            // The third argument matches the AUTOPLAY extra used
                                            // for menu ids 11 and 12, so playback starts when the
                                            // DOWNLOADED broadcast arrives. A false return means
                                            // the download did not start.
                                            if (!audioCacheService.download(url, false, true))
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            String msg = getString(R.string.error_external_storage_not_available);
                                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a bound cache service a remote item cannot play at all, not even
                        // as a stream, because every remote branch above needs the service.
                        String msg = getString(R.string.error_unable_to_access_cache);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Works only when the shown track is the one playing. The PAUSED status is written to the
     * cache before the PAUSE intent is sent, so the status is already set when the service acts on
     * the intent.
     */
    final void pausePlayback()
    {
        if (isCurrentTrackPlaying())
        {
            if (audioCacheService != null)
                audioCacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);

            Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so no id is added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int text)
    {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, text);
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrack. Every URI comparison in
     * this class treats that empty value as "no track".
     */
    final String getCurrentUri()
    {
        AudioItem item = playlist != null? playlist.getItem(currentTrack) : null;
        return item != null? item.getUri() : "";
    }

    /**
     * The total time view is looked up on first use and cached in the field, and it is skipped if
     * the layout lacks it.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Same lazy lookup for the current time text. startProgressTimer depends on this field having
     * been filled here first.
     */
    final void setCurrentTimeText(String time)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Does nothing until the cache service is bound. After that, the text always follows the
     * service's stored status for the URI.
     */
    final void refreshStatus(String uri)
    {
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    /**
     * STOPPED and READY clear the text instead of showing a label. Every other status shows the
     * label that status.getLabel returns.
     */
    private void updateStatusText(CacheStatus status)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
        {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Shows free text, such as an error, buffering or download progress, in place of a status
     * label.
     */
    final void setStatusMessage(String msg)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(msg);
    }

    /**
     * The cache's status wins whenever it is not NONE. Example: a downloaded file that is playing
     * shows DOWNLOADED, while an uncached stream with NONE shows the given PLAYING. With no cache
     * service the fallback is always used.
     */
    final CacheStatus resolveStatus(String uri, CacheStatus playingStatus)
    {
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
        if (status == CacheStatus.NONE)
            status = playingStatus;
        return status;
    }

    /**
     * Applies only a stored progress above 0. A progress of 0 leaves the bar and the time text as
     * they were.
     */
    final void restoreProgress(String uri)
    {
        if (audioCacheService != null)
        {
            /* Configure the seekbar progress, it might be stored in the cache */
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Shows or hides the download, cancel and delete menu items from the cache status of the
     * current track. "online" means remote and not yet cached. Download needs a downloadable
     * status, cancel needs DOWNLOADING, and delete needs a cached file. The menu is invalidated
     * only when some visibility actually changed.
     */
    final void updateDownloadItems()
    {
        if (audioCacheService != null && playlist != null)
        {
            final String currentUri = getCurrentUri();

            AudioItem item = playlist.getItem(currentTrack);
            boolean online = item != null && item.isRemote() && !audioCacheService.hasFile(currentUri);

            boolean menuChanged = false;

            if (downloadItem != null)
            {
                boolean needVisible = online && isDownloadable(currentUri);
                if (downloadItem.isVisible() != needVisible)
                {
                    downloadItem.setVisible(needVisible);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean needVisible = online && (audioCacheService != null &&
                        audioCacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != needVisible)
                {
                    cancelDownloadItem.setVisible(needVisible);
                    menuChanged = true;
                }
            }

            if (deleteItem != null)
            {
                final boolean needVisible = audioCacheService.hasFile(getCurrentUri());
                if (deleteItem.isVisible() != needVisible)
                {
                    deleteItem.setVisible(needVisible);
                    menuChanged = true;
                }
            }

            if (menuChanged)
                invalidateOptionsMenu();
        }
        else
        {
            // With no cache service or no playlist, all three items are hidden, and again the menu
            // is redrawn only if one was visible.
            boolean menuChanged = false;

            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                menuChanged = true;
            }

            if (menuChanged)
                invalidateOptionsMenu();
        }
    }

    /**
     * Play and pause are shown as alternatives, never together. The surrounding buttons view gets
     * the listener that matches, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the seek bar and time texts. When the service is prepared on this track, the values
     * come from the player; otherwise they come from the cache's saved progress. The view is
     * looked up again on each call, because onStop drops the reference. While the service plays,
     * this posts positionUpdater one second ahead, and that runnable calls back here, which makes
     * a one-second refresh loop that stops once playback stops.
     */
    final void refreshPlaybackProgress()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean currentPlaylistPlaying = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());

            boolean isRightTrack = currentPlaylistPlaying &&
                    audioService.getTrackIndex() == currentTrack;

            // The player's values are used only when it is prepared and on this playlist's shown
            // track. For any other track they would describe the wrong audio.
            if (audioService.isPrepared() &&
                isRightTrack)
            {
                int durationMs = audioService.getDuration();
                seekBar.setMax(durationMs);

                int pos = audioService.getPosition();
                // A position of 0 or less resets the bar and shows "0:00", so a value left from an
                // earlier track is not shown.
                if (pos > 0)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                durationMs = audioService.getDuration();
                if (durationMs > 0)
                {
                    setTotalTimeText(TimeFormatter.formatMillis(durationMs));
                }
                else
                    setTotalTimeText("0:00");

                // Reposting through the bar's own handler keeps the loop on the UI thread.
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
            else
            {
                // Not playing this track, so the saved progress is shown. Without a cache service
                // or an item, the bar goes to 0 and the time text is left as it was.
                AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
                if (audioCacheService != null && item != null)
                {
                    /* Configure the seekbar progress, it might be stored in the cache */
                    int progress = audioCacheService.getProgress(item.getUri());
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // A fresh listener is attached on every refresh. It reacts only to user moves, not to
            // the setProgress calls made above.
            final SeekBar.OnSeekBarChangeListener listener = new SeekBarListener(this);
            seekBar.setOnSeekBarChangeListener(listener);

            // Pause is shown only if the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && isRightTrack);
        }
    }

    /**
     * Resets the bar and the current time text to the start, looking up the bar first if needed.
     */
    final void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the view on first use and after onStop cleared the field. It stays null if the
     * layout has no seek bar.
     */
    final SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Safe to call when the timer is idle. It is also called from onDestroy so that ticks stop
     * with the activity.
     */
    final void stopProgressTimer()
    {
        if (progressTimer != null)
            progressTimer.stop();
    }

    /**
     * Starts only once currentTimeText has been found by setCurrentTimeText; before that the call
     * does nothing. The text is made visible together with the timer.
     */
    final void startProgressTimer()
    {
        if (progressTimer != null && currentTimeText != null)
        {
            progressTimer.start();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The go-to-track item is shown when the service plays this playlist, a track is shown, and
     * the playlist's current index differs from the shown track. The menu is redrawn only when
     * visibility changes.
     */
    final void updateGotoTrackItem()
    {
        boolean changed = false;

        if (gotoTrackItem != null)
        {
            boolean oldValue = gotoTrackItem.isVisible();
            boolean newValue = audioService != null && currentTrack != -1 &&
                    isPlayingCurrentPlaylist() &&
                    (playlist != null && playlist.getCurrentIndex() != currentTrack);

            if (oldValue != newValue)
            {
                gotoTrackItem.setVisible(newValue);
                changed = true;
            }
        }

        if (changed)
            invalidateOptionsMenu();
    }

    /**
     * Makes trackIndex the shown track and fills every text from its item. It then restores the
     * seek bar, updates the menus, and mirrors the service's state. It does nothing without a
     * playlist or an item at that index, so currentTrack stays as it was.
     */
    private void loadTrack(int trackIndex)
    {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        currentTrack = trackIndex;

        String title = item.getTitle();
        String desc = item.getDescription();
        String date = "";
        // A date that DateParser can read is shown relative to now, with minute resolution and
        // abbreviated units. One it cannot read is shown exactly as given.
        if (item.getDate() != null && item.getDate().length() > 0)
        {
            Date d = DateParser.parse(item.getDate());
            Date currentDate = new Date();

            if (d != null)
            {
                CharSequence dateSeq = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = dateSeq.toString();
            }
            else
            {
                /* Parsing failed, just display the date as-is in the podcast feed */
                date = item.getDate();
            }
        }

        final TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);

        final TextView trackText = (TextView)findViewById(R.id.track_text);
        if (currentTrack != -1 && playlist != null)
        {
            // The index is zero-based, so the first of 30 tracks shows with the arguments 1 and
            // 30.
            String text = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
            if (trackText != null)
            {
                trackText.setText(text);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        if (trackText != null)
            trackText.setVisibility(View.GONE);

        final TextView dateView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateView != null)
            {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else
        if (dateView != null)
            dateView.setVisibility(View.GONE);

        final TextView descView = (TextView)findViewById(R.id.description_text);
        // A null description shows the no_description string. An empty one is shown as it is.
        if (descView != null && desc != null)
            descView.setText(desc);
        else if (descView != null)
            descView.setText(getString(R.string.no_description));

        final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        final View artistLine = findViewById(R.id.artist_line);
        final TextView artistText = (TextView)findViewById(R.id.artist_text);

        if ("".length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }


        // The status is taken from the cache before the seek bar is set up, so it is already
        // correct if the service branch below changes nothing.
        refreshStatus(item.getUri());

        // The item duration is read as seconds. For example, 120 shows a total formatted from 120
        // seconds and sets the bar maximum to 120000, the unit of formatMillis positions.
        if (item.getDuration() > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));

            if (getSeekBar() != null)
                seekBar.setMax(item.getDuration() * 1000);
        }
        /* Configure the seekbar progress, it might be stored in the cache */
        restoreProgress(item.getUri());

        updateGotoTrackItem();

        updateDownloadItems();

        // Mirrors AudioServiceReceiver's state handling, so a screen that opens or changes track
        // shows the service's current state without waiting for a broadcast.
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            PlayerState state = audioService.getPlayerState();
            if (state == PlayerState.Playing)
            {
                refreshPlaybackProgress();
                startProgressTimer();
                updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
            }
            else if (state == PlayerState.Paused)
            {
                stopProgressTimer();
                updateStatusText(CacheStatus.PAUSED);
            }
            else if (state == PlayerState.Stopped)
            {
                resetSeekBar();
                stopProgressTimer();
                updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
            }
            else if (state == PlayerState.Preparing)
            {
                startProgressTimer();    // To update the current time text view

                if (playlist != null)
                {
                    AudioItem current = playlist.getItem(currentTrack);

                    if (current != null && current.isRemote() && (audioCacheService == null || !audioCacheService.hasFile(current.getUri())))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }


        String trackName = "Podcast (" + UiHelper.getThemeName(this, titleId) + ")";
    }

    public void onBackPressed()
    {
        // Lets the hooks see the back press before the activity finishes.
        ActivityHooks.onActivityBackPressed(this);
        finish();
    }

    /**
     * Handles the context menu ids added in onCreateContextMenu: 15 play in the preferred mode, 14
     * stream, 16 pause, 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel, 19
     * delete. Other ids go to the superclass.
     */
    public boolean onContextItemSelected(android.view.MenuItem menuitem)
    {
        boolean handled = true;

        switch (menuitem.getItemId())
        {
            case 15:
                startPlayback(playMode);
                break;

            case 14:
                startPlayback(PlayMode.STREAM);
                break;

            case 16:
                if (isCurrentTrackPlaying())
                    pausePlayback();
                break;

            case 17:
                // Stop is sent only while the service holds this playlist. The service receives it
                // through an intent, not through a bound call.
                if (isPlayingCurrentPlaylist())
                    startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                break;

            case 18:
                if (isPlayingCurrentPlaylist())
                {
                    // The service seeks to the start, and the playlist's current item gets a
                    // stored progress of 0. The bar is reset only if that item is the shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                            audioCacheService.setProgress(item.getUri(), 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case 11:
                // With a bound service the download starts directly. Otherwise a DOWNLOAD intent
                // starts the cache service with AUTOPLAY true, and the later DOWNLOADED broadcast
                // then plays the file.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false, true);
                else
                {
                    Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;

            case 12:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false, false);
                else
                {
                    Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case 13:
                // Cancel works only through a bound service; there is no intent fallback.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                break;

            case 19:
                if (audioCacheService != null)
                    audioCacheService.deleteItem(getCurrentUri());
                else
                {
                    Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;

            default:
                handled = super.onContextItemSelected(menuitem);
                break;
        }
        return handled;

    }

    /**
     * Builds the screen: layout, status colour, button listeners and context menus, action bar
     * title, background, and volume stream. Loading a track here needs a playlist; onStart loads
     * one and shows the track again in any case.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast12522);

        final TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null)
        {
            final String color = "#bebebe";
            try
            {
                // ColorParser may reject the string, and the view then keeps its layout colour.
                statusView.setTextColor(ColorParser.parseColor(color));
            }
            catch (IllegalArgumentException e)
            {
                // Ignore, use default.
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // The play and pause buttons and the button container all open the same context menu,
            // so a long press on any of them offers the full set of actions.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // The theme id is looked up only once per instance. A negative result selects the app name
        // as the action bar title.
        if (titleId == -1)
            titleId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12522");

        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            UiHelper.setupActionBar(bar, true, themeHelper.getIconId(this, "list"));
            if (titleId >= 0)
                UiHelper.setActionBarTitle(bar, UiHelper.getThemeName(this, titleId));
            else
                UiHelper.setActionBarTitle(bar, getString(R.string.app_name));
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12522_background_image);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null)
        {
            // The frosting colour is a fixed ARGB value drawn over the background image.
            int color = 0x7f333333;
            frostingView.setBackgroundColor(color);
        }

        if (savedInstanceState != null)
        {
            // Restores the index that onSaveInstanceState stored under "Track".
            currentTrack = savedInstanceState.getInt("Track");

            if (playlist != null && currentTrack != -1)
                    loadTrack(currentTrack);
        }

        // Load the audio track given by the intent
        if (playlist != null && currentTrack == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12522_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        ActivityHooks.onActivityCreated(this);

        // Makes the volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the menu anew on each long press, and only while the cache service and a playlist are
     * present. An uncached remote item gets download, cancel, stream, pause and stop entries. A
     * local or cached item gets play, pause and stop entries. Rewind and delete are added in both
     * cases.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null)
            {
                AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;

                if (item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentUri()))
                {
                    // downloadsEnabled is a static switch. Both download entries also need a
                    // status that allows a download.
                    if (downloadsEnabled && isDownloadable(getCurrentUri()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }


                    if (isQueuedOrDownloading(getCurrentUri()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);


                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused. Without a cache service it is not offered.
                    boolean canStream = false;

                    String uri = getCurrentUri();
                    if (audioCacheService != null)
                    {
                        CacheStatus status = audioCacheService.getStatus(uri);
                        canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                    }

                    if (canStream)
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);


                    // isCurrentTrackPlaying is true only with a bound service, so audioService is
                    // non-null by the time isPlaying runs.
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);

                        if (isCurrentTrackPlaying() && audioService.isPlaying())
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                    else if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind is offered only when the bar is past the start. The seekBar field is null
                // until a lookup fills it, and in that case no rewind is offered.
                if (seekBar != null)
                {
                    if (seekBar.getProgress() > 0)
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever a cached copy exists, for local and remote items
                // alike.
                if (audioCacheService.hasFile(getCurrentUri()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Dialog id 0 is the about dialog. Any other id goes to the superclass.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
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

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);


        // The items are kept in fields so that updateDownloadItems, updateGotoTrackItem and
        // onPrepareOptionsMenu can toggle them later. Each may be null if the menu resource lacks
        // it.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);


        // With sharing on, the share provider gets a plain-text intent built from the current
        // item. With sharing off, the share item is removed.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");

                    String currentItem = "";

                    String appName = getTitle().toString();

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(currentTrack);
                        if (item != null)
                        {
                            currentItem = item.getTitle();

                            boolean haveItemAuthor = item.getArtist() != null && item.getArtist().length() > 0;
                            boolean haveAlbum = item.getAlbum() != null && item.getAlbum().length() > 0;
                            boolean haveDate = item.getDate() != null && item.getDate().length() > 0;

                            // Builds the suffix in brackets from whichever of artist, album and
                            // date exist, separated by commas. For example, title T, artist A and
                            // album B give "T (A, B) " followed by the URI. A date that cannot be
                            // parsed is left out.
                            if (haveItemAuthor || haveAlbum || haveDate)
                            {
                                currentItem += " (";

                                if (haveItemAuthor)
                                {
                                    currentItem += item.getArtist();
                                    if (haveAlbum)
                                        currentItem += ", " + item.getAlbum();
                                    if (haveDate)
                                    {
                                        Date d = DateParser.parse(item.getDate());
                                        if (d != null)
                                            currentItem += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                else
                                if (haveAlbum)
                                {
                                    currentItem += item.getAlbum();
                                    if (haveDate)
                                    {
                                        Date d = DateParser.parse(item.getDate());
                                        if (d != null)
                                            currentItem += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                else
                                if (haveDate)
                                {
                                    Date d = DateParser.parse(item.getDate());
                                    if (d != null)
                                        currentItem += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }

                                currentItem += ")";
                            }


                            currentItem += " ";

                            currentItem += item.getUri();
                        }
                    }
                    else
                        currentItem = appName;

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentItem));
                    provider.setShareIntent(shareIntent);
                }
            }
        }
        else
            menu.removeItem(R.id.share);


        // The common items are added after this screen's own items, and the superclass result
        // decides whether the menu is shown.
        UiHelper.addCommonMenuItems(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy()
    {
        ActivityHooks.onActivityDestroyed(this);
        // The timer is stopped before the activity goes away so that no further ticks run.
        stopProgressTimer();
        super.onDestroy();

        if (backgroundImage != null)
        {
            // The image and background drawables are released with the activity, and the field is
            // cleared.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    protected void onNewIntent(Intent newIntent)
    {
        if (newIntent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see this intent's
            // TRACK_INDEX.
            setIntent(newIntent);

            // The playlist is replaced only when the manager has one. An index of -1 keeps the
            // shown track.
            Playlist newPlaylist = Podcast12522_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * Handles the options menu items. Stop and rewind act only while the service holds this
     * playlist. Download, cancel and delete fall back to intents, except cancel, when no cache
     * service is bound. Unknown items go to the shared helper and then to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (isPlayingCurrentPlaylist())
                    startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false, false);
                else
                {
                    Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                break;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // The playlist's current index is the track the service moves through. -1
                    // means none, and that is reported with a toast.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.rewind:
                if (isPlayingCurrentPlaylist())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.getUri(), 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteItem(getCurrentUri());
                else
                {
                    Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;

            default:
                // Reported as unhandled only if neither the shared helper nor the superclass took
                // the item.
                if (!UiHelper.handleCommonMenuItem(this, item) &&
                    !super.onOptionsItemSelected(item))
                    handled = false;
                break;
        }

        return handled;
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
     * Runs each time the menu is shown or invalidated, so visibility is recomputed from scratch
     * here, including the downloadsEnabled switch. Cancel shows for QUEUED as well as DOWNLOADING.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean enabled;


        if (gotoTrackItem != null)
        {
            enabled = playlist != null && audioService != null;
            if (enabled)
            {
                // The item is shown only when the service holds this playlist and its current
                // index is set and differs from the shown track.
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                int trackIndex = playlist.getCurrentIndex();
                enabled = isPlayingCurrentPlaylist && trackIndex != -1 &&
                                trackIndex != currentTrack;
            }
            else
                enabled = false;

            gotoTrackItem.setVisible(enabled);
        }


        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            final String currentUri = getCurrentUri();

            AudioItem item = playlist.getItem(currentTrack);
            boolean online = item != null && item.isRemote() && !audioCacheService.hasFile(currentUri);

            if (downloadItem != null)
                downloadItem.setVisible(online && isDownloadable(currentUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(online && isQueuedOrDownloading(currentUri));
            if (deleteItem != null)
            {
                enabled = audioCacheService.hasFile(getCurrentUri());
                deleteItem.setVisible(enabled);
            }
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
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

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Stored so that onCreate can bring back the shown track after the activity is recreated.
        bundle.putInt("Track", currentTrack);
    }

    /**
     * Gets the playlist, shows the right track, reads the play mode, binds both services,
     * registers the three receivers, and fills the seek bar. Every binding and receiver here is
     * undone in onStop.
     */
    protected void onStart()
    {
        super.onStart();

        ActivityHooks.onActivityStarted(this);

        if (playlist == null)
        {
            playlist = Podcast12522_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast12522_PlaylistManager.getCurrentPlaylist();
        }


        if (playlist != null)
        {
            // A track kept from before, for example after a stop and restart, wins over the
            // intent's TRACK_INDEX.
            if (currentTrack != -1)
                loadTrack(currentTrack);

            // Load the audio track given by the intent
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }
        // The preferred mode is read on every start, so a change made on the preferences screen
        // applies when this screen comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag blocks a second bindService while the first connection is still
        // pending. onServiceConnected clears it.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;

            Intent i = new Intent("com.lanrera.murottal30juz.audio.action.START", null, getApplicationContext(), AudioService.class);
            // This is the same player type that AudioServiceReceiver filters on.
            i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent i = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if none is registered yet, so onStart after
        // onStop registers exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter);
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }


        // Called once here for the case where the service is already bound. Otherwise
        // onServiceConnected does it when the binding completes.
        refreshPlaybackProgress();
    }

    /**
     * Saves the cache, releases the bindings and receivers in turn, and drops view references that
     * onStart or a lookup fills again.
     */
    protected void onStop()
    {
        super.onStop();

        // The cache is saved under the same file name that the LOADED branch of
        // AudioCacheServiceReceiver checks for.
        if (audioCacheService != null)
            audioCacheService.startSave("Podcast12522_cache.dat");
        else
        {
            Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12522_cache.dat");
            startService(intent);
        }

        // Unbinding also while a bind is pending cancels that bind, so no connection arrives after
        // the screen has stopped.
        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Unregistered in onStop so that no broadcast updates a screen that is not visible.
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

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared view references are looked up again on their next use.
        statusText = null;

        seekBar = null;


        ActivityHooks.onActivityStopped(this);
    }

    /**
     * -1 until onCreate looks up the theme id. A negative result then selects the app name as the
     * title.
     */
    int titleId;
    /**
     * Index of the shown track in playlist. -1 means none is shown.
     */
    int currentTrack;
    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu before any download entry
     * is offered.
     */
    private static boolean downloadsEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Shared with the service through setPlaylist and compared with isSamePlaylist. It is taken
     * from Podcast12522_PlaylistManager.
     */
    Playlist playlist;
    AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. While it is true,
     * audioService is normally non-null.
     */
    boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Mode for plain play taps. STREAM plays uncached files from the network, and other modes
     * download them first.
     */
    PlayMode playMode;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created with the activity on the UI thread, so the delayed status refresh after a delete
     * runs there.
     */
    final Handler handler = new Handler();
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private ImageView backgroundImage;
    /**
     * Drives TimerCallback while the track plays. It is started and stopped from the state
     * handling.
     */
    private ProgressTimer progressTimer;
    boolean cacheFlag;
    ProgressBar downloadProgress;
    SeekBar seekBar;
    /**
     * Posted by refreshPlaybackProgress every second while playing, which keeps that loop going.
     */
    Runnable positionUpdater;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * References into the options menu, set by onCreateOptionsMenu. They are null before the menu
     * is first created.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private static ThemeHelper themeHelper = new ThemeHelper();

    /** The progress timer's tick: updates the current time text while this track plays. */
    static final class TimerCallback implements Runnable
    {
        /**
         * Holds the activity so the tick can reach the service and the time text.
         */
        private final Podcast12522_Episode episode;

        TimerCallback(Podcast12522_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void run()
        {
            // isCurrentTrackPlaying guarantees a bound service, so the isPlaying and getPosition
            // calls never see a null audioService.
            if (episode.isCurrentTrackPlaying() && episode.audioService.isPlaying())
                episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
        }
    }

    /** Posted every second while the track plays, to move the seek bar and time along. */
    static final class PositionUpdater implements Runnable
    {
        private final Podcast12522_Episode episode;

        PositionUpdater(Podcast12522_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void run()
        {
            // refreshPlaybackProgress posts this runnable again while the service plays, so each
            // run schedules the next.
            episode.refreshPlaybackProgress();
        }
    }

    /**
     * A move of the seek bar by the user: the playing track seeks there, and the position is kept
     * as the track's saved progress, where a later play starts.
     */
    static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        private final Podcast12522_Episode episode;

        SeekBarListener(Podcast12522_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // setProgress calls from refreshPlaybackProgress also reach this method with fromUser
            // false. Ignoring them keeps the service from being seeked to the position it just
            // reported.
            if (fromUser)
            {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                // The seek goes to the service only when this track is the one playing. Otherwise
                // the position is only stored, and the next play starts there via SEEK_TO.
                if (episode.isCurrentTrackPlaying())
                    episode.audioService.seekTo(progress);
                if (episode.audioCacheService != null)
                    episode.audioCacheService.setProgress(episode.getCurrentUri(), progress);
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
