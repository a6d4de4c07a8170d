/*
 * Turns broadcasts from the audio cache service into updates of the episode screen it was built
 * with. Every action except LOADED carries a uri and is ignored unless it equals the shown track's
 * uri, so events for other tracks leave the status text and menu alone. A finished or already
 * cached download either starts playback, when the AUTOPLAY extra is set, or records the track as
 * DOWNLOADED. A deletion shows a temporary label that a delayed task later replaces.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12527_Episode.StatusResetTask;

public class Podcast12527_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast12527_Episode episode;

		public Podcast12527_Episode$AudioCacheServiceReceiver(Podcast12527_Episode activity) {
			episode = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED concerns the whole cache file rather than one track; only the file this
			// screen asks to load and save triggers a menu refresh.
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
				if (fileName != null && fileName.equals("Podcast12527_cache.dat")) {
					episode.updateDownloadItems();
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				// getCurrentUri returns an empty string when no track is shown, and the length
				// check keeps an empty uri extra from matching it.
				if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
					episode.updateDownloadItems();
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
		        	Podcast12527_Episode.hideDownloadProgress(episode);
					episode.updateDownloadItems();
					// The extra defaults to false, so a download started without it only marks the
					// track DOWNLOADED. With it, the status is shown and saved as PLAYING before
					// the PLAY intent for the shown track index is sent; player type 2 is the
					// value the episode screen's audio receiver accepts for state changes.
					if (intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false)) {
				        Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,  episode.getApplicationContext(), AudioService.class);
						Podcast12527_Episode.showCacheStatus(episode, CacheStatus.PLAYING);
						Podcast12527_Episode.saveItemStatus(episode, uri, CacheStatus.PLAYING);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.trackIndex);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
				        Podcast12527_Episode.requestPlayback(episode, playIntent);
					}
					else {
						Podcast12527_Episode.showCacheStatus(episode, CacheStatus.DOWNLOADED);
						Podcast12527_Episode.saveItemStatus(episode, uri, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// After 4.5 seconds StatusResetTask swaps the deleted label for the
						// cache's current status of whatever track is shown by then; without a
						// handler the label stays.
						episode.handler.postDelayed(new StatusResetTask(this), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
					Podcast12527_Episode.showCacheStatus(episode, CacheStatus.CANCELLED);
					episode.updateDownloadItems();
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
					String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// A non-empty message is shown through the error_message format; without
						// one the generic ERROR label is used instead.
						episode.setStatusText(context.getString(R.string.error_message, message));
					}
					else {
						Podcast12527_Episode.showCacheStatus(episode, CacheStatus.ERROR);
					}
					episode.updateDownloadItems();
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other actions, this one names its track in the FILE extra, and the
				// STATUS extra must hold the exact name of a CacheStatus constant for valueOf to
				// resolve it.
				String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
					String statusString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
					if (statusString != null) {
						CacheStatus status = CacheStatus.valueOf(statusString);
						Podcast12527_Episode.showCacheStatus(episode, status);
						episode.updateDownloadItems();
					}
				}
			}
		}
		
	}
