/*
 * Covers three parts of a list screen's work. The first is the playlist adapter's rows and how
 * they follow the cache service's per-item status. The second is the stream-metadata fetch against
 * a local HTTP server, and the third is tag reading from a bundled asset. Both tasks report
 * through MetadataTaskListener. Ending records how each task ended, and its await idles the main
 * looper until an ending arrives.
 */
package com.lanrera.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A list screen's rows over an expanded playlist, and the track-info tasks of its dialog 3. */
@RunWith(RobolectricTestRunner.class)
public class TrackListAndInfoTest
{

	private final Application app = RuntimeEnvironment.getApplication();

	/** Keeps how a task ended: its result, or "failed" or "cancelled". */
	static class Ending<R> implements MetadataTaskListener<R>
	{
		/**
		 * Null until a callback fires; await treats null as still running.
		 */
		Object end;

		public void onMetadataLoaded(R result) { end = result; }
		public void onMetadataFailed() { end = "failed"; }
		public void onMetadataCancelled() { end = "cancelled"; }

		/**
		 * Each round idles the main looper and sleeps 5 ms, for at most 1000 rounds (about five
		 * seconds of sleep); it fails if nothing arrived by then.
		 */
		Object await() throws InterruptedException
		{
			for (int i = 0; i < 1000 && end == null; i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			assertNotNull(end);
			return end;
		}
	}

	@Test
	public void rowsOfAnExpandedPlaylistShowTheirCacheStatus()
	{
		// The expanded playlist has three rows; row 1 is the remote track whose status the test
		// sets by hand.
		Playlist playlist = AppHost.expandPodcast12513(app);
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		PlaylistAdapter adapter = new PlaylistAdapter(app, playlist, cache, R.layout.podcast_list_row_podcast12513);

		assertEquals(3, adapter.getCount());
		assertEquals(playlist.getItem(2), adapter.getItem(2));
		String remote = playlist.getItemUri(1);
		// Setting the status directly skips a real download, so the row is drawn from the cache's
		// state alone.
		cache.setItemStatus(remote, CacheStatus.DOWNLOADING);
		// A new row is inflated here; the next call passes it back for reuse, so a reused row must
		// update its status and progress bar as well.
		View row = adapter.getView(1, null, new FrameLayout(app));
		assertEquals("Remote track", text(row, R.id.title_text));
		assertEquals("Downloading", text(row, R.id.status_text));
		assertEquals(View.VISIBLE, row.findViewById(R.id.download_progress).getVisibility());

		// 61000 is a duration in milliseconds and shows as 1:01 after Downloaded; the progress bar
		// is gone once the status leaves DOWNLOADING.
		cache.setItemProgressStatus(remote, 61000, CacheStatus.DOWNLOADED);
		row = adapter.getView(1, row, null);
		assertEquals("Downloaded 1:01", text(row, R.id.status_text));
		assertEquals(View.GONE, row.findViewById(R.id.download_progress).getVisibility());
		assertFalse(bold(row));
		// The playlist's current track is the first.
		row = adapter.getView(0, null, null);
		assertTrue(bold(row));
		// A track with no cache status shows an empty status line.
		assertEquals("", text(row, R.id.status_text));
	}

	@Test
	public void metadataFetchReadsTheStreamServersPageOrFails() throws Exception
	{
		// The handler reads a one-element array, so a later test step can swap the page. Its
		// fields map to current listeners 3, status 1, peak 9, max 32, unique 2 and bitrate 128,
		// then the song. The comma inside the song stays part of the title.
		final String[] page = { "<html><body>3,1,9,32,2,128,Artist - Song, live</body></html>" };
		// Port 0 lets the system pick a free port, which is read back to build the stream URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", ex -> {
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Only /7.html is served, so the task must build its request from the stream URL's host
		// and port rather than fetch /live.ogg.
		String stream = "http://localhost:" + server.getAddress().getPort() + "/live.ogg";
		try
		{
			Ending<StreamMetadata> fetched = new Ending<>();
			new MetadataFetchTask(fetched).execute(new String[] { stream });
			StreamMetadata metadata = (StreamMetadata) fetched.await();
			assertEquals("Artist - Song, live", metadata.getCurrentSong());
			assertEquals(1, metadata.getStreamStatus());
			assertEquals(3, metadata.getCurrentListeners());
			assertEquals(9, metadata.getPeakListeners());
			assertEquals(32, metadata.getMaxListeners());
			assertEquals(2, metadata.getUniqueListeners());
			assertEquals(128, metadata.getBitrate());

			// This page has a word where a count belongs and only four fields, and the task
			// reports it as failed.
			page[0] = "<html><body>3,1,nine,32</body></html>";
			Ending<StreamMetadata> malformed = new Ending<>();
			new MetadataFetchTask(malformed).execute(new String[] { stream });
			assertEquals("failed", malformed.await());

			Ending<StreamMetadata> cancelled = new Ending<>();
			// Cancelling right after execute makes the listener get onMetadataCancelled instead of
			// a result.
			new MetadataFetchTask(cancelled).execute(new String[] { stream }).cancel(true);
			assertEquals("cancelled", cancelled.await());
		}
		finally
		{
			server.stop(0);
		}
		// With the server stopped, the same URL cannot connect, which also ends in failed.
		Ending<StreamMetadata> unreachable = new Ending<>();
		new MetadataFetchTask(unreachable).execute(new String[] { stream });
		assertEquals("failed", unreachable.await());
	}

	@Test
	public void assetInfoReadsTheBundledTracksTags() throws Exception
	{
		AssetFileDescriptor afd = app.getAssets().openFd("tone.ogg");
		// The shadow retriever keys its fake tags by data source, so the source is built from the
		// same descriptor, offset and length that the task receives.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");

		Ending<AudioItem> read = new Ending<>();
		new AssetInfoTask(read).execute(new AssetFileDescriptor[] { afd });
		AudioItem tags = (AudioItem) read.await();
		assertEquals("Tone", tags.getTitle());
		assertEquals("Sox", tags.getArtist());
		assertNull(tags.getAlbum());
		// No album tag was added, so getAlbum is null; the 1000 ms duration tag comes back as 1,
		// so the item keeps whole seconds.
		assertEquals(1, tags.getDuration());
	}

	private static boolean bold(View row)
	{
		Typeface typeface = ((TextView) row.findViewById(R.id.title_text)).getTypeface();
		// A null typeface counts as not bold.
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
