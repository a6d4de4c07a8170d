package com.lanrera.murottal30juz;

import android.app.Activity;

/**
 * Stand-in: the screens report their lifecycle here (started, stopped, ...), and no outside
 * service is named anywhere in the code, so these hooks receive the calls and do nothing more.
 */
public class ActivityHooks
{
	/** Called from a screen's onStop. */
	public static void onActivityStopped(Activity activity)
	{
	}
}
