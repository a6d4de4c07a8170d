/*
 * Copies the file downloader's progress broadcasts into the service's cache map and announces them
 * again under the service's own actions. Every branch first needs a non-empty source URI that
 * already has an entry in the map, so reports for unknown URIs change nothing. Downloading and
 * downloaded results update the status and are broadcast again with the target path. A
 * cancellation only updates the status. An error updates the status and broadcasts either the
 * downloader's message or a generic error.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if(from != null && from.length() > 0 && service.cache.hasItem(from)) {
				// we're downloading
				String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				service.cache.setItemStatus(from, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(from, toPath);
			}
		}
		// An action string can match only one of these constants, so starting a new if chain here
		// still runs at most one handler.
		if("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED".equals(action)){
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if(from != null && from.length() > 0 && service.cache.hasItem(from)) {
				String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				service.cache.setItemFlag(from, true);
				service.cache.setItemStatus(from, CacheStatus.DOWNLOADED);
				// Defaults to false when the downloader did not pass the flag, and is handed on
				// unchanged.
				boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
				service.broadcastDownloaded(from, toPath, autoPlay);
			}
		} else if("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)){
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if(from != null && from.length() > 0 && service.cache.hasItem(from)) {
				service.cache.setItemStatus(from, CacheStatus.CANCELLED);
			}
		} else if("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)){
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if(from != null && from.length() > 0 && service.cache.hasItem(from)) {
				service.cache.setItemStatus(from, CacheStatus.ERROR);
				// A missing or empty message falls back to broadcastError, which names no file and
				// carries no message.
				String msg = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				if(msg != null && msg.length() > 0) {
					service.broadcastErrorMessage(from, msg);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
