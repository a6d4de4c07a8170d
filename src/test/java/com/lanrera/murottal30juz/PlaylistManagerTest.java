/*
 * Exercises the per-podcast PlaylistManager intent services. Their intents are built by hand from
 * the package's action, extra and broadcast naming patterns, each is run through Robolectric's
 * IntentService controller, and the broadcasts it sends back are read. The current playlist is
 * static state on Podcast12513_PlaylistManager, so clearPlaylist empties it before every test.
 * handle clears the recorded broadcasts first, so last(0) and last(1) always come from the intent
 * just handled.
 */
package com.lanrera.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The playlist managers, driven by the intents that the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of every extra key. A manager extra is this prefix plus a name such as FILENAME,
	 * STATUS or PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.lanrera.murottal30juz.PlaylistManager.extra.";
	/**
	 * The playlist id every test writes and expects back unchanged, including after expansion.
	 */
	private static final String ID = "Podcast12513/podcast_playlist_477679_495624_12513";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearPlaylist()
	{
		Podcast12513_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void everyManagerExpandsTheArraysAndSavesThePlaylist() throws Exception
	{
		// A saved empty playlist named ID is the LOAD input for every manager, so each expansion
		// starts from the same playlist id.
		new PlaylistStorage(new PlaylistBuilder(app).setName(ID).build()).save(app, "template.json");
		for (int n = 12513; n <= 12537; n++)
		{
			// 12519 is skipped, so the loop covers the other 24 numbers from 12513 to 12537.
			if (n == 12519)
				continue;
			String podcast = "Podcast" + n;
			// Managers are found by name so one loop covers them all. asSubclass fails at once if
			// a class is not an IntentService.
			Class<? extends IntentService> manager = Class.forName(getClass().getPackage().getName()
					+ "." + podcast + "_PlaylistManager").asSubclass(IntentService.class);
			handle(manager, action(podcast, "LOAD").putExtra(EXTRA + "FILENAME", "template.json"));
			assertEquals(podcast, broadcast(podcast, "PLAYLIST_LOADED"), last(0).getAction());

			Intent expand = action(podcast, "EXPAND").putExtra(EXTRA + "FILENAME", podcast + "_playlist.json")
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			// Each array name maps to a resource by lower-casing it and dropping "track_". For
			// example, TRACK_TYPES becomes Podcast12513_track_types and FILES becomes
			// Podcast12513_track_files; each id is sent as the name plus _RES_ID.
			for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" })
				expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(podcast + "_track_"
						+ array.toLowerCase().replace("track_", ""), "array", app.getPackageName()));
			handle(manager, expand);
			// With SAVE_AFTER_EXPANDING, one intent sends PLAYLIST_EXPANDED and then
			// PLAYLIST_SAVED, so the expansion is one back from the last broadcast.
			assertEquals(podcast, broadcast(podcast, "PLAYLIST_EXPANDED"), last(1).getAction());
			assertEquals(ID, last(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(podcast, broadcast(podcast, "PLAYLIST_SAVED"), last(0).getAction());

			PlaylistStorage saved = new PlaylistStorage();
			saved.load(app, podcast + "_playlist.json");
			Playlist playlist = saved.getPlaylist(app);
			assertEquals(ID, playlist.getId());
			// The arrays hold three tracks: a bundled file, a downloadable remote track and a live
			// stream.
			assertEquals(3, playlist.size());
			assertTrue(playlist.getItem(0).isLocalFile());
			assertTrue(playlist.getItem(1).isDownloadable());
			assertTrue(playlist.getItem(2).getTrackType().isLiveStream());
			assertEquals("http://localhost:8716/track.ogg", playlist.getItemUri(1));
		}
	}

	@Test
	public void loadKeepsAFreshFileAndReportsAStaleOrMissingOne() throws Exception
	{
		// Built straight from the arrays with the title Murottal, so a successful load shows in
		// its title and its size of 3.
		Playlist playlist = new PlaylistBuilder(ID, "Murottal").setTrackResources(app, R.array.Podcast12513_track_files,
				R.array.Podcast12513_track_titles, R.array.Podcast12513_track_descriptions,
				R.array.Podcast12513_track_types).build();
		new PlaylistStorage(playlist).save(app, "fresh.json");
		handle(Podcast12513_PlaylistManager.class, load("fresh.json"));
		assertEquals(broadcast("Podcast12513", "PLAYLIST_LOADED"), last(0).getAction());
		assertEquals("Murottal", Podcast12513_PlaylistManager.getCurrentPlaylist().getTitle());
		assertEquals(3, Podcast12513_PlaylistManager.getCurrentPlaylist().size());

		java.io.File file = app.getFileStreamPath("fresh.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Back-dates the saved timestamp by 90000000 ms, which is 25 hours, and keeps the
			// playlist as it was. The next load of the same file then answers PLAYLIST_NOT_LOADED
			// with STALE.
			out.write(json.put("timestamp", System.currentTimeMillis() - 90000000L).toString().getBytes(StandardCharsets.UTF_8));
		}
		handle(Podcast12513_PlaylistManager.class, load("fresh.json"));
		assertEquals(broadcast("Podcast12513", "PLAYLIST_NOT_LOADED"), last(0).getAction());
		assertEquals("STALE", last(0).getStringExtra(EXTRA + "STATUS"));

		// A file that was never saved yields NOT_FOUND instead.
		handle(Podcast12513_PlaylistManager.class, load("missing.json"));
		assertEquals(broadcast("Podcast12513", "PLAYLIST_NOT_LOADED"), last(0).getAction());
		assertEquals("NOT_FOUND", last(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWithNoPlaylistBroadcastsErrorSaving()
	{
		// clearPlaylist left no current playlist, so SAVE has nothing to write. It reports
		// ERROR_SAVING and creates no file.
		handle(Podcast12513_PlaylistManager.class, action("Podcast12513", "SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
		assertEquals(broadcast("Podcast12513", "ERROR"), last(0).getAction());
		assertEquals("ERROR_SAVING", last(0).getStringExtra(EXTRA + "STATUS"));
		assertFalse(app.getFileStreamPath("x.json").exists());
	}

	@Test
	public void cancelMarksTheLoadCancelled() throws Exception
	{
		new PlaylistStorage(new PlaylistBuilder(app).setName(ID).build()).save(app, "fresh.json");
		Podcast12513_PlaylistManager service = Robolectric.buildIntentService(Podcast12513_PlaylistManager.class).create().get();
		// Calling onStartCommand with CANCEL and then onHandleIntent with LOAD directly puts the
		// cancel ahead of the load. The load then ends as ERROR with CANCELLED_LOADING and sets no
		// current playlist.
		service.onStartCommand(action("Podcast12513", "CANCEL"), 0, 1);
		service.onHandleIntent(load("fresh.json"));
		assertEquals(broadcast("Podcast12513", "ERROR"), last(0).getAction());
		assertEquals("CANCELLED_LOADING", last(0).getStringExtra(EXTRA + "STATUS"));
		assertNull(Podcast12513_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusHelpersReadTheStoredStatus()
	{
		// An expansion without its arrays ends as ERROR_EXPANDING and says so.
		Podcast12513_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setName(ID).build());
		// EXPAND is sent with no _RES_ID extras at all.
		handle(Podcast12513_PlaylistManager.class, action("Podcast12513", "EXPAND"));
		assertEquals(broadcast("Podcast12513", "ERROR"), last(0).getAction());
		// readStatus and the is… helpers take a context and read the status stored by the last
		// handled intent, so none of them reports work in progress once it has ended.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast12513_PlaylistManager.readStatus(app));
		assertFalse(Podcast12513_PlaylistManager.isExpanding(app));
		assertFalse(Podcast12513_PlaylistManager.isLoadingOrExpanding(app));

		handle(Podcast12513_PlaylistManager.class, load("missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, Podcast12513_PlaylistManager.readStatus(app));
		assertFalse(Podcast12513_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(Podcast12513_PlaylistManager.isSavingOrExpanding(app));
	}

	/**
	 * Uses a new service instance per intent. Clearing first means the broadcasts read afterwards
	 * come only from this intent.
	 */
	private void handle(Class<? extends IntentService> manager, Intent intent)
	{
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
	}

	private static Intent action(String podcast, String action)
	{
		return new Intent("com.lanrera.murottal30juz." + podcast + ".PlaylistManager.action." + action);
	}

	private static Intent load(String filename)
	{
		return action("Podcast12513", "LOAD").putExtra(EXTRA + "FILENAME", filename);
	}

	private static String broadcast(String podcast, String name)
	{
		return "com.lanrera.murottal30juz." + podcast + ".PlaylistManager.broadcast." + name;
	}

	/** The broadcast sent back from the last one. */
	private Intent last(int back)
	{
		// last(0) is the newest broadcast and last(1) the one before it; an index reaching past
		// the first broadcast throws.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1 - back);
	}
}
