package com.lanrera.murottal30juz;

/** One track's entry in the audio cache: its status, progress, file path and flag. */
public class CacheItem
{
	private static final CacheItem EMPTY = new CacheItem();

	CacheStatus status = CacheStatus.NONE;
	int progress = -1;
	String filePath = "";
	boolean flag;

	/** The shared entry for a track that the cache does not hold. */
	public static CacheItem empty()
	{
		return EMPTY;
	}

	public CacheStatus getStatus()
	{
		return status;
	}

	public int getProgress()
	{
		return progress;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public boolean getFlag()
	{
		return flag;
	}
}
