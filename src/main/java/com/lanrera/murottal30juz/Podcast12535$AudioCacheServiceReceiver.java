/*
 * Turns the download cache service's broadcasts into changes on the track list screen it was built
 * with. Status changes and a loaded cache file redraw the rows. A finished or already cached
 * download whose URI is in the screen's playlist, and whose intent asks for autoplay, starts
 * playback of that track. A deleted listed track and a cache error each raise a toast. The
 * receiver reads and writes the screen's package-private fields directly, so it sees whatever
 * playlist and services the screen holds at that moment.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12535$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12535 activity;
	
	public 
	Podcast12535$AudioCacheServiceReceiver(Podcast12535 activity) {
		this.activity = activity;
	}
			
	@Override
	public void 
	onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			
			// A finished download or a file already in the cache may start playback
			
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (null != fromUri && fromUri.length() > 0) {
				// indexOfUri gives -1 for a URI that is not listed, and a missing playlist gives
				// -1 too, so a download of a track outside this playlist never starts playback
				// here.
				int index = activity.playlist != null
						? activity.playlist.indexOfUri(fromUri) : -1;
				if (index != -1 && intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false)) {
					if (null != activity.audioService) {
						// The bound player is pointed at this playlist and told to start on its
						// own before the PLAY intent reaches it.
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.reset();
						activity.audioService.setAutoStart(true);
					}

					Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, activity, AudioService.class);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					activity.startService(playIntent);
	
					// bindAudioService does nothing while bound or while a bind is pending;
					// otherwise it connects the screen to the service the PLAY intent just
					// started.
					activity.bindAudioService();
				}
			}
			
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (null != fromUri && fromUri.length() > 0) {
				if (null != activity.playlist && activity.playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			// Only the LOADED broadcast for this screen's own cache file counts, the same name the
			// cache connection queues when the service binds; loads of other files are ignored.
			if (null != filename && filename.equals("Podcast12535_cache.dat")) {
				activity.startCacheLoadTask();
				
				// Update the list display
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Nothing to do for a cancelled download
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
			String msg = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
			if (null != msg && msg.length() > 0) {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
