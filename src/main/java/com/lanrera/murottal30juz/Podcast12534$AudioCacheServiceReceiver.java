/*
 * Handles the audio cache service's broadcasts for the list screen, which registers this receiver
 * in onStart and unregisters it in onStop. A status change or this screen's own cache file loading
 * redraws the rows. Deleting a file that belongs to a playlist track, and any non-empty error,
 * each show a toast. A finished or already-cached download flagged for autoplay starts that track
 * in the audio service. The screen's playlist, service and adapter fields are read anew on every
 * broadcast, and any of them may be null.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12534$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The owning screen. Each branch reads its fields when the broadcast arrives, so a service
	 * bound or a playlist loaded after registration is seen.
	 */
	final Podcast12534 activity;

	public Podcast12534$AudioCacheServiceReceiver(Podcast12534 owner) {
		activity = owner;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Order of tests: STATUS_CHANGE comes first. Every other action except DOWNLOADED and
		// ALREADY_IN_CACHE drops into the middle branch. Those two reach the final else, the only
		// place autoplay happens.
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE"
				.equals(action)) {
			// Update the adapter to change the row that matches the status
			// change.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if (!"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED"
				.equals(action)
				&& !"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE"
						.equals(action)) {
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String deletedFrom = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				// The toast appears only for a URI that is in the current playlist. A missing or
				// empty URI, or no playlist yet, shows nothing.
				if (deletedFrom != null && deletedFrom.length() > 0
						&& activity.playlist != null) {
					int deletedPos = activity.playlist.indexOfUri(deletedFrom);
					if (deletedPos != -1) {
						String fileDeleted = activity
								.getString(R.string.downloaded_file_deleted);
						Toast.makeText(activity, fileDeleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
				// Only this screen's cache file counts, and LOADED for any other file name is
				// ignored. The reload starts before the redraw, and its task's completion may
				// reopen a pending track-info lookup.
				if (filename != null
						&& filename.equals("Podcast12534_cache.dat")) {
					// Reload the cache data and refresh the list.
					activity.startCacheLoad();
					BaseAdapter adapter = (BaseAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED"
					.equals(action)
					&& "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR"
							.equals(action)) {
				// Show the error.
				String errorMessage = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// Because CANCELLED is excluded and ERROR is required, only ERROR gets here, and
				// CANCELLED matches no branch. A missing or empty message shows no toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(activity, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// Reached only for DOWNLOADED and ALREADY_IN_CACHE, so a file already cached autoplays
			// just as a fresh download does.
			String downloadedFrom = intent
					.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (downloadedFrom != null && downloadedFrom.length() > 0) {
				int pos;
				if (activity.playlist != null) {
					pos = activity.playlist.indexOfUri(downloadedFrom);
				} else {
					// With no playlist the position stays -1, which rules out autoplay below.
					pos = -1;
				}
				// If the item is in the playlist and set to autoPlay, play it
				// immediately.
				if (pos != -1
						&& intent.getBooleanExtra(
								"com.lanrera.murottal30juz.extra.AUTOPLAY",
								false)) {
					// A bound service is pointed at this playlist and reset before the PLAY intent
					// arrives, so the track index refers to this playlist. When the service is not
					// yet bound, the intent still starts it.
					if (activity.audioService != null) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.reset();
						activity.audioService.setAutoStart(true);
					}
					Intent audioIntent = new Intent(
							"com.lanrera.murottal30juz.audio.action.PLAY",
							null, activity, AudioService.class);
					audioIntent.putExtra(
							"com.lanrera.murottal30juz.extra.TRACK_INDEX", pos);
					// Player type 2 is the same value that startAudioService and the Play button
					// send.
					audioIntent.putExtra(
							"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					activity.startService(audioIntent);
					// Binds the service if no bind is held or in progress, so later broadcasts and
					// menus can reach it directly.
					activity.startAudioService();
				}
			}
		}
	}
}
