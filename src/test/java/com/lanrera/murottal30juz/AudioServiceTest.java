/*
 * Drives AudioService the way callers do: start intents built by send, and direct calls through
 * the binder's getService. Robolectric's ShadowMediaPlayer supplies the playback timing. setUp
 * wires the AudioCacheService binder before the player is created, hands the player the expanded
 * podcast playlist, then clears the recorded broadcasts so each test sees only its own. Each test
 * registers MediaInfo for its sources, sends actions, advances the main looper with idle, and
 * reads back the STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED and ERROR broadcasts through sent
 * and states.
 */
package com.lanrera.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven through its intents and binder, playing the playlist that
 * Podcast12513_PlaylistManager expands from the podcast's arrays: a bundled tone, a remote track
 * and a live stream. ShadowMediaPlayer stands for the device's player; each test gives it the
 * media info of its sources.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Playlist index 1 is the remote track and index 2 the live stream. The tests use these URIs
	 * when registering media for those indexes and when querying the cache.
	 */
	static final String REMOTE = "http://localhost:8716/track.ogg";
	static final String STREAM = "http://localhost:8716/live.ogg";

	final Application app = RuntimeEnvironment.getApplication();
	AudioCacheService cache;
	ServiceController<AudioService> controller;
	AudioService service;
	Playlist playlist;

	@Before
	public void setUp() throws Exception
	{
		// The host's part of bindService: AudioService's bind reaches this AudioCacheService.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// This must come before AudioService is created. That way the cache the player binds to is
		// this instance, and cache.getStatus reads the same object the player updates.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		controller = Robolectric.buildService(AudioService.class).create();
		// Keeps a direct reference to the service through its binder, so the test can call
		// setPlaylist, getPosition and the other queries without a service connection.
		service = ((AudioService.AudioServiceBinder) controller.get().onBind(null)).getService();

		playlist = AppHost.expandPodcast12513(app);
		service.setPlaylist(playlist);
		// Runs whatever setPlaylist posted to the main looper before its broadcasts are cleared,
		// so none of them leak into a test's checks.
		idle(0);
		shadowOf(app).clearBroadcastIntents();
	}

	/**
	 * Registers a source with the shadow player so that preparing it succeeds. The second
	 * MediaInfo argument is the shadow's preparation delay in milliseconds. The returned info lets
	 * a test schedule further events, such as an error.
	 */
	static MediaInfo media(DataSource source, int duration)
	{
		MediaInfo info = new MediaInfo(duration, 10);
		ShadowMediaPlayer.addMediaInfo(source, info);
		return info;
	}

	DataSource asset() throws Exception
	{
		return DataSource.toDataSource(app.getAssets().openFd("tone.ogg"));
	}

	/**
	 * Delivers an action as a start command, always tagged with player type 2, which the Playing
	 * broadcast echoes back. A negative index or seekTo leaves that extra out entirely.
	 */
	void send(String action, int index, int seekTo)
	{
		Intent intent = new Intent(action, null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
		if (index >= 0)
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		if (seekTo >= 0)
			intent.putExtra(AudioService.EXTRA_SEEK_TO, seekTo);
		controller.withIntent(intent).startCommand(0, 1);
	}

	/**
	 * Advances the main looper's clock by millis and runs every task due in that span. This is
	 * what moves the shadow player through preparation, progress and completion.
	 */
	void idle(int millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Filters the broadcasts recorded since the last clear by action. It also fails the test if
	 * any match lacks the default category, so every checked broadcast asserts that rule too.
	 */
	List<Intent> sent(String action)
	{
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
			{
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				found.add(intent);
			}
		return found;
	}

	/** The STATE_CHANGED states so far, then forgets them. */
	String states()
	{
		StringBuilder states = new StringBuilder();
		for (Intent intent : sent(AudioService.BROADCAST_STATE_CHANGED))
			states.append(intent.getStringExtra(AudioService.EXTRA_STATE)).append(' ');
		// Clearing here makes each call return only the states sent since the previous call, for
		// example just "Paused" after a pause.
		shadowOf(app).clearBroadcastIntents();
		return states.toString().trim();
	}

	@Test
	public void playPauseResumeAndStopAnAssetTrack() throws Exception
	{
		media(asset(), 5000);
		// Index 0 is the bundled tone. With a 5000 ms duration, it is still playing after 1500 ms
		// of looper time.
		send(AudioService.ACTION_PLAY, 0, -1);
		idle(1500);

		List<Intent> changes = sent(AudioService.BROADCAST_STATE_CHANGED);
		assertEquals(2, changes.size());
		assertEquals("Preparing", changes.get(0).getStringExtra(AudioService.EXTRA_STATE));
		Intent playing = changes.get(1);
		assertEquals("Playing", playing.getStringExtra(AudioService.EXTRA_STATE));
		assertEquals(2, playing.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		AudioItem item = playing.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
		assertEquals("tone.ogg", item.getUri());
		Intent track = sent(AudioService.BROADCAST_TRACK_CHANGED).get(0);
		assertEquals(0, track.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		Intent position = sent(AudioService.BROADCAST_POSITION_CHANGED).get(1);
		assertEquals("tone.ogg", position.getStringExtra(AudioService.EXTRA_FILE));
		assertTrue(position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0) >= 1000);
		assertEquals(CacheStatus.PLAYING, cache.getStatus("tone.ogg"));
		assertEquals("Bundled tone", service.getCurrentName());

		// Discards the start-up broadcasts so the next states() call sees only what the pause
		// sends.
		states();
		send(AudioService.ACTION_PAUSE, -1, -1);
		// Reading the position right after the pause, and again after a second of idle time,
		// checks that a paused player's position stays put.
		int paused = service.getPosition();
		idle(1000);
		assertEquals("Paused", states());
		assertEquals(paused, service.getPosition());
		assertEquals(CacheStatus.PAUSED, cache.getStatus("tone.ogg"));

		send(AudioService.ACTION_PLAY, 0, -1);
		idle(1000);
		assertEquals("Playing", states());
		// Playing the same index resumes rather than restarting: the position must grow from the
		// paused point by at least the 1000 ms idled.
		assertTrue(service.getPosition() >= paused + 1000);

		send(AudioService.ACTION_STOP, -1, -1);
		assertEquals("Stopped", states());
		assertTrue(service.isStopped());
		assertEquals(CacheStatus.STOPPED, cache.getStatus("tone.ogg"));
		// After a stop, the current name falls back to the no_track string.
		assertEquals(app.getString(R.string.no_track), service.getCurrentName());
	}

	@Test
	public void seekToStartsTheTrackAtTheSavedPosition() throws Exception
	{
		media(asset(), 5000);
		// A seekTo of 3000 makes playback begin at 3000 ms, so after only 100 ms the position is
		// already at least 3000.
		send(AudioService.ACTION_PLAY, 0, 3000);
		idle(100);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= 3000);
	}

	@Test
	public void aSourceThatFailsBroadcastsError()
	{
		// The live stream at index 2 is scheduled to fail 50 ms into playback. The service must
		// report it once through BROADCAST_ERROR, with a message naming the track.
		media(DataSource.toDataSource(STREAM), 5000).scheduleErrorAtOffset(50, 1, -1004);
		send(AudioService.ACTION_PLAY, 2, -1);
		idle(100);

		List<Intent> errors = sent(AudioService.BROADCAST_ERROR);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("Live stream"));
		// The error arrives after playback has begun, and the player ends in Stopped rather than
		// staying in Playing.
		assertEquals("Preparing Playing Stopped", states());
		assertEquals(CacheStatus.STOPPED, cache.getStatus(STREAM));
	}

	@Test
	public void atTheEndOfATrackOneTrackReplaysItAndAllTracksWrapsToTheFirst() throws Exception
	{
		// Both sources last 1000 ms, so their completions fall inside the 1500 ms idles.
		media(asset(), 1000);
		media(DataSource.toDataSource(STREAM), 1000);
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(AudioService.ACTION_PLAY, 0, -1);
		idle(1500);
		// With ONE_TRACK, the tone completes at about 1000 ms and is prepared and played again at
		// index 0. That adds a second Preparing Playing pair.
		assertEquals("Preparing Playing Preparing Playing", states());
		assertEquals(0, service.getTrackIndex());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		service.reset();
		service.setAutoStart(true);
		// Playback starts at index 2, the last of the three tracks. With ALL_TRACKS and auto-start
		// on, its completion after 1000 ms wraps to index 0, which keeps playing.
		send(AudioService.ACTION_PLAY, 2, -1);
		idle(1500);
		assertEquals(0, service.getTrackIndex());
		assertTrue(service.isPlaying());
		List<Intent> tracks = sent(AudioService.BROADCAST_TRACK_CHANGED);
		assertEquals(0, tracks.get(tracks.size() - 1).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
	}

	@Test
	public void aDownloadedTrackPlaysFromItsCacheFile() throws Exception
	{
		// The file's content does not matter: the shadow player plays whatever MediaInfo is
		// registered for the file's path.
		File file = new File(app.getCacheDir(), "track.ogg");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[100]);
		}
		// After a path and flag are recorded for REMOTE in the cache, index 1 plays from that file
		// rather than the URL, as isPlayingLocalFile and isStreaming confirm.
		cache.setItemPath(REMOTE, file.getPath());
		cache.setItemFlag(REMOTE, true);
		media(DataSource.toDataSource(file.getPath()), 5000);
		send(AudioService.ACTION_PLAY, 1, -1);
		idle(100);

		assertTrue(service.isPlaying());
		assertTrue(service.isPlayingLocalFile());
		assertFalse(service.isStreaming());
		assertEquals(CacheStatus.PLAYING, cache.getStatus(REMOTE));
	}
}
