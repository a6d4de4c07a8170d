/*
 * Checks under Robolectric that the preference screen's play-mode list shows its chosen entry's
 * label as its summary. It also checks that both the summary and the static getDefaultPlayMode
 * reader follow a new value set on the list.
 */
package com.lanrera.murottal30juz;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
	@Test
	public void playModeSummaryShowsTheEntryAndFollowsAChange()
	{
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference playMode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// The stored value is the enum constant's name, and getDefaultPlayMode reads it back as
		// that constant.
		playMode.setValue(PlayMode.DOWNLOAD_AND_PLAY.name());

		assertEquals("Download and play", playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(screen));
	}
}
