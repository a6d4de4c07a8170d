package com.lanrera.murottal30juz;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * A podcast's list of tracks with its details, the current track, the player's state and the
 * play modes. PlaylistBuilder makes one, PlaylistStorage saves and loads it.
 */
public class Playlist
{
	private static final Random RANDOM = new Random();

	String id;
	String title;
	String description;
	String author;
	Date created;
	String imageUrl;
	String baseUri;
	String category;
	String folder;
	String episodeClass;
	final List<AudioItem> items = new ArrayList<AudioItem>();
	int currentIndex = -1;
	PlayerState playerState = PlayerState.Stopped;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AdvanceMode advanceMode = AdvanceMode.MANUAL;
	private PlaylistListener playlistListener;

	Playlist()
	{
	}

	/**
	 * Called by the screens before they compare their playlist with the player's. A playlist keeps
	 * no shared state, so there is nothing to clear.
	 */
	public static void reset()
	{
	}

	/**
	 * Whether a podcast's tracks go through its playlist manager (expanded, saved and loaded back)
	 * rather than being built at once: true when some track of the arrays names a file on a
	 * server or a live stream.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			TrackType type = TrackType.fromName(types[i]);
			if (type != null && type != TrackType.ASSET && files[i].length() > 0)
				return true;
		}
		return false;
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getAuthor()
	{
		return author;
	}

	public Date getCreated()
	{
		return created;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	/** The URI that the playlist's feed and tracks come from. */
	public String getBaseUri()
	{
		return baseUri;
	}

	public String getCategory()
	{
		return category;
	}

	/** The asset folder of the bundled tracks; null or empty for the top of the assets. */
	public String getFolder()
	{
		return folder;
	}

	/** The class name of the screen that shows one of the playlist's tracks. */
	public String getEpisodeClass()
	{
		return episodeClass;
	}

	/** The tracks, in order; the list is the playlist's own. */
	public List<AudioItem> getTracks()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	/** The track at the index, or null for an index out of range. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The URI of the track at the index, which is also its key in the audio cache. */
	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The index of the current track, -1 when there is none. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/** Makes the track at the index current; an index out of range leaves the current one. */
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** The index of the first track that is the same as the item (AudioItem.isSame), or -1. */
	public int indexOfItem(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (AudioItem.isSame(items.get(i), item))
				return i;
		}
		return -1;
	}

	/** The index of the first track with the URI, or -1. */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			String itemUri = items.get(i).getUri();
			if (itemUri == null ? uri == null : itemUri.equals(uri))
				return i;
		}
		return -1;
	}

	public boolean containsItem(AudioItem item)
	{
		return indexOfItem(item) != -1;
	}

	/** Whether the other is this podcast's playlist too: both have the same non-null id. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** Whether the other is this very object. */
	public boolean isSameInstance(Object other)
	{
		return this == other;
	}

	/**
	 * Makes the next track current: a random other track in SHUFFLE mode, else the following
	 * one. At the end of the list it starts again with ALL_TRACKS and stays otherwise.
	 */
	public void moveToNext(AdvanceReason reason)
	{
		int count = items.size();
		if (count == 0)
			return;
		if (shuffleMode == ShuffleMode.SHUFFLE && currentIndex < 0)
			currentIndex = RANDOM.nextInt(count);
		else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1)
		{
			int next = RANDOM.nextInt(count - 1);
			currentIndex = next >= currentIndex ? next + 1 : next;
		}
		else if (currentIndex + 1 < count)
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
	}

	/** Makes the track before the current one current; at the start it stays. */
	public void moveToPrevious()
	{
		if (currentIndex > 0)
			currentIndex--;
	}

	public PlayerState getPlayerState()
	{
		return playerState;
	}

	public void setPlayerState(PlayerState state)
	{
		playerState = state;
	}

	public ShuffleMode getShuffleMode()
	{
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode mode)
	{
		shuffleMode = mode;
	}

	public void setRepeatMode(RepeatMode mode)
	{
		repeatMode = mode;
	}

	public RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	public AdvanceMode getAdvanceMode()
	{
		return advanceMode;
	}

	/** The audio cache, which the screens take from AudioService. */
	public PlaylistListener getPlaylistListener()
	{
		return playlistListener;
	}

	public void setPlaylistListener(PlaylistListener listener)
	{
		playlistListener = listener;
	}
}
