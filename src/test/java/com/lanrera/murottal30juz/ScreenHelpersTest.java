/*
 * Exercises the shared screen helpers on a launcher that is set up for each test: time and
 * byte-size formatting, the common menu items and theming, the launch hook, the repeating progress
 * timer, and the shared layouts and menus. The timer test advances the main looper by hand, so
 * ticks come only from time idled there.
 */
package com.lanrera.murottal30juz;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The shared screen helpers, on the launcher where a screen is needed. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest
{
	/**
	 * JUnit makes a new test instance for each test method, so each test gets a freshly created,
	 * started and resumed launcher.
	 */
	private final PodcastLauncher launcher = Robolectric.buildActivity(PodcastLauncher.class).setup().get();

	@Test
	public void timesAndDownloadSizesAreFormattedInTheirUnits()
	{
		assertEquals("0:00", TimeFormatter.formatMillis(0));
		assertEquals("0:59", TimeFormatter.formatSeconds(59));
		// 61 minutes is 3,660,000 ms, which passes an hour, so an hour field appears and the
		// minutes pad to two digits: 1:01:00.
		assertEquals("1:01:00", TimeFormatter.formatMillis(61 * 60 * 1000));

		Context context = RuntimeEnvironment.getApplication();
		// 1500 bytes reads 1.50 kB and 2,000,000 reads 2.00 MB, so these sizes step by 1000 with
		// two decimals. toKilobytes below divides by 1024 instead: 2,000,000 / 1024 = 1953.125,
		// kept as 1953.
		assertEquals("Downloading: 1.50 kB of 2.00 MB", TimeFormatter.formatDownloadProgress(context, 1500, 2000000,
			context.getString(R.string.downloading_x_of_y_bytesize)));
		// Below a kilobyte the size stays in bytes, with no decimals.
		assertEquals("Downloading: 800 B", TimeFormatter.formatDownloadedBytes(context, 800,
			context.getString(R.string.downloading_x_bytesize)));
		assertEquals(1953, TimeFormatter.toKilobytes(2000000));
	}

	@Test
	public void podcastsItemOpensTheLauncherAndABarWithoutRowShowsTheAppName()
	{
		MenuBuilder menu = new MenuBuilder(launcher);
		UiHelper.addCommonMenuItems(launcher.getSupportMenuInflater(), menu, true);

		// The podcasts item is handled, so the call returns true, and it starts the launcher
		// itself.
		assertTrue(UiHelper.handleCommonMenuItem(launcher, menu.findItem(R.id.podcasts)));
		assertEquals(PodcastLauncher.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		// After applyTheme with the launcher's own theme id, the bar title reads the app's name.
		UiHelper.applyTheme(launcher, launcher.getSupportActionBar(), UiHelper.getThemeId(launcher));
		assertEquals("Murottal 30 Juz", launcher.getSupportActionBar().getTitle());
	}

	@Test
	public void launchHookRunsTheEpisodeLaunch()
	{
		Intent episode = new Intent(launcher, PodcastPreferences.class);
		// PodcastPreferences serves only as a target the launcher can start; no looper time is
		// advanced between the call and the check.
		ActivityHooks.runWhenReady(launcher, new EpisodeLaunchRunnable(launcher, episode));
		assertEquals(episode, shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void progressTimerRepeatsUntilStopped()
	{
		final int[] ticks = { 0 };
		// The counter is an array so the lambda can change it.
		ProgressTimer timer = new ProgressTimer(() -> ticks[0]++);
		timer.start();
		// Ticks come only from idled main-looper time, so 1200 ms gives a fixed count of two.
		ShadowLooper.idleMainLooper(1200, MILLISECONDS);
		assertEquals(2, ticks[0]);
		timer.stop();
		// Another 1200 ms after stop adds no tick, so stop removes the pending callback.
		ShadowLooper.idleMainLooper(1200, MILLISECONDS);
		assertEquals(2, ticks[0]);
	}

	@Test
	public void sharedLayoutsAndMenusInflate()
	{
		LayoutInflater inflater = LayoutInflater.from(launcher);
		View list = inflater.inflate(R.layout.audio_list, null);
		// ListActivity needs its ListView at android.R.id.list; the content, background and
		// repeat-indicator views must be there too.
		for (int id : new int[] { android.R.id.list, R.id.contentLayout, R.id.background_image, R.id.indicator_repeat_box })
			assertNotNull(list.findViewById(id));
		assertNotNull(inflater.inflate(R.layout.audio_track_info, null).findViewById(R.id.description_text));
		// The indeterminate-progress layout's root view is itself the ProgressBar.
		assertTrue(inflater.inflate(R.layout.actionbar_indeterminate_progress, null) instanceof ProgressBar);

		for (int menuId : new int[] { R.menu.podcast_list_options_menu, R.menu.podcast_episode_options_menu })
		{
			MenuBuilder menu = new MenuBuilder(launcher);
			launcher.getSupportMenuInflater().inflate(menuId, menu);
			// Both menus must give the share item ActionBarSherlock's ShareActionProvider and must
			// also have a preferences item.
			assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
			assertNotNull(menu.findItem(R.id.preferences));
		}
	}
}
