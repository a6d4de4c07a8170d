/*
 * Applies the cache loader's result broadcasts to the AudioCacheService it was built with. A
 * result counts only if its file name equals the service's loadingFile, so stale or foreign
 * results are dropped. On success the loaded map replaces service.cache and is remembered as the
 * file to save back to. The map also gets a listener that moves each callback onto the service's
 * handler before passing it on. Every accepted result ends by clearing the loading state so a
 * later load can start.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.lanrera.murottal30juz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename != null && filename.equals(service.loadingFile)) {
				// Remembered so the service writes this map back to the same file on destroy, or
				// before queueLoad loads a different file.
				service.pendingSaveFile = filename;
				service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
				if( filename.equals(service.pendingLoadFile) ) {
					service.pendingLoadFile = "";
				}
				// Posting to the handler and reading service.listener only when the Runnable runs
				// means a listener replaced later through setListener still receives these
				// callbacks.
				service.cache.setListener(new CacheListener(){
					@Override
					public void onFilePathChanged(final String from, final String to, final String filePath) {
						service.handler.post( new Runnable() {
							@Override
							public void run() {
								if(service.listener != null) {
									service.listener.onFilePathChanged(from, to, filePath);
								}
							}
						});
					}
					@Override
					public void onStatusChanged(final String file, final CacheStatus status) {
						service.handler.post( new Runnable() {
							@Override
							public void run() {
								if(service.listener != null) {
									service.listener.onStatusChanged(file, status);
								}
							}
						});
					}

				});
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if("com.lanrera.murottal30juz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if("com.lanrera.murottal30juz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename != null && filename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}				
		}
	}
}
