/*
 * Handles the saver's result broadcasts for the AudioCacheService it was built with. Saved,
 * cancelled and error results differ only in the broadcast they trigger. Each is accepted only
 * when its file name equals savingFile. The saving state is then cleared, and any load that
 * queueLoad held back behind this save is started.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.lanrera.murottal30juz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// Example: queueLoad("b.dat") while "a.dat" is the loaded map sets pendingLoadFile
				// to "b.dat" and saves a.dat; when a.dat's result arrives here, loading b.dat
				// starts. pendingLoadFile is cleared afterwards even if startLoad skipped because
				// b.dat was already loading.
				if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.startLoad(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		} else if("com.lanrera.murottal30juz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.startLoad(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		} else if("com.lanrera.murottal30juz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if(filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if(service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.startLoad(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		}
	}
}
