package com.lanrera.murottal30juz;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the screens report their lifecycle here (started, stopped, ...) and hand over their
 * content layout, and no outside service is named anywhere in the code, so these hooks receive
 * the calls and do nothing more. Only runWhenReady does real work: it runs the screen's runnable.
 */
public class ActivityHooks
{
	/** Called from a screen's onCreate. */
	public static void onActivityCreated(Activity activity)
	{
	}

	/** Called from a list screen's onCreate with its content layout. */
	public static void attachToLayout(Activity activity, LinearLayout layout)
	{
	}

	/** Called from a screen's onStart. */
	public static void onActivityStarted(Activity activity)
	{
	}

	/** Called from a screen's onRestart. */
	public static void onActivityRestart()
	{
	}

	/** Called from a screen's onResume. */
	public static void onActivityResumed(Activity activity)
	{
	}

	/** Called from a screen's onPause. */
	public static void onActivityPaused(Activity activity)
	{
	}

	/** Called from a screen's onStop. */
	public static void onActivityStopped(Activity activity)
	{
	}

	/** Called from a screen's onDestroy. */
	public static void onActivityDestroyed(Activity activity)
	{
	}

	/** Called from a screen's onBackPressed. */
	public static void onActivityBackPressed(Activity activity)
	{
	}

	/** Runs the action, such as an EpisodeLaunchRunnable, now: nothing here makes it wait. */
	public static void runWhenReady(Activity activity, Runnable action)
	{
		action.run();
	}
}
