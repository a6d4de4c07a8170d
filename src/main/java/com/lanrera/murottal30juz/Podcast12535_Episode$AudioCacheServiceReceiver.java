/*
 * Reflects cache-service broadcasts on the episode screen, but only for the track that screen
 * currently shows. Every action except LOADED carries a source URI. Events whose URI is null,
 * empty or different from episode.getCurrentUri() are dropped, so work on other tracks never
 * touches this screen. A finished download either starts playback through the audio service or
 * records DOWNLOADED; in both cases the status is saved together with the player position. A
 * deletion shows a message and schedules the status label to be restored. The episode activity
 * creates, registers and unregisters this receiver in onStart and onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12535_Episode.ClearStatusRunnable;

public class Podcast12535_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	public Podcast12535_Episode$AudioCacheServiceReceiver(Podcast12535_Episode episode)
	{
		super();
		this.episode = episode;
	}

	/**
	 * Episode whose views, menu items and cache state are updated; ClearStatusRunnable also reads
	 * it to restore the status label after a deletion.
	 */
	final Podcast12535_Episode episode;

	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String ex;
		String message;

		// LOADED is handled in the final else branch. It carries a cache file name rather than a
		// URI, so only a load of this screen's own cache file refreshes the menu items.
		if (!"com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
		{
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				ex = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

				// The same guard recurs in every branch: a missing or empty URI never matches, and
				// getCurrentUri() returns an empty string when no track is shown.
				if ((ex != null) && (ex.length() > 0) && (ex.equals(episode.getCurrentUri())))
				{
					episode.updateDownloadMenuItems();
				}
			}
			else
			{
				// Both actions mean the file is now available locally, so both hide the progress
				// bar and take the same path.
				if (("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
				{
					ex = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

					if ((ex != null) && (ex.length() > 0) && (ex.equals(episode.getCurrentUri())))
					{
						Podcast12535_Episode.hideDownloadProgress(episode);

						episode.updateDownloadMenuItems();

						// AUTOPLAY defaults to false when absent. The episode's download-and-play
						// request sets it to true when it falls back to starting the cache service
						// by intent.
						if (intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false))
						{
							// Player type 2 is the value the episode uses for all its own playback
							// requests; AudioServiceReceiver ignores state changes from any other
							// type.
							Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);

							Podcast12535_Episode.showStatus(episode, CacheStatus.PLAYING);
							// Saved before playback starts, so the position stored with the status
							// is whatever the audio service reports for the shown track at this
							// moment.
							Podcast12535_Episode.saveItemStatus(episode, ex, CacheStatus.PLAYING);

							i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.currentTrack);
							i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

							Podcast12535_Episode.playIntent(episode, i);
						}
						else
						{
							Podcast12535_Episode.showStatus(episode, CacheStatus.DOWNLOADED);
							Podcast12535_Episode.saveItemStatus(episode, ex, CacheStatus.DOWNLOADED);
						}
					}
				}
				else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
				{
					ex = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

					if ((ex != null) && (ex.length() > 0) && (ex.equals(episode.getCurrentUri())))
					{
						episode.setStatusText(context.getString(R.string.status_deleted));

						if (episode.handler != null)
						{
							// The 4500 ms delay keeps the deleted label visible for that long
							// before the track's cache status replaces it.
							episode.handler.postDelayed(new ClearStatusRunnable(this), 4500L);
						}
						Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
				else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
				{
					ex = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
					if ((ex != null) && (ex.length() > 0) && (ex.equals(episode.getCurrentUri())))
					{
						Podcast12535_Episode.showStatus(episode, CacheStatus.CANCELLED);
						episode.updateDownloadMenuItems();
					}
				}
				else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
				{
					ex = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
					if ((ex != null) && (ex.length() > 0) && (ex.equals(episode.getCurrentUri())))
					{
						message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
						// A missing or empty message falls back to the generic ERROR label instead
						// of formatting an empty error string.
						if ((message != null) && (message.length() > 0))
						{
							episode.setStatusText(context.getString(R.string.error_message, new Object[] { message }));
						}
						else
						{
							Podcast12535_Episode.showStatus(episode, CacheStatus.ERROR);
						}
						episode.updateDownloadMenuItems();

					}
				}
				else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
				{
					// STATUS_CHANGE names the track in the FILE extra, not FROM_URI, but compares
					// it against the same current URI.
					ex = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");

					if ((ex != null) && (ex.length() > 0) && (ex.equals(episode.getCurrentUri())))
					{
						message = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");

						if (message != null)
						{
							// valueOf throws IllegalArgumentException for a name that is not a
							// CacheStatus constant, so the sender must put the enum name in
							// STATUS.
							CacheStatus status = CacheStatus.valueOf(message);

							Podcast12535_Episode.showStatus(episode, status);
							episode.updateDownloadMenuItems();
						}
					}

				}

			}
		}
		else
		{
			ex = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			if ((ex != null) && (ex.equals("Podcast12535_cache.dat")))
			{
				episode.updateDownloadMenuItems();
			}

		}

	}

}
