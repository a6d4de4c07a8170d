/*
 * Turns the audio cache service's broadcasts into changes on the podcast list screen it was built
 * with. Status changes and the load of this screen's cache file redraw the rows. A finished or
 * already cached download of a track in the screen's playlist can start that track playing.
 * Deleting such a track, or an error that carries a message, shows a toast. Each branch reads the
 * screen's playlist, audioService and list adapter fields directly and checks them for null before
 * use.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12517$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose list, playlist and services these broadcasts update; set once in the
     * constructor and read on every broadcast.
     */
    final Podcast12517 podcast;

    public Podcast12517$AudioCacheServiceReceiver(Podcast12517 podcast12517) {
        super();
        this.podcast = podcast12517;
    }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status of some item has changed
                BaseAdapter baseAdapter = (BaseAdapter) podcast.getListAdapter();
                // The adapter stays null until populateList first sets one, so a broadcast that
                // arrives earlier redraws nothing.
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }

            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE both carry the source URI, and both are handled
                // the same way; an absent or empty URI ends the branch with nothing done.
                String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    int foundAt = -1;

                    if (podcast.playlist != null) {
                        // indexOfUri gives the track's position in this screen's playlist, or -1
                        // when no track has that URI; without a playlist foundAt stays -1, so
                        // nothing plays.
                        foundAt = podcast.playlist.indexOfUri(fromUri);
                    }

                    if (foundAt != -1) {
                        // Only a request sent with AUTOPLAY true starts playback here, as the
                        // screen's download-and-play entry sends when the cache service is not
                        // bound; with false, or no extra, the completed download is left as it is.
                        boolean autoplay =
                            intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);

                        if (autoplay) {
                            // When the service is bound it is given this playlist and reset, with
                            // auto-start on, before the PLAY intent, so the index sent below is
                            // read against the same list it was found in.
                            if (podcast.audioService != null) {
                                podcast.audioService.setPlaylist(podcast.playlist);
                                podcast.audioService.reset();
                                podcast.audioService.setAutoStart(true);
                            }

                            // The PLAY intent is sent even when no service is bound, because
                            // startService creates the service when needed; bindAudioService then
                            // binds unless a connection already exists or a bind is pending.
                            Intent startIntent =
                                new Intent(
                                    "com.lanrera.murottal30juz.audio.action.PLAY",
                                    null,
                                    podcast,
                                    AudioService.class
                                );

                            startIntent.putExtra(
                                "com.lanrera.murottal30juz.extra.TRACK_INDEX",
                                foundAt
                            );

                            startIntent.putExtra(
                                "com.lanrera.murottal30juz.extra.PLAYER_TYPE",
                                2
                            );

                            podcast.startService(startIntent);
                            podcast.bindAudioService();
                        }
                    }
                }
            }

            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (podcast.playlist != null) {
                        // Deletions of URIs that are not in this playlist, and any deletion while
                        // there is no playlist, are ignored.
                        int foundAt = podcast.playlist.indexOfUri(fromUri);

                        if (foundAt != -1) {
                            // It's one of ours
                            Toast.makeText(
                                podcast,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
            }

            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
                
                // LOADED names the cache file that finished loading. Only this screen's own file,
                // the one AudioCacheConnection queues when the service binds, restarts the cache
                // load task and redraws the rows.
                if (filename != null) {
                    if (filename.equals("Podcast12517_cache.dat")) {
                        podcast.startCacheLoadTask();

                        BaseAdapter baseAdapter = (BaseAdapter) podcast.getListAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }

            else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

                // An error broadcast with no message text, or an empty one, shows nothing.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(
                        podcast,
                        errorMessage,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
        }

}
