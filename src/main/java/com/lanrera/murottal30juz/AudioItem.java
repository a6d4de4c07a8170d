package com.lanrera.murottal30juz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI (an asset path for a bundled track, a URL otherwise), its texts
 * and its kind. Parcelable, so that it can travel as an intent extra.
 */
public class AudioItem implements Parcelable
{
	String uri;
	String title;
	String description;
	String date;
	String album;
	String artist;
	String year;
	int duration;
	int itemId;
	TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** True when both are null, or both name the same URI. */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
			return a == b;
		return a.uri == null ? b.uri == null : a.uri.equals(b.uri);
	}

	public String getUri()
	{
		return uri;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	/** The release date as the feed gives it; DateParser reads it. */
	public String getDate()
	{
		return date;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getYear()
	{
		return year;
	}

	/** The length in seconds, 0 when unknown. */
	public int getDuration()
	{
		return duration;
	}

	public int getItemId()
	{
		return itemId;
	}

	public TrackType getTrackType()
	{
		return trackType;
	}

	/** A file on a server or a live stream, as opposed to a bundled asset. */
	public boolean isRemote()
	{
		return trackType != TrackType.ASSET;
	}

	/** A bundled asset. */
	public boolean isLocalFile()
	{
		return trackType == TrackType.ASSET;
	}

	/** A remote file, which can be downloaded and kept in the audio cache. */
	public boolean isDownloadable()
	{
		return trackType == TrackType.REMOTE;
	}

	/** A live stream. */
	public boolean isLiveStream()
	{
		return trackType == TrackType.STREAM;
	}

	/** A track with no URI, which can be neither played nor downloaded. */
	public boolean isUnavailable()
	{
		return uri == null || uri.length() == 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeInt(duration);
		out.writeInt(itemId);
		out.writeString(trackType == null ? null : trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.date = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.duration = in.readInt();
			item.itemId = in.readInt();
			item.trackType = TrackType.fromName(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
