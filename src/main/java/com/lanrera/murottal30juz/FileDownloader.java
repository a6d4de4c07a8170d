package com.lanrera.murottal30juz;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI over HTTP to the file EXTRA_TO_PATH, one request at a time. It asks
 * with EXTRA_ACCEPT_HEADER and refuses a response whose MIME type is in
 * EXTRA_UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES and
 * TOTAL_BYTES, 0 for an unknown size), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * with FROM_URI, TO_PATH and AUTOPLAY. A file left unfinished is deleted.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.lanrera.murottal30juz.FileDownloader.action.CANCEL";
	public static final String EXTRA_PROGRESS_BYTES = "com.lanrera.murottal30juz.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.lanrera.murottal30juz.extra.TOTAL_BYTES";
	static final String BROADCAST = "com.lanrera.murottal30juz.FileDownloader.broadcast.";

	/** The URI whose download is to stop; set on the main thread, read by the worker. */
	volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL is taken here at once, as the running download would hold it in the queue. It is
	 * queued all the same, so that it is cleared once the download it names has ended.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if(ACTION_CANCEL.equals(intent.getAction())) {
			if(from != null && from.equals(cancelUri)) {
				cancelUri = null;
			}
			return;
		}
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
		ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
		File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if(refused != null && refused.contains(mimeType)) {
				throw new IOException("Unacceptable content type: " + mimeType);
			}
			sendBroadcast(result("DOWNLOADING", from, toPath, autoPlay));
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			long lastSent = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				for(int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					if(from.equals(cancelUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// At most four PROGRESS broadcasts a second, so the screens keep up.
					long now = System.currentTimeMillis();
					if(now - lastSent >= 250) {
						lastSent = now;
						sendBroadcast(result("PROGRESS", from, toPath, autoPlay)
								.putExtra(EXTRA_PROGRESS_BYTES, done)
								.putExtra(EXTRA_TOTAL_BYTES, total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if(cancelled) {
				file.delete();
				sendBroadcast(result("CANCELLED", from, toPath, autoPlay));
			} else {
				sendBroadcast(result("DOWNLOADED", from, toPath, autoPlay));
			}
		} catch(IOException e) {
			file.delete();
			sendBroadcast(result("ERROR", from, toPath, autoPlay)
					.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent result(String name, String from, String toPath, boolean autoPlay) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
		return intent;
	}
}
