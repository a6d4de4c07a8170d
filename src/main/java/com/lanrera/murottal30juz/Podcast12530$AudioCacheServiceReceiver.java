/*
 * Reacts to the cache service's broadcasts for the list screen it was built with, reading and
 * writing that screen's playlist, audioService and loadTask fields directly. A status change
 * redraws the rows. A finished or already-cached download of a playlist track can start playback.
 * Deleting a playlist track shows a toast. Loading this screen's cache file starts a
 * CacheLoadTask, and an error shows its message. The screen registers it in onStart and
 * unregisters it in onStop, so it fires only while the screen is started.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12530.CacheLoadTask;

public class Podcast12530$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The screen whose list, playlist and services each broadcast acts on.
	 */
	final Podcast12530 activity;

	public Podcast12530$AudioCacheServiceReceiver(final Podcast12530 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast12530 self = this.activity;

		final String action = intent.getAction();
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

			BaseAdapter adapter = (BaseAdapter) self.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

			// A uri outside this playlist gets -1 from indexOfUri, so its broadcast is ignored.
			if (fromUri != null && fromUri.length() > 0) {
				int trackIndex = -1;
				if (self.playlist != null) {
					trackIndex = self.playlist.indexOfUri(fromUri);
				}

				if (trackIndex != -1) {
					// AUTOPLAY is false when the extra is absent, so a plain download never starts
					// playback here.
					boolean autoPlay = intent.getBooleanExtra(
							"com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					if (autoPlay) {
						// With the service bound, it is first pointed at this playlist and reset.
						// The PLAY intent then starts it at trackIndex, and bindAudioService binds
						// it when no bind is held or pending.
						if (self.audioService != null) {
							self.audioService.setPlaylist(self.playlist);
							self.audioService.reset();
							self.audioService.setAutoStart(true);
						}
						Intent audioIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY",
								null, self, AudioService.class);
						audioIntent.putExtra(
								"com.lanrera.murottal30juz.extra.TRACK_INDEX",
								trackIndex);
						audioIntent
								.putExtra(
										"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
										2);

						self.startService(audioIntent);

						self.bindAudioService();
					}
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (self.playlist != null
						&& self.playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(self, R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			// Only the file name that AudioCacheConnection queues counts, so loads of other cache
			// files change nothing here.
			if (filename != null
					&& filename
							.equals("Podcast12530_cache.dat")) {
				// The task does its work in onPostExecute, which resumes a track-info lookup that
				// was pending when the screen was recreated.
				self.loadTask = new CacheLoadTask(self);

				if (self.loadTask != null) {
					self.loadTask.execute();
				}

				BaseAdapter adapter = (BaseAdapter) self.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			String msg = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
			// A null or empty message shows no toast.
			if (msg != null && msg.length() > 0) {
				Toast.makeText(self, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
