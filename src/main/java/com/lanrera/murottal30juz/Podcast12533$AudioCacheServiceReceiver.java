/*
 * Reacts to the audio cache service's broadcasts for the list screen that owns it. The screen
 * registers it in onStart and drops it in onStop. A status change redraws the rows. A DOWNLOADED
 * or ALREADY_IN_CACHE broadcast with AUTOPLAY set, for a URI in the screen's playlist, hands that
 * playlist to the player service and starts the track. A DELETED broadcast for a playlist URI
 * shows a toast, the LOADED broadcast for this screen's own cache file starts the cache load task,
 * and an ERROR broadcast shows its message. It reads and writes the screen's playlist,
 * audioService and adapter fields directly.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12533$AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast12533 activity;

	public Podcast12533$AudioCacheServiceReceiver(Podcast12533 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Podcast12533.isUserInitiated();
		String action = intent.getAction();
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			// STATUS_CHANGE only needs the rows redrawn; the adapter is null until the first
			// playlist has been shown, so the check is needed.
			BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		}
		else if (!"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
				&& !"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				// The toast appears only when the deleted URI belongs to this screen's playlist;
				// deletes of other tracks pass silently.
				if (uri != null && uri.length() > 0 && this.activity.playlist != null && this.activity.playlist.indexOfUri(uri) != -1)
					Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
				// Only the cache file this screen queued in CacheConnection counts; LOADED
				// broadcasts for other files are ignored.
				if (filename != null && filename.equals("Podcast12533_cache.dat"))
				{
					Podcast12533.startCacheLoadTask(this.activity);
					BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
			}
			else if (!"com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
			{
				// An ERROR broadcast with a non-empty message is shown as a long toast; CANCELLED
				// and any other action change nothing.
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Downloaded or already cached: start playing if requested
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (uri != null && uri.length() > 0)
			{
				int playlistIndex;
				if (this.activity.playlist != null)
					playlistIndex = this.activity.playlist.indexOfUri(uri);
				else
					playlistIndex = -1;
				// Playback needs both the URI in this playlist and AUTOPLAY true, as the Download
				// and play menu item sends. Example: a DOWNLOADED broadcast for the URI at index 4
				// sends PLAY with TRACK_INDEX 4.
				if (playlistIndex != -1 && intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false))
				{
					if (this.activity.audioService != null)
					{
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.reset();
						this.activity.audioService.setAutoStart(Podcast12533.isUserInitiated());
					}
					Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.activity, AudioService.class);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", playlistIndex);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					this.activity.startService(playIntent);
					// Binding after the start command lets the screen reach a player it was not
					// yet bound to; bindAudioService does nothing when a bind is done or pending.
					this.activity.bindAudioService();
				}
			}
		}
	}
}
