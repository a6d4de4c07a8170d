package com.lanrera.murottal30juz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the dialogs the screens share: dialog id 0 of every screen is the About dialog.
 */
public class DialogFactory
{
	/** The About dialog, with the app's name and what it offers. */
	public static Dialog createAboutDialog(Activity activity)
	{
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(R.string.about_message)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
