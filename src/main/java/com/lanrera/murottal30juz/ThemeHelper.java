package com.lanrera.murottal30juz;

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
}
