/*
 * Reacts to the audio cache service's broadcasts for the Podcast12526 screen it holds, which
 * registers it in onStart and unregisters it in onStop. A status change, or a load of this
 * screen's cache file, redraws the list rows. A finished or already cached download of a track in
 * the current playlist can start playback through AudioService when the broadcast asks for
 * autoplay. A deleted track of this playlist gets a toast, as does a non-empty error message.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12526.CacheLoadTask;

public class Podcast12526$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12526 podcast;
	
	public Podcast12526$AudioCacheServiceReceiver(Podcast12526 podcast) {
	    this.podcast = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter listAdapter = (BaseAdapter)podcast.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				int trackIndex = -1;
				if (podcast.playlist != null) {
					trackIndex = podcast.playlist.indexOfUri(fromUri);
				}
				// Only URIs found in this screen's playlist count; with no playlist yet, or
				// indexOfUri returning -1, the broadcast is ignored here.
				if (trackIndex != -1) {
					boolean autoPlay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					if (autoPlay) {
						// The bound service is prepared only when already connected; the PLAY
						// intent below is started either way, and bindAudioService then binds only
						// if the screen is neither bound nor binding.
						if (podcast.audioService != null) {
							podcast.audioService.setPlaylist(podcast.playlist);
							podcast.audioService.reset();
							podcast.audioService.setAutoStart(true);
						}
						Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, podcast, AudioService.class);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						podcast.startService(playIntent);
						podcast.bindAudioService();
					}
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (podcast.playlist != null && podcast.playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			// Only the cache file queued by CacheServiceConnection starts a new CacheLoadTask; an
			// earlier task still held in the field is cancelled first and the field then holds the
			// new one.
			if (filename != null && filename.equals("Podcast12526_cache.dat")) {
				if (podcast.cacheTask != null) {
					podcast.cacheTask.cancel(true);
				}
				podcast.cacheTask = new CacheLoadTask(podcast);
				if (podcast.cacheTask != null) {
					podcast.cacheTask.execute();
				}
				
				BaseAdapter listAdapter = (BaseAdapter)podcast.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			String error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
			// An empty or missing message shows no toast.
			if (error != null && error.length() > 0) {
				Toast.makeText(podcast, error, Toast.LENGTH_LONG).show();
			}
		}
	}

}
