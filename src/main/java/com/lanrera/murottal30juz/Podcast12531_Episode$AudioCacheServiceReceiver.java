/*
 * Reacts to broadcasts from the audio cache service on behalf of one episode screen, updating its
 * status label, download progress bar and download menu. Except for the cache-file LOADED action,
 * every branch first checks that the broadcast's URI (or FILE extra) equals the screen's
 * getCurrentUrl(), so news about other tracks is dropped. When a download finishes for the shown
 * track, the handler writes the new status back into the cache service, together with the player
 * position when the audio service is on that same item. For an autoplay download it also starts
 * playback through the screen's startPlayback. The screen registers this receiver in onStart and
 * unregisters it in onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12531_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose views, services and track index every branch reads and updates; set once by
     * the constructor.
     */
    final Podcast12531_Episode episode;

    public Podcast12531_Episode$AudioCacheServiceReceiver(Podcast12531_Episode episode)
    {
        this.episode = episode;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // LOADED carries a file name instead of a URI. Only the load of this podcast's own cache
        // file matters: that is the name the screen passes to queueLoad and startSave, and once it
        // is loaded, cached statuses are known and the download menu can change.
        if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
            if (filename != null && filename.equals("Podcast12531_cache.dat"))
            {
                episode.updateDownloadMenu();
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                // getCurrentUrl() returns an empty string when no track is shown, but the length
                // check above already rules out empty URIs, so an empty extra never counts as a
                // match.
                if (fromUri.equals(episode.getCurrentUrl()))
                {
                    // DOWNLOADING only refreshes the menu, so the shown track's download entry can
                    // hide and its cancel entry appear; byte progress comes from
                    // FileDownloaderReceiver's PROGRESS branch.
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // the current episode's file is now in the cache
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                if (fromUri.equals(episode.getCurrentUrl()))
                {
                    // The progress bar is looked up lazily and kept in the screen's field; if the
                    // layout has no such view it stays null, and only the status and menu are
                    // updated.
                    if (episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateDownloadMenu();
                    // start playback if this was autoPlay
                    if (intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false))
                    {
                        // Playback is started for the screen's trackIndex with player type 2, the
                        // same value AudioServiceReceiver requires before it reacts to this
                        // screen's player states.
                        Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
                                episode.getApplicationContext(), com.lanrera.murottal30juz.AudioService.class);
                        CacheStatus status = CacheStatus.PLAYING;
                        episode.showStatus(status);
                        if (fromUri != null && episode.cacheService != null && episode.playlist != null)
                        {
                            // -1 stands for "no position", which also covers an unbound audio
                            // service or one on another track. In that case only the status is stored and any saved
                            // position is kept.
                            int seekPosition = -1;
                            if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.trackIndex)))
                            {
                                seekPosition = episode.audioService.getPosition();
                            }
                            // For example, a service on this same item at 42000 stores PLAYING
                            // with 42000 as the item's progress; a service on another item leaves
                            // seekPosition at -1, and only PLAYING is written.
                            if (seekPosition != -1)
                            {
                                episode.cacheService.setItemProgressStatus(fromUri, seekPosition, status);
                            }
                            else
                            {
                                episode.cacheService.setItemStatus(fromUri, status);
                            }
                        }
                        playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.trackIndex);
                        playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                        episode.startPlayback(playIntent);
                    }
                    else
                    {
                        // Without autoplay the track is only marked DOWNLOADED, and the position
                        // bookkeeping below repeats the autoplay branch so a running player's
                        // position is still recorded.
                        CacheStatus status = CacheStatus.DOWNLOADED;
                        episode.showStatus(status);
                        if (fromUri != null && episode.cacheService != null && episode.playlist != null)
                        {
                            int seekPosition = -1;
                            if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.trackIndex)))
                            {
                                seekPosition = episode.audioService.getPosition();
                            }
                            if (seekPosition != -1)
                            {
                                episode.cacheService.setItemProgressStatus(fromUri, seekPosition, status);
                            }
                            else
                            {
                                episode.cacheService.setItemStatus(fromUri, status);
                            }
                        }
                    }
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                if (fromUri.equals(episode.getCurrentUrl()))
                {
                    // The deleted label is temporary: StatusClearTask runs on the screen's handler
                    // after 4500 ms and replaces it with whatever status the cache service then
                    // reports.
                    episode.setStatusText(context.getString(R.string.status_deleted));
                    if (episode.handler != null)
                    {
                        episode.handler.postDelayed(new StatusClearTask(this), 4500);
                    }
                    // The toast and the menu refresh follow the label, so the deletion is still
                    // reported after the label has been replaced.
                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                if (fromUri.equals(episode.getCurrentUrl()))
                {
                    // Unlike FileDownloaderReceiver's CANCELLED branch, this one leaves the
                    // download progress bar as it is.
                    episode.showStatus(CacheStatus.CANCELLED);
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                if (fromUri.equals(episode.getCurrentUrl()))
                {
                    String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown inside the error_message
                    // format; an absent or empty one falls back to the generic ERROR status label.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        episode.showStatus(CacheStatus.ERROR);
                    }
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // STATUS_CHANGE names the track in its FILE extra rather than FROM_URI, but the value
            // is compared with the current URL in the same way.
            String filepath = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
            if (filepath != null && filepath.length() > 0)
            {
                if (filepath.equals(episode.getCurrentUrl()))
                {
                    String statusName = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
                    if (statusName != null)
                    {
                        // The STATUS extra must be the name of a CacheStatus constant;
                        // Enum.valueOf throws IllegalArgumentException for any other string.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        episode.showStatus(status);
                        episode.updateDownloadMenu();
                    }
                }
            }
        }
    }

    /** Replaces the "deleted" label with the shown track's cache status. */
    static final class StatusClearTask implements Runnable
    {
        private final Podcast12531_Episode$AudioCacheServiceReceiver receiver;

        StatusClearTask(Podcast12531_Episode$AudioCacheServiceReceiver receiver)
        {
            this.receiver = receiver;
        }

        @Override
        public void run()
        {
            // getCurrentUrl() is read when the task runs, not when it was posted, so if another
            // track was loaded during the 4.5 s delay, that track's status is shown.
            receiver.episode.refreshStatus(receiver.episode.getCurrentUrl());
        }
    }
}
