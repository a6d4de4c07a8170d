package com.lanrera.murottal30juz;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound, as the list screens' setAsTone
 * asks with AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE. The audio, a bundled asset or a downloaded
 * track's cache file, is copied into the shared Ringtones, Notifications or Alarms folder,
 * registered with MediaStore and made the default for its type. RINGTONE_SET is broadcast when
 * that is done, ERROR on any failure (no item, a live stream, a missing file, an unknown type).
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.lanrera.murottal30juz.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String result = "ERROR";
		try
		{
			if (setTone((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
					intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1)))
				result = "RINGTONE_SET";
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		Intent done = new Intent(PREFIX + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(done);
	}

	/** False when there is no item, no audio to copy or no folder for the type. */
	private boolean setTone(AudioItem item, String folder, int type) throws IOException
	{
		String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
		if (item == null || item.getUri() == null || dirName == null)
			return false;
		InputStream in;
		if (item.isLocalFile())
		{
			// The asset is opened as the screens open it: "folder/uri", or the URI alone.
			String path = item.getUri();
			if (folder != null && !"".equals(folder))
				path = folder + "/" + path;
			in = getAssets().open(path);
		}
		else if (item.isDownloadable())
		{
			// The cache file that AudioCacheService downloads the URI to.
			File cached = new File(new AudioCacheMap().createFilePath(item.getUri()));
			if (!cached.isFile())
				return false;
			in = new FileInputStream(cached);
		}
		else
			return false;

		String name = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri tone;
		// From Android 10 on, MediaStore makes the file in the shared folder and the app writes it
		// through the entry; before, the app writes the file and registers its path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			tone = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (tone == null)
			{
				in.close();
				return false;
			}
			copy(in, resolver.openOutputStream(tone));
		}
		else
		{
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			dir.mkdirs();
			File file = new File(dir, name);
			OutputStream out;
			try
			{
				out = new FileOutputStream(file);
			}
			catch (IOException | RuntimeException e)
			{
				in.close();
				throw e;
			}
			copy(in, out);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			tone = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (tone == null)
				return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, tone);
		return true;
	}

	/** Copies in to out and closes both. */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
