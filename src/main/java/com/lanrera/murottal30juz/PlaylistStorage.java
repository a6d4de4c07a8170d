package com.lanrera.murottal30juz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Saves a playlist to, and loads it from, a JSON file in the app's private files, with the time
 * it was saved. A load can be cancelled from another thread by setting state to CANCELLED; a file
 * that is not a saved playlist fails the load without an exception.
 */
public class PlaylistStorage
{
	/** PENDING until load or save runs; set to CANCELLED from outside to cancel a load. */
	public volatile TaskState state = TaskState.PENDING;
	/** When the loaded file was saved, in milliseconds since the epoch. */
	public long timestamp;

	private Playlist playlist;
	private JSONObject json;

	/** A storage to load a playlist with. */
	public PlaylistStorage()
	{
	}

	/** A storage to save this playlist with. */
	public PlaylistStorage(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * Reads the file. Throws FileNotFoundException when there is none; a file that is not a
	 * saved playlist leaves the storage failed.
	 */
	public void load(Context context, String filename) throws IOException
	{
		state = TaskState.RUNNING;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (FileInputStream in = context.openFileInput(filename))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1 && state != TaskState.CANCELLED; )
				bytes.write(buffer, 0, n);
		}
		if (state == TaskState.CANCELLED)
			return;
		try
		{
			json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
			timestamp = json.getLong("timestamp");
			json.getJSONObject("playlist");
			finish(TaskState.FINISHED);
		}
		catch (JSONException e)
		{
			json = null;
			finish(TaskState.FAILED);
		}
	}

	/** The playlist that load read, or null when it read none. */
	public Playlist getPlaylist(Context context)
	{
		if (json == null)
			return null;
		try
		{
			return toPlaylist(json.getJSONObject("playlist"));
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/** Writes the playlist, with the time now, to the file. */
	public void save(Context context, String filename) throws IOException
	{
		state = TaskState.RUNNING;
		String text;
		try
		{
			timestamp = System.currentTimeMillis();
			text = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist)).toString();
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		finish(TaskState.FINISHED);
	}

	private synchronized void finish(TaskState end)
	{
		if (state != TaskState.CANCELLED)
			state = end;
	}

	public boolean isPending()
	{
		return state == TaskState.PENDING;
	}

	public boolean isRunning()
	{
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	public boolean isFailed()
	{
		return state == TaskState.FAILED;
	}

	private static JSONObject toJson(Playlist p) throws JSONException
	{
		JSONArray items = new JSONArray();
		for (AudioItem item : p.items)
		{
			items.put(new JSONObject()
					.put("uri", item.uri).put("title", item.title).put("description", item.description)
					.put("date", item.date).put("album", item.album).put("artist", item.artist)
					.put("year", item.year).put("duration", item.duration).put("itemId", item.itemId)
					.put("trackType", item.trackType == null ? null : item.trackType.name()));
		}
		return new JSONObject()
				.put("id", p.id).put("title", p.title).put("description", p.description)
				.put("author", p.author).put("created", p.created == null ? null : p.created.getTime())
				.put("imageUrl", p.imageUrl).put("baseUri", p.baseUri).put("category", p.category)
				.put("folder", p.folder).put("episodeClass", p.episodeClass)
				.put("currentIndex", p.currentIndex).put("playerState", p.playerState.name())
				.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
				.put("advanceMode", p.advanceMode.name()).put("items", items);
	}

	private static Playlist toPlaylist(JSONObject o) throws JSONException
	{
		Playlist p = new Playlist();
		p.id = o.optString("id", null);
		p.title = o.optString("title", null);
		p.description = o.optString("description", null);
		p.author = o.optString("author", null);
		p.created = o.has("created") ? new Date(o.getLong("created")) : null;
		p.imageUrl = o.optString("imageUrl", null);
		p.baseUri = o.optString("baseUri", null);
		p.category = o.optString("category", null);
		p.folder = o.optString("folder", null);
		p.episodeClass = o.optString("episodeClass", null);
		p.currentIndex = o.getInt("currentIndex");
		p.playerState = PlayerState.valueOf(o.getString("playerState"));
		p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
		p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
		p.advanceMode = AdvanceMode.valueOf(o.getString("advanceMode"));
		JSONArray items = o.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject j = items.getJSONObject(i);
			AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
					j.optString("description", null), TrackType.fromName(j.optString("trackType", null)));
			item.date = j.optString("date", null);
			item.album = j.optString("album", null);
			item.artist = j.optString("artist", null);
			item.year = j.optString("year", null);
			item.duration = j.getInt("duration");
			item.itemId = j.getInt("itemId");
			p.items.add(item);
		}
		return p;
	}
}
