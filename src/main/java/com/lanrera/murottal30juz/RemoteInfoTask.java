package com.lanrera.murottal30juz;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track on a server, given its URI, and reports them as an AudioItem. */
public class RemoteInfoTask extends MetadataTask<String, AudioItem>
{
	public RemoteInfoTask(MetadataTaskListener<AudioItem> listener)
	{
		super(listener);
	}

	@Override
	AudioItem read(String uri) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uri, new HashMap<String, String>());
			return AssetInfoTask.readTags(retriever, uri);
		}
		finally
		{
			retriever.release();
		}
	}
}
