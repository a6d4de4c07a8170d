package com.lanrera.murottal30juz;

import android.app.Activity;
import android.content.Context;

/**
 * Resolves the art a screen's action bar shows for a page key such as "list".
 */
public class ThemeHelper
{
	/** The drawable named ic_ followed by the key, or 0 when there is none. */
	public int getIconId(Context context, String key)
	{
		return context.getResources().getIdentifier("ic_" + key, "drawable", context.getPackageName());
	}

	/**
	 * Stand-in: each list screen calls apply once its content layout is attached, and no outside
	 * service or setting is named anywhere in the code, so it receives the call and does nothing more.
	 */
	public static void apply(Activity activity)
	{
	}
}
