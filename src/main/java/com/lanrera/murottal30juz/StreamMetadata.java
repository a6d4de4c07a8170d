package com.lanrera.murottal30juz;

/**
 * What a SHOUTcast server's /7.html page tells of its stream. The page's body is one line of seven
 * comma-separated fields: current listeners, stream status (0 offline), peak listeners, max
 * listeners, unique listeners, bitrate and the current song, which may itself hold commas. For
 * example {@code <html><body>3,1,9,32,2,128,Artist - Song</body></html>}.
 */
public class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String currentSong;

	private StreamMetadata(int[] numbers, String currentSong)
	{
		currentListeners = numbers[0];
		streamStatus = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.currentSong = currentSong;
	}

	/** The shared instance that stands for "no metadata"; the screens compare it by identity. */
	public static StreamMetadata empty()
	{
		return EMPTY;
	}

	/**
	 * Reads a /7.html page: its tags are dropped and the text left is the line of fields. Throws
	 * IllegalArgumentException when the line has fewer than seven fields or a number that is not
	 * one.
	 */
	static StreamMetadata parse(String page)
	{
		String line = page.replaceAll("<[^>]*>", "").trim();
		String[] fields = line.split(",", 7);
		if (fields.length < 7)
			throw new IllegalArgumentException("Not a /7.html line: " + line);
		int[] numbers = new int[6];
		for (int i = 0; i < numbers.length; i++)
			numbers[i] = Integer.parseInt(fields[i].trim());
		return new StreamMetadata(numbers, fields[6].trim());
	}

	/** The song playing now; "" when the server names none. */
	public String getCurrentSong()
	{
		return currentSong;
	}

	/** 0 when the stream is offline, else online. */
	public int getStreamStatus()
	{
		return streamStatus;
	}

	public int getCurrentListeners()
	{
		return currentListeners;
	}

	public int getUniqueListeners()
	{
		return uniqueListeners;
	}

	public int getPeakListeners()
	{
		return peakListeners;
	}

	public int getMaxListeners()
	{
		return maxListeners;
	}

	/** In kbps. */
	public int getBitrate()
	{
		return bitrate;
	}
}
