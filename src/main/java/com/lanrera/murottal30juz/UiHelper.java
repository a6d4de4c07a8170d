package com.lanrera.murottal30juz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Helpers shared by the screens for their action bar, titles and common menu. A "theme" is a
 * podcast's row in the launcher's table (podcast_titles and podcast_screens).
 */
public class UiHelper
{
	/** Shows or hides the app icon, and the "up" affordance beside it. */
	public static void setDisplayHomeOptions(ActionBar actionBar, boolean showHome, boolean homeAsUp)
	{
		actionBar.setDisplayShowHomeEnabled(showHome);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/** Sets the action bar's title. */
	public static void setActionBarTitle(ActionBar actionBar, String title)
	{
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	/**
	 * Styles the bar with the icon that ThemeHelper resolved. With showIcon the icon is shown and
	 * can be tapped as Home, which handleCommonMenuItem handles.
	 */
	public static void setupActionBar(ActionBar actionBar, boolean showIcon, int iconId)
	{
		actionBar.setIcon(iconId);
		actionBar.setDisplayShowHomeEnabled(showIcon);
		actionBar.setHomeButtonEnabled(showIcon);
	}

	/** Titles the bar with the podcast at themeId, or with the app name when it has no row. */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId)
	{
		setActionBarTitle(actionBar, getThemeName(activity, themeId));
	}

	/** Titles the bar again, as applyTheme does, when a screen starts. */
	public static void updateActionBar(ActionBar actionBar, int themeId)
	{
		setActionBarTitle(actionBar, getThemeName(actionBar.getThemedContext(), themeId));
	}

	/** The index of the screen's own row in the launcher's table, or -1. */
	public static int getThemeId(Context context)
	{
		return getThemeId(context, context.getClass().getName());
	}

	/** The index of the row whose list screen is listScreenClassName, or -1. */
	public static int getThemeId(Context context, String listScreenClassName)
	{
		final String[] screens = context.getResources().getStringArray(R.array.podcast_screens);
		for (int i = 0; i < screens.length; i++)
		{
			if (screens[i].equals(listScreenClassName))
				return i;
		}
		return -1;
	}

	/** The podcast title at themeId, or the app name when there is no such row. */
	public static String getThemeName(Context context, int themeId)
	{
		final String[] titles = context.getResources().getStringArray(R.array.podcast_titles);
		return themeId >= 0 && themeId < titles.length ? titles[themeId] : context.getString(R.string.app_name);
	}

	/**
	 * Adds the items every screen shares: the table of podcasts (shown when showPodcasts) and
	 * About.
	 */
	public static void addCommonMenuItems(MenuInflater inflater, Menu menu, boolean showPodcasts)
	{
		inflater.inflate(R.menu.common_options_menu, menu);
		menu.findItem(R.id.podcasts).setVisible(showPodcasts);
	}

	/**
	 * Podcasts and Home open the launcher's table of podcasts; About shows dialog 0, which each
	 * screen builds with DialogFactory. Returns true for a handled item.
	 */
	public static boolean handleCommonMenuItem(Activity activity, MenuItem item)
	{
		final int id = item.getItemId();
		if (id == R.id.podcasts || id == android.R.id.home)
		{
			activity.startActivity(new Intent(activity, PodcastLauncher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			return true;
		}
		if (id == R.id.about)
		{
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
