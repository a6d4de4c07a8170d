package com.lanrera.murottal30juz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's callback on the main thread every half second from start until stop, for
 * example to blink the current time while a track buffers.
 */
public class ProgressTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable callback;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			callback.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public ProgressTimer(Runnable callback)
	{
		this.callback = callback;
	}

	/** Starts the repeats, or restarts them when already running. */
	public void start()
	{
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	/** Stops the repeats. */
	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
