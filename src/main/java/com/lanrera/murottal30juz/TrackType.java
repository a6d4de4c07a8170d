package com.lanrera.murottal30juz;

import java.util.Locale;

/**
 * The kind of a track, as the PodcastN_track_types arrays name it: "asset" (bundled in the app's
 * assets), "remote" (a file on a server, which can be downloaded and cached) or "stream" (a live
 * stream).
 */
public enum TrackType
{
	ASSET,
	REMOTE,
	STREAM;

	/** The kind that the name in a types array stands for, or null for an unknown name. */
	public static TrackType fromName(String name)
	{
		for (TrackType type : values())
		{
			if (type.name().equals(name == null ? null : name.trim().toUpperCase(Locale.US)))
				return type;
		}
		return null;
	}

	public boolean isLiveStream()
	{
		return this == STREAM;
	}
}
