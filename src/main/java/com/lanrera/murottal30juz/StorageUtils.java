package com.lanrera.murottal30juz;

import android.os.Environment;

/** Whether the audio cache, which lives on external storage, can be written. */
public final class StorageUtils {
	private StorageUtils() {
	}

	/** True when external storage is mounted for reading and writing. */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
