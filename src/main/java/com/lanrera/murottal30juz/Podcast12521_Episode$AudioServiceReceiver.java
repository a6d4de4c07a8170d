/*
 * Mirrors the audio player's broadcasts onto the episode screen. STATE_CHANGED drives the
 * play/pause buttons, the progress timer and the status label. It does so only when the event
 * comes from player type 2 and names the playlist's current item while that item is the shown
 * track; any other state event resets the screen to a stopped look. POSITION_CHANGED moves the
 * seek bar and stores the position as the track's saved progress. TRACK_CHANGED makes the screen
 * follow the player to another track, and ERROR shows the error label while the service is bound.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12521_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose buttons, seek bar, status text and cached progress this receiver updates.
     * Its audioService and audioCache fields may be null, and each branch checks them before use.
     */
    final Podcast12521_Episode episode;

    public Podcast12521_Episode$AudioServiceReceiver(Podcast12521_Episode episode)
    {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String                  action = intent.getAction();

        if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
        {
            String                  statusString;
            PlayerState             playerState;
            int                     playerType;
            AudioItem               currentItem;

            statusString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
            playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
            currentItem = (AudioItem) intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");

            // All four tests must pass. Player type 2 is the value this screen puts in its own
            // START and PLAY intents. The index and item checks confirm that the event concerns
            // the track on screen. For example, when the player has moved to index 4 while the
            // screen shows index 2, getCurrentIndex() differs from currentTrack and the else
            // branch runs.
            if (playerType == 2 && this.episode.playlist != null &&
                currentItem != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack &&
                AudioItem.isSame(currentItem, this.episode.playlist.getCurrentItem()))
            {
                // The STATE extra must be the exact name of a PlayerState constant; valueOf throws
                // for any other string, including a missing extra.
                playerState = PlayerState.valueOf(statusString);
                this.episode.updatePlayPauseButtons(playerState == PlayerState.Playing);

                if (playerState == PlayerState.Playing)
                {
                    this.episode.refreshSeekBar();
                    this.episode.startProgressTimer();
                    // resolveCacheStatus lets a stored cache status such as DOWNLOADED or
                    // STREAMING take precedence, and PLAYING is shown only when the cache has
                    // none.
                    this.episode.showStatus(this.episode.resolveCacheStatus(this.episode.getCurrentUrl(), CacheStatus.PLAYING));
                }
                else if (playerState == PlayerState.Paused)
                {
                    this.episode.stopProgressTimer();
                    this.episode.showStatus(CacheStatus.PAUSED);
                }
                else if (playerState == PlayerState.Stopped)
                {
                    this.episode.resetProgress();
                    this.episode.startProgressTimer();
                    this.episode.showStatus(this.episode.resolveCacheStatus(this.episode.getCurrentUrl(), CacheStatus.STOPPED));
                }
                else if (playerState == PlayerState.Preparing)
                {
                    this.episode.startProgressTimer();

                    if (this.episode.playlist != null)
                    {
                        AudioItem           trackItem;

                        trackItem = this.episode.playlist.getItem(this.episode.currentTrack);

                        // The buffering text appears only for a remote item whose file is not in
                        // the cache, or when no cache service is bound to answer.
                        if (trackItem != null && trackItem.isRemote())
                        {
                            if (this.episode.audioCache == null || !this.episode.audioCache.hasFile(trackItem.getUri()))
                            {
                                this.episode.setStatusText(this.episode.getString(R.string.buffering));
                            }
                        }
                    }
                }

                // The player is now on the shown track, so updateGotoTrackItem hides the
                // go-to-current-track menu item again.
                if (playerState == PlayerState.Playing)
                {
                    this.episode.updateGotoTrackItem();
                }
            }
            else
            {
                // An event about another player or track leaves the shown track looking stopped:
                // the bar is at 0 and the play button is visible. The timer is still started, but
                // TickerCallback moves the bar only once the shown track is the one playing.
                this.episode.resetProgress();
                this.episode.updatePlayPauseButtons(false);
                this.episode.startProgressTimer();
            }
        }
        else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
        {
            String          name;

            name = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");

            // isCurrentFile rejects a null or empty name, so a POSITION_CHANGED without a FILE
            // extra is ignored.
            if (this.episode.isCurrentFile(name))
            {
                int         position;

                // The position is in milliseconds, the same unit as the seek bar's range, which
                // showTrack sets to the duration times 1000.
                position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);

                if (this.episode.getSeekBar() != null)
                {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }

                if (this.episode.audioCache != null)
                {
                    // The position is kept as saved progress, so refreshSeekBar and a later play
                    // start from here even after the player has been stopped.
                    this.episode.audioCache.setProgress(name, position);
                }
            }
        }
        else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // Nothing to update.
        }
        else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action))
        {
            int         newTrack = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);

            // A different index makes the screen redraw for the player's new track; an equal index
            // needs no redraw.
            if (newTrack != this.episode.currentTrack)
            {
                this.episode.showTrack(newTrack);
            }
        }
        else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
        {
            // The error label is shown only while the audio service is bound.
            if (this.episode.audioService != null)
            {
                this.episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
}
