package com.lanrera.murottal30juz;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats playback times as m:ss, or h:mm:ss from one hour on, and download sizes in the
 * device's byte units.
 */
public class TimeFormatter
{
	/** A time in milliseconds, for example 61000 gives "1:01". */
	public static String formatMillis(long millis)
	{
		return formatSeconds(millis / 1000);
	}

	/** A time in seconds, for example 59 gives "0:59" and 3660 gives "1:01:00". */
	public static String formatSeconds(long seconds)
	{
		final long hours = seconds / 3600;
		final long minutes = seconds / 60 % 60;
		final long secs = seconds % 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		return String.format("%d:%02d", minutes, secs);
	}

	/** format (downloading_x_of_y_bytesize) filled with the bytes so far and the total. */
	public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
	}

	/** format (downloading_x_bytesize) filled with the bytes so far. */
	public static String formatDownloadedBytes(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** Whole kilobytes, so that a byte count fits a ProgressBar's int range. */
	public static int toKilobytes(long bytes)
	{
		return (int)(bytes / 1024);
	}
}
