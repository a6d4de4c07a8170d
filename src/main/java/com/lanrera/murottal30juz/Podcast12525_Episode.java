/*
 * A screen for one episode of a playlist, with play/pause controls, a seek bar, a cache status
 * line and download/delete actions. onStart fetches the playlist and loads the track into the
 * views. It then binds AudioService and AudioCacheService and registers three broadcast receivers.
 * onStop saves the cache, unbinds and unregisters them. Buttons, context menu and options menu act
 * through startPlayback, pausePlayback and the cache service, or through service intents when the
 * cache is not bound. currentTrack, playlist, the two service references and the lazily found
 * views are shared with the receivers and nested helpers. The cache's stored progress per URI is
 * the resume point: seek moves and position broadcasts write it, and loadTrack and syncSeekBar
 * read it.
 */
package com.lanrera.murottal30juz;

import android.app.Dialog;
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

public class Podcast12525_Episode extends SherlockActivity 
{
	/**
	 * Taken from Podcast12525_PlaylistManager in onStart or onNewIntent. While it is null most
	 * methods do nothing.
	 */
	Playlist playlist;
	/**
	 * Stays -1 until onCreate looks the theme up. A negative result makes the action bar use
	 * app_name as its title.
	 */
	int themeIndex = -1;
	/**
	 * -1 until loadTrack finds an item at an index. Saved as "Track" in onSaveInstanceState and
	 * read back in onCreate.
	 */
	int currentTrack = -1;
	
	AudioService audioService;
	/**
	 * serviceBinding is true between bindService and onServiceConnected. onStart skips binding
	 * while either flag is set, and onStop unbinds when either is set.
	 */
	boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Null until CacheConnection connects and again after onStop. Download and delete actions then
	 * fall back to intents sent to AudioCacheService.
	 */
	AudioCacheService audioCache;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * True while the user's finger is on the seek bar, as set by SeekListener.
	 */
	boolean seeking;
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Used to post StatusClearTask after a delete.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Kept between calls, cleared in onStop, and looked up again by syncSeekBar on every call.
	 */
	SeekBar seekBar;
	
	private TextView statusText;
	private TextView totalTimeText;
	private ImageView backgroundImage;
	TextView 		currentTimeText;
	/**
	 * Package-visible because the receivers look it up on first use and show or hide it.
	 */
	ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * The menu items stay null until onCreateOptionsMenu runs. Each visibility update checks them
	 * for null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentItem;
	
	/**
	 * Set false in the constructor and not changed elsewhere in this class, so onCreateOptionsMenu
	 * removes the share entry.
	 */
	private boolean showShareAction;
	
	/**
	 * STREAM until onStart replaces it with the user's preferred play mode.
	 */
	PlayMode streamMode;
	
	/**
	 * Each receiver field is non-null exactly while that receiver is registered.
	 */
	private Podcast12525_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12525_Episode$FileDownloaderReceiver fileCacheServiceReceiver;
	private Podcast12525_Episode$AudioCacheServiceReceiver cacheServiceReceiver;
	
	/**
	 * When false, onPrepareOptionsMenu hides the download entries and the context menu leaves out
	 * download and download-and-play.
	 */
	private static boolean downloadAllowed = true;
	
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	
	/**
	 * The click listeners are created here because they keep a reference to this activity.
	 */
	public Podcast12525_Episode() 
	{
		playClickListener = new PlayClickListener(this);
		pauseClickListener = new PauseClickListener(this);
		
		showShareAction = false;
		
		streamMode = PlayMode.STREAM;
		serviceBound = false;
		cacheServiceBound = false;
		serviceBinding = false;
		cacheServiceBinding = false;
	}
   
   /**
    * Looks the bar up only when the field is empty, so after onStop clears it the next call finds
    * it again.
    */
   final SeekBar getSeekBar()
   {
	    	if (seekBar == null)
	    		seekBar = (SeekBar)findViewById(R.id.seekbar);
	    	
	    	return seekBar;
   }
   
   /**
    * Rejects null and "" as well as other tracks, so an empty extra never counts as the current
    * file.
    */
   final boolean isCurrentFile(String uri)
   {
   	return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
   }
   
   /**
    * Prefers the cache's status and falls back to defaultStatus for NONE or an unbound cache. For
    * example, with no cache, generateStatus(uri, PLAYING) returns PLAYING.
    */
   final CacheStatus generateStatus(String uri, CacheStatus defaultStatus)
   {
   	CacheStatus status = (audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE);
   	
   	if (status == CacheStatus.NONE)
   		status = defaultStatus;
   	
   	return status;
   }
   
