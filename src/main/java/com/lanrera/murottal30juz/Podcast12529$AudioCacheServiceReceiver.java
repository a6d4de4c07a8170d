/*
 * Turns the audio cache service's broadcasts into updates of the list screen it was built with.
 * Status changes, and the loading of the screen's own cache file, redraw the rows. A finished or
 * already cached download whose URI is in the playlist starts playback of that track when the
 * broadcast asked for autoplay. The deletion of a playlist track and a cache error are each
 * reported with a toast. The screen registers this receiver in onStart and unregisters it in
 * onStop, so it reacts only while the screen is started.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12529$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12529 podcast;

	public Podcast12529$AudioCacheServiceReceiver(Podcast12529 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override 
	public void onReceive(Context context, Intent intent) {
		final Podcast12529 activity = this.podcast;
		final String uri; String iconUri; int response;

		Podcast12529.isAlbumPlayback();
		final String action = intent.getAction();

		if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// The adapter stays null until updateListAdapter first runs, so the redraw is skipped
			// until then.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				// indexOfUri gives -1 for a URI that is not in this playlist, and a missing
				// playlist also counts as -1, so a download of a track outside the playlist starts
				// nothing.
				response = (activity.playlist != null)? activity.playlist.indexOfUri(uri):-1;
				if (response != -1 && intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false)) {
					// A bound service is handed this playlist first, so the PLAY intent's track
					// index refers to it. Without a bound service the intent is still sent, and
					// the bind that follows connects later.
					if (activity.audioService != null) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.reset();
						activity.audioService.setAutoStart(Podcast12529.isAlbumPlayback());
					}

					Intent serviceIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, activity, AudioService.class);

					serviceIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", response);
					// Player type 2 is the same value that the play button and bindAudioService
					// send.
					serviceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					activity.startService(serviceIntent);
					activity.bindAudioService();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && activity.playlist != null && activity.playlist.indexOfUri(uri) != -1)
				Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			iconUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			// Only the LOADED broadcast for this screen's own cache file is handled; that file is
			// queued when the cache service connects. Other files are ignored.
			if (iconUri != null && iconUri.equals("Podcast12529_cache.dat")) {
				Podcast12529.startCacheLoadTask(activity);
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if (!"com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)
				&& "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			iconUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
			if (iconUri != null && iconUri.length() > 0)
				Toast.makeText(activity, iconUri, Toast.LENGTH_LONG).show();
		}
	}
}
