package com.lanrera.murottal30juz;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap back from the app's file EXTRA_FILENAME, as AudioCacheSaver wrote it,
 * and broadcasts LOADED with the map in EXTRA_AUDIO_CACHE, CANCELLED when no such file was saved
 * yet, or ERROR; each with the file name, for AudioCacheService's AudioCacheLoaderReceiver.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent done = new Intent("com.lanrera.murottal30juz.AudioCacheLoader.broadcast.LOADED");
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				done.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
			} finally {
				in.close();
			}
		} catch(FileNotFoundException e) {
			done.setAction("com.lanrera.murottal30juz.AudioCacheLoader.broadcast.CANCELLED");
		} catch(IOException e) {
			done.setAction("com.lanrera.murottal30juz.AudioCacheLoader.broadcast.ERROR");
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(done);
	}
}
