package com.lanrera.murottal30juz;

import android.app.Activity;

/**
 * Stand-in: each list screen calls apply once its content layout is attached, and no outside
 * service or setting is named anywhere in the code, so it receives the call and does nothing more.
 */
public class ThemeHelper2
{
	/** Called from a list screen's onCreate. */
	public static void apply(Activity activity)
	{
	}
}
