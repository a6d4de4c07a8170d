package com.lanrera.murottal30juz;

/**
 * The audio cache as the screens and playlists see it: each track, by its URI (the key), has a
 * cache status, a progress (the download progress, or the saved playback position) and a file
 * path. AudioCacheService implements it and hands every call on to its AudioCacheMap.
 */
public interface PlaylistListener
{
	void setListener(CacheListener l);

	boolean hasItem(String key);

	boolean hasFile(String fileName);

	void setItemStatus(String key, CacheStatus status);

	void setItemFlag(String key, boolean flag);

	void setProgress(String key, int progress);

	void setItemProgressStatus(String key, int progress, CacheStatus status);

	void setItemPath(String key, String filePath);

	CacheItem getItem(String key);

	String getItemName(String key);

	/** The cache folder's path; not getCacheDir, which AudioCacheService has from Context. */
	String getCacheDirPath();

	int getProgress(String key);

	CacheStatus getStatus(String key);

	String getFilePath(String key);

	String createFilePath(String key);
}
