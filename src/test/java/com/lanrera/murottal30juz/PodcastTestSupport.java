package com.lanrera.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * What the podcast tests share: the test's HTTP server, which stands for the media server at the
 * track data's localhost:8716, the app's services run by AppHost, and the ways a user reaches a
 * screen's jobs: rows, context menus, option menus and buttons.
 */
public abstract class PodcastTestSupport
{
	static final String REMOTE = "http://localhost:8716/track.ogg";
	static final String STREAM = "http://localhost:8716/live.ogg";
	static final byte[] AUDIO = new byte[20000];

	HttpServer server;
	AppHost host;
	/** When set, the remote track trickles for ten seconds, so that a download can be cancelled. */
	volatile boolean slow;

	@Before
	public void startServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 8716), 0);
		server.createContext("/track.ogg", ex -> {
			if (!slow)
			{
				send(ex, "audio/ogg", AUDIO);
				return;
			}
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
	public void stopServer()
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

	/** Opens a list screen and waits until its three rows show. */
	<T extends ListActivity> T openList(Class<T> type) throws Exception
	{
		T screen = Robolectric.buildActivity(type).setup().get();
		host.waitFor(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 3);
		settle();
		return screen;
	}

	/** Taps a list row and opens the episode screen that it starts. */
	Activity openEpisode(ListActivity list, int row) throws Exception
	{
		list.getListView().performItemClick(null, row, row);
		host.run();
		return open(shadowOf(list).getNextStartedActivity());
	}

	/** Builds the screen that an intent starts, and lets its services connect. */
	Activity open(Intent intent) throws Exception
	{
		Activity screen = Robolectric.buildActivity(
			Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		settle();
		return screen;
	}

	/** Taps the launcher's row with the given title and returns the intent that it starts. */
	Intent tapLauncherRow(String title)
	{
		PodcastLauncher launcher = Robolectric.buildActivity(PodcastLauncher.class).setup().get();
		int row = Arrays.asList(host.app.getResources().getStringArray(R.array.podcast_titles)).indexOf(title);
		launcher.getListView().performItemClick(null, row, row);
		return shadowOf(launcher).getNextStartedActivity();
	}

	/**
	 * The episode screen's options menu downloads, deletes and cancels the remote track, and its
	 * status text follows the cache.
	 */
	void downloadDeleteAndCancel(Activity episode) throws Exception
	{
		AudioCacheService cache = host.service(AudioCacheService.class);
		String path = cache.createFilePath(REMOTE);
		option(episode, R.id.download);
		host.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(REMOTE));
		assertEquals(AUDIO.length, new File(path).length());
		assertTrue(optionShown(episode, R.id.delete));
		option(episode, R.id.delete);
		String deleted = host.app.getString(R.string.status_deleted);
		host.waitFor(() -> deleted.equals(text(episode, R.id.status_text)));
		assertFalse(new File(path).exists());
		assertEquals(deleted, text(episode, R.id.status_text));

		slow = true;
		option(episode, R.id.download);
		host.waitFor(() -> cache.getStatus(REMOTE) == CacheStatus.DOWNLOADING);
		option(episode, R.id.cancel_download);
		host.waitFor(() -> "Cancelled".equals(text(episode, R.id.status_text)));
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(REMOTE));
		assertEquals("Cancelled", text(episode, R.id.status_text));
	}

	/** Half a second of the app's time, for its services and receivers to answer. */
	void settle() throws Exception
	{
		int[] ticks = {0};
		host.waitFor(() -> ++ticks[0] > 50);
	}

	/**
	 * Long-presses a row: builds its context menu through the screen's own onCreateContextMenu and
	 * picks the item with the given title through onContextItemSelected. Fails if the menu lacks it.
	 */
	static void contextItem(ListActivity screen, int row, int title)
	{
		ListView list = screen.getListView();
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, list,
			new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(row, null, list), row, row));
		String wanted = screen.getString(title);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (wanted.equals(String.valueOf(item.getTitle())))
			{
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context-menu item " + wanted + " on row " + row);
	}

	/** Picks an options-menu item by id, through the screen's ActionBarSherlock handler. */
	static void option(Activity screen, int id) throws Exception
	{
		screen.getClass().getMethod("onOptionsItemSelected", com.actionbarsherlock.view.MenuItem.class)
			.invoke(screen, new MenuItemWrapper(new RoboMenuItem(id)));
	}

	/** Whether the options menu, made and prepared by the screen's own handlers, shows the item. */
	static boolean optionShown(Activity screen, int id) throws Exception
	{
		Menu menu = new MenuWrapper(new MenuBuilder(screen));
		screen.getClass().getMethod("onCreateOptionsMenu", Menu.class).invoke(screen, menu);
		screen.getClass().getMethod("onPrepareOptionsMenu", Menu.class).invoke(screen, menu);
		return menu.findItem(id).isVisible();
	}

	/** The dialog shown latest, once it shows the view with the given id. */
	Dialog dialogWith(int id) throws Exception
	{
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
			&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(id));
		return dialog;
	}

	static String rowStatus(ListActivity screen, int row)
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
