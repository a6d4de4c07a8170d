package com.lanrera.murottal30juz;

import android.content.Context;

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
	ERROR;

	/** The status as the screens show it (the cache_status_labels array, in this order). */
	public String getLabel(Context context)
	{
		return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
	}
}
