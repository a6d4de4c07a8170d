/*
 * Runs the same three tests once for each podcast number returned by podcasts(). Each run taps the
 * podcast's launcher row through the inherited helpers and drives the episode screen it opens.
 * Shadow media for the sources to be played is registered before the screen opens. Checks compare
 * the screen's text views with the shared AudioService's state, and the last test ends with the
 * shared download, delete and cancel steps.
 */
package com.lanrera.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the podcasts that have no list screen: their launcher row sets the playlist and
 * opens the episode screen on the first track, where the user plays, seeks and downloads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeOnlyPodcastsTest extends PodcastTestSupport
{
	/**
	 * Each row is one constructor argument, and the name pattern labels the runs Podcast12525 and
	 * Podcast12527.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
	public static Collection<Object[]> podcasts()
	{
		return Arrays.asList(new Object[][] {
			{"12525"},
			{"12527"},
		});
	}

	private final String number;

	public EpisodeOnlyPodcastsTest(String number)
	{
		this.number = number;
	}

	/** Taps the podcast's launcher row and opens the screen that it starts. */
	private Activity openFromLauncher() throws Exception
	{
		// The launcher label puts a space after Podcast, for example "Podcast 12525", unlike the
		// class names.
		return open(tapLauncherRow("Podcast " + number));
	}

	@Test
	public void launcherRowOpensTheEpisodeScreenOnTheFirstTrack() throws Exception
	{
		Activity episode = openFromLauncher();
		assertEquals("com.lanrera.murottal30juz.Podcast" + number + "_Episode", episode.getClass().getName());
		assertEquals("Bundled tone", text(episode, R.id.title_text));
		// The screen opens on the first of the playlist's three tracks.
		assertEquals("1 of 3", text(episode, R.id.track_text));
		assertEquals("A short tone bundled with the app", text(episode, R.id.description_text));
	}

	@Test
	public void episodePlaysSeeksPausesAndStopsTheBundledTrack() throws Exception
	{
		// Registered before the screen opens, so the first play finds media info for the asset.
		media(DataSource.toDataSource(host.app.getAssets().openFd("tone.ogg")), 5000);
		Activity episode = openFromLauncher();
		AudioService player = host.service(AudioService.class);

		click(episode, R.id.play);
		host.waitFor(player::isPlaying);
		assertEquals("Bundled tone", player.getCurrentName());
		assertEquals("Playing", text(episode, R.id.status_text));
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, to seek to 2000 ms.
		// host.run lets the seek be handled before the position is read, and the 2100 bound allows
		// only a little playback after it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.run();
		assertTrue(player.getPosition() >= 2000 && player.getPosition() < 2100);

		click(episode, R.id.pause);
		host.waitFor(player::isPaused);
		assertEquals("Paused", text(episode, R.id.status_text));
		option(episode, R.id.stop);
		host.waitFor(player::isStopped);
		assertTrue(player.isStopped());
		// A stopped player leaves the status text empty.
		assertEquals("", text(episode, R.id.status_text));
	}

	@Test
	public void episodeFollowsThePlayerToTheRemoteTrackAndDownloadsDeletesAndCancelsIt() throws Exception
	{
		// The 500 ms tone ends quickly, so waiting for index 1 also checks that playback carries
		// on to the next track.
		media(DataSource.toDataSource(host.app.getAssets().openFd("tone.ogg")), 500);
		media(DataSource.toDataSource(REMOTE), 5000);
		Activity episode = openFromLauncher();
		AudioService player = host.service(AudioService.class);

		// The bundled tone ends and the player runs on to the remote track; the screen follows.
		click(episode, R.id.play);
		host.waitFor(() -> player.getTrackIndex() == 1 && player.isPlaying());
		assertEquals("Remote track", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		// The remote track plays from its URL, which the screen shows as Streaming.
		assertEquals("Streaming", text(episode, R.id.status_text));
		option(episode, R.id.stop);
		host.waitFor(player::isStopped);

		downloadDeleteAndCancel(episode);
	}
}
