package com.lanrera.murottal30juz;

import com.actionbarsherlock.app.ActionBar;

/**
 * Helpers shared by the screens for their action bar, titles and common menu.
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
	public static void setTitle(ActionBar actionBar, String title)
	{
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}
}
