/*
 * Runs SetRingtoneService's intent handling directly and checks, for each case, the single
 * broadcast it sends and where the default tone ends up. setAsTone builds the intent from a
 * playlist made of the Podcast12513 resource arrays. It clears earlier broadcasts so exactly one
 * is counted, and strips the service prefix from the action. defaultFor then follows
 * RingtoneManager's default URI into MediaStore to find the copied file and its type flag.
 */
package com.lanrera.murottal30juz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/** SetRingtoneService driven by the intent that the list screens' setAsTone sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Extras and broadcast actions share this prefix, so the tests compare only what follows it,
	 * such as RINGTONE_SET or ERROR.
	 */
	private static final String PREFIX = "com.lanrera.murottal30juz.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Playlist playlist = new PlaylistBuilder("id", "Murottal").setTrackResources(app,
			R.array.Podcast12513_track_files, R.array.Podcast12513_track_titles,
			R.array.Podcast12513_track_descriptions, R.array.Podcast12513_track_types).build();

	private String setAsTone(int position, int type)
	{
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(position))
				.putExtra(PREFIX + "AUDIO_FOLDER", playlist.getFolder()).putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs the service's handling on this thread, so the broadcast is already
		// recorded when the next line reads it.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
		return sent.get(0).getAction().substring(PREFIX.length());
	}

	/** The file that the default for the type points at, through MediaStore, whose row has the flag set. */
	private File defaultFor(int type, String flag)
	{
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(tone, new String[] { MediaStore.MediaColumns.DATA, flag },
				null, null, null))
		{
			assertTrue(row.moveToFirst());
			// Column 1 is the type flag, such as IS_RINGTONE, and must read 1 on the default's
			// row.
			assertEquals(1, row.getInt(1));
			return new File(row.getString(0));
		}
	}

	@Test
	public void assetBecomesTheDefaultRingtone() throws Exception
	{
		assertEquals("RINGTONE_SET", setAsTone(0, RingtoneManager.TYPE_RINGTONE));

		File copy = defaultFor(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
		// The copy must land in external storage's Ringtones directory.
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), copy.getParentFile());
		try (InputStream asset = app.getAssets().open("tone.ogg"))
		{
			// The copy must match the bundled tone.ogg asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void streamAndUndownloadedTrackAreErrorsAndACachedTrackIsSet() throws Exception
	{
		// Row 2 is the stream and row 1 is a remote track that is not yet cached. Both end in
		// ERROR, and no notification default is set.
		assertEquals("ERROR", setAsTone(2, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("ERROR", setAsTone(1, RingtoneManager.TYPE_NOTIFICATION));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		// Three bytes written at the cache map's path for row 1's URI make that track count as
		// downloaded without any server. The alarm default then becomes a copy of exactly those
		// bytes.
		File cached = new File(new AudioCacheMap().createFilePath(playlist.getItemUri(1)));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		assertEquals("RINGTONE_SET", setAsTone(1, RingtoneManager.TYPE_ALARM));
		File copy = defaultFor(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), copy.getParentFile());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
	}
}
