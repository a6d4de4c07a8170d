/*
 * Keeps the episode screen in step with the audio cache service's broadcasts. onReceive dispatches
 * on the intent action. LOADED is matched against the cache file name that the screen loads and
 * saves. Every other branch reads a file URI from an extra and acts only when it equals the
 * screen's getCurrentUrl(), so events about other tracks have no effect. The branches work through
 * the screen's package-private fields and methods: status text, the shared download progress bar,
 * the stored item status, and the menu items via updateDownloadItems. The DOWNLOADED path can also
 * start playback by sending a PLAY intent to AudioService.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12521_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen this receiver drives. Its audioCache, audioService and playlist fields stay null
     * until the matching service binds or the playlist is fetched, so each branch tests them
     * before use.
     */
    final Podcast12521_Episode episode;

    public Podcast12521_Episode$AudioCacheServiceReceiver(final Podcast12521_Episode episode)
    {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String                  action = intent.getAction();

        // The cache file named here is the one AudioCacheServiceConnection queues for loading and
        // onStop saves. Once it has loaded, updateDownloadItems can tell which tracks are already
        // cached.
        if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
        {
            String              fileName;

            fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");

            if (fileName != null && fileName.equals("Podcast12521_cache.dat"))
            {
                this.episode.updateDownloadItems();
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String              uri;

            // A download that has started only changes the menu items; the progress text and bar
            // are handled by FileDownloaderReceiver's PROGRESS branch.
            uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

            // The length check keeps an empty extra from ever equalling getCurrentUrl(), which
            // returns an empty string when no track is shown.
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUrl()))
            {
                this.episode.updateDownloadItems();
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String          fileName;

            // ALREADY_IN_CACHE takes the same path as a finished download. Asking to download a
            // track that is already cached therefore still hides the bar, refreshes the items and,
            // with AUTOPLAY, starts playing.
            fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

            if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUrl()))
            {
                // Hide the progress bar.
                if (this.episode.downloadProgress == null)
                {
                    // The bar is looked up on first use and kept in the screen's field.
                    // FileDownloaderReceiver uses the same field, so whichever receiver fires
                    // first performs the lookup.
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }

                if (this.episode.downloadProgress != null)
                {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateDownloadItems();

                // The intent fallback of the "Download and play" menu item sends AUTOPLAY as true,
                // and the plain "Download" item sends it as false.
                if (intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false))
                {
                    Intent          playIntent;

                    playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
                                            this.episode.getApplicationContext(),
                                            AudioService.class);

                    // The PLAYING label and the stored PLAYING status are set before the service
                    // is started. The screen and the cache then agree even before the player sends
                    // its first state change.
                    this.episode.showStatus(CacheStatus.PLAYING);

                    if (fileName != null && this.episode.audioCache != null && this.episode.playlist != null)
                    {
                        int         playerPosition;

                        // -1 means no player position is known for this track. Then only the status is stored,
                        // and any saved progress is kept.
                        if (this.episode.audioService != null && AudioItem.isSame(this.episode.audioService.getCurrentItem(), this.episode.playlist.getItem(this.episode.currentTrack)))
                        {
                            playerPosition = this.episode.audioService.getPosition();
                        }
                        else
                        {
                            playerPosition = -1;
                        }

                        if (playerPosition != -1)
                        {
                            this.episode.audioCache.setItemProgressStatus(fileName, playerPosition, CacheStatus.PLAYING);
                        }
                        else
                        {
                            this.episode.audioCache.setItemStatus(fileName, CacheStatus.PLAYING);
                        }
                    }

                    // These are the same TRACK_INDEX and PLAYER_TYPE extras that startPlayback
                    // sends. AudioServiceReceiver reacts to state changes only when the player
                    // type is 2, so the player started here keeps driving this screen's buttons.
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", this.episode.currentTrack);
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    // startAudioService also binds AudioService when it is not yet bound, so
                    // playback started from a finished download still leaves the screen with a
                    // service to query.
                    this.episode.startAudioService(playIntent);
                }
                else
                {
                    // Without AUTOPLAY the track is only marked DOWNLOADED. As in the branch
                    // above, the player's position is stored with it when the player is on this
                    // track; otherwise the saved progress is left as it was.
                    this.episode.showStatus(CacheStatus.DOWNLOADED);

                    if (fileName != null && this.episode.audioCache != null && this.episode.playlist != null)
                    {
                        int         playerPosition;

                        if (this.episode.audioService != null && AudioItem.isSame(this.episode.audioService.getCurrentItem(), this.episode.playlist.getItem(this.episode.currentTrack)))
                        {
                            playerPosition = this.episode.audioService.getPosition();
                        }
                        else
                        {
                            playerPosition = -1;
                        }

                        if (playerPosition != -1)
                        {
                            this.episode.audioCache.setItemProgressStatus(fileName, playerPosition, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            this.episode.audioCache.setItemStatus(fileName, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
        {
            String                  filename;

            filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

            if (filename != null && filename.length() > 0 && filename.equals(this.episode.getCurrentUrl()))
            {
                // A delete first shows the "deleted" text, and DeletedStatusReset later replaces
                // it with whatever status the cache reports.
                this.episode.setStatusText(context.getString(R.string.status_deleted));

                if (this.episode.handler != null)
                {
                    // postDelayed takes milliseconds, so the label stays for 4.5 seconds before it
                    // is reset.
                    this.episode.handler.postDelayed(new DeletedStatusReset(this), 4500);
                }

                Toast.makeText(this.episode,
                    context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                this.episode.updateDownloadItems();
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String                  fileName;

            fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

            if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUrl()))
            {
                // Only the label changes here; the progress bar is hidden by
                // FileDownloaderReceiver when the downloader reports its own CANCELLED broadcast.
                this.episode.showStatus(CacheStatus.CANCELLED);
                this.episode.updateDownloadItems();
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
        {
            String                  fileName;

            fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

            // When the ERROR_MESSAGE extra is non-empty it is shown inside the error_message
            // string; when it is missing or empty, the generic ERROR label is shown instead.
            if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUrl()))
            {
                String          error;

                error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0)
                {
                    this.episode.setStatusText(context.getString(R.string.error_message, error));
                }
                else
                {
                    this.episode.showStatus(CacheStatus.ERROR);
                }

                this.episode.updateDownloadItems();
            }
        }
        else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            String              file;

            file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");

            // STATUS_CHANGE carries its file in the FILE extra instead of FROM_URI, and it is
            // applied only to the shown track.
            if (file != null && file.length() > 0 && file.equals(this.episode.getCurrentUrl()))
            {
                String              statusName;

                statusName = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");

                if (statusName != null)
                {
                    // The STATUS extra must be the exact name of a CacheStatus constant, because
                    // Enum.valueOf throws IllegalArgumentException for any other name.
                    CacheStatus             status = CacheStatus.valueOf(statusName);

                    this.episode.showStatus(status);
                    this.episode.updateDownloadItems();
                }
            }
        }
    }

    /** Replaces the "deleted" label with the track's cache status. */
    static final class DeletedStatusReset implements Runnable
    {
        private final Podcast12521_Episode$AudioCacheServiceReceiver receiver;

        DeletedStatusReset(Podcast12521_Episode$AudioCacheServiceReceiver receiver)
        {
            this.receiver = receiver;
        }

        @Override
        public void run()
        {
            // The URL is read when the task runs, not when it was posted. If the user moves to
            // another track within the 4.5 seconds, that track's status replaces the label.
            receiver.episode.updateCacheStatus(receiver.episode.getCurrentUrl());
        }
    }
}