   /**
    * Shows the item at trackIndex and makes it current. It does nothing when there is no playlist
    * or no item at that index. It fills the texts, cache status, duration and stored progress,
    * refreshes both menus, and if the audio service is bound, applies the service's state the same
    * way AudioServiceReceiver does.
    */
   void loadTrack(int trackIndex)
   {
   	AudioItem audioItem;
   	
   	if (playlist == null)
   		return;
   	
   	audioItem = playlist.getItem(trackIndex);
   	
   	if (audioItem == null)
   		return;
   	
   	currentTrack = trackIndex;
   	
   	String title = audioItem.getTitle();
   	String description = audioItem.getDescription();
   	String relativeDate = "";
   	
   	if (audioItem.getDate() != null && audioItem.getDate().length() > 0)
   	{
   		// A date that DateParser cannot read is shown as the raw string. A readable one becomes a
   		// relative span such as "3 days ago", counted in minutes at the finest.
   		Date date = DateParser.parse(audioItem.getDate());
   		
   		Date now = new Date();
   		
   		if (date != null)
   			relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
   		else
   			relativeDate = audioItem.getDate();
   	}
   	
   	TextView titleText = (TextView)findViewById(R.id.title_text);
   	
   	if (titleText != null)
   		titleText.setText(title);
   	
   	TextView trackText = (TextView)findViewById(R.id.track_text);
   	
   	if (currentTrack != -1 && playlist != null)
   	{
   		// The display number is 1-based: index 0 of a 12-item playlist gives x_of_y with 1 and 12.
   		String trackTextString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
   		
   		if (trackText != null)
   		{
   			trackText.setText(trackTextString);
   			trackText.setVisibility(View.VISIBLE);
   		}
   	}
   	else
   	{
   		if (trackText != null)
   			trackText.setVisibility(View.GONE);
   	}
   	
   	TextView dateText = (TextView)findViewById(R.id.date_text);
   	
   	if (relativeDate != null && relativeDate.length() > 0)
   	{
   		if (dateText != null)
   		{
   			dateText.setText(relativeDate);
   			dateText.setVisibility(View.VISIBLE);
   		}
   	}
   	else
   	{
   		if (dateText != null)
   			dateText.setVisibility(View.GONE);
   	}
   	
   	TextView descriptionText = (TextView)findViewById(R.id.description_text);
   	
   	if (descriptionText != null)
   	{
   		if (description != null)
   			descriptionText.setText(description);
   		else
   			descriptionText.setText(getString(R.string.no_description));
   	}
   	
   	TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
   	View artistLine = (View)findViewById(R.id.artist_line);
   	TextView artistText = (TextView)findViewById(R.id.artist_text);
   	
   	// The artist is set to "" here, so the else branch below hides the artist heading, line and
   	// text.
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
   	
   	// The status label comes from the cache before the service state below can overwrite it.
   	updateCacheStatus(audioItem.getUri());  
   	
   	// The duration is formatted with formatSeconds while the bar counts milliseconds, so a
   	// duration of 90 gives a bar maximum of 90000.
   	if (audioItem.getDuration() > 0)
   	{
   		setTotalTime(TimeFormatter.formatSeconds(audioItem.getDuration()));
   		
   		if (getSeekBar() != null)
   			seekBar.setMax(audioItem.getDuration() * 1000);
   	}
   	// Puts the bar at the stored position for this URI. Zero or no stored progress leaves the bar
   	// as it was.
   	restoreProgress(audioItem.getUri());
   	
   	updateMenuVisibility();
   	updateDownloadMenu();
   	
   	// The service state is applied without the player-type and item checks that
   	// AudioServiceReceiver makes.
   	if (audioService != null)
   	{
   		updateButtons(audioService.isPlaying());
   		
   		PlayerState state = audioService.getPlayerState();
   		
   		if (state == PlayerState.Playing)
   		{
   			syncSeekBar();
   			
   			startProgressTimer();
   			
   			showStatus(generateStatus(getCurrentUri(), CacheStatus.PLAYING));
   		}
   		else if (state == PlayerState.Paused)
   		{
   			stopProgressTimer();
   			
   			showStatus(CacheStatus.PAUSED);
   		}
   		else if (state == PlayerState.Stopped)
   		{
   			resetProgress();
   			
   			stopProgressTimer();
   			
   			showStatus(generateStatus(getCurrentUri(), CacheStatus.STOPPED));
   		}
   		else if (state == PlayerState.Preparing)
   		{
   			startProgressTimer();
   			
   			if (playlist != null)
   			{
   				AudioItem playItem = playlist.getItem(currentTrack);
   				
   				if (playItem != null && playItem.isRemote() && 
   						(audioCache == null || !audioCache.hasFile(playItem.getUri())))
   				{
   					showStatusText(getString(R.string.buffering));
   				}
   			}
   		}
   	}
   	
   	String podcastLabel = "Podcast (" + UiHelper.getThemeName(this, themeIndex) + ")";
   }
   
   /**
    * startService comes first so the service keeps running if the activity later unbinds. An
    * already bound activity only re-syncs the bar.
    */
   void startAudioIntent(Intent intent)
   {
   	startService(intent);
   	
   	if (!serviceBound)
   	{
   		serviceBinding = true;
   		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
   	}
   	else
   		syncSeekBar();
   }
   
   /**
    * Adds the entry only if its ID is not in the menu yet, in group 0 with order 0.
    */
   private static void addMenuItem(ContextMenu menu, int itemID, int titleID)
  	{
  		if (menu.findItem(itemID) == null)
  			menu.add(0, itemID, 0, titleID);
  	}
   
