package com.lanrera.murottal30juz;

/**
 * How a track that is not cached is played: streamed from the network at once, or downloaded
 * first and played once the download ends. PodcastPreferences stores the constant's name.
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD_AND_PLAY
}
