package com.lanrera.murottal30juz;

/** Where a track stands in the audio cache and in the player. */
public enum CacheStatus
{
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	STREAMING,
	PLAYING,
	PAUSED,
	STOPPED,
	CANCELLED,
	ERROR
}
