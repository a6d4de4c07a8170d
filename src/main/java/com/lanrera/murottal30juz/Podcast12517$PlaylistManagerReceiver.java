/*
 * Reacts to the playlist manager service's broadcasts for the podcast list screen. A loaded or
 * expanded playlist is taken from Podcast12517_PlaylistManager's static current playlist. It is
 * given the screen's shuffle mode with repeat off, passed to the audio service, and shown. A
 * failed load falls back to expanding the playlist from resources, and the end of an expansion, or
 * an expansion error, hides the refresh progress. The service is reset with the new list only when
 * it held no list or held the screen's previous one.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12517$PlaylistManagerReceiver extends BroadcastReceiver {
final Podcast12517 podcast;

public Podcast12517$PlaylistManagerReceiver(Podcast12517 podcast12517) {
        super();
        this.podcast = podcast12517;
    }

@Override
public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before podcast.playlist is replaced, because it compares the service's
                // list with the screen's old one; a service that holds a different playlist keeps
                // it.
                boolean shouldPlay = false;

                if (podcast.audioService != null) {
                    Playlist currentPlaylist = podcast.audioService.getPlaylist();

                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(podcast.playlist)) {
                        shouldPlay = true;
                    }
                }

                // A newly delivered list starts with repeat OFF; the repeat controls call
                // setRepeatMode to change it later.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = podcast.getShuffleMode();

                // The manager's static slot is the hand-off point; a null there leaves the
                // screen's list, the service and the menu unchanged.
                Playlist newPlaylist =
                    Podcast12517_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    podcast.playlist = newPlaylist;

                    podcast.playlist.setRepeatMode(repeatMode);
                    podcast.playlist.setShuffleMode(shuffleMode);

                    // updateServicePlaylist carries the service's current track index and player
                    // state over to the new instance when it describes the same playlist.
                    podcast.updateServicePlaylist(podcast.playlist);

                    podcast.populateList(podcast.getListView());
                    // Only the loaded branch saves here; the expand request already carries
                    // SAVE_AFTER_EXPANDING, so an expanded list is not saved twice from this
                    // receiver.
                    podcast.savePlaylist();

                    if (shouldPlay) {
                        // shouldPlay can be true only when audioService was non-null at the check
                        // above.
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.reset();
                    }

                    // The options menu is rebuilt, so the visibility of goto_current_track and the
                    // share text follow the new list.
                    podcast.invalidateOptionsMenu();
                }
            }

            else if ("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so a list is built from the resource arrays; its
                // PLAYLIST_EXPANDED broadcast comes back to the branch below.
                podcast.expandPlaylist();
            }

            else if ("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = false;

                if (podcast.audioService != null) {
                    Playlist currentPlaylist = podcast.audioService.getPlaylist();

                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(podcast.playlist)) {
                        shouldPlay = true;
                    }
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = podcast.getShuffleMode();

                Playlist newPlaylist =
                    Podcast12517_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    podcast.playlist = newPlaylist;

                    podcast.playlist.setRepeatMode(repeatMode);
                    podcast.playlist.setShuffleMode(shuffleMode);

                    podcast.updateServicePlaylist(podcast.playlist);

                    podcast.populateList(podcast.getListView());

                    if (shouldPlay) {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.reset();
                    }

                    podcast.invalidateOptionsMenu();
                }

                // Runs even when the manager returned no playlist, so the spinner does not stay on
                // once an expansion has ended.
                podcast.hideRefreshProgress();
            }

            else if ("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }

            else if ("com.lanrera.murottal30juz.Podcast12517.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                    intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; of the statuses, only ERROR_EXPANDING has any
                    // effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            podcast.hideRefreshProgress();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }

}
