package com.lanrera.murottal30juz;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Makes a Playlist. The screens build a template (id, modes and episode screen, and at times the
 * tracks from the podcast's arrays); the playlist managers expand a template into a full playlist
 * from the four track arrays. An expansion can be cancelled from another thread while it runs.
 */
public class PlaylistBuilder
{
	private final Playlist playlist = new Playlist();
	private final List<String[]> trackArrays = new ArrayList<String[]>();
	private volatile TaskState state = TaskState.PENDING;

	/** A builder for a screen's template. */
	public PlaylistBuilder(Context context)
	{
	}

	/** A builder for the expansion of the playlist with this id and title. */
	public PlaylistBuilder(String id, String title)
	{
		playlist.id = id;
		playlist.title = title;
	}

	/** Sets the playlist's name, which is its id. */
	public PlaylistBuilder setName(String name)
	{
		playlist.id = name;
		return this;
	}

	public PlaylistBuilder setTitle(String title)
	{
		playlist.title = title;
		return this;
	}

	public PlaylistBuilder setDescription(String description)
	{
		playlist.description = description;
		return this;
	}

	public PlaylistBuilder setAuthor(String author)
	{
		playlist.author = author;
		return this;
	}

	public PlaylistBuilder setCreated(Date created)
	{
		playlist.created = created;
		return this;
	}

	public PlaylistBuilder setImageUrl(String imageUrl)
	{
		playlist.imageUrl = imageUrl;
		return this;
	}

	public PlaylistBuilder setBaseUri(String baseUri)
	{
		playlist.baseUri = baseUri;
		return this;
	}

	public PlaylistBuilder setCategory(String category)
	{
		playlist.category = category;
		return this;
	}

	public PlaylistBuilder setFolder(String folder)
	{
		playlist.folder = folder;
		return this;
	}

	public PlaylistBuilder setEpisodeClass(String className)
	{
		playlist.episodeClass = className;
		return this;
	}

	public PlaylistBuilder setAdvanceMode(AdvanceMode mode)
	{
		playlist.advanceMode = mode;
		return this;
	}

	public PlaylistBuilder setShuffleMode(ShuffleMode mode)
	{
		playlist.shuffleMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode)
	{
		playlist.repeatMode = mode;
		return this;
	}

	/** The index of the current track; build() makes the first track current when none is. */
	public PlaylistBuilder setCurrentIndex(int index)
	{
		playlist.currentIndex = index;
		return this;
	}

	/** Starts the playlist with these tracks, ahead of any that the arrays add. */
	public PlaylistBuilder setTracks(List<AudioItem> tracks)
	{
		playlist.items.addAll(tracks);
		return this;
	}

	/**
	 * Adds one track for each file: its title, description and kind (a TrackType name) come from
	 * the other arrays at the same index. build() makes the tracks.
	 */
	public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		trackArrays.add(files);
		trackArrays.add(titles);
		trackArrays.add(descriptions);
		trackArrays.add(types);
		return this;
	}

	/** As setTracks, from the four string-array resources. */
	public PlaylistBuilder setTrackResources(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId)
	{
		Resources res = context.getResources();
		return setTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
	}

	/**
	 * The playlist, with the first track current when it has any. Null when it is cancelled, or
	 * when the track arrays differ in length or name an unknown kind.
	 */
	public Playlist build()
	{
		synchronized (this)
		{
			if (state == TaskState.CANCELLED)
				return null;
			state = TaskState.RUNNING;
		}
		for (int a = 0; a < trackArrays.size(); a += 4)
		{
			String[] files = trackArrays.get(a);
			String[] titles = trackArrays.get(a + 1);
			String[] descriptions = trackArrays.get(a + 2);
			String[] types = trackArrays.get(a + 3);
			if (titles.length != files.length || descriptions.length != files.length
					|| types.length != files.length)
				return finish(TaskState.FAILED);
			for (int i = 0; i < files.length; i++)
			{
				if (state == TaskState.CANCELLED)
					return null;
				TrackType type = TrackType.fromName(types[i]);
				if (type == null)
					return finish(TaskState.FAILED);
				AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], type);
				item.itemId = playlist.items.size();
				playlist.items.add(item);
			}
		}
		if (playlist.currentIndex == -1 && !playlist.items.isEmpty())
			playlist.currentIndex = 0;
		return finish(TaskState.FINISHED);
	}

	private Playlist finish(TaskState end)
	{
		synchronized (this)
		{
			if (state == TaskState.CANCELLED)
				return null;
			state = end;
		}
		return end == TaskState.FINISHED ? playlist : null;
	}

	/** Marks the expansion cancelled; a build() that has not finished then returns null. */
	public synchronized void cancel()
	{
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	public boolean isPending()
	{
		return state == TaskState.PENDING;
	}

	public boolean isRunning()
	{
		return state == TaskState.RUNNING;
	}
}