   /**
    * Starts or prepares playback of currentTrack. Local files play at once. A remote item plays
    * from the cache when the cache has its file, streams in STREAM mode, and otherwise starts a
    * download when one is not already under way. Every path that plays sends the bar's position as
    * SEEK_TO.
    */
   void startPlayback(PlayMode mode)
   {
   	if (playlist != null && playlist.isValidIndex(currentTrack))
   	{
   		// Gives the bound service this playlist and resets it before the PLAY intent names the
   		// track index in it.
   		if (audioService != null)
   		{
   			audioService.setPlaylist(playlist);
   			audioService.reset();
   			audioService.setAutoStart(true);
   		}
   		
   		AudioItem item = playlist.getItem(currentTrack);
   		
   		if (item != null)
   		{
   			if (!item.isLocalFile() && !item.isLocalFile())
   			{
   				// Live streams, and items that are neither local nor remote, start nothing here.
   				if (!item.isLiveStream() && item.isRemote())
   				{
   					if (audioCache != null)
   					{
   						if (audioCache.hasFile(item.getUri()))
   						{
   							Intent serviceIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
   							serviceIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
   							serviceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
   							
   							// The bar position in milliseconds becomes both the start point and
   							// the cache's stored progress for the URI.
   							int seekPos = getCurrentProgress();
   							serviceIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPos);
   							audioCache.setProgress(item.getUri(), seekPos);
   							
   							// If the service is already streaming this file, the label stays
   							// STREAMING even though the cache holds the file.
   							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
   								showStatus(CacheStatus.STREAMING);
   							else
   								showStatus(CacheStatus.PLAYING);
   							
   							startAudioIntent(serviceIntent);
   						}
   						else if (mode == PlayMode.STREAM)
   						{
   							Intent serviceIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
   							serviceIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
   							serviceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
   							
   							int seekPos = getCurrentProgress();
   							serviceIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPos);
   							audioCache.setProgress(item.getUri(), seekPos);
   							
   							// Streaming is labelled STREAMING unless the service is already
   							// playing this item from a local file.
   							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
   								showStatus(CacheStatus.PLAYING);
   							else
   								showStatus(CacheStatus.STREAMING);
   							
   							startAudioIntent(serviceIntent);
   						}
   						else if (isDownloadable(item.getUri()))
   						{
   							String uri = item.getUri();
   							
   							if (uri != null && uri.length() > 0)
   							{
   								if (StorageUtils.isStorageWritable())
   								{
   									// The position is stored first so a later play of the
   									// downloaded file starts where the bar was.
   									audioCache.setProgress(item.getUri(), getCurrentProgress());
   									
   									// Called with the same arguments as the context menu's
   									// download-and-play entry. A false return means the download
   									// did not start.
   									if (!audioCache.download(uri, false, true))
   										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
   								}
   								else
   									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
   							}
   						}
   					}
   					else
   						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
   				}
   			}
   			else
   			{
   				// Local files skip the cache checks. A cache is used only to store the start
   				// position.
   				Intent serviceIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
   				serviceIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
   				serviceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
   				
   				int seekPos = getCurrentProgress();
   				serviceIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPos);
   				
   				if (audioCache != null)
   					audioCache.setProgress(item.getUri(), seekPos);
   				
   				showStatus(CacheStatus.PLAYING);
   				startAudioIntent(serviceIntent);
   			}
   		}
   	}
   }
   
   /**
    * Sets the visibility of the play and pause buttons and which listener the whole button area
    * uses. Views are looked up on first use.
    */
   void updateButtons(boolean isPlaying)
   {
   	if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = (View)findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
   }
   
   /**
    * False while the cache is unbound. Otherwise true unless the status is QUEUED, DOWNLOADING,
    * DOWNLOADED or PLAYING, so PAUSED, ERROR or NONE count as downloadable.
    */
   private boolean isDownloadable(String uri)
   {
       boolean downloadable = false;
   	
   	if (audioCache != null)
   	{
   		CacheStatus status = audioCache.getStatus(uri);
   		
   		boolean inDLPipeline = status == CacheStatus.QUEUED
   			|| status == CacheStatus.DOWNLOADING
   			|| status == CacheStatus.DOWNLOADED
   			|| status == CacheStatus.PLAYING;
   		downloadable = !inDLPipeline;
   	}
   	
   	return downloadable;
   }

   /**
    * True when the service holds this same playlist, whatever track it is on and whether or not it
    * is playing.
    */
   private boolean isCurrentPlaying()
   {
   	return (audioService != null 
				&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
   }


   /**
    * True only while the cache reports QUEUED or DOWNLOADING for the URI. Used to offer cancel.
    */
   private boolean isQueued(String uri)
   {
     boolean downloadable = false;
   	
   	if (audioCache != null)
   	{
   		CacheStatus status = audioCache.getStatus(uri);
   		
   		downloadable = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
   	}
   	
   	return downloadable;
   }

   /**
    * Like isCurrentPlaying, but the service's track index must also be the one shown. The player
    * state is not checked.
    */
   private boolean isCurrentAudioPlaying()
   {
   	return (audioService != null 
				&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				&& audioService.getTrackIndex() == currentTrack);
   }

   /**
    * Acts only when the service is on this playlist and track. The cache gets PAUSED before the
    * PAUSE intent is sent.
    */
   final void pausePlayback()
   {
  	if (audioService != null 
  			&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
  			&& audioService.getTrackIndex() == currentTrack)
   	{
   		if (audioCache != null)
				audioCache.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
  		
  		startService(new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
   	}
   }
   
   private void setTotalTime(String time)
   {
   	if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(time);
   }
   
   final void setCurrentTime(String time)
   {
   	if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(time);
   }
   
   /**
    * Finds the status view on first use, since onStop clears the field.
    */
   final void showStatus(CacheStatus status)
   {
   	if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			// Stopped and ready states show no status text
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
   }
   
   /**
    * Sets free text such as buffering or byte counts in place of a status label.
    */
   final void showStatusText(String text)
   {
   	if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(text);
   }
   
   /**
    * The bar's position in milliseconds, or 0 when the layout has no seek bar.
    */
   private int getCurrentProgress()
   {
   	return getSeekBar() != null ? seekBar.getProgress() : 0;
   }
   
   /**
    * Does nothing while the cache is unbound, so the label keeps its last text.
    */
   final void updateCacheStatus(String uri)
   {
   	if (audioCache != null)
   		showStatus(audioCache.getStatus(uri));
   }
   
   /**
    * Returns "" when there is no playlist or no item at currentTrack. isCurrentFile rejects that value.
    */
   final String getCurrentUri()
   {
   	AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
   	return item != null ? item.getUri() : "";
   }
   
   /**
    * Shows "go to current track" when the service holds this playlist and the playlist's current
    * index is not the track shown. The menu is invalidated only when the visibility actually
    * changes.
    */
   final void updateMenuVisibility()
   {
   	if (gotoCurrentItem != null)
   	{
	   	boolean showGoto = gotoCurrentItem.isVisible();		
	   	
	   	boolean newShowGoto = (audioService != null && currentTrack != -1 && isCurrentPlaying() && (playlist == null || playlist.getCurrentIndex() != currentTrack));
   	
	   	if (showGoto != newShowGoto)
	   	{
	   		gotoCurrentItem.setVisible(newShowGoto);
	   		invalidateOptionsMenu();
	   	}
   	}
   }
   
   /**
    * Sets the download, cancel and delete entries from the cache's view of the current URI. The
    * options menu is invalidated only if at least one entry changed.
    */
   final void updateDownloadMenu()
   {    
   	boolean downloadMenuChanged = false;
       
   	if (audioCache != null && playlist != null)
   	{               
	   	String uri = getCurrentUri();
	   	AudioItem item = playlist.getItem(currentTrack);
	   	// "downloadable" here means remote and not yet cached. The download and cancel entries
	   	// below depend on it.
	   	boolean downloadable = item != null && item.isRemote() && !audioCache.hasFile(uri);
	   	
	   	if (downloadItem != null)
   		{
	   		boolean currentlyShowing = downloadItem.isVisible();
	   		// Download needs a remote, uncached item that is not already in the download pipeline.
	   		boolean showDownload = downloadable && isDownloadable(uri);
	   		
	   		if (currentlyShowing != showDownload)
	   		{
	   			downloadItem.setVisible(showDownload);
	   			downloadMenuChanged = true;
	   		}
   		}
	   	if (cancelDownloadItem != null)
	   	{
	   		boolean currentlyShowing = cancelDownloadItem.isVisible();
	   		// Cancel is shown here only for DOWNLOADING. onPrepareOptionsMenu also shows it for
	   		// QUEUED.
	   		boolean showCancelDownload = (downloadable &&
	   			audioCache != null &&
	   			audioCache.getStatus(uri) == CacheStatus.DOWNLOADING);
	   		
	   		if (currentlyShowing != showCancelDownload)
	   		{
	   			cancelDownloadItem.setVisible(showCancelDownload);
	   			downloadMenuChanged = true;
	   		}
	   	}
	   	if (deleteItem != null)
	   	{
	   		boolean currentlyShowing = deleteItem.isVisible();
	   		// Delete is offered for any remote item whose file the cache holds.
	   		boolean showDelete = (item != null && item.isRemote() &&
	   			audioCache.hasFile(getCurrentUri()));
	   		
	   		if (currentlyShowing != showDelete)
	   		{
	   			deleteItem.setVisible(showDelete);
	   			downloadMenuChanged = true;
	   		}
	   	}
   	}
   	else
   	{
	   	// With no cache or no playlist, all three entries are hidden.
	   	if (downloadItem != null && downloadItem.isVisible())
	   	{
	   		downloadItem.setVisible(false);
	   		downloadMenuChanged = true;
	   	}
	   	if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
	   	{
	   		cancelDownloadItem.setVisible(false);
	   			downloadMenuChanged = true;
	   	}
	   	if (deleteItem != null && deleteItem.isVisible())
	   	{
	   		deleteItem.setVisible(false);
	   		downloadMenuChanged = true;
	   	}
   	}
   	
   	if (downloadMenuChanged)
   		invalidateOptionsMenu();
   }
   
   final void restoreProgress(String uri)
   {
   	if (audioCache != null)
	   {
	   	int progress = audioCache.getProgress(uri);	
	   	
	   	// A stored progress of 0 or less leaves the bar and time untouched.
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
   
   /**
    * Sets the bar to 0 and the time text to 0:00.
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
    * Brings the bar, times and buttons in line with the bound service. It does nothing while the
    * service is unbound. When the service is prepared on this playlist and track, the duration and
    * position come from it. Otherwise the bar shows the cache's stored progress. The bar is looked
    * up on every call.
    */
   final void syncSeekBar()
   {
   	seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null)
		{
			AudioItem item;
			boolean playerTypeCorrect = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							&& audioService.getTrackIndex() == currentTrack;
			
			if (audioService.isPrepared() && playerTypeCorrect)
			{
				// Here the maximum is the service's duration in milliseconds, replacing the one
				// set from the item in loadTrack.
				seekBar.setMax(audioService.getDuration());
				
				int currentProgress = audioService.getPosition();
				
				if (currentProgress > 0)
				{
					seekBar.setProgress(currentProgress);
					 
					setCurrentTime(TimeFormatter.formatMillis(currentProgress));
				}
				else
				{
					seekBar.setProgress(0);
					
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				
				if (duration > 0)
					setTotalTime(TimeFormatter.formatMillis(duration));
				else
					setTotalTime("0:00");
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				if (playlist != null)
					item = playlist.getItem(currentTrack);
				else
					item = null;
				
				if (audioCache != null && item != null)
				{
					int progress = audioCache.getProgress(item.getUri());			
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(0);
						
						setCurrentTime("0:00");
					}
				}
				else
				{
					// With no cache or no item, the bar goes to 0 but the time text is left as it
					// was.
					seekBar.setProgress(0);
				}
			}
			
			// A new listener is set on every sync, so user seeks always reach this activity.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));	
			
			// Pause shows only when the service plays this same playlist and track.
			updateButtons(audioService.isPlaying() && playerTypeCorrect);
		}
   }
   
   final void stopProgressTimer()
   {
   	if (progressTimer != null)	
			progressTimer.stop();
   }
   
   /**
    * Starts only once the current-time view has been found (setCurrentTime finds it). Otherwise
    * the timer is not started.
    */
   final void startProgressTimer()
   {
   	if (progressTimer != null && currentTimeText != null)
		{
			progressTimer.start();
		
			currentTimeText.setVisibility(View.VISIBLE);
		}
   }
  
	@Override
   public void onBackPressed()
   {
   	ActivityHooks.onActivityBackPressed(this);
   	
   	finish();
   }

   @Override
   public boolean onContextItemSelected(android.view.MenuItem item)
   {
       // The numbered IDs are the ones onCreateContextMenu adds. Any other ID goes to the
       // superclass.
       boolean consumed = true;
       Intent serviceIntent;
       
       switch (item.getItemId())
       {
           case 11: // download and play
           {
               // With the cache bound the download starts directly. Otherwise a DOWNLOAD intent
               // with AUTOPLAY true is sent, and the cache receiver starts playback when the file
               // arrives.
               if (audioCache != null)
               {
                   audioCache.download(getCurrentUri(), false, true);
               }
               else
               {
                   serviceIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                   serviceIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                   serviceIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
                   startService(serviceIntent);
               }
               break;
           }
           case 12: // download
           {
               if (audioCache != null)
               {
                   audioCache.download(getCurrentUri(), false, false);
               }
               else
               {
                   serviceIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                   serviceIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                   serviceIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                   startService(serviceIntent);
               }
               break;
           }
           case 13: // cancel download
           {
               // Cancel does nothing while the cache is unbound. No fallback intent is sent.
               if (audioCache != null)
                   audioCache.cancelDownload(getCurrentUri());
               break;
           }
           case 14: // stream
           {
               startPlayback(PlayMode.STREAM);
               break;
           }
           case 15: // play
           {
               startPlayback(streamMode);
               break;
           }
           case 16: // pause
           {
               // pausePlayback repeats this check itself.
               if (isCurrentAudioPlaying())
               {
               	pausePlayback();               	
               }
               
               break;
           }
           case 17: // stop
           {
               if (isCurrentPlaying())
                       startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class));
               break;
           }
           case 18: // rewind
           {
               if (isCurrentPlaying())
               {
                   // Moves the service to 0. The stored progress is cleared for the playlist's
                   // current item.
                   audioService.seekTo(0);
                           
                   // Rewind cache if applicable
                   if (audioCache != null && playlist != null)
                   {
                   	AudioItem firstItem = playlist.getCurrentItem();
                   	
                   	if (firstItem != null)
                   		audioCache.setProgress(firstItem.getUri(), 0);
                   }
                   
							// Visually rewind timer and progress bar
							if (getSeekBar() != null && isCurrentAudioPlaying())
							{
								seekBar.setProgress(0);
								
								setCurrentTime("0:00");
							}
               }
               break;
           }
           case 19: // delete file
           {
               if (audioCache != null)
                   audioCache.deleteItem(getCurrentUri());
               else
               {
                   serviceIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                   serviceIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                   startService(serviceIntent);
               }
               break;
           }
           default:
               consumed = super.onContextItemSelected(item);
       }
       
       return consumed;
        
       
   }

   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.podcast_episode_podcast12525);
    	
    	TextView statusText = (TextView)findViewById(R.id.status_text);
    	
    	if (statusText != null)
    	{
				try
					{
						// The parse is guarded so that if ColorParser throws
						// IllegalArgumentException the view keeps the layout's colour.
						statusText.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) { }
    	}
    	
    	if (playButton == null)
	    		playButton = (ImageButton)findViewById(R.id.play);
	    	
	    	if (playButton != null)
	    	{
	    		playButton.setOnClickListener(playClickListener);
	    		// Play, pause and the button area all open the same context menu on long press.
	    		registerForContextMenu(playButton);
	    	}
    	
    	if (pauseButton == null)
	    		pauseButton= (ImageButton)findViewById(R.id.pause);
	    	
	    	if (pauseButton != null)
	    	{
	    		pauseButton.setOnClickListener(pauseClickListener);
	    		registerForContextMenu(pauseButton);
	    	}
	    	
	    	if (buttonsView == null)
	    		buttonsView = (View)findViewById(R.id.buttons);
	    	
	    	if (buttonsView != null)
	    	{
	    		registerForContextMenu(buttonsView);
	    	}
	    	
	    	if (themeIndex == -1)
				themeIndex = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12525");
			
	    	ActionBar actionBar = getSupportActionBar();
				
	    	if (actionBar != null)
	    	{
	    		UiHelper.setupActionBar(actionBar, true, themeHelper.getIconId(this, "list"));
					
	    		if (themeIndex >= 0)
	    			UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, themeIndex));
	    		else
	    			UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
	    	}
			
			backgroundImage = (ImageView)findViewById(R.id.background_image);
			
			if (backgroundImage != null)
				ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12525_background_image);
			
			View backgroundFrosting = (View)findViewById(R.id.background_frosting);
			
			if (backgroundFrosting != null)
				backgroundFrosting.setBackgroundColor(2134061875);
	    	
    	if (savedInstanceState != null)
    	{
    		// The saved track index is kept here, and onStart loads it once the playlist is
    		// fetched.
    		currentTrack = savedInstanceState.getInt("Track");
    		
    		if (playlist != null && currentTrack != -1)
					loadTrack(currentTrack);
    	}
    	
    	if (playlist != null && currentTrack == -1)
			{
				Intent intent = getIntent();
				
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					playlist = Podcast12525_PlaylistManager.getCurrentPlaylist();
					
					loadTrack(trackIndex);
				}
			}
   
    	ActivityHooks.onActivityCreated(this);
    	
    	// Volume keys on this screen change the music stream.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }
   
   /**
    * Builds the entries from the cache and service state. A remote, uncached track gets download,
    * cancel and stream entries. Other tracks get play when the service is not playing this track.
    * Pause and stop are added only while the service is on this track. Rewind needs a bar position
    * above 0, and delete needs a cached file.
    */
   @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
   {
      super.onCreateContextMenu(menu, v, menuInfo);
      
      if (menu != null) 
      {
      	menu.setHeaderTitle(R.string.audio_context_menu_title);
      	
      	if (audioCache != null && playlist != null)
	       {
	      	AudioItem item = playlist.getItem(currentTrack);		      	
	      		      	
		      	if (item != null && item.isRemote() && !audioCache.hasFile(getCurrentUri()))
		      	{
               if (downloadAllowed
                   && isDownloadable(getCurrentUri()))
               {
                   addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                   addMenuItem(menu, 12, R.string.audio_context_menu_download);
               }
               if (isQueued(getCurrentUri()))
                   addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
               boolean showStream = false;
               
               if (audioCache != null)
               {
                   CacheStatus newStatus = audioCache.getStatus(getCurrentUri());
                   
                   // Stream is offered unless the track is already streaming, downloading,
                   // downloaded, playing or paused.
                   showStream = newStatus != CacheStatus.STREAMING
                       && newStatus != CacheStatus.DOWNLOADING
                       && newStatus != CacheStatus.DOWNLOADED
                       && newStatus != CacheStatus.PLAYING
                       && newStatus != CacheStatus.PAUSED;
               }
               
               if (showStream)
                   addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		      		
		      		if (isCurrentAudioPlaying() && audioService.isPlaying())
		      		{
		      			addMenuItem(menu, 16, R.string.audio_context_menu_pause);						
		      		}
						
						if (isCurrentAudioPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						{
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);						
						}
		      	}
		      	else if (audioService != null)
               {
               	if (!isCurrentAudioPlaying() || !audioService.isPlaying())
               	{
               		addMenuItem(menu, 15, R.string.audio_context_menu_play);
							}
               	
               	if (isCurrentAudioPlaying() && audioService.isPlaying())
		      		{
		      			addMenuItem(menu, 16, R.string.audio_context_menu_pause);						
		      		}
						
						if (isCurrentAudioPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						{
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);						
						}
               }
               else
               {
               	if (!isCurrentAudioPlaying() || !audioService.isPlaying())
               	{
               		addMenuItem(menu, 15, R.string.audio_context_menu_play);
							}
               }
	      	
	      	if (seekBar != null && seekBar.getProgress() > 0)
	      		addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	      	
	      	if (audioCache.hasFile(getCurrentUri()))
		      {
		      	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		      }
	       }
       }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
   	Dialog dialog;
   	
   	switch(id) 
   	{
   		
      	// Dialog 0 is the about dialog. Other IDs go to the superclass.
      	case 0:
      	{
      		dialog = DialogFactory.createAboutDialog(this);
      		break;	
      	}
      	default:
         dialog = super.onCreateDialog(id);
         break;
      }
   	
   	return dialog;
	}

	@Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      
      // The item references are kept so updateDownloadMenu and updateMenuVisibility can change
      // them later.
      gotoCurrentItem = menu.findItem(R.id.goto_current_track);
      
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);
      
      if (showShareAction)
      {
	  	 	MenuItem shareItem = menu.findItem(R.id.share);
			 	
			if (shareItem != null) 
			{
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				
				if (shareProvider != null)
				{
					shareProvider.setShareHistoryFileName("share_history.xml");
					
					String subjectString = getTitle().toString();
					String playString = "";
					
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(currentTrack);
						
						if (item != null)
						{
							String title = item.getTitle();
							String artist = item.getArtist();
							String program = item.getAlbum();
							String date = item.getDate();
							boolean hasArtist = (artist != null && artist.length() > 0);
							boolean hasProgram = (program != null && program.length() > 0);
							boolean hasDate = (date != null && date.length() > 0);
							
							// Extras go in brackets after the title, joined by ", ". For example,
							// title T with artist A and no program or date gives "T (A) " and then
							// the URI. A date only counts if DateParser can read it.
							if (hasArtist || hasProgram || hasDate)
							{
								title += " (";
								
								if (hasArtist)
								{
									title += artist;
									
									if (hasProgram)
										title += ", " + program;
									
									if (hasDate)
									{
										Date publishDate = DateParser.parse(date);
										
										if (publishDate != null)
											title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasProgram)
								{
									title += program;
									
									if (hasDate)
									{
										Date publishDate = DateParser.parse(date);
										
										if (publishDate != null)
											title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasDate)
								{
									Date publishDate = DateParser.parse(date);
									
									if (publishDate != null)
										title += DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								
								title += ")";
							}
							
							title += " ";
							
							title += item.getUri();
							
							playString = title;
						}
					}
					else
						playString = subjectString;
					
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, playString));
				       
					shareProvider.setShareIntent(intent);
					
				}
			}
      }
      else
      	menu.removeItem(R.id.share); // remove from menu
      
      UiHelper.addCommonMenuItems(inflater, menu, true);
      
      return super.onCreateOptionsMenu(menu);
   }
	
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onActivityDestroyed(this);
		
		stopProgressTimer();
		
		super.onDestroy();
		
		// Drops the background drawables so the image's memory is not held by this destroyed
		// activity.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		if (newIntent != null)
		{
			setIntent(newIntent);
			
			// A null result from the manager keeps the current playlist.
			Playlist newPlaylist = Podcast12525_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			
			// An intent without TRACK_INDEX leaves the shown track as it is.
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	@Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
      boolean success = true;
      
      switch (item.getItemId()) 
      {
      	case R.id.stop:
         {
             if (isCurrentPlaying())
                     startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class));
             break;
         }
         case R.id.preferences:
         {
             startActivity(new Intent(this, PodcastPreferences.class));
             break;
         }
      
         case R.id.download:
         {    
             if (audioCache != null)
                 audioCache.download(getCurrentUri(), false, false);
             else
             {
                 Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                 downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                 downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                 startService(downloadIntent);
             }
             
             break;
         }
         case R.id.cancel_download:
         {    
             if (audioCache != null)
                 audioCache.cancelDownload(getCurrentUri());
             
             break;
         }
         case R.id.goto_current_track:
         {
             if (playlist != null)
             {
                 // -1 from the playlist means no track is current, and a toast says so.
                 int currentIndex = playlist.getCurrentIndex();
                 
                 if (currentIndex != -1)
                     loadTrack(currentIndex);
                 else
                     Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
             }
             else
                 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
             
             break;
         }
         case R.id.rewind:
         {
             // Same rewind as the context menu: the service goes to 0, the playlist's current
             // item's stored progress is cleared, and the bar resets only if this track is the one
             // playing.
             if (isCurrentPlaying())
             {
                 audioService.seekTo(0);
                             
                 // Rewind cache if applicable
                 if (audioCache != null && playlist != null)
                 {
                     AudioItem firstItem = playlist.getCurrentItem();
                     
                     if (firstItem != null)
                         audioCache.setProgress(firstItem.getUri(), 0);
                 }
                 
                 if (getSeekBar() != null && isCurrentAudioPlaying())
                 {
                     seekBar.setProgress(0);
                     
                     setCurrentTime("0:00");
                 }
             }
             break;
         }
         case R.id.delete:
         {
             if (audioCache != null)
                 audioCache.deleteItem(getCurrentUri());
             else
             {
                 Intent deleteIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                 deleteIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                 startService(deleteIntent);
             }
             
             break;
         }
         default:
         {
             if (!UiHelper.handleCommonMenuItem(this, item)
                 && !super.onOptionsItemSelected(item))
                 success = false;
         }
      }
      
      return success;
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
	
	/**
	 * Recomputes the goto and download entries each time the menu is prepared. downloadAllowed set
	 * to false hides all download entries.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
      {
			if (playlist != null && audioService != null)
			{
				boolean playerTypeCorrect = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				// Goto shows when the service holds this playlist and the playlist has a current
				// index other than the track shown.
				boolean shouldShow = playerTypeCorrect && playlistIndex != -1 && playlistIndex != currentTrack;
						
	      	gotoCurrentItem.setVisible(shouldShow);
			}
			else
				gotoCurrentItem.setVisible(false);
      }
		
		if (!downloadAllowed)
		{
			if (downloadItem != null)
	   		downloadItem.setVisible(false);
		   	
		   	if (cancelDownloadItem != null)
		   		cancelDownloadItem.setVisible(false);
		   	
		   	if (deleteItem != null)
		   		deleteItem.setVisible(false);
		}
		else if (audioCache != null && playlist != null)
   	{               
	   	String uri = getCurrentUri();
	   	AudioItem item = playlist.getItem(currentTrack);
	   	
	   	boolean downloadable = item != null && item.isRemote() && !audioCache.hasFile(uri);
	   	
	   	if (downloadItem != null)
   		{
	   		downloadItem.setVisible(downloadable && isDownloadable(uri));
   		}
	   	if (cancelDownloadItem != null)
	   	{	   		
	   		cancelDownloadItem.setVisible(downloadable && isQueued(uri));
	   	}
	   	if (deleteItem != null)
	   	{	   		
	   		deleteItem.setVisible(item != null && item.isRemote() &&
	   			audioCache.hasFile(getCurrentUri()));
	   	}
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
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Keep track of current track
		outState.putInt("Track", currentTrack);
	}
	
	/**
	 * Order matters here. The playlist is fetched before loading a track, the track is loaded
	 * before binding, and the receivers are registered before the final sync. A track saved in
	 * state takes priority over the intent's TRACK_INDEX.
	 */
	@Override
	protected void onStart() 
	{
   	super.onStart();
   	
		ActivityHooks.onActivityStarted(this);
		
		if (playlist == null)
		{
			playlist = Podcast12525_PlaylistManager.getCurrentPlaylist();
			
			playlist = Podcast12525_PlaylistManager.getCurrentPlaylist();
		}
   	
		if (playlist != null)
		{
			if (currentTrack != -1)
				loadTrack(currentTrack);
			else
			{
				Intent intent = getIntent();
				
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}
		
		// The preference is read on every start, so a change made in PodcastPreferences applies
		// when the user comes back.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The binding flag stops a second bind while the first has not connected yet.
		if (!serviceBound && !serviceBinding)
   	{
   		serviceBinding = true;
      
      Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, getApplicationContext(), AudioService.class);	      
      // PLAYER_TYPE 2 matches the player type that AudioServiceReceiver accepts and every PLAY
      // intent sends.
      intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
   	}
		
   	if (!cacheServiceBound && !cacheServiceBinding)
   	{
   		cacheServiceBinding = true;
      
      Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);	      
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
   	}
   	
   	if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;
			
	  		intentFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
	      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	     
	      audioServiceReceiver = new Podcast12525_Episode$AudioServiceReceiver(this);
	          	      
				if (audioServiceReceiver != null) 
	      {
	      	this.registerReceiver(audioServiceReceiver, intentFilter);	
	      }
		}
			
		if (fileCacheServiceReceiver == null)
		{
			IntentFilter intentFilter;
			
	  		intentFilter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
	  		intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
	      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	     
			fileCacheServiceReceiver = new Podcast12525_Episode$FileDownloaderReceiver(this);
          	      
				if (fileCacheServiceReceiver != null) 
	      {
					registerReceiver(fileCacheServiceReceiver, intentFilter);	
	      }
		}
		
		if (cacheServiceReceiver == null)
		{
			IntentFilter intentFilter;
			
	  		intentFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
	  		intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
	  		intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
	  		intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
	  		intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
	      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	     
			cacheServiceReceiver = new Podcast12525_Episode$AudioCacheServiceReceiver(this);
          	      
				if (cacheServiceReceiver != null) 
	      {
					registerReceiver(cacheServiceReceiver, intentFilter);	
	      }
		}
		
		// syncSeekBar does nothing until the audio service is bound. After a fresh bind,
		// AudioConnection calls it again on connect.
		syncSeekBar();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		if (audioCache != null)
		{
			// The cache is saved under the same file name CacheConnection loads, before the
			// binding is dropped.
			audioCache.startSave("Podcast12525_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12525_cache.dat");
			startService(intent);
		}
		
		if (serviceBound || serviceBinding)
		{
			// Unbinding clears both flags and the reference, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileCacheServiceReceiver != null)
		{
			unregisterReceiver(fileCacheServiceReceiver);
			fileCacheServiceReceiver = null;
		}
		
		if (cacheServiceReceiver != null)
		{
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		
		// The views are dropped so the next start looks them up again.
		statusText = null;
		seekBar = null;
		
   	ActivityHooks.onActivityStopped(this);		
	}
	
	/**
	 * Posted by syncSeekBar to re-run itself a second later while the track plays.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
	
   private ServiceConnection audioConnection = new AudioConnection(this);
   	   
   private ServiceConnection cacheConnection = new CacheConnection(this);
   
   /**
    * The timer runs ProgressTask. startProgressTimer and stopProgressTimer switch it on and off.
    */
   private ProgressTimer progressTimer = new ProgressTimer(new ProgressTask(this));

   /** Keeps the bound AudioService, clears the pending bind and brings the controls in line. */
   static final class AudioConnection implements ServiceConnection
   {
   	private final Podcast12525_Episode episode;
   	
   	AudioConnection(Podcast12525_Episode episode)
   	{
   		this.episode = episode;
   	}
   	
   	@Override
   	public void onServiceConnected(ComponentName name, IBinder binder)
   	{
   		// The binder must be AudioService's AudioServiceBinder, and this cast relies on it.
   		episode.audioService = ((AudioService.AudioServiceBinder)binder).getService();
   		episode.serviceBound = true;
   		episode.serviceBinding = false;
   		// Sync runs once the service exists, because the syncSeekBar call in onStart does nothing
   		// without it.
   		episode.syncSeekBar();
   	}
   	
   	@Override
   	public void onServiceDisconnected(ComponentName name)
   	{
   		episode.audioService = null;
   		episode.serviceBound = false;
   		episode.serviceBinding = false;
   	}
   }
   
   /**
    * Keeps the bound AudioCacheService, asks it to load "Podcast12525_cache.dat", whose LOADED
    * broadcast the cache receiver waits for, and shows the track's cache status.
    */
   static final class CacheConnection implements ServiceConnection
   {
   	private final Podcast12525_Episode episode;
   	
   	CacheConnection(Podcast12525_Episode episode)
   	{
   		this.episode = episode;
   	}
   	
   	@Override
   	public void onServiceConnected(ComponentName name, IBinder binder)
   	{
   		episode.audioCache = ((ServiceBinder)binder).getService();
   		episode.cacheServiceBound = true;
   		episode.cacheServiceBinding = false;
   		// The load answers with the LOADED broadcast that AudioCacheServiceReceiver turns into a
   		// menu refresh.
   		episode.audioCache.queueLoad("Podcast12525_cache.dat");
   		if (episode.playlist != null && episode.currentTrack != -1)
   			episode.updateCacheStatus(episode.getCurrentUri());
   		episode.updateDownloadMenu();
   	}
   	
   	@Override
   	public void onServiceDisconnected(ComponentName name)
   	{
   		episode.audioCache = null;
   		episode.cacheServiceBound = false;
   		episode.cacheServiceBinding = false;
   	}
   }
   
   /** The play button: plays the track in the preferred play mode. */
   static final class PlayClickListener implements View.OnClickListener
   {
   	private final Podcast12525_Episode episode;
   	
   	PlayClickListener(Podcast12525_Episode episode)
   	{
   		this.episode = episode;
   	}
   	
   	@Override
   	public void onClick(View view)
   	{
   		episode.startPlayback(episode.streamMode);
   	}
   }
   
   /** The pause button. */
   static final class PauseClickListener implements View.OnClickListener
   {
   	private final Podcast12525_Episode episode;
   	
   	PauseClickListener(Podcast12525_Episode episode)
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
    * as the track's stored position, where a later play starts.
    */
   static final class SeekListener implements SeekBar.OnSeekBarChangeListener
   {
   	private final Podcast12525_Episode episode;
   	
   	SeekListener(Podcast12525_Episode episode)
   	{
   		this.episode = episode;
   	}
   	
   	@Override
   	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
   	{
   		if (fromUser)
   		{
   			episode.setCurrentTime(TimeFormatter.formatMillis(progress));
   			// The service is moved only when it is on this playlist and track. The stored progress
   			// is updated either way.
   			if (episode.isCurrentAudioPlaying())
   				episode.audioService.seekTo(progress);
   			if (episode.audioCache != null)
   				episode.audioCache.setProgress(episode.getCurrentUri(), progress);
   		}
   	}
   	
   	@Override
   	public void onStartTrackingTouch(SeekBar seekBar)
   	{
   		episode.seeking = true;
   	}
   	
   	@Override
   	public void onStopTrackingTouch(SeekBar seekBar)
   	{
   		episode.seeking = false;
   	}
   }
   
   /** The progress timer's tick: while this track plays, the seek bar and time follow it. */
   static final class ProgressTask implements Runnable
   {
   	private final Podcast12525_Episode episode;
   	
   	ProgressTask(Podcast12525_Episode episode)
   	{
   		this.episode = episode;
   	}
   	
   	@Override
   	public void run()
   	{
   		// Each tick copies the service position to the bar only while this track is the one
   		// playing, so a paused or different track leaves the bar alone.
   		if (episode.isCurrentAudioPlaying() && episode.audioService.isPlaying() && episode.getSeekBar() != null)
   		{
   			int position = episode.audioService.getPosition();
   			episode.seekBar.setProgress(position);
   			episode.setCurrentTime(TimeFormatter.formatMillis(position));
   		}
   	}
   }
   
   /** Posted a second after syncSeekBar while the track plays, to sync it again. */
   static final class ProgressUpdater implements Runnable
   {
   	private final Podcast12525_Episode episode;
   	
   	ProgressUpdater(Podcast12525_Episode episode)
   	{
   		this.episode = episode;
   	}
   	
   	@Override
   	public void run()
   	{
   		episode.syncSeekBar();
   	}
   }
   
   /** Posted by the cache receiver: replaces the "deleted" label with the track's cache status. */
   static final class StatusClearTask implements Runnable
   {
   	private final Podcast12525_Episode episode;
   	
   	StatusClearTask(Podcast12525_Episode$AudioCacheServiceReceiver receiver)
   	{
   		// Takes the activity from the receiver that posts the task.
   		this.episode = receiver.episode;
   	}
   	
   	@Override
   	public void run()
   	{
   		episode.updateCacheStatus(episode.getCurrentUri());
   	}
   }
}
