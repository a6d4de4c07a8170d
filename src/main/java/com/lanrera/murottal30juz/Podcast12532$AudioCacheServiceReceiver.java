/*
 * Reacts to the audio cache service's broadcasts on behalf of the Podcast12532 screen, reading and
 * writing that screen's fields directly. A status change or the loading of this screen's cache
 * file redraws the list. A finished or already-cached download of a track in the current playlist,
 * when the broadcast asks for autoplay, hands that playlist to the player, starts the track at its
 * index and binds the player. Deleting a playlist track and cache errors are shown as toasts. A
 * loaded cache file also starts a CacheFileLoadTask.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12532.CacheFileLoadTask;

/**
 * Listens for events from the {@link AudioCacheService}.
 *
 */
public class Podcast12532$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The screen that registers this receiver in onStart and unregisters it in onStop. Its
     * playlist, services, adapter and cache task are used here without copying.
     */
    final Podcast12532 activity;

    public Podcast12532$AudioCacheServiceReceiver( Podcast12532 _activity ) {
        activity = _activity;
    }

	@Override
    public void onReceive( Context context, Intent intent ) {

		String action = intent.getAction();

        // Calling notifyDataSetChanged only tells the adapter its data moved, which makes the list
        // redraw its rows. A null adapter, before the first playlist is shown, is skipped.
        if ( "com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
			BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
			if ( listAdapter != null ) {
				listAdapter.notifyDataSetChanged();
			}
		} else if ( "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals( action )
                || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
			String fileName = intent.getStringExtra(
					"com.lanrera.murottal30juz.extra.FROM_URI" );

			// A missing or empty URI is ignored. indexOfUri gives -1 when the file is not in this
			// playlist, and the index stays -1 when there is no playlist, so nothing plays either
			// way.
			if ( fileName != null && fileName.length() > 0 ) {
				int index = -1;
				if ( activity.playlist != null ) {
					index = activity.playlist.indexOfUri( fileName );
				}
				if ( index != -1 ) {

					boolean autoplay = intent.getBooleanExtra(
							"com.lanrera.murottal30juz.extra.AUTOPLAY", false );
					// The AUTOPLAY extra defaults to false, so a plain download stops here and
					// only a download-and-play request starts playback.
					if ( autoplay ) {
						if ( activity.audioService != null ) {

                            // The player is given this playlist and auto-start before the PLAY
                            // intent is sent, so the intent's index refers to this list. When the
                            // player is not yet bound, the intent is still sent and the bind
                            // follows below.
                            activity.audioService.setPlaylist( activity.playlist );
                            activity.audioService.reset();
                            activity.audioService.setAutoStart( true );
						}

                        Intent playIntent = new Intent( "com.lanrera.murottal30juz.audio.action.PLAY",
                                null,
                                activity,
                                AudioService.class );

						playIntent.putExtra( "com.lanrera.murottal30juz.extra.TRACK_INDEX", index );
						playIntent.putExtra( "com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2 );

						activity.startService( playIntent );

						// This binds only when no bind is held or pending, so repeated downloads
						// do not stack binds.
						activity.bindAudioService();
					}
				}
			}
		} else if ( "com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals( action ) ) {
			String fileName = intent.getStringExtra(
					"com.lanrera.murottal30juz.extra.FROM_URI" );

			if ( fileName != null && fileName.length() > 0 ) {
				boolean isInPlaylist = false;
				if ( activity.playlist != null && activity.playlist.indexOfUri( fileName ) != -1 ) {
					isInPlaylist = true;
				}

				if ( isInPlaylist ) {
					String message = activity.getString( R.string.downloaded_file_deleted );
					Toast.makeText( activity, message, Toast.LENGTH_LONG ).show();
				}
			}
		} else if ( "com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals( action ) ) {
			String cacheFileName = intent.getStringExtra(
					"com.lanrera.murottal30juz.extra.FILENAME" );

            // Only this screen's own cache file counts. LOADED broadcasts for other file names are
            // ignored.
            if ( cacheFileName != null && cacheFileName.equals( "Podcast12532_cache.dat" ) ) {

				// The field lets onStop cancel the task, and the task clears the field when it
				// finishes.
				activity.cacheLoadTask = new CacheFileLoadTask( activity );
				if ( activity.cacheLoadTask != null ) {
                    activity.cacheLoadTask.execute();
				}

				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if ( listAdapter != null ) {
					listAdapter.notifyDataSetChanged();
				}
            }
		} else if ( "com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals( action ) ) {

        } else if ( "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals( action ) ) {
            String errorMessage = intent.getStringExtra( "com.lanrera.murottal30juz.extra.ERROR_MESSAGE" );
            // Empty error text shows no toast.
            if ( errorMessage != null && errorMessage.length() > 0 ) {
                Toast.makeText( activity, errorMessage, Toast.LENGTH_LONG ).show();
            }
        }
    }
}
