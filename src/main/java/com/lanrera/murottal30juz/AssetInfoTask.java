package com.lanrera.murottal30juz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's own tags from its asset's file descriptor, which the screen opens, and
 * reports them as an AudioItem; the task closes the descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, AudioItem>
{
	public AssetInfoTask(MetadataTaskListener<AudioItem> listener)
	{
		super(listener);
	}

	@Override
	AudioItem read(AssetFileDescriptor afd) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever, null);
		}
		finally
		{
			retriever.release();
			afd.close();
		}
	}

	/**
	 * The tags as an AudioItem with the URI: title, artist, album and year (null when absent) and
	 * the duration in seconds (0 when unknown).
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever, String uri)
	{
		AudioItem tags = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, null);
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (millis != null)
			tags.duration = (int) (Long.parseLong(millis) / 1000);
		return tags;
	}
}
