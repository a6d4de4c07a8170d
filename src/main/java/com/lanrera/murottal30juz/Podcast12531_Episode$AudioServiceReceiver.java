/*
 * Keeps one episode screen in step with the audio service by handling its player broadcasts. State
 * changes switch the play/pause controls, the progress timer and the status label. Position
 * changes move the seek bar and store the position in the cache service, and track changes load
 * the new track into the screen. A state change counts only when it comes from player type 2 and
 * the playlist's current item is the shown track; any other state change resets the seek bar,
 * shows the play control and stops the timer.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12531_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast12531_Episode episode;

    public Podcast12531_Episode$AudioServiceReceiver(Podcast12531_Episode episode)
    {
        this.episode = episode;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
        {
            String stateName = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
            int currentPlayerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
            // All four conditions must hold. For example, with the shown trackIndex 3 and the
            // playlist's current index 5, the else branch runs even though this playlist is
            // playing.
            if (currentPlayerType == 2
                    && episode.playlist != null && currentItem != null
                    && episode.playlist.getCurrentIndex() == episode.trackIndex
                    && AudioItem.isSame(currentItem, episode.playlist.getCurrentItem()))
            {
                // The STATE extra must name a PlayerState constant; Enum.valueOf throws on null or
                // unknown names.
                PlayerState currentState = PlayerState.valueOf(stateName);
                boolean playing = (currentState == PlayerState.Playing);
                episode.updateControls(playing);
                if (currentState == PlayerState.Playing)
                {
                    episode.updateProgressUi();
                    episode.startTimer();
                    // resolveStatus prefers the cache service's own status for the track, so a
                    // cached track keeps its cache label while playing; PLAYING shows only when
                    // the cache reports NONE.
                    episode.showStatus(
                            episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.PLAYING));
                }
                else if (currentState == PlayerState.Paused)
                {
                    episode.stopTimer();
                    episode.showStatus(CacheStatus.PAUSED);
                }
                else if (currentState == PlayerState.Stopped)
                {
                    episode.resetSeekBar();
                    episode.stopTimer();
                    episode.showStatus(
                            episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.STOPPED));
                }
                else if (currentState == PlayerState.Preparing)
                {
                    episode.startTimer();
                    if (episode.playlist != null)
                    {
                        AudioItem audioItem = episode.playlist.getItem(episode.trackIndex);
                        if (audioItem != null && audioItem.isRemote())
                        {
                            // The buffering label is shown only for remote items not already in
                            // the cache; a cached remote item needs none.
                            if (episode.cacheService == null || !episode.cacheService.hasFile(audioItem.getUri()))
                            {
                                episode.setStatusText(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }
                // The go-to-track menu item is brought up to date only when this track enters
                // Playing.
                if (PlayerState.valueOf(stateName) == PlayerState.Playing)
                {
                    episode.updateMenuItems();
                }
            }
            else
            {
                episode.resetSeekBar();
                episode.updateControls(false);
                episode.stopTimer();
            }
        }
        else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
        {
            String filepath = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
            // isCurrentTrack requires a non-empty FILE equal to the shown URL, so positions of
            // other tracks neither move the bar nor overwrite their saved progress here.
            if (filepath != null && episode.isCurrentTrack(filepath))
            {
                int seekPosition = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null)
                {
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                if (episode.cacheService != null)
                {
                    // The position also becomes the track's saved progress, which
                    // updateProgressFor and updateProgressUi later read back when the player is
                    // not on this track.
                    episode.cacheService.setProgress(filepath, seekPosition);
                }
            }
        }
        else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // not handled for podcasts
        }
        else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action))
        {
            int currentTrackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
            // A missing TRACK_INDEX extra reads as -1; loadTrack changes nothing unless the
            // playlist returns an item for the index.
            if (currentTrackIndex != episode.trackIndex)
            {
                episode.loadTrack(currentTrackIndex);
            }
        }
        else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
        {
            // The error label is shown only while an audio service is bound.
            if (episode.audioService != null)
            {
                episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
}
