package com.lanrera.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast 12513's jobs, driven through its screens as a user taps through them, with the app's
 * services run for real by AppHost. The test's HTTP server stands for the media server at the
 * track data's localhost:8716.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12513Test
{
	static final String REMOTE = "http://localhost:8716/track.ogg";
	static final String STREAM = "http://localhost:8716/live.ogg";
	static final byte[] AUDIO = new byte[20000];

	HttpServer server;
	AppHost host;

	@Before
	public void setUp() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 8716), 0);
		server.createContext("/track.ogg", ex -> send(ex, "audio/ogg", AUDIO));
		server.createContext("/slow.ogg", ex -> {
			// A body that trickles for ten seconds, so that a download can be cancelled midway.
			ex.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = ex.getResponseBody())
			{
				for (int sent = 0; sent < AUDIO.length; sent += 100)
				{
					out.write(AUDIO, sent, 100);
					out.flush();
					Thread.sleep(50);
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		server.createContext("/7.html", ex -> send(ex, "text/html",
			"<html><body>3,1,9,32,2,128,Surah Al-Fatihah</body></html>".getBytes()));
		server.start();
		host = new AppHost();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		DataSource.reset();
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Opens the list screen and waits until its rows show. */
	Podcast12513 openList() throws Exception
	{
		ActivityController<Podcast12513> controller = Robolectric.buildActivity(Podcast12513.class).setup();
		Podcast12513 screen = controller.get();
		host.waitFor(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 3
			&& screen.audioService != null && screen.audioCacheService != null);
		return screen;
	}

	static void context(Activity screen, int group, int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	@Test
	public void launcherRowOpensTheList()
	{
		PodcastLauncher launcher = Robolectric.buildActivity(PodcastLauncher.class).setup().get();
		ListView list = launcher.getListView();
		assertEquals("Podcast 12513", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertEquals(Podcast12513.class.getName(),
			shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listExpandsFirstThenLoadsTheSavedFileAndRefreshExpandsAgain() throws Exception
	{
		Podcast12513 first = openList();
		assertEquals(PlaylistStatus.SAVED, Podcast12513_PlaylistManager.readStatus(first));
		assertEquals("Remote track", ((AudioItem) first.getListAdapter().getItem(1)).getTitle());

		shadowOf(host.app).clearBroadcastIntents();
		Podcast12513 second = openList();
		assertTrue(sent("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_LOADED"));

		shadowOf(host.app).clearBroadcastIntents();
		second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.waitFor(() -> sent("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		assertTrue(sent("com.lanrera.murottal30juz.Podcast12513.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		assertEquals(3, second.getListAdapter().getCount());
	}

	@Test
	public void listPlaysPausesStopsRewindsAndSteps() throws Exception
	{
		media(DataSource.toDataSource(host.app.getAssets().openFd("tone.ogg")), 5000);
		media(DataSource.toDataSource(REMOTE), 5000);
		Podcast12513 screen = openList();
		AudioService player = host.service(AudioService.class);

		context(screen, 15, 0);
		host.waitFor(player::isPlaying);
		assertTrue(player.isPlaying());
		assertEquals("Bundled tone", player.getCurrentName());
		host.waitFor(() -> screen.seekBar.getProgress() >= 1000);
		assertTrue(screen.seekBar.getProgress() >= 1000);
		assertEquals(TimeFormatter.formatMillis(screen.seekBar.getProgress()), text(screen, R.id.time_current));

		context(screen, 16, 0);
		host.waitFor(player::isPaused);
		assertTrue(player.isPaused());
		context(screen, 18, 0);
		host.run();
		assertEquals(0, player.getPosition());
		click(screen, R.id.play);
		host.waitFor(player::isPlaying);
		assertTrue(player.isPlaying());

		click(screen, R.id.next);
		host.waitFor(() -> player.getTrackIndex() == 1 && player.isPlaying());
		assertEquals("Remote track", player.getCurrentItem().getTitle());
		click(screen, R.id.prev);
		host.waitFor(() -> player.getTrackIndex() == 0 && player.isPlaying());
		assertEquals(0, player.getTrackIndex());

		click(screen, R.id.stop);
		host.waitFor(player::isStopped);
		assertTrue(player.isStopped());
	}

	@Test
	public void listDownloadsPlaysCancelsAndDeletesTheRemoteTrack() throws Exception
	{
		Podcast12513 screen = openList();
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService player = host.service(AudioService.class);
		String path = cache.createFilePath(REMOTE);
		media(DataSource.toDataSource(path), 5000);

		context(screen, 12, 1);
		host.waitFor(() -> cache.getStatus(REMOTE) == CacheStatus.DOWNLOADED);
		assertEquals(AUDIO.length, new File(path).length());
		assertEquals("Downloaded", rowStatus(screen, 1));

		context(screen, 19, 1);
		String deleted = host.app.getString(R.string.downloaded_file_deleted);
		host.waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(path).exists());
		assertEquals(deleted, ShadowToast.getTextOfLatestToast());
		assertEquals("", rowStatus(screen, 1));

		context(screen, 11, 1);
		host.waitFor(() -> player.isPlaying());
		assertEquals(1, player.getTrackIndex());
		assertTrue(player.isPlayingLocalFile());
		assertEquals("Playing", rowStatus(screen, 1));

		String slow = REMOTE.replace("track", "slow");
		screen.playlist.getItem(1).uri = slow;
		context(screen, 12, 1);
		host.waitFor(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADING);
		assertEquals("Downloading", rowStatus(screen, 1));
		context(screen, 13, 1);
		host.waitFor(() -> cache.getStatus(slow) == CacheStatus.CANCELLED);
		assertEquals("Cancelled", rowStatus(screen, 1));
	}

	@Test
	public void listStreamsTheLiveStreamAndShowsTrackInfo() throws Exception
	{
		media(DataSource.toDataSource(STREAM), 60000);
		// The device's part: each opening of the one bundled asset is the same file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "tone.ogg@" + offset);
		AssetFileDescriptor afd = host.app.getAssets().openFd("tone.ogg");
		DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
		Podcast12513 screen = openList();
		AudioService player = host.service(AudioService.class);

		context(screen, 14, 2);
		host.waitFor(player::isPlaying);
		assertTrue(player.isStreaming());
		assertEquals("Streaming", rowStatus(screen, 2));

		context(screen, 6, 2);
		host.waitFor(() -> screen.showingTrackInfo);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		String numbers = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(numbers, numbers.contains("Listeners: 3 (2 unique)") && numbers.contains("Peak listeners: 9")
			&& numbers.contains("Max listeners: 32") && numbers.contains("Bitrate: 128 kbps"));
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Surah Al-Fatihah"));
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertTrue(!screen.showingTrackInfo);

		context(screen, 6, 0);
		host.waitFor(() -> screen.showingTrackInfo);
		info = ShadowDialog.getLatestDialog();
		assertEquals("Tone tag", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A short tone bundled with the app",
			((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void listChangesTheRepeatModeAndKeepsIt() throws Exception
	{
		Podcast12513 screen = openList();
		SharedPreferences prefs = screen.getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", 0);

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		click(screen, R.id.indicator_repeat_box);
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void listSharesATrackOpensPreferencesAndGoesToTheCurrentTrack() throws Exception
	{
		media(DataSource.toDataSource(REMOTE), 5000);
		Podcast12513 screen = openList();

		context(screen, 4, 1);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(),
			shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		context(screen, 15, 1);
		host.waitFor(host.service(AudioService.class)::isPlaying);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast12513_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void episodeScreenOpensFromARowAndPlaysSeeksDownloadsAndDeletes() throws Exception
	{
		media(DataSource.toDataSource(REMOTE), 5000);
		Podcast12513 list = openList();
		AudioService player = host.service(AudioService.class);
		AudioCacheService cache = host.service(AudioCacheService.class);

		list.getListView().performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		Podcast12513_Episode episode = Robolectric.buildActivity(Podcast12513_Episode.class, open).setup().get();
		host.waitFor(() -> episode.audioService != null && episode.cacheService != null);
		assertEquals("Remote track", text(episode, R.id.title_text));
		assertEquals("A track on the media server", text(episode, R.id.description_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));

		click(episode, R.id.play);
		host.waitFor(player::isPlaying);
		assertEquals(1, player.getTrackIndex());
		assertEquals("Streaming", text(episode, R.id.status_text));
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.run();
		assertTrue(player.getPosition() >= 2000 && player.getPosition() < 2100);
		click(episode, R.id.pause);
		host.waitFor(player::isPaused);
		assertTrue(player.isPaused());
		episode.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.stop)));
		host.waitFor(player::isStopped);
		assertTrue(player.isStopped());

		String path = cache.createFilePath(REMOTE);
		episode.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.download)));
		host.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(REMOTE));
		assertTrue(new File(path).exists());
		assertEquals("Downloaded", text(episode, R.id.status_text));
		episode.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.delete)));
		String deleted = host.app.getString(R.string.status_deleted);
		host.waitFor(() -> deleted.equals(text(episode, R.id.status_text)));
		assertFalse(new File(path).exists());
		assertEquals(deleted, text(episode, R.id.status_text));

		String slow = REMOTE.replace("track", "slow");
		episode.playlist.getItem(1).uri = slow;
		episode.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.download)));
		host.waitFor(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADING);
		episode.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.cancel_download)));
		host.waitFor(() -> "Cancelled".equals(text(episode, R.id.status_text)));
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(slow));
		assertEquals("Cancelled", text(episode, R.id.status_text));
	}

	static String rowStatus(Podcast12513 screen, int row)
	{
		ListView list = screen.getListView();
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.status_text))
			.getText().toString();
	}

	static MediaInfo media(DataSource source, int duration)
	{
		MediaInfo info = new MediaInfo(duration, 10);
		ShadowMediaPlayer.addMediaInfo(source, info);
		return info;
	}

	static void click(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
	}

	static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean sent(String action)
	{
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}
}
