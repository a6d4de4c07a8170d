/*
 * Builds the podcast settings screen from a preference XML resource and keeps list preferences
 * showing their chosen entry as their summary. getDefaultPlayMode reads the same default
 * preferences from any context. onCreate must find the play-mode list before onResume sets its
 * summary; onResume registers the change listener and onPause removes it, so summaries update only
 * while the screen is shown.
 */
package com.lanrera.murottal30juz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Podcast preferences activity class.
 */
public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{	
	private ListPreference playModePreference;

	/**
	 * Gets the default play mode from the preferences.
	 */
	public static PlayMode getDefaultPlayMode(Context context)
	{
		// Returned when the preferences are null, and also when the key is unset, since getString
		// falls back to the same name.
		PlayMode playMode = PlayMode.STREAM;
	
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored text matches no PlayMode
			// constant.
			playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		
		return playMode;
	}	

	/**
	 * Loads the preferences and makes sure the app icon and title are displayed in the action bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			UiHelper.setDisplayHomeOptions(actionBar, true, false);
			UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));	
			actionBar.setHomeButtonEnabled(false);
		}
		
	    // The preference resource must declare the "DEFAULT_PLAY_MODE" key, because onResume uses
	    // this field.
	    playModePreference = ((ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE"));  
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Changes made while paused reach no listener, so the summary is refreshed on each resume.
		playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null)
        {
        	prefs.registerOnSharedPreferenceChangeListener(this);
        }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// A key not on this screen gives null, which the instanceof test rejects; only list
		// preferences get their summary updated.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference)
			pref.setSummary(((ListPreference)pref).getEntry());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		ActivityHooks.onActivityStopped(this); 
	}
}
