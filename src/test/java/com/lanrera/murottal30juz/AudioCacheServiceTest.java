/*
 * Drives AudioCacheService through the same intents the screens send, against a local HTTP server
 * that serves three tracks: a plain audio answer, a slow one that pauses after its first kilobyte,
 * and an HTML page. Each test sends intents straight to its own service instance with
 * startCommand. AppHost runs the main looper and passes on any service those intents start.
 * Results are read back from the service's getters and from the broadcasts recorded by the
 * Robolectric shadow application.
 */
package com.lanrera.murottal30juz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService driven through its intents, with the services it starts run on their own
 * worker threads and a local HTTP server serving the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * The body of every audio answer: 40000 bytes, all set to 7 in setUp, so a cached file can be
	 * compared with it byte for byte.
	 */
	static final byte[] AUDIO = new byte[40000];

	/**
	 * The slow handler blocks on this after its first 1000 bytes; the cancel test and tearDown
	 * count it down so that the server thread is not left waiting up to 10 s.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	AppHost host;
	HttpServer server;
	String base;
	String accept;
	Application app;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/track.mp3", ex -> send(ex, "audio/mpeg", AUDIO, false));
		server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", AUDIO, true));
		// A 200 answer whose content type is text/html, so the download must be refused even
		// though the path ends in .mp3.
		server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html>Moved</html>".getBytes(), false));
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		host = new AppHost();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The binder hands back the very instance this controller created, so the getters read the
		// same state the intents change.
		service = ((ServiceBinder) controller.get().onBind(null)).getService();
	}

	@After
	public void tearDown()
	{
		// Frees a slow handler still blocked in a failed or finished test before the server is
		// stopped.
		release.countDown();
		server.stop(0);
	}

	/** The slow answer stops after its first kilobyte until the test releases it. */
	void send(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException
	{
		accept = ex.getRequestHeaders().getFirst("Accept");
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is declared up front, so the client knows the full size of 40000 bytes while
		// the slow answer is still held.
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		// For the 18-byte HTML page, first is the whole body, so the second write has length 0.
		int first = Math.min(1000, body.length);
		out.write(body, 0, first);
		out.flush();
		try
		{
			if (slow)
				release.await(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is set again and the rest of the body is still written.
			Thread.currentThread().interrupt();
		}
		out.write(body, first, body.length - first);
		out.close();
	}

	void start(String action, String extra, String value, boolean autoPlay)
	{
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		intent.putExtra(extra, value).putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
		// Flags 0 and start id 1; the intent reaches this test's instance directly, not through
		// AppHost.
		controller.withIntent(intent).startCommand(0, 1);
	}

	void waitFor(BooleanSupplier done) throws Exception
	{
		host.waitFor(done);
		// AppHost stops after at most 20 s of the app's clock, so a condition that never becomes
		// true fails here rather than hanging.
		assertTrue(done.getAsBoolean());
	}

	List<Intent> sent(String action)
	{
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	Intent last(String action)
	{
		List<Intent> found = sent(action);
		assertFalse(action, found.isEmpty());
		return found.get(found.size() - 1);
	}

	File download(String uri, boolean autoPlay, CacheStatus until) throws Exception
	{
		start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri, autoPlay);
		// Returns as soon as the status reaches until; the path comes from the service's own
		// record for the URI.
		waitFor(() -> service.getStatus(uri) == until);
		return new File(service.getFilePath(uri));
	}

	@Test
	public void downloadCachesTheTrackAndASecondDownloadFindsIt() throws Exception
	{
		String uri = base + "/track.mp3";
		File file = download(uri, true, CacheStatus.DOWNLOADED);

		List<CacheStatus> statuses = new ArrayList<>();
		for (Intent change : sent(AudioCacheService.BROADCAST_STATUS_CHANGE))
		{
			CacheStatus status = CacheStatus.valueOf(change.getStringExtra(AudioCacheService.EXTRA_STATUS));
			// Repeated statuses are collapsed into one, so for example QUEUED, DOWNLOADING,
			// DOWNLOADING, DOWNLOADED becomes three entries and progress broadcasts do not affect
			// the check.
			if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != status)
				statuses.add(status);
		}
		assertEquals(Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), statuses);
		assertEquals("audio/*", accept);
		assertTrue(file.getPath().startsWith(service.getCacheDirPath()));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		Intent downloaded = last(AudioCacheService.BROADCAST_DOWNLOADED);
		assertEquals(file.getPath(), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

		// The file is already cached, so the answer is broadcast without waiting. It carries the
		// autoPlay flag of this request, and no download service is started.
		start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri, false);
		Intent cached = last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertEquals(file.getPath(), cached.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(cached.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception
	{
		String uri = base + "/page.mp3";
		File file = download(uri, false, CacheStatus.ERROR);

		// The downloader's own error broadcast names the refused content type; the service's
		// general error broadcast follows it.
		assertTrue(last("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR")
				.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
		last(AudioCacheService.BROADCAST_ERROR);
		assertFalse(file.exists());
		assertFalse(service.hasFile(uri));
	}

	@Test
	public void missingTrackSendsErrorWithItsMessageAndUri() throws Exception
	{
		String uri = base + "/missing.mp3";
		download(uri, false, CacheStatus.ERROR);

		Intent error = last(AudioCacheService.BROADCAST_ERROR);
		assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("HTTP 404"));
	}

	@Test
	public void statusChangesAreBroadcastAfterALoad() throws Exception
	{
		// The save writes the file that the next load reads, so the load has something to restore
		// before the status is set.
		start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat", false);
		waitFor(() -> !sent(AudioCacheService.BROADCAST_SAVED).isEmpty());
		start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat", false);
		waitFor(() -> !sent(AudioCacheService.BROADCAST_LOADED).isEmpty());

		String uri = base + "/track.mp3";
		service.setItemStatus(uri, CacheStatus.QUEUED);
		waitFor(() -> !sent(AudioCacheService.BROADCAST_STATUS_CHANGE).isEmpty());
		assertEquals("QUEUED", last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals(uri, last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_FILE));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String uri = base + "/slow.mp3";
		// Waits for DOWNLOADING, which the slow answer holds after its first kilobyte until
		// release is counted down.
		File file = download(uri, false, CacheStatus.DOWNLOADING);

		service.cancelDownload(uri);
		// The cancel is delivered before the rest of the body is released; in the other order the
		// download could finish first.
		host.run();
		release.countDown();
		waitFor(() -> service.getStatus(uri) == CacheStatus.CANCELLED);

		assertFalse(file.exists());
		assertFalse(service.hasFile(uri));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		String uri = base + "/track.mp3";
		File file = download(uri, false, CacheStatus.DOWNLOADED);

		start(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri, false);
		waitFor(() -> !sent(AudioCacheService.BROADCAST_DELETED).isEmpty());

		assertFalse(file.exists());
		assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(service.hasFile(uri));
		// A deleted track goes back to READY, not to an error status.
		assertEquals(CacheStatus.READY, service.getStatus(uri));
	}

	@Test
	public void saveThenLoadRestoresStatusesPathsAndPositions() throws Exception
	{
		String a = base + "/a.mp3";
		String b = base + "/b.mp3";
		service.setItemProgressStatus(a, 1234, CacheStatus.PAUSED);
		service.setItemPath(a, "/cache/a.mp3");
		// hasFile follows this flag: b, which has no flag, reports no file after the load.
		service.setItemFlag(a, true);
		service.setItemStatus(b, CacheStatus.ERROR);
		start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat", false);
		waitFor(() -> !sent(AudioCacheService.BROADCAST_SAVED).isEmpty());

		// A fresh instance starts with no records, so every value checked below must come from the
		// saved file.
		controller.destroy();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat", false);
		waitFor(() -> !sent(AudioCacheService.BROADCAST_LOADED).isEmpty());

		assertEquals(CacheStatus.PAUSED, service.getStatus(a));
		assertEquals(1234, service.getProgress(a));
		assertEquals("/cache/a.mp3", service.getFilePath(a));
		assertTrue(service.hasFile(a));
		assertEquals(CacheStatus.ERROR, service.getStatus(b));
		assertFalse(service.hasFile(b));
	}
}
