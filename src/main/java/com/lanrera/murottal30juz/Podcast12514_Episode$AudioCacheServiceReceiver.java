/*
 * Turns broadcasts from the audio cache service into updates of the episode screen it holds. Every
 * action except LOADED carries a URI, and the receiver acts only when that URI equals the screen's
 * getCurrentUri(); LOADED instead matches the cache file name that the screen loads and saves.
 * Depending on the action, it rewrites the status line, hides the download progress bar and
 * refreshes the download menu items. When a download finishes with autoplay requested, it also
 * records the PLAYING status and starts the audio service. It reads and writes the screen's
 * package-private fields directly, and the screen registers it in onStart and unregisters it in
 * onStop.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12514_Episode.StatusResetTask;

public class Podcast12514_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	final Podcast12514_Episode episode;
	
	public Podcast12514_Episode$AudioCacheServiceReceiver(Podcast12514_Episode episode) {
		this.episode = episode;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// Only the cache file that this screen passes to queueLoad and startSave counts; a load of
		// any other file is ignored.
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
			
			String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
			if (filename != null && filename.equals("Podcast12514_cache.dat"))
			{
				// Update the download/cancel download options.
				episode.updateDownloadMenuItems();
			}
			
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			// getCurrentUri() returns an empty string when no track is shown, so the length check
			// keeps an empty FROM_URI extra from matching a screen with no track. The same guard
			// appears in every URI branch below.
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentUri()))
				{
					// Update the download/cancel download options.
					episode.updateDownloadMenuItems();
				}
			}
			
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				   "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			
			// A fresh download and a file that was already cached are handled alike: the bar is
			// hidden and the status becomes PLAYING or DOWNLOADED.
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentUri()))
				{
	    			// Hide the download progress bar.
					if (episode.downloadProgress == null)
					{
						// The field is filled lazily, here or by the downloader receiver, so the
						// bar may not have been looked up yet; if the layout lacks it, the next
						// line skips hiding it.
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {episode.downloadProgress.setVisibility(View.GONE);}

					// Update the download/cancel download options.
					episode.updateDownloadMenuItems();
					
					// Check if autoplay was requested.
					boolean autoplay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					// Autoplay marks the item PLAYING and starts the shown track. The service's
					// position is stored with the status when an audio service is bound to this track.
					if (autoplay)
					{
						// The PLAY intent matches the one startPlayback builds: TRACK_INDEX is the
						// shown track, and PLAYER_TYPE 2 is the value the audio receiver requires
						// before it applies STATE_CHANGED to this screen.
						Intent service = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
						episode.showStatus(CacheStatus.PLAYING);
						if (fromUri != null)
				    	{
							if (episode.cacheService != null && episode.playlist != null)
							{
								// -1 stands for no bound audio service, or one on another track;
								// then only the status is recorded.
								int trackPosition = episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack)) ? episode.audioService.getPosition() : -1;
								// With a bound service already on this track, its position is
								// stored together with the status, and showTrack later restores it
								// to the seek bar; e.g. at 42000 ms the item gets progress 42000
								// and PLAYING.
								if (trackPosition != -1)
								{
									episode.cacheService.setItemProgressStatus(fromUri, trackPosition, CacheStatus.PLAYING);
								} else
								{
									episode.cacheService.setItemStatus(fromUri, CacheStatus.PLAYING);
								}
							}
				    	}
						service.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.currentTrack);
						service.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						episode.startPlaybackService(service);
					} else
					{
						// Update the status to "Saved for Playback".
						episode.showStatus(CacheStatus.DOWNLOADED);
						if (fromUri != null)
				    	{
							if (episode.cacheService != null && episode.playlist != null)
							{
								// Same position rule as the autoplay branch, but the item is
								// recorded as DOWNLOADED.
								int trackPosition = episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack)) ? episode.audioService.getPosition() : -1;
								if (trackPosition != -1)
								{
									episode.cacheService.setItemProgressStatus(fromUri, trackPosition, CacheStatus.DOWNLOADED);
								} else
								{
									episode.cacheService.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
								}
							}
				    	}
					}
				}
			}
			
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
		{
			
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentUri()))
				{
					// The deleted label stays for 4.5 seconds; StatusResetTask then shows whatever
					// status the cache reports for the track shown at that moment.
					episode.setStatusMessage(context.getString(R.string.status_deleted));
					// Hide the message again after a delay.
					if (episode.handler != null)
					{
						episode.handler.postDelayed(new StatusResetTask(this), 4500L);
					}
					
					// Display a message that the file was deleted.
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					// Once the cache no longer reports the file, the delete item hides and the
					// download item can reappear.
					episode.updateDownloadMenuItems();
				}
			}
			
		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
		{
			
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentUri()))
				{
					// This branch only changes the label and the menu; the downloader receiver's
					// CANCELLED branch is the one that hides the progress bar.
					episode.showStatus(CacheStatus.CANCELLED);
					
					// Update the download/cancel download options.
					episode.updateDownloadMenuItems();
				}
			}

		} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
		{
			
			String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
	    			if (errorMessage != null && errorMessage.length() > 0)
	    			{
	    				// A non-empty message is inserted into the error_message string; without
	    				// one, the generic ERROR label is shown.
	    				episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
	    			} else
	    			{
	    				// Show the full error message.
	    				episode.showStatus(CacheStatus.ERROR);
	    			}
					// Update the download/cancel download options.
					episode.updateDownloadMenuItems();
				}
			}
			
    	} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

			// This action names the track with the FILE extra rather than FROM_URI, but it is
			// compared with the current URI in the same way.
			String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
			if (file != null && file.length() > 0)
			{
				if (file.equals(episode.getCurrentUri()))
				{
					String statusString = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
					if (statusString != null)
					{
						// The STATUS extra must be the exact name of a CacheStatus constant;
						// Enum.valueOf throws IllegalArgumentException for any other text, and
						// nothing here catches it.
						CacheStatus status = Enum.valueOf(CacheStatus.class, statusString);
		        		episode.showStatus(status);
		        		
		    			// Update the download/cancel download options.
		    			episode.updateDownloadMenuItems();
					}
				}
			}
				
		}
	}
}
