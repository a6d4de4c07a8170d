package com.lanrera.murottal30juz;

/** Told of the changes in an audio cache. */
public interface CacheListener
{
	void onFilePathChanged(String from, String to, String filePath);

	void onStatusChanged(String file, CacheStatus status);
}
