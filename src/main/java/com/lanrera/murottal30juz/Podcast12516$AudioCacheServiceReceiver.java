/*
 * Routes audio-cache broadcasts to the owning playlist screen, reading and driving its playlist,
 * list adapter and audio service fields directly. Status changes, and the loading of this screen's
 * own cache file, redraw the rows. A finished or already-cached download that carries the autoplay
 * flag starts the audio service on that track and binds it. Deletions and errors show a toast, and
 * each URI-based branch does nothing when there is no playlist or the URI is not found in it.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Class that receives broadcasts from the AudioCacheService. These broadcasts indicate whether
 * audio files have been downloaded or failed to download.
 *
 */
public class Podcast12516$AudioCacheServiceReceiver extends BroadcastReceiver {
	// The activity
	final Podcast12516 activity;
	
	public Podcast12516$AudioCacheServiceReceiver(Podcast12516 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ( "com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
			// The adapter is null until the screen has built its list, so the redraw is skipped
			// then.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		} else if ( "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if ( (uri != null) && (uri.length() > 0) ) {
				// Stays -1 when the screen has no playlist, which skips the autoplay branch.
				int trackIndex = -1;
				if ( activity.playlist != null ) {
					trackIndex = activity.playlist.indexOfUri(uri);
				}
				
				if ( trackIndex != -1 ) {
					if ( intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false) ) {
						if ( activity.audioService != null ) {
							// The PLAY intent's track index counts positions in the screen's
							// playlist, so the service must hold that playlist first.
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.reset();
							activity.audioService.setAutoStart(true);
						}
						Intent play = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, activity, AudioService.class );
						play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
						// Same player type as the screen's own play and bind intents.
						play.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						activity.startService(play);
						// bindAudioService does nothing if a bind is already done or pending.
						activity.bindAudioService();
					}
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action) ) {
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if ( (uri != null) && (uri.length() > 0) ) {
				int listIndex = -1;
				if ( activity.playlist != null ) {
					listIndex = activity.playlist.indexOfUri(uri);
				}
				if ( listIndex != -1 ) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action) ) {
			String fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			// Other cache files' LOADED broadcasts are ignored.
			if ( (fileName != null) && (fileName.equals("Podcast12516_cache.dat")) ) {
				// startCacheLoader cancels a loader that is still running before starting a new
				// one.
				activity.startCacheLoader();
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}				
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action) ) {
			// Nothing to do when a download is cancelled.
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action) ) {
			String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
			if ( (message != null) && (message.length() > 0) ) {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
