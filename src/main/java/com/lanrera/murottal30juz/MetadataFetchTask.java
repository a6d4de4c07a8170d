package com.lanrera.murottal30juz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html page of the SHOUTcast server that serves a live stream, given the stream's
 * URI, and reports it as a StreamMetadata.
 */
public class MetadataFetchTask extends MetadataTask<String, StreamMetadata>
{
	public MetadataFetchTask(MetadataTaskListener<StreamMetadata> listener)
	{
		super(listener);
	}

	@Override
	StreamMetadata read(String streamUri) throws IOException
	{
		// The page sits at the root of the server, whatever the stream's path.
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
		try
		{
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + connection.getURL());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; )
				page.write(buffer, 0, n);
			return StreamMetadata.parse(page.toString("UTF-8"));
		}
		finally
		{
			connection.disconnect();
		}
	}
}
