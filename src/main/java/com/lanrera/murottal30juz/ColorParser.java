package com.lanrera.murottal30juz;

import android.graphics.Color;

/**
 * Parses the colours the screens give as text.
 */
public class ColorParser
{
	/** The colour of "#rrggbb" or "#aarrggbb". */
	public static int parseColor(String color)
	{
		return Color.parseColor(color);
	}
}
