/*
 * Shows one episode of a podcast playlist (title, date, description, position and cache status)
 * and lets the user play, pause, stream, download, cancel or delete it. The screen drives two
 * bound services: AudioService plays the playlist, and AudioCacheService downloads files and keeps
 * a status and saved position for each URI. onStart binds both services and registers three
 * broadcast receivers. onStop saves the cache, unbinds and unregisters, so the service and
 * receiver fields are set only between those two calls. Most broadcasts are matched to the shown
 * track by comparing their URI with getCurrentUri(), and the handlers then refresh the status
 * line, seek bar, play/pause buttons and menu items.
 */
package com.lanrera.murottal30juz;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast12513_Episode extends SherlockActivity
{
//===============================================================
// Type definitions
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles broadcasts from the cache service. Every branch except LOADED acts only when the
		 * broadcast's URI equals the shown track's URI. Broadcasts about other tracks are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// LOADED names the cache file rather than a track. The menus are recomputed once the
			// stored cache named CACHE_FILENAME is reported, because their visibility depends on
			// hasFile and getStatus.
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
				
				if (filename != null)
				{
					if (filename.equals("Podcast12513_cache.dat"))
						updateMenuItems();
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String currentUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				
				// The length test matters because getCurrentUri() returns an empty string when no
				// track is shown, so an empty extra would otherwise match.
				if (currentUri != null && currentUri.length() > 0)
				{
					if (currentUri.equals(getCurrentUri()))
						updateMenuItems();
				}
			}
			else if (    "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
					  || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (sourceUri.equals(getCurrentUri()))
					{
						// The bar is looked up lazily because this broadcast can arrive before any
						// progress broadcast has found and stored it.
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);
						
						updateMenuItems();
						
						// AUTOPLAY is set on requests that asked to play once downloaded, as the
						// "download and play" context item does. A missing extra reads as false,
						// so the file is only recorded as DOWNLOADED.
						boolean play = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
						
						if (play)
						{
							Intent play_intent = new Intent(
																 "com.lanrera.murottal30juz.audio.action.PLAY"
															, null
															, getApplicationContext()
															, AudioService.class);
							
							updateStatusText(CacheStatus.PLAYING);
							
							if (sourceUri != null && cacheService != null)
							{
								if (playlist != null)
								{
									// -1 means no audio service is bound, or it holds another track. Then
									// only the status is stored, with no position.
									int serviceProgress = audioService != null && AudioItem.isSame(audioService.getCurrentItem(), playlist.getItem(currentTrack)) ? audioService.getPosition() : -1;
									
									if (serviceProgress != -1)
										cacheService.setItemProgressStatus(sourceUri, serviceProgress, CacheStatus.PLAYING);
									else
										cacheService.setItemStatus(sourceUri, CacheStatus.PLAYING);
								}
							}
							
							// The PLAY intent carries the shown track index and the same
							// PLAYER_TYPE value 2 that AudioServiceReceiver filters on, so the
							// service's later STATE_CHANGED broadcasts update this screen.
							play_intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
							play_intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
							startAudioService(play_intent);
						}
						else
						{
							// Without autoplay, the status becomes DOWNLOADED. The service's
							// position is kept only when the service is on this very item, as in
							// the branch above.
							updateStatusText(CacheStatus.DOWNLOADED);
							
							if (sourceUri != null && cacheService != null && playlist != null)
							{
								int serviceProgress = audioService != null && AudioItem.isSame(audioService.getCurrentItem(), playlist.getItem(currentTrack)) ? audioService.getPosition() : -1;
								
								if (serviceProgress != -1)
									cacheService.setItemProgressStatus(sourceUri, serviceProgress, CacheStatus.DOWNLOADED);
								else
									cacheService.setItemStatus(sourceUri, CacheStatus.DOWNLOADED);
							}
						}						
					}
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (sourceUri.equals(getCurrentUri()))
					{
						// The "deleted" label stays for 4.5 seconds. After that,
						// StatusResetRunnable replaces it with whatever status the cache then
						// reports for the shown track.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
							handler.postDelayed(new StatusResetRunnable(Podcast12513_Episode.this), 4500);
						
						Toast.makeText(Podcast12513_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
						updateMenuItems();
					}
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (sourceUri.equals(getCurrentUri()))
					{
						updateStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}				
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (sourceUri.equals(getCurrentUri()))
					{
						// A message from the service is shown inside the error_message string. An
						// empty or missing message falls back to the generic ERROR label.
						String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

						if (message != null && message.length() > 0)
							setStatusText(context.getString(R.string.error_message, message));
						else
							updateStatusText(CacheStatus.ERROR);
						
						updateMenuItems();
					}
				}
			}
			else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE names the track in the FILE extra instead of FROM_URI, but it is
				// still compared with the track URI.
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
				
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentUri()))
					{
						String status_string = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
						
						if (status_string != null)
						{
							// STATUS must be the exact name of a CacheStatus constant, because
							// Enum.valueOf throws IllegalArgumentException for any other name.
							CacheStatus status = CacheStatus.valueOf(status_string);
							
							updateStatusText(status);
							
							updateMenuItems();
						}
					}
				}
			}
	    }
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    /**
	     * Handles the audio service's broadcasts. State changes update the buttons and status only
	     * for the track shown here, position changes move the seek bar, and track changes make the
	     * screen follow the service.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        
	        if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
	        {
	        	String state_string = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
				// 2 is the value this screen puts in the PLAYER_TYPE extra of every intent it
				// sends to AudioService. A missing extra reads as 0 and so takes the reset branch
				// below.
				int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
				
				// The state applies only when the playlist's current index is the shown track and
				// the broadcast item is that same item. For example, showing track 3 while the
				// service plays track 5 falls to the else branch.
				if (    playerType == 2
					 && playlist != null 
	        	     && currentItem != null 
	        	     && playlist.getCurrentIndex() == currentTrack
	        	     && AudioItem.isSame(currentItem, playlist.getCurrentItem()))
	        	{
	        		// These are the changes we care about
	        		PlayerState newState = PlayerState.valueOf(state_string);
	        	
        			// Highlight the start button
	        		updatePlayPauseButtons(newState == PlayerState.Playing);
	        	
	        		// On Playing, syncPlaybackUi also starts the one-second progress loop, because
	        		// the service is then both prepared and playing.
	        		if (newState == PlayerState.Playing)
	        		{
	        			// Synchronize the UI with our current playback state
	        			syncPlaybackUi();
	        		
	        			hideLoadingIndicator();
	        			// resolveCacheState lets a known cache status win. If the cache says
	        			// DOWNLOADED, that label shows instead of PLAYING.
	        			updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
	        		}
	        		else if (newState == PlayerState.Paused)
	        		{
	        			// Paused starts the loading indicator, whose callback toggles the current
	        			// time's visibility, so the time blinks while paused.
	        			showLoadingIndicator();
	        			updateStatusText(CacheStatus.PAUSED);
	        		}
	        		else if (newState == PlayerState.Stopped)
	        		{
	        			resetProgress();
		        		hideLoadingIndicator();
		        		updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
	        		}
	        		else if (newState == PlayerState.Preparing)
	        		{
	        			// Preparing shows "buffering" only for a downloadable item that is not yet
	        			// in the cache. With no cache service bound, the file is treated as not
	        			// cached.
	        			hideLoadingIndicator();
	        			
	        			if (playlist != null)
	        			{
	        				AudioItem cacheItem = playlist.getItem(currentTrack);
	        			
	        				if (cacheItem != null && cacheItem.isDownloadable())
	        				{
	        					// See if we're waiting on this file...
	        					if (cacheService == null || !cacheService.hasFile(cacheItem.getUri()))
	        						setStatusText(getString(R.string.buffering));
	        				}
	        			}
	        		}

	        		// Update the Goto Current Track option item
	        		if (PlayerState.valueOf(state_string) == PlayerState.Playing)
	        			updateGotoTrackItem();
	        	}
	        	else
				{
					// A state for another player, track or item clears the seek bar and shows the
					// play button, so this screen never shows another track's progress.
					resetProgress();
					updatePlayPauseButtons(false);
					hideLoadingIndicator();				
				}
			}
	        else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
	        	
	        	// FILE holds a track URI. isCurrentTrack rejects null and empty values as well as
	        	// other tracks.
	        	if (isCurrentTrack(filename))
	        	{
	        		int progress = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					
					if (seekBar != null)
					{
						// SEEK_POSITION is in milliseconds, the same unit the seek bar and
						// formatMillis use. A missing extra reads as 0.
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
	        		
	        		// The position is also stored in the cache, so restoreProgress and
	        		// syncPlaybackUi can show it after playback stops or the screen returns.
	        		if (cacheService != null)
	        			cacheService.setProgress(filename, progress);
	        	}
	        }
	        else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not shown on this screen
			}
	        else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action))
	        {
	        	// Loading the new index makes the screen follow the service to its next track. A
	        	// missing extra gives -1, which only matters if currentTrack is not already -1.
	        	int index = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
				
	        	if (index != currentTrack)
	        	{
	        		loadTrack(index);
	        	}
	        }
	        else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
	        {
	        	// Has an error occurred?
           		if (audioService != null)
           		{
           			// The generic error label is shown only while the audio service is bound.
           			updateStatusText(CacheStatus.ERROR);
           		}
	        }
	    }
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles download progress, cancellation and errors for the shown track. Each branch
		 * refreshes the menu items, since the download and cancel items depend on the download
		 * state.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (sourceUri.equals(getCurrentUri()))
					{
						long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);
						
						// TOTAL_BYTES of 0 means the size is unknown, so only the bytes received
						// so far are shown and the progress bar is left as it is.
						if (max > 0)
						{
							setStatusText(TimeFormatter.formatDownloadProgress(
															context
														, progress
														, max
														, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// Both values pass through the same kilobyte conversion so they fit
							// the bar's int range. Once the converted progress reaches the
							// converted total, the bar is hidden even if a few bytes remain.
							int progressValue = TimeFormatter.toKilobytes(progress);
							int maxValue = TimeFormatter.toKilobytes(max);
							
							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							
							if (downloadProgress != null)
							{
								downloadProgress.setMax(maxValue);
								downloadProgress.setProgress(progressValue);
								
								if (progressValue < maxValue)
									downloadProgress.setVisibility(View.VISIBLE);
								else
									downloadProgress.setVisibility(View.GONE);
							}
						}
						else
							setStatusText(TimeFormatter.formatDownloadedBytes(
															context
														, progress
														, context.getString(R.string.downloading_x_bytesize)));
						
						updateMenuItems();
					}
				}
			}
			else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (sourceUri.equals(getCurrentUri()))
					{
						// On cancellation the bar is hidden so no partial progress stays on
						// screen.
						updateStatusText(CacheStatus.CANCELLED);
						
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);
						
						updateMenuItems();
					}
				}				
			}
			else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action))
			{
				String sourceUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
			
				if (sourceUri != null && sourceUri.length() > 0)
				{
					if (sourceUri.equals(getCurrentUri()))
					{
						String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

						if (message != null && message.length() > 0)
						{
							// As in the cache receiver's error branch, a non-empty message
							// replaces the generic ERROR label.
							setStatusText(context.getString(R.string.error_message, message));
						}
						else
							updateStatusText(CacheStatus.ERROR);
						
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);
						
						updateMenuItems();
					}
				}
			}
		}
	}

//===============================================================
// Constants

	private static final String CACHE_FILENAME = "Podcast12513_cache.dat";
	
//===============================================================
// Data Members	
	private Podcast12513_Episode.FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private Podcast12513_Episode.AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12513_Episode.AudioServiceReceiver audioServiceReceiver;
	/**
	 * These connection objects are created once per activity and reused for every bind and unbind,
	 * because unbindService needs the same connection that bindService got.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	/**
	 * Bound becomes true in onServiceConnected. Binding is true from bindService until then, so
	 * onStart does not bind again while a bind is still pending. onStop and onServiceDisconnected
	 * clear both flags.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	
	/**
	 * These fields are null unless the matching service is bound, so every use checks them first.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheStarted;
	
	private TextView statusText;
	TextView currentTimeText;
	private TextView totalTimeText;
	SeekBar seekBar;
	/**
	 * These views are found lazily. onStop clears statusText and seekBar so they are looked up
	 * again afterwards.
	 */
	ProgressBar downloadProgress;
	/**
	 * The playlist comes from Podcast12513_PlaylistManager and is handed to the audio service in
	 * playTrack. isSamePlaylist compares it with the service's playlist to decide whether the
	 * service is playing this screen's list.
	 */
	Playlist playlist;
	/**
	 * This handler is used only to delay the status reset after a delete.
	 */
	final Handler handler = new Handler();
	
	/**
	 * The indicator runs LoadingCallback, which blinks the current-time text. showLoadingIndicator
	 * and hideLoadingIndicator start and stop it.
	 */
	private ProgressTimer loadingIndicator = new ProgressTimer(new LoadingCallback(this));
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * syncPlaybackUi posts this runnable on the seek bar one second ahead, and the runnable calls
	 * syncPlaybackUi again, which keeps the bar moving during playback.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
	
	/**
	 * STREAM is only the starting value. onStart replaces it with the preferred mode, which the
	 * play button and the context "play" item use.
	 */
	PlayMode playerType = PlayMode.STREAM;
	
	private ImageView backgroundImage;
	
	/**
	 * -1 until onCreate resolves it. A negative value makes the action bar fall back to the app
	 * name as its title.
	 */
	int podcastId = -1; 
	/**
	 * -1 means no track is shown. The index is saved as "Track" in onSaveInstanceState.
	 */
	int currentTrack = -1;

	/**
	 * These items are null until onCreateOptionsMenu finds them, so every visibility update checks
	 * them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;	
	private MenuItem gotoTrackItem;
	
	private boolean showShare = false;
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	// Feature enabled flags
	private static boolean downloadsEnabled = true;

//===============================================================
// Access methods

	final SeekBar getSeekBar()
	{
		// onStop clears the field, so after a restart the bar is found again on first use.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
//===============================================================
// Helper methods
	
	final CacheStatus resolveCacheState(String filename, CacheStatus state)
	{
		// A cache status other than NONE wins over the given state. For example, getStatus
		// returning DOWNLOADED with state PLAYING returns DOWNLOADED. With no cache service bound,
		// the given state is returned.
		CacheStatus cacheState = cacheService != null ? cacheService.getStatus(filename) : CacheStatus.NONE;
		
		if (cacheState == CacheStatus.NONE)
			cacheState = state;
		
		return cacheState;
	}

	/**
	 * Shows the playlist item at index. currentTrack changes only when the item exists, so an
	 * invalid index leaves the screen as it was. The method fills in the text views, sets the
	 * cache status, duration and saved position, refreshes the menus, and then mirrors the audio
	 * service's state the same way STATE_CHANGED does.
	 */
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(index);
			
			if (track != null)
			{
				currentTrack = index;
				
				String show = track.getTitle();
				String headline = track.getDescription();
				String date = "";
				
				// A date that DateParser can read is shown relative to now, at minute resolution
				// and abbreviated. A date it cannot read is shown as given, and an empty date
				// hides the date view.
				if (track.getDate() != null && track.getDate().length() > 0)
				{
					Date pubDate = DateParser.parse(track.getDate());
				    
					if (pubDate != null)
					{
						Date now = new Date();

						CharSequence s = android.text.format.DateUtils.getRelativeTimeSpanString(
																	  pubDate.getTime()
																	, now.getTime()
																	, android.text.format.DateUtils.MINUTE_IN_MILLIS
																	, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
						
						date = s.toString();
					}
					else
						date = track.getDate();
				}
				
				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				
				if (titleTextView != null)
					titleTextView.setText(show);
				
				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				
				if (currentTrack != -1 && playlist != null)
				{
					// x_of_y receives a 1-based position and the playlist size. For example,
					// currentTrack 0 in a five-item playlist passes 1 and 5.
					String currentTrackNum = getString(R.string.x_of_y
										, currentTrack + 1
										, playlist.size());
					
					if (trackTextView != null)
					{
						trackTextView.setText(currentTrackNum);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null)
						trackTextView.setVisibility(View.GONE);
				}
			
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				
				if (date != null && date.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				
				if (descriptionText != null)
				{
					// A null description shows the no_description text rather than leaving the
					// previous track's text.
					if (headline != null)
						descriptionText.setText(headline);
					else
						descriptionText.setText(getString(R.string.no_description));
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				
				String artist = "";
				
				if (artist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				setCacheStatusFor(track.getUri());
				
				// The track duration is in seconds, while the seek bar counts milliseconds, so 90
				// seconds gives a max of 90000. A duration of 0 leaves the previous total and max
				// in place.
				if (track.getDuration() > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(track.getDuration()));
					
					if (getSeekBar() != null)
						seekBar.setMax(track.getDuration() * 1000);
				}
				// The saved position is restored after the max is set, because a SeekBar clamps
				// its progress to the current max.
				restoreProgress(track.getUri());

				updateGotoTrackItem();
				updateMenuItems();
				
				// Synchronize play/pause button and loading indicator, if necessary
				if (audioService != null)
				{
					// This mirrors the service's current state right away instead of waiting for
					// the next STATE_CHANGED broadcast.
					boolean isAudioPlaying = audioService.isPlaying();					
					
					updatePlayPauseButtons(isAudioPlaying);
					
					PlayerState playbackState = audioService.getPlayerState();
					
					if (playbackState == PlayerState.Playing)
					{
						// Synchronize the UI with our current playback state
						syncPlaybackUi();
						
						hideLoadingIndicator();
	        			updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if (playbackState == PlayerState.Paused)
					{
						showLoadingIndicator();
	        			updateStatusText(CacheStatus.PAUSED);
					}
					else if (playbackState == PlayerState.Stopped)
					{
						resetProgress();
	        			hideLoadingIndicator();
	        			updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if (playbackState == PlayerState.Preparing)
					{
						hideLoadingIndicator();
	        			
	        			if (playlist != null)
	        			{
	        				AudioItem cacheItem = playlist.getItem(currentTrack);
	        			
	        				if (cacheItem != null && cacheItem.isDownloadable())
	        				{
	        					// See if we're waiting on this file...
	        					if (cacheService == null || !cacheService.hasFile(cacheItem.getUri()))
	        						setStatusText(getString(R.string.buffering));
	        				}
	        			}
					}					
				}
				
				String tag = "Podcast (" + UiHelper.getThemeName(this, podcastId) + ")";
			}
		}
	}
	
	/**
	 * The service is started so it keeps playing apart from this screen. When it is already bound,
	 * the UI is synced at once. Otherwise onServiceConnected does the sync once the bind
	 * completes.
	 */
	private void startAudioService(Intent intent)
	{	
		startService(intent);
		
		if (!audioServiceBound)
		{
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncPlaybackUi();
	}

	/**
	 * Context menus are rebuilt on each opening. The findItem check keeps an id from being added
	 * twice when several branches want the same entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int text)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, text);
	}
	
	private void updateStatusText(CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			// Note: To reduce 'clutter', we filter out the 'STOPPED' and 'READY'
			// status types because the UI generally makes it clear what is going
			// on, and the statuses labeled this way just confuses people since they
			// do not directly correspond to a user gesture/action.
			if (    status != CacheStatus.STOPPED
				 && status != CacheStatus.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}
	
	/**
	 * Chooses how to play the shown track. Live streams and local files are played directly. A
	 * downloadable item is played from the cache when the cache has it, streamed in STREAM mode,
	 * or otherwise downloaded with playback starting on the DOWNLOADED broadcast. Any unavailable
	 * item, invalid index or missing playlist does nothing.
	 */
	private void playTrack(PlayMode type)
	{
		if (playlist != null && playlist.isValidIndex(currentTrack))
		{
			if (audioService != null)
			{
				// The bound service gets this playlist and is reset with autostart before the PLAY
				// intent arrives, so the intent's TRACK_INDEX refers to this list.
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
			}
			
			AudioItem item = playlist.getItem(currentTrack);
			
			if (item != null)
			{
				boolean external = item.isLiveStream();
				
				if (!external)
				{
					external = item.isLocalFile();
				}
				
				if (external)
				{
					Intent stream_intent = new Intent(
															 "com.lanrera.murottal30juz.audio.action.PLAY"
														, null
														, getApplicationContext()
														, AudioService.class);
					
					stream_intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
					stream_intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					
					// Playback starts at the seek bar's position, which is also stored as the
					// saved position. A bar the user moved while nothing was playing therefore
					// sets where play begins.
					int progress = getSeekProgress();
					stream_intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
					
					if (cacheService != null)
						cacheService.setProgress(item.getUri(), progress);
					
					updateStatusText(CacheStatus.PLAYING);
					
					startAudioService(stream_intent);					
				}
				else if (!item.isUnavailable())
				{
					boolean sourceAvailable = item.isDownloadable();
					
					if (sourceAvailable)
					{
						if (cacheService != null)
						{
							if (cacheService.hasFile(item.getUri()))
							{
								// Already cached, just play the file...
								Intent stream_intent = new Intent(
																		 "com.lanrera.murottal30juz.audio.action.PLAY"
																	, null
																	, getApplicationContext()
																	, AudioService.class);
								
								stream_intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
								stream_intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
								
								int progress = getSeekProgress();
								stream_intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
								cacheService.setProgress(item.getUri(), progress);
								
								// A cached file still reports STREAMING when the service is
								// already streaming this same track.
								if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
									updateStatusText(CacheStatus.STREAMING);
								else
									updateStatusText(CacheStatus.PLAYING);
								
								startAudioService(stream_intent);
							}
							else
							{
								// Only STREAM mode plays an uncached file over the network. Any
								// other mode downloads first.
								if (type == PlayMode.STREAM)
								{
									// Not cached, but we're streaming...
									Intent stream_intent = new Intent(
																			 "com.lanrera.murottal30juz.audio.action.PLAY"
																		, null
																		, getApplicationContext()
																		, AudioService.class);
									
									stream_intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
									stream_intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
									
									int progress = getSeekProgress();
									stream_intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
									cacheService.setProgress(item.getUri(), progress);
									
									if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
										updateStatusText(CacheStatus.PLAYING);
									else
										updateStatusText(CacheStatus.STREAMING);
									
									startAudioService(stream_intent);
								}
								else if (isDownloadable(item.getUri()))
								{
									// Not cached, but we need to download it and
									// wait for playback to begin...
									String filename = item.getUri();
									
									if (filename != null && filename.length() > 0)
									{
										if (StorageUtils.isStorageWritable())
										{
											// Tell the downloader we're playing this
											// file after it's downloaded.
											cacheService.setProgress(item.getUri(), getSeekProgress());
			
											// The third argument asks for playback after the
											// download, the same request the "download and play"
											// context item makes.
											if (!cacheService.download(filename, false, true))
											{
												Toast.makeText(
																		this
																	, R.string.error_unable_to_start_download
																	, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											Toast.makeText(
																	this
																, R.string.error_external_storage_not_available
																, Toast.LENGTH_LONG).show();
										}
									}
								}							
							}
						}
						else
						{
							// A downloadable item can't be played or fetched without the cache
							// service, so the user gets a toast instead.
							Toast.makeText(
												this
											, R.string.error_unable_to_access_cache
											, Toast.LENGTH_LONG).show();						
						}
					}
				}
			}
		}
	}
	
	/**
	 * With playActive true, only the pause button shows and a tap on the buttons area pauses. With
	 * false, only the play button shows and a tap plays.
	 */
	private void updatePlayPauseButtons(boolean playActive)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(playActive ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(playActive ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(playActive ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns true for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
	 * including NONE, CANCELLED and ERROR, so a failed or cancelled download can be retried. It
	 * returns false when no cache service is bound.
	 */
	private boolean isDownloadable(String filename)
	{
		boolean result = false;
		
		if (cacheService != null)
		{
			CacheStatus state = cacheService.getStatus(filename);
			
			result =    state != CacheStatus.QUEUED	
				     && state != CacheStatus.DOWNLOADING
				     && state != CacheStatus.DOWNLOADED
				     && state != CacheStatus.PLAYING;
		}

		return result;
	}
	
	/**
	 * True when the service's playlist is this screen's playlist, whatever track it is on. Stop
	 * and rewind use this test.
	 */
	private boolean isServiceTrackInPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isQueuedOrDownloading(String filename)
	{
		boolean result = false;
		
		if (cacheService != null)
		{
			CacheStatus state = cacheService.getStatus(filename);
			
			result =    state == CacheStatus.QUEUED
				     || state == CacheStatus.DOWNLOADING;
		}
		
		return result;
	}
	
	/**
	 * Stricter than isServiceTrackInPlaylist: the service's track index must also be the shown
	 * track. It is false whenever the audio service is unbound.
	 */
	private boolean isCurrentTrackActive()
	{
		boolean result = false;
		
		if (audioService != null)
		{
			result =    playlist != null 
				     && playlist.isSamePlaylist(audioService.getPlaylist())
					 && audioService.getTrackIndex() == currentTrack;
		}
		
		return result;
	}
	
	/**
	 * Empty names never match, even though getCurrentUri() returns an empty string when no track
	 * is shown.
	 */
	final boolean isCurrentTrack(String filename)
	{
		return filename != null && filename.length() > 0  && filename.equals(getCurrentUri());
	}

//===============================================================
// UI callbacks

	final void pausePlayback()
	{
		// Pause applies only when the service is on the shown track. The cache status is set to
		// PAUSED before the PAUSE intent goes out.
		if (audioService != null && playlist != null && isCurrentTrackActive())
		{
			if (cacheService != null)
				cacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			
			startService(new Intent(
										"com.lanrera.murottal30juz.audio.action.PAUSE"
									, null
									, getApplicationContext()
									, AudioService.class));
		}
	}
	
	final void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Returns 0 when the seek bar is not in the layout.
	 */
	private int getSeekProgress()
	{
		int progress = 0;
		
		if (getSeekBar() != null)
			progress = seekBar.getProgress();

		return progress;
	}

//===============================================================
// Background work methods

	final void setCacheStatusFor(String filename)
	{
		// With no cache service bound, the status line is left unchanged.
		if (cacheService != null)
		{
			CacheStatus state = cacheService.getStatus(filename);
			
			updateStatusText(state);
		}
	}
	
	/**
	 * Returns an empty string, never null, when there is no playlist or item at currentTrack.
	 */
	final String getCurrentUri()
	{
		String currentUri = "";
		
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		
		if (item != null)
			currentUri = item.getUri();
		
		return currentUri;
	}
	
	/**
	 * A saved position of 0 or less leaves the seek bar alone, so a fresh track keeps whatever
	 * loadTrack or resetProgress set.
	 */
	final void restoreProgress(String filename)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(filename);
			
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

//===============================================================
// Synchronization methods
	
	final void updateGotoTrackItem()
	{
		// The item shows when the service plays this playlist but is on a different track than the
		// one shown. For example, showing track 2 while the playlist's current index is 4 makes it
		// visible, and choosing it loads track 4. The menu is invalidated only when the visibility
		// actually changes.
		if (gotoTrackItem != null)
		{
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean newVisible =    audioService != null
				                 && currentTrack != -1
								 && isServiceTrackInPlaylist()
				                 && (playlist == null || playlist.getCurrentIndex() != currentTrack);
			
			if (currentVisible != newVisible)
			{					
				gotoTrackItem.setVisible(newVisible);
				
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}
	
	/**
	 * Recomputes the download, cancel and delete items. The menu is invalidated only when one of
	 * them changes visibility. Without a cache service or playlist, all three are hidden.
	 */
	final void updateMenuItems()
	{
		boolean dirty = false;
		
		if (cacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();
			
			boolean hasSource = false;
			
			AudioItem track = playlist.getItem(currentTrack);
			
			// hasSource means the item can be downloaded and is not yet in the cache. The download
			// and cancel items need it.
			if (track != null)
				hasSource = track.isDownloadable() && !cacheService.hasFile(currentUri);

			boolean curVis;
			boolean newVis;
			
			if (downloadItem != null)
			{
				curVis = downloadItem.isVisible();
				newVis = hasSource && isDownloadable(currentUri);
				
				if (curVis != newVis)
				{
					downloadItem.setVisible(newVis);
					dirty = true;
				}
			}
			
			if (cancelDownloadItem  != null)
			{
				curVis = cancelDownloadItem .isVisible();
				
				// Unlike onPrepareOptionsMenu, this shows the cancel item only while the status is
				// DOWNLOADING, not while it is QUEUED.
				newVis = hasSource && (cacheService != null && cacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING);
				
				if (curVis != newVis)
				{
					cancelDownloadItem.setVisible(newVis);
					dirty = true;
				}
			}
			
			if (deleteItem != null)
			{
				curVis = deleteItem.isVisible();
				newVis = track != null && track.isDownloadable() && cacheService.hasFile(getCurrentUri());
				
				if (curVis != newVis)
				{
					deleteItem.setVisible(newVis);
					dirty = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				dirty = true;
			}
			
			if (cancelDownloadItem  != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				dirty = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				dirty = true;
			}
		}
		
		if (dirty)
			invalidateOptionsMenu();
	}
	
	final void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}
	
	/**
	 * The seek bar is reset but its max is kept. Saved positions in the cache are not touched.
	 */
	final void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);			
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Brings the seek bar, times and buttons in line with the bound audio service. It does nothing
	 * while the service is unbound or the seek bar is missing. When the service is prepared and on
	 * the shown track, its live position and duration are used. Otherwise the position saved in
	 * the cache is shown.
	 */
	final void syncPlaybackUi()
	{
		// Note: We assume that we are in sync with the playlist at this point
		boolean active;
		// The bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			
			if (audioService != null)
			{
				active =    playlist != null 
					     && playlist.isSamePlaylist(audioService.getPlaylist())
						 && audioService.getTrackIndex() == currentTrack;
				
				// The service's duration is in milliseconds, so it is used directly as the max.
				// This replaces the seconds-based value that loadTrack set.
				if (audioService.isPrepared() && active)
				{
					seekBar.setMax(audioService.getDuration());
					
					// The audio service is active, so sync to the current audio
					// track into the class variables
					
					int position = audioService.getPosition();
					
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();

					if (duration > 0)
					{
						setTotalTime(TimeFormatter.formatMillis(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					// Start updating the progress bar
					if (audioService.isPlaying())
					{
						// The loop continues only while the service is playing. Once it pauses or
						// stops, the next sync skips this post and the updates end.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// The audio service for this activity is NOT playing, so sync
					// the class to the cached playback state
					
					AudioItem item = null;
					
					// Not active: the position saved in the cache for the shown track is shown.
					// With no cache service or item, the bar drops to 0 and the time text is left
					// unchanged.
					if (playlist != null)
						item = playlist.getItem(currentTrack);
					
					if (cacheService != null && item != null)
					{
						int position = cacheService.getProgress(item.getUri());
						
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					else
						seekBar.setProgress(0);
				}
				
				// Hook progress bar change and touch event handlers
				seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
				
				// The pause button shows only when the service is playing and on the shown track.
				active =    audioService.isPlaying() && active;
				
				// Update the highlighting of the play/pause button
				updatePlayPauseButtons(active);
			}
		}
	}
	
	/**
	 * Starts the indicator, which blinks the current time until hideLoadingIndicator runs.
	 */
	final void showLoadingIndicator()
	{
		if (loadingIndicator != null)
			loadingIndicator.start();
	}
	
	final void hideLoadingIndicator()
	{
		// This needs currentTimeText, which is found only on the first setCurrentTime call, so it
		// does nothing before that. The text is made visible again so it can't stay hidden
		// mid-blink.
		if (loadingIndicator != null && currentTimeText != null)
		{
			loadingIndicator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

//===============================================================
// Lifecycle Event Handlers
	
	@Override
	public void onBackPressed()
	{
		// The hook runs before finish so it still sees the activity as open.
		ActivityHooks.onActivityBackPressed(this);
		
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		
		// The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
		// cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
		switch (item.getItemId())
		{
			case 14 : // stream
			{
				playTrack(PlayMode.STREAM);
			}
			break;
		
			case 15 : // play
			{
				playTrack(playerType);
			}
			break;
		
			case 16 : // pause
			{
				if (isCurrentTrackActive())
					pausePlayback();
			}
			break;
		
			case 17 : // stop
			{
				if (isServiceTrackInPlaylist())
				{
					startService(new Intent(
												"com.lanrera.murottal30juz.audio.action.STOP"
											, null
											, getApplicationContext()
											, AudioService.class));
				}
			}
			break;
		
			case 18 : // rewind
			{
				if (isServiceTrackInPlaylist())
				{
					// Rewind seeks the service and stores 0 for the playlist's current item, which
					// may not be the shown track. The seek bar resets only when the shown track is
					// the active one.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						
						if (playlistItem != null)
							cacheService.setProgress(playlistItem.getUri(), 0);
					}
					
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		
			case 11 : // download and play
			{
				if (cacheService != null)
				{
					// With the cache service bound, the download is asked for directly. Otherwise
					// a DOWNLOAD intent with the same URI and AUTOPLAY flag starts the service.
					cacheService.download(getCurrentUri(), false, true);
				}
				else
				{
					Intent cache_intent = new Intent(
															 "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD"
														, null
														, getApplicationContext()
														, AudioCacheService.class);
					
					cache_intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					cache_intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
					
					startService(cache_intent);
				}
			}
			break;
		
			case 12 : // download
			{
				if (cacheService != null)
				{
					cacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					Intent cache_intent = new Intent(
															 "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD"
														, null
														, getApplicationContext()
														, AudioCacheService.class);
					
					cache_intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					cache_intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					
					startService(cache_intent);
				}
			}
			break;
			
			case 13 : // cancel download
			{
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
			}
			break;

			case 19 : // delete
			{
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				}
				else
				{
					Intent cache_intent = new Intent(
															 "com.lanrera.murottal30juz.AudioCache.action.DELETE"
														, null
														, getApplicationContext()
														, AudioCacheService.class);
					
					cache_intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					
					startService(cache_intent);
				}
			}
			break;
			
			default :
				handled = super.onContextItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12513);
		
		TextView statusView = (TextView)findViewById(R.id.status_text);
		
		if (statusView != null)
		{
			try
			{
				// If the color can't be parsed, the IllegalArgumentException is ignored and the
				// layout's own text color stays.
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Both buttons and the buttons area open the context menu on long press, while a tap
			// plays or pauses.
			registerForContextMenu(playButton);			
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);			
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// podcastId is resolved once, and this value titles the action bar below.
		if (podcastId == -1)
			podcastId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12513");
		
		ActionBar bar = getSupportActionBar();
		
		if (bar != null)
		{
			UiHelper.setupActionBar(bar, true, themeHelper.getIconId(this, "list"));
			
			if (podcastId >= 0)
				UiHelper.setActionBarTitle(bar, UiHelper.getThemeName(this, podcastId));
			else
				UiHelper.setActionBarTitle(bar, getString(R.string.app_name));
		}
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12513_background_image);
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7F333333);	
		
		// The saved "Track" index is restored so onStart loads the same track after the activity
		// is recreated.
		if (savedInstanceState != null)
		{
			currentTrack = savedInstanceState.getInt("Track");
			
			if (playlist != null && currentTrack != -1)
				loadTrack(currentTrack);
		}
		
		if (playlist != null && currentTrack == -1)
		{
			Intent intent = getIntent();
			
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast12513_PlaylistManager.getCurrentPlaylist();
				
				loadTrack(index);
			}
		}

		// Track activity lifecycle
		ActivityHooks.onActivityCreated(this);
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onCreateContextMenu(
										  ContextMenu menu
										, View v
										, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Entries are added only while both the cache service and the playlist are present. An
		// uncached downloadable track offers download, cancel, stream, pause and stop. Other
		// tracks offer play, pause and stop. Rewind and delete are added in either case when they
		// apply.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (cacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(currentTrack);
				
				if (item != null && item.isDownloadable() && !cacheService.hasFile(getCurrentUri()))
				{
					if (downloadsEnabled && isDownloadable(getCurrentUri()))
					{
						Podcast12513_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						Podcast12513_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					
					if (isQueuedOrDownloading(getCurrentUri()))
						Podcast12513_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					
					String currentUri = getCurrentUri();
					CacheStatus state;
					// The status is read once into state inside the condition. Streaming is
					// offered only when the track is not already streaming, downloading,
					// downloaded, playing or paused.
					boolean canStream =    cacheService != null
										&& (state = cacheService.getStatus(currentUri)) != CacheStatus.STREAMING
										&& state != CacheStatus.DOWNLOADING
										&& state != CacheStatus.DOWNLOADED
										&& state != CacheStatus.PLAYING
										&& state != CacheStatus.PAUSED;
					
					if (canStream)
						Podcast12513_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					
					// When the audio service is unbound, isCurrentTrackActive() is false, so
					// audioService is never dereferenced in these tests.
					if (isCurrentTrackActive() && audioService.isPlaying())
						Podcast12513_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					
					if (    isCurrentTrackActive()
						 && (audioService.isPlaying() || audioService.isPaused()))
					{
						Podcast12513_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					if (audioService != null)
					{
						if (!isCurrentTrackActive() || !audioService.isPlaying())
							Podcast12513_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
						
						if (isCurrentTrackActive() && audioService.isPlaying())
							Podcast12513_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						
						if (    isCurrentTrackActive()
							 && (audioService.isPlaying() || audioService.isPaused()))
						{
							Podcast12513_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else
					{
						// Here audioService is null, so isCurrentTrackActive() is false and play
						// is always added without reaching the second test.
						if (!isCurrentTrackActive() || !audioService.isPlaying())
						{
							Podcast12513_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				// Rewind is offered only when the seek bar shows a position past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
					Podcast12513_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				
				if (cacheService.hasFile(getCurrentUri()))
					Podcast12513_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case 0 :
			{
				// Dialog id 0 is the about dialog. Any other id is left to the superclass.
				dialog = DialogFactory.createAboutDialog(this);
			}
			break;
			
		default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		
		return dialog;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // The items are kept so updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu can
        // change their visibility later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);        
        
        // When sharing is off, the share item is removed from the menu. When it is on, the share
        // text is built from the shown track.
        if (showShare)
        {
        	// Locate the ShareItem
        	com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.share);
        	
        	if (item != null)
        	{
        		ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
        		
        		if (provider != null)
        		{
        			provider.setShareHistoryFileName("share_history.xml");
        			
        			String show;
        			
        			show = "";
        			
        			// Use the current track information
        			if (playlist != null)
        			{
        				AudioItem track = playlist.getItem(currentTrack);
        				
        				if (track != null)
        				{
        					String showText = track.getTitle();
        					String artistText = track.getArtist();
        					String albumText = track.getAlbum();
        					String publishedText = track.getDate();
        					
       						boolean hasArtist = artistText != null && artistText.length() > 0;
       						boolean hasAlbum = albumText != null && albumText.length() > 0;
       						boolean hasPublished = publishedText != null && publishedText.length() > 0;
        					
        					if (hasArtist || hasAlbum || hasPublished)
        					{
        						// The details go in parentheses after the title. For example, a
        						// title "Ep" with artist "A" and a date that parses gives "Ep (A,
        						// <formatted date>)", followed by a space and the track URI.
        						showText += " (";
        								
        						if (hasArtist)
        						{
        							showText += artistText;
        							
        							if (hasAlbum)
        								showText += ", " + albumText;
        							
        							if (hasPublished)
        							{
        								Date publishedDate = DateParser.parse(publishedText);
        								
        								if (publishedDate != null)
        									showText += ", " + DateUtils.formatDateTime(
        																	  this
        																  	, publishedDate.getTime()
        																  	, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        							}
        						}
        						else if (hasAlbum)
        						{
        							showText += albumText;
        							
        							if (hasPublished)
        							{
        								Date publishedDate = DateParser.parse(publishedText);
        								
        								if (publishedDate != null)
        									showText += ", " + DateUtils.formatDateTime(
        																	  this
        																  	, publishedDate.getTime()
        																  	, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        							}
        						}
        							
        						else if (hasPublished)
        						{
        							Date publishedDate = DateParser.parse(publishedText);
            						
        							if (publishedDate != null)
        								showText += DateUtils.formatDateTime(
        																  	  this
        																, publishedDate.getTime()
        																, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        						}
        						
        						showText += ")";
        					}
        					
        					show = showText + " ";
        					show += track.getUri();
        				}
        			}
        			else
        				show = getTitle().toString();
        			
        			Intent intent = new Intent(Intent.ACTION_SEND);
        			intent.setType("text/plain");
        			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, show));
        			provider.setShareIntent(intent);
        		}
        	}
        }
        else
    		menu.removeItem(R.id.share);

        // The common items are added after the share decision, so removing the share item does not
        // affect them.
        UiHelper.addCommonMenuItems(inflater, menu, true);
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onActivityDestroyed(this);
		
		super.onDestroy();
		
		// Clearing the image and background means the view no longer holds the drawables after the
		// activity is gone.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			
			// The playlist is replaced only when the manager returns one. A missing TRACK_INDEX
			// keeps the shown track.
			Playlist currentPlaylist = Podcast12513_PlaylistManager.getCurrentPlaylist();
			
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1)
				loadTrack(index);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        boolean handled = true;
        
        switch (item.getItemId())
        {				
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
				
			case R.id.download:
				if (cacheService != null)
				{
					cacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					Intent cache_intent = new Intent(
															 "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD"
														, null
														, getApplicationContext()
														, AudioCacheService.class);
					
					cache_intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					cache_intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					
					startService(cache_intent);
				}
				break;
				
			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
        	
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// -1 means the playlist has no current track, and a toast says so instead of
					// loading anything.
					int newTrack = playlist.getCurrentIndex();
					
					if (newTrack != -1)
						loadTrack(newTrack);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
        	case R.id.rewind:
        		// As in the context menu, rewind resets the service and the playlist's current
        		// item. The seek bar resets only when the shown track is active.
        		if (isServiceTrackInPlaylist())
				{
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						
						if (playlistItem != null)
							cacheService.setProgress(playlistItem.getUri(), 0);
					}
					
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
        		break;
        		
        	case R.id.stop:
				if (isServiceTrackInPlaylist())
				{
					startService(new Intent(
																"com.lanrera.murottal30juz.audio.action.STOP"
															, null
															, getApplicationContext()
															, AudioService.class));
				}
        		break;
        		
        	case R.id.delete:
        		if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				}
				else
				{
					Intent cache_intent = new Intent(
															 "com.lanrera.murottal30juz.AudioCache.action.DELETE"
														, null
														, getApplicationContext()
														, AudioCacheService.class);
					
					cache_intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					
					startService(cache_intent);
				}
        		break;
				
			default:
				// Items this class doesn't handle go to UiHelper first, then to the superclass.
				if (!UiHelper.handleCommonMenuItem(this, item))
					handled = super.onOptionsItemSelected(item);
				else
					handled = true;
				break;
        }
		
        return handled;
    }
	
	@Override
	protected void onPause()
	{
		ActivityHooks.onActivityPaused(this);
		
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Unlike updateGotoTrackItem, this does not check that a track is shown. A missing
		// playlist or an unbound service hides the item.
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean serviceTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// This local variable shadows the field. It holds the playlist's current index,
				// which is compared with this.currentTrack, the shown track.
				int currentTrack = playlist.getCurrentIndex();
				
				gotoTrackItem.setVisible(    serviceTrackInPlaylist
										  && currentTrack != -1
			 							  && currentTrack != this.currentTrack);
			}
			else
				gotoTrackItem.setVisible(false);
		}
		
		// The cancel item here also shows while the download is QUEUED, because it uses
		// isQueuedOrDownloading.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();
			
			AudioItem track = playlist.getItem(currentTrack);
			
			boolean hasSource = false;
			
			if (track != null)
				hasSource = track.isDownloadable() && !cacheService.hasFile(currentUri);
			
			if (downloadItem != null)
				downloadItem.setVisible(hasSource && isDownloadable(currentUri));
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(hasSource && isQueuedOrDownloading(currentUri));
			
			if (deleteItem != null)
				deleteItem.setVisible(track != null && track.isDownloadable() && cacheService.hasFile(getCurrentUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}		

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		ActivityHooks.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Only the track index is saved. The playlist is fetched again from the manager in
		// onStart.
		super.onSaveInstanceState(savedInstanceState);
		
		// Current track index
		savedInstanceState.putInt("Track", currentTrack);
	}
	
	@Override
	protected void onStart()
	{
		// On each start the playlist is fetched if missing, a track is loaded, the play mode is
		// read, both services are bound and the receivers are registered. syncPlaybackUi runs
		// last, and runs again once the audio service connects.
		super.onStart();
		
		ActivityHooks.onActivityStarted(this);

		if (playlist == null)
		{
			playlist = Podcast12513_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12513_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A restored or current index takes priority. Otherwise the launch intent's
			// TRACK_INDEX is used, and without one nothing loads.
			if (currentTrack != -1)
				loadTrack(currentTrack);
			else
			{
				Intent intent = getIntent();
				
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (index != -1)
						loadTrack(index);
				}
			}
		}
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service
		if (!audioServiceBound && !audioServiceBinding)
		{
			// The flag is set before bindService, so a second onStart before the connection
			// arrives does not bind twice.
			audioServiceBinding = true;
			Intent intent = new Intent(
												 "com.lanrera.murottal30juz.audio.action.START"
											, null
											, getApplicationContext()
											, AudioService.class);
			
			// This is the same player type value the audio receiver filters on.
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the file cache service
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			// The cache service connection loads CACHE_FILENAME once it is bound.
			cacheServiceBinding = true;
			
			Intent cache_intent = new Intent(
													 "com.lanrera.murottal30juz.AudioCache.action.START"
												, null
												, getApplicationContext()
												, AudioCacheService.class);
			
			bindService(cache_intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register for intents
		if (audioServiceReceiver == null)
		{
			// CATEGORY_DEFAULT is added to each filter, so the broadcasts must carry that category
			// to match.
			IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		
		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, intentFilter);
		}
		
		// This syncs from whatever state exists now. If the audio service is not bound yet,
		// onServiceConnected syncs again.
		syncPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Store the file cache
		if (cacheService != null)
		{
			// The cache is saved before unbinding, while cacheService is still set. Without a
			// binding, a SAVE_CACHE intent naming the same file is sent instead.
			cacheService.startSave(CACHE_FILENAME);
		}
		else
		{
			Intent save_intent = new Intent(
													  "com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE"
												, null
												, getApplicationContext()
												, AudioCacheService.class);
			
			save_intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", CACHE_FILENAME);
			
			startService(save_intent);
		}
		
		// Unbind from the service
		if (audioServiceBound || audioServiceBinding)
		{
			// Unbinding also covers a bind still pending, so a connection started in onStart is
			// always released. The service fields are nulled because onServiceDisconnected is not
			// called after an unbind.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		
		// Unregister our receivers
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// These view references are dropped so the lazy lookups find them again after a restart.
		statusText = null;
		seekBar = null;
		
		ActivityHooks.onActivityStopped(this);
	}

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * controls in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection
	{
		private final Podcast12513_Episode episode;
		
		AudioServiceConnection(Podcast12513_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be AudioService.AudioServiceBinder, because it is cast here to reach
			// the service.
			episode.audioService = ((AudioService.AudioServiceBinder)binder).getService();
			episode.audioServiceBound = true;
			episode.audioServiceBinding = false;
			// The UI syncs as soon as the service is reachable, which also starts the progress
			// loop if it is already playing.
			episode.syncPlaybackUi();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			episode.audioService = null;
			episode.audioServiceBound = false;
			episode.audioServiceBinding = false;
		}
	}
	
	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for CACHE_FILENAME, whose
	 * LOADED broadcast the cache receiver waits for, and shows the track's cache status.
	 */
	static final class CacheServiceConnection implements ServiceConnection
	{
		private final Podcast12513_Episode episode;
		
		CacheServiceConnection(Podcast12513_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			episode.cacheService = ((ServiceBinder)binder).getService();
			episode.cacheServiceBound = true;
			episode.cacheServiceBinding = false;
			// The load is queued first. The menus computed just below may change once the LOADED
			// broadcast reports the stored cache.
			episode.cacheService.queueLoad(CACHE_FILENAME);
			// The status is shown only when a track is loaded, since getCurrentUri() would
			// otherwise be empty.
			if (episode.playlist != null && episode.currentTrack != -1)
				episode.setCacheStatusFor(episode.getCurrentUri());
			episode.updateMenuItems();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			episode.cacheService = null;
			episode.cacheServiceBound = false;
			episode.cacheServiceBinding = false;
		}
	}
	
	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener
	{
		private final Podcast12513_Episode episode;
		
		PlayClickListener(Podcast12513_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onClick(View view)
		{
			episode.playTrack(episode.playerType);
		}
	}
	
	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener
	{
		private final Podcast12513_Episode episode;
		
		PauseClickListener(Podcast12513_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onClick(View view)
		{
			episode.pausePlayback();
		}
	}
	
	/**
	 * A move of the seek bar by the user: the playing track seeks there, and the position is kept
	 * as the track's saved position, where a later play starts.
	 */
	static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		private final Podcast12513_Episode episode;
		
		SeekChangeListener(Podcast12513_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser)
			{
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				// The service seeks only when it is on the shown track. Otherwise just the saved
				// position changes, and playTrack starts there via the seek bar's progress.
				if (episode.isCurrentTrackActive())
					episode.audioService.seekTo(progress);
				if (episode.cacheService != null)
					episode.cacheService.setProgress(episode.getCurrentUri(), progress);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	}
	
	/** The loading indicator's tick: blinks the current time while a track loads. */
	static final class LoadingCallback implements Runnable
	{
		private final Podcast12513_Episode episode;
		
		LoadingCallback(Podcast12513_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void run()
		{
			// Each tick flips the current time between visible and invisible, which makes it
			// blink.
			if (episode.currentTimeText != null)
				episode.currentTimeText.setVisibility(
					episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class ProgressUpdater implements Runnable
	{
		private final Podcast12513_Episode episode;
		
		ProgressUpdater(Podcast12513_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void run()
		{
			// Each run syncs once. syncPlaybackUi posts this runnable again only while the service
			// keeps playing the shown track.
			episode.syncPlaybackUi();
		}
	}
	
	/** Replaces the "deleted" label with the track's cache status. */
	static final class StatusResetRunnable implements Runnable
	{
		private final Podcast12513_Episode episode;
		
		StatusResetRunnable(Podcast12513_Episode episode)
		{
			this.episode = episode;
		}
		
		@Override
		public void run()
		{
			// Shows the cache status of whatever track is shown when the delay ends, which may
			// differ from the deleted one.
			episode.setCacheStatusFor(episode.getCurrentUri());
		}
	}
}
