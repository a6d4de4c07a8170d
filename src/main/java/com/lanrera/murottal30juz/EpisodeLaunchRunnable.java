package com.lanrera.murottal30juz;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an episode screen from its list screen; handed to ActivityHooks.runWhenReady.
 */
public class EpisodeLaunchRunnable implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	public EpisodeLaunchRunnable(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		activity.startActivity(intent);
	}
}
