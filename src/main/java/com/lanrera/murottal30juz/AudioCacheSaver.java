package com.lanrera.murottal30juz;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the app's file EXTRA_FILENAME, then
 * broadcasts SAVED, CANCELLED (no map to write) or ERROR with the file name, for
 * AudioCacheService's AudioCacheSaverReceiver.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String result = "SAVED";
		if(map == null) {
			result = "CANCELLED";
		} else {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				try {
					map.write(out);
				} finally {
					out.close();
				}
			} catch(IOException e) {
				result = "ERROR";
			}
		}
		Intent done = new Intent("com.lanrera.murottal30juz.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(done);
	}
}
