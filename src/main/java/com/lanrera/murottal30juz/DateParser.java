package com.lanrera.murottal30juz;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates and years of tracks. */
public class DateParser
{
	private static final String[] PATTERNS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy"
	};

	/**
	 * The date that the text gives as an RFC 822 date, an ISO date (with or without a time) or a
	 * bare year, or null when the text is null or in none of these forms.
	 */
	public static Date parse(String text)
	{
		if (text == null)
			return null;
		String trimmed = text.trim();
		for (String pattern : PATTERNS)
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length())
				return date;
		}
		return null;
	}
}
