package com.lanrera.murottal30juz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one podcast playlist. Between onStart and onStop it binds AudioService and
 * AudioCacheService and registers four broadcast receivers. A list row maps to a playlist index by
 * adding listOffset to the row position.
 */
public class Podcast12537 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Static, so the value is shared by every instance of this activity in the process. It gates
	 * the download items in the track context menu.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Set only in onRetainNonConfigurationInstance and cleared in onPause, so it is true only from
	 * a retain until the next pause.
	 */
	private boolean retainingInstance;
	private static ThemeHelper screenHelper = new ThemeHelper();
	/**
	 * When true, the next updateListView with a playlist and a bound service may start track 0 and
	 * then clears it. onCreate always resets it to false.
	 */
	boolean startPlaybackPending;
	AudioService audioService; 
	PlaylistListener adapterListener;
	MetadataLoadTask metadataTask;
	SeekBar seekBar;
	TextView currentTimeView;
	private ImageView backgroundImage;
	private View trackInfoView;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;
	private String statusText;
	 
	private PlayMode playbackSource = PlayMode.STREAM;
	private final Handler handler = new Handler(); 
	private Parcelable savedListState; 
	private TextView titleView;
	private MenuItem refreshMenuItem;
	private boolean refreshProgressPending;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 means not yet computed. onCreate fills it once per instance.
	 */
	int layoutStyle = -1;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	/**
	 * Volatile, so a write from another thread is seen by the UI thread. It is saved and restored
	 * under the "LastBad7Html" key, and isNewHtml compares against it.
	 */
	volatile String lastHtml;
	MetadataTask trackInfoLoader;
	private Podcast12537$AudioServiceReceiver audioServiceReceiver;
	private Podcast12537$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12537$SetRingtoneReceiver ringtoneReceiver;
	private Podcast12537$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_TRACK_INFO = 3;
	/**
	 * Context menu items are told apart by group id. The item id carries the list row position,
	 * which onContextItemSelected turns back into a playlist index.
	 */
	private static final int AUDIO_CONTEXT_MENU_SET_AS_RINGTONE_GROUP_ID = 1;
	private static final int AUDIO_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int AUDIO_CONTEXT_MENU_SET_AS_ALARM_SOUND_GROUP_ID = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int AUDIO_CONTEXT_MENU_STREAM_GROUP_ID = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY_GROUP_ID = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP_GROUP_ID = 17;
	private static final int AUDIO_CONTEXT_MENU_REWIND_GROUP_ID = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE_GROUP_ID = 19;
	boolean hideFetchTrackInfoDialog = false;
	private Toast toast = null;
	/**
	 * serviceBinding covers the span between bindService and the connection being set up.
	 * startAudioService checks both flags so it does not bind twice. onStop clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Added to a list row position to get the playlist index, both when building the context menu
	 * and when handling a click.
	 */
	private int listOffset;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
	private ProgressTimer stateMonitor = new ProgressTimer(new PlayerStateListener(this));
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
	Runnable postedAction = new PostedAction(this);
	AudioCacheService audioCacheService;
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	Playlist playlist;

    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set first, because getListView and findViewById below look up views
		// in it.
		setContentView(R.layout.audio_list);
		
		// Initialize layout style and use it to configure the action bar
		if (layoutStyle == -1)
			layoutStyle = UiHelper.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// Use the basic list theme.
			UiHelper.setupActionBar(actionBar, false, screenHelper.getIconId(this, "list")); 
			UiHelper.applyTheme(this, actionBar, layoutStyle);
		}
		
		// Request context menu events for the list.
		ListView listView = getListView();
		// After this, a long press on a row calls onCreateContextMenu with that row's position.
		registerForContextMenu(listView);
		
		// Set image in the background.
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(
				backgroundImage, 
				getResources(), 
				R.drawable.podcast12537_background_image);
		}
		// Add a frosting layer over the background image to improve readability.
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7f333333);
		
		
		// Restore saved instance variable values.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// These keys must match the ones written in onSaveInstanceState. A missing key gives
			// false, null or the stated default.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A track info request that was underway counts as showing track info.
			restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);		
			statusText = savedInstanceState.getString("StatusText");
			// Put back the status line that was showing before recreation.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		// Load the playlist.
		startPlaybackPending = false;
		// Start a load or build only when the playlist manager has no request outstanding. If one
		// is pending, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, handled by
		// playlistReceiver, supplies the playlist.
		if (!Podcast12537_PlaylistManager.isLoadingOrExpanding(this))
	    {
			playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Podcast12537_track_types, 
					R.array.Podcast12537_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a saved playlist up to one day old is accepted: 86400000 ms = 24 × 60 ×
				// 60 × 1000. While track info is showing or being restored, a max age of 0 is
				// passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The playlist is not expandable, so we will just build it here.
				playlist = new PlaylistBuilder(this)
					.setName("Podcast12537/podcast_playlist_477679_495624_12537")
					.setTrackResources(
						this, 
						R.array.Podcast12537_track_files, 
						R.array.Podcast12537_track_titles,
						R.array.Podcast12537_track_descriptions, 
						R.array.Podcast12537_track_types)
					.setAdvanceMode(AdvanceMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setEpisodeClass("com.lanrera.murottal30juz.Podcast12537_Episode")
					.build();
				// A non-expandable playlist is ready at once, so the adapter can be attached now.
				updateListView(listView);
			}
	    }
		else
		{
			// It appears that a request is already underway.  (This could
			// happen either when the activity is being created for the first time, or
			// when it is recreated due to a configuration change.)
			if (savedInstanceState == null)
			{
				// Only on a fresh start. After recreation, both flags were already restored from
				// the bundle above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Podcast12537_track_types, 
						R.array.Podcast12537_track_files);
			}	
			// The refresh item may not exist yet. showRefreshProgress then only records the
			// request, and onCreateOptionsMenu applies it later.
			if (Podcast12537_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// Allow the user to adjust the volume by pressing the volume keys.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Initialize the UI helpers.
		ActivityHooks.attachToLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.apply(this); 
    	// Rotation is sampled once here. lastRotation stays -1 if no display is returned.
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null)
    	{
	    	lastRotation = display.getRotation();
    	}
	}
	
 
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Save the state of the listview so it can be restored when the activity
		// is recreated.
		savedListState = getListView().onSaveInstanceState();
		// Also stored in the field; onRestoreInstanceState overwrites it from the bundle.
		outState.putParcelable("listState", savedListState);
        
        // Save the item we are requesting track info for so that the request can
        // be resumed when the activity is recreated.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		
		// The key must match the one read in onCreate.
		outState.putString("LastBad7Html", lastHtml);
        
        // Save indication of whether the track info dialog was showing,
        // so it can be restored when the activity is recreated.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);  
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The scroll position is written only while the dialog shows. Otherwise the
					// key is absent and onCreate restores 0.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// The fields are saved even when empty, so a reopened dialog shows the same content
		// without fetching again.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// The listview state will be restored in onResume(), because the list
		// adapter may be replaced while the list is being loaded, which would
		// lose a listview state restored earlier.
		savedListState = savedInstanceState.getParcelable("listState");
	}
 
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Restore the state of the listview.
        if (savedListState != null)
	    {	
        	ListView listView = getListView();
		    listView.onRestoreInstanceState(savedListState);
	           // Cleared so the state is applied only once, not on every later resume.
	           savedListState = null;	
	    }	
		 
		ActivityHooks.onActivityResumed(this);
	}
	
	
	@Override
	protected void onPause()
	{
		// The hook runs before the superclass pause.
		ActivityHooks.onActivityPaused(this);
		
		super.onPause();
		
		// Save the position of the first visible item in the list. 
		saveListPosition();

		// Set this to false because it only tells if the instance is being retained
    	// across a configuration change.
    	retainingInstance = false;
	}
	
    
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the instance is going through a configuration change. onPause clears it.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
    
	@Override
	protected void onUserLeaveHint()
	{ 
		AudioService audioService = this.audioService;
	}
	
	 
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onActivityDestroyed(this);
		
		super.onDestroy();
		
		// Cancel the track info request if it is still running.
		AudioService audioService = this.audioService;
		// Stop a pending track info request so its result is not delivered to a destroyed
		// activity.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null; 
		this.audioService = null;
     	
		// Release the image in the background.
		if (backgroundImage != null)
		{
			// Drop the drawables so the destroyed view no longer references the background image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityHooks.onActivityStarted(this);
		
		// Apply the layout style to the action bar.
		UiHelper.updateActionBar(getSupportActionBar(), layoutStyle);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		// Initialize the playback source option in case it was changed 
		// in preferences.
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		 
		// Make sure the AudioService is running.
		startAudioService();
		
		// Bind to the AudioCacheService so we will be able to access it through
		// our service connection.
		if (!audioCacheBound && !audioCacheBinding)
		{
			audioCacheBinding = true;
			Intent bindIntent = new Intent(
				"com.lanrera.murottal30juz.AudioCache.action.START", 
				null, 
				this, 
				AudioCacheService.class);
			bindService(bindIntent, audioCacheConnection, BIND_AUTO_CREATE);
		}
		
		// Register the BroadcastReceiver that listens for state change events on the
		// AudioCacheService.  It will be unregistered when the activity is stopped.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);  
			audioCacheReceiver = new Podcast12537$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				registerAppReceiver(audioCacheReceiver, filter);
	    }
		
		// Register the BroadcastReceiver that listens for events from the
		// AudioService.  It will be unregistered when the activity is stopped.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12537$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, filter);
		}
		
		// Register the BroadcastReceiver that listens for events from the 
		// SetRingtoneService.  It will be unregistered when the activity is stopped.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12537$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, filter);
	    }
		
		// Register the BroadcastReceiver that listens for events from the Playlist
		// Manager component.  It will be unregistered when the activity is stopped.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast12537$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, filter);
	    }
	}

	
	/**
	 * Registers for this activity's broadcasts. From API level 33 (TIRAMISU) the not-exported flag
	 * is passed; older releases take no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// Only broadcasts sent from within this app are delivered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	
    /**
     * Called when the activity stops being visible to the user.
     */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save only when the manager is idle, so the save is not queued behind or alongside a
		// running load or expand.
		if (playlistExpandable)
		{
			if (!Podcast12537_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// The task created by the cache receiver's LOADED event is cancelled here.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		// Unbind from the player service so we stop receiving its events.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
	
		// Remove the listener from the list adapter.  
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null)
			adapter.setPlaylistListener(null);
		
		// Unbind from the AudioCacheService.
		if (audioCacheBound || audioCacheBinding)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		
	
		// Unregister the broadcast receivers.
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Release references.
		titleView = null;
		seekBar = null; 
		// Also clears refreshProgressPending, so a progress request made before the stop is
		// dropped.
		hideRefreshProgress();
		 
		ActivityHooks.onActivityStopped(this);
	}
	
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Add a share intent to the menu if required.
		if (shareActionEnabled)
		{
			// Look up the share menu item.
			MenuItem shareItem = menu.findItem(R.id.share);
			    
			// Fetch its ShareActionProvider.
			if (shareItem != null)
			{
				ShareActionProvider shareProvider = 
							(ShareActionProvider) shareItem.getActionProvider();
			    
				if (shareProvider != null)
				{
					// Set the file in which its share history is kept.
					shareProvider.setShareHistoryFileName("share_history.xml");
		              
					// Give it the intent that describes what is being shared.
					Intent shareIntent = createShareIntent();
					shareProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
		{
			// Remove the share menu item.
			menu.removeItem(R.id.share);
		}
		
		boolean addOptions = true;  
		UiHelper.addCommonMenuItems(inflater, menu, addOptions);
		  
		// The refresh item is kept only for expandable playlists. If progress was requested before
		// the menu existed, it is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
		
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show the "go to current track" item only while this playlist is
		// being played and has a current track.
		MenuItem mi = menu.findItem(R.id.goto_current_track);
		if (mi != null)
		{
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
				// -1 means the playlist has no current track.
				int playingTrackIndex = playlist.getCurrentIndex();
				if (isPlayingThisPlaylist && playingTrackIndex != -1)
					mi.setVisible(true);
				else
					mi.setVisible(false);
			}
			else
			{
				mi.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


    @Override
    public void onCreateContextMenu(
    	ContextMenu menu, 
    	View v,
		ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo); 
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Get the playable item that the user clicked on.
		int itemIndex = listOffset + info.position;
		if (playlist == null || !playlist.isValidIndex(itemIndex))
			return; 
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null)
			menu.setHeaderTitle(item.getTitle());
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without a bound cache service, only the header and the share item are added.
		if (audioCacheService != null)
		{
			// Add options for caching actions.
			if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasFile(item.getUri()))
			{
				// The song is cachable and is not already in the cache.  Give the
				// options under which the user can download it.
				if (downloadMenuEnabled)
				{
			    	boolean enableMenuItems = false;		    	
			    	AudioCacheService cacheService = audioCacheService;
			    	String fromUri = item.getUri();
			    	if (cacheService != null) 
		    		{
			    		CacheStatus status = cacheService.getStatus(fromUri);
			    		// Download is offered unless the item is already queued, downloading,
			    		// downloaded or playing.
			    		if (status != CacheStatus.QUEUED && 
			    			status != CacheStatus.DOWNLOADING && 
			    			status != CacheStatus.DOWNLOADED && 
			    			status != CacheStatus.PLAYING) 
			    		{
			    			enableMenuItems = true;
			    		}
		    		}
					if (enableMenuItems)
					{
						// Download-and-play is hidden while the item is streaming, but plain
						// download is still offered.
						if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING)
			    		{
		                    menu.add(
		                        AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID, 
		                        info.position, 
		                        0, 
		                        R.string.audio_context_menu_download_and_play);
			    		}
		                menu.add(
		                    AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP_ID, 
		                    info.position, 
		                    0, 
		                    R.string.audio_context_menu_download);
					}
				}
				
				String fromUri = item.getUri(); 
				boolean isCurrentlyDownloading = audioCacheService != null &&
												   audioCacheService.getStatus(fromUri) == 
												   CacheStatus.DOWNLOADING; 
				if (isCurrentlyDownloading)
				{
					// Add an option that will cancel the download in progress.
	                menu.add(
	                    AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID, 
	                    info.position, 
	                    0, 
	                    R.string.audio_context_menu_cancel_download);
				}

				
				boolean enableMenuItems = false;
		    	AudioCacheService cacheService = audioCacheService;
		    	String fromUri2 = item.getUri();
		    	if (cacheService != null) 
	    		{
		    		CacheStatus status = cacheService.getStatus(fromUri2);
		    		// Stream is offered unless the item is streaming, downloading, downloaded or
		    		// playing. A queued item can still be streamed.
		    		if (status != CacheStatus.STREAMING && 
		    			status != CacheStatus.DOWNLOADING && 
		    			status != CacheStatus.DOWNLOADED && 
		    			status != CacheStatus.PLAYING) 
		    		{
		    			enableMenuItems = true;
		    		}
	    		}
				if (enableMenuItems)
				{
					// Add an option to stream.
	                menu.add(
	                    AUDIO_CONTEXT_MENU_STREAM_GROUP_ID, 
	                    info.position, 
	                    0, 
	                    R.string.audio_context_menu_stream);
				}
				
				// Add options for audio service actions.
				boolean isCurrentTrack = audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemIndex);
				
				// Let the user pause it.
				if (isCurrentTrack && audioService.isPlaying())
				{
                    menu.add(
                        AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_pause);
				}
				
				// If it is currently playing or paused, let them stop it.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
				{
                    menu.add(
                        AUDIO_CONTEXT_MENU_STOP_GROUP_ID, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_stop);
					
					// While it is playing from a certain position, let
					// them ask for it to go back to the beginning.
	    			if (audioService != null && audioService.getPosition() > 0)
	                    menu.add(
	                        AUDIO_CONTEXT_MENU_REWIND_GROUP_ID, 
	                        info.position, 
	                        0, 
	                        R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getProgress(item.getUri()) > 0)
				{
					// The track is not being played, but it has a saved position.
                    menu.add(
                        AUDIO_CONTEXT_MENU_REWIND_GROUP_ID, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// Add options for audio service actions.
				boolean isCurrentTrack = audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemIndex);
				
				// The player state comes from the playlist, not from the service.
				PlayerState playerState = playlist.getPlayerState();
				
				// See if the user wants to start playing it.
				if (!isCurrentTrack || playerState != PlayerState.Playing)
				{ 
		            menu.add(
		                AUDIO_CONTEXT_MENU_PLAY_GROUP_ID, 
		                info.position, 
		                0, 
		                R.string.audio_context_menu_play);
				}
				
				if (isCurrentTrack)
				{
					// Pause is also offered while the player is still preparing.
					if (playerState == PlayerState.Playing ||
						playerState == PlayerState.Preparing)
					{
						// Add the option to pause.
		                menu.add(
		                    AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID, 
		                    info.position, 
		                    0, 
		                    R.string.audio_context_menu_pause); 
					}
					
					// Stop is offered in every state except Stopped.
					if (playerState != PlayerState.Stopped)
					{
						// Add the option to stop.
		                menu.add(
		                    AUDIO_CONTEXT_MENU_STOP_GROUP_ID, 
		                    info.position, 
		                    0, 
		                    R.string.audio_context_menu_stop);
					}	
					
					// While it is playing from a certain position, let
					// them ask for it to go back to the beginning.
	    			if (audioService != null && audioService.getPosition() > 0)
	                    menu.add(
	                        AUDIO_CONTEXT_MENU_REWIND_GROUP_ID, 
	                        info.position, 
	                        0, 
	                        R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getProgress(item.getUri()) > 0)
				{
					// The track is not being played, but it has a saved position.
                    menu.add(
                        AUDIO_CONTEXT_MENU_REWIND_GROUP_ID, 
                        info.position, 
                        0, 
                        R.string.audio_context_menu_rewind);
				}
				
				// Let the user delete a downloaded copy of the song.
				if (item != null && audioCacheService.hasFile(item.getUri()))
				{
					menu.add(
						AUDIO_CONTEXT_MENU_DELETE_GROUP_ID, 
						info.position, 
						0, 
						R.string.audio_context_menu_delete);
				}
			}
		}
		
		// Add the share option if it is enabled.
		if (shareEnabled)
		{
            menu.add(
                AUDIO_CONTEXT_MENU_SHARE_GROUP_ID, 
                info.position, 
                0, 
                R.string.audio_context_menu_share);
		}
		// Track info, which onContextItemSelected handles as its group.
		menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID, info.position, 0, R.string.track_info_dialog_title);
	}
	
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    { 
    	boolean processed = false;
	    // The item id holds the list row position set in onCreateContextMenu. -1 is left to the
	    // superclass.
	    int position = item.getItemId();
	    if (position == -1)
	    	return super.onContextItemSelected(item);
	    // Same mapping as in onCreateContextMenu: playlist index = listOffset + row position.
	    int itemIndex = position + listOffset;
	    Intent shareIntent = null;
	    switch (item.getGroupId())
	    { 
	    	// The user is choosing to set the selected track as a ringtone.
	    	case AUDIO_CONTEXT_MENU_SET_AS_RINGTONE_GROUP_ID:
	    		{
	    			if (ringtoneEnabled)
	    				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
	    			break;
	    		}
	    	
	    	// The user is choosing to set the selected track as a notification sound.
	    	case AUDIO_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND_GROUP_ID:
	    		{
	    			if (notificationEnabled)
	    				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
	    		}
	    	
	    	// The user is choosing to set the selected track as an alarm sound.
	    	case AUDIO_CONTEXT_MENU_SET_AS_ALARM_SOUND_GROUP_ID:
	    		{
	    			if (alarmEnabled)
	    				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
	    			break;
	    		}
	    	
	    	// The user is choosing to share the description of the selected track.
	    	case AUDIO_CONTEXT_MENU_SHARE_GROUP_ID:
	    		{
	    			if (shareEnabled)
	    			{
		    			if (playlist != null)
		    			{
		    				AudioItem audioItem = playlist.getItem(itemIndex);
		    				if (audioItem != null)
		    				{
		    					// Create a string describing the track.
			    				String itemDesc = buildTrackDescription(audioItem);
		    					
		    					// Make sure the string is not empty.
		    					if (itemDesc.length() == 0)
		    					{
		    						itemDesc = getString(R.string.listening_to, UiHelper.getThemeName(this, layoutStyle));
		    					}
		    				
			    				// Set up an intent for sharing the information.
			    				shareIntent = new Intent(Intent.ACTION_SEND);
			    				shareIntent.setType("text/plain");
			    				shareIntent.putExtra(Intent.EXTRA_TEXT, itemDesc);
		    				}
		    				else
			    			{
			    				Toast.makeText(
			    					this, 
			    					R.string.error_could_not_get_selected_item, 
			    					Toast.LENGTH_LONG).show();
			    			}
		    			}
		    			else
		    			{
		    				Toast.makeText(
		    					this, 
		    					R.string.error_no_playlist, 
		    					Toast.LENGTH_LONG).show();
		    			}
		    			if (shareIntent != null)
		    				startActivity(shareIntent);
	    			}
	    			
	    			break;
	    		}
	    	
	    	// The user is choosing to get track information for the selected track.
	    	case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
	    		{
	    			if (playlist != null)
	    			{
	    				AudioItem audioItem = playlist.getItem(itemIndex);
		    			if (audioItem != null)  
		    			{
		    				audioItem.getTrackType().isLiveStream();
				    		trackInfoItem = audioItem;
				    		// trackInfoItem must be set before showDialog, because onPrepareDialog
				    		// reads it to start the fetch.
				    		showDialog(DIALOG_FETCHING_TRACK_INFO);
		    			}
	    			}
	    			break;
	    		}
	    	
	    	// The user is choosing to download and then play the selected track.
	    	case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
	    		{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && 
							audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
		    				// With the service bound, it is called directly, and the break skips
		    				// the intent path below.
		    				if (audioCacheService != null)
		    				{
		    					audioCacheService.download(
		    						audioItem.getUri(),
		    						false,
		    						/*autoPlay=*/true);
		    					break;
		    				}
				    		// Start the Intent that downloads and caches the file.
				    		Intent intentService = new Intent(
				    			"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", 
				    			null, 
				    			getApplicationContext(), 
				    			AudioCacheService.class);
				    		intentService.putExtra(
				    			"com.lanrera.murottal30juz.extra.FROM_URI",
				    			audioItem.getUri());
				    		intentService.putExtra(
				    			"com.lanrera.murottal30juz.extra.AUTOPLAY", 
				    			/*autoPlay=*/true);
				    		startService(intentService);
						}
					}
	    			break;
	    		}
	    	
	    	// The user is choosing to download the selected track.
	    	case AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP_ID:
	    		{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && 
							audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
						{
			    			if (audioCacheService != null)
			    			{
			    				audioCacheService.download(
			    					audioItem.getUri(),
			    					false,
			    					/*autoPlay=*/false);
			    				break;
			    			}
				    		// Start the Intent that downloads and caches the file.
				    		Intent intentService = new Intent(
				    			"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", 
				    			null, 
				    			getApplicationContext(), 
				    			AudioCacheService.class);
				    		intentService.putExtra(
				    			"com.lanrera.murottal30juz.extra.FROM_URI",
				    			audioItem.getUri());
				    		intentService.putExtra(
				    			"com.lanrera.murottal30juz.extra.AUTOPLAY", 
				    			/*autoPlay=*/false);
				    		startService(intentService);
						}
					}
	    			break;
	    		}
	    
	    	// The user is choosing to cancel the download of the selected track.
	    	case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
	    		{
	    			if (playlist != null && audioCacheService != null)
	    			{
	    				AudioItem audioItem = playlist.getItem(itemIndex);
	    				if (audioItem != null)
	    				{
	    					audioCacheService.cancelDownload(audioItem.getUri());
	    				}
	    			}
	    			
	    			break;
	    		}
	    	
	    	// The user is choosing to stream the selected track.
	    	case AUDIO_CONTEXT_MENU_STREAM_GROUP_ID:
	    		{
	    			playTrack(itemIndex);   		
	    			break;
	    		}
	    	
	    	// The user is choosing to play the selected track.
	    	case AUDIO_CONTEXT_MENU_PLAY_GROUP_ID:
	    		{
	    			playTrack(itemIndex);   		
	    			break;
	    		}
	    
	    	// The user is choosing to pause the selected track.
	    	case AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID:
	    		{
					if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(itemIndex))
					{
						// The request is marked as user-made before the pause intent is sent.
						audioService.reset();  
						audioService.setAutoStart(/*userRequested=*/true);
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(), 
								null, 
								this, 
								audioService.getClass());
						startService(serviceIntent);
					}
					break;
	    		}
	    	
	    	// The user is choosing to stop the selected track.
	    	case AUDIO_CONTEXT_MENU_STOP_GROUP_ID:
	    		{
					if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(itemIndex))
					{
						audioService.reset();  
						audioService.setAutoStart(/*userRequested=*/true);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(), 
								null, 
								this, 
								audioService.getClass());
						startService(serviceIntent);
					}
					break;
	    		}
	    	
	    	// The user is choosing to rewind the selected track.
	    	case AUDIO_CONTEXT_MENU_REWIND_GROUP_ID:
	    		{
					if (audioService != null && playlist != null)
					{
						boolean rewound;
						// The current track is sought to 0 in the player. Its saved progress is
						// also reset, so a later resume starts from the beginning.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(itemIndex))
						{
							audioService.reset();   
							audioService.setAutoStart(/*userRequested=*/true);
							// Rewind to the beginning.
							audioService.seekTo(0); 
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
							rewound = true;
						}
						else if (audioCacheService != null)
						{
		    				// Set the saved position to 0.
		    				audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
			    			rewound = true;
						}
						else
						{
							rewound = false;
						}
						// Redraw so the rows show the reset position.
						if (rewound)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
	    			break;
	    		}
	    	
	    	// The user is choosing to delete the selected track.
	    	case AUDIO_CONTEXT_MENU_DELETE_GROUP_ID:
	    		{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
		    				// Same direct-call-or-intent pattern as the download cases.
		    				if (audioCacheService != null)
		    				{
		    					audioCacheService.deleteItem(audioItem.getUri());
		    					break;
		    				}
				    		// Ask the cache service to delete the file.
				    		Intent intentService = new Intent(
				    			"com.lanrera.murottal30juz.AudioCache.action.DELETE", 
				    			null, 
				    			getApplicationContext(), 
				    			AudioCacheService.class);
				    		intentService.putExtra(
				    			"com.lanrera.murottal30juz.extra.FROM_URI",
				    			audioItem.getUri());
				    		startService(intentService);
						}
					}
	    			break;
	    		}
	    	
	    	default:
	    		return super.onContextItemSelected(item);
	    }

        // Every handled group reports true, even when a guard skipped the action.
        processed = true;

		return processed;
    }
    

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_ABOUT:
				dialog = DialogFactory.createAboutDialog(this);
				break;
				
			case DIALOG_TRACK_INFO:
				// Kept in a field, because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
				break;
				
			case DIALOG_FETCHING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress dialog goes through FetchCancelListener.
					progressDialog.setOnCancelListener(new FetchCancelListener(this));
					break;
				}
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs each time a dialog is shown, so the content is refreshed from the
		// fields on every showing.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Show the title, or a placeholder if there is none.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				
				// Show each of the other fields only if it has a value.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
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
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the scroll position once the text is laid out.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_FETCHING_TRACK_INFO)
		{
			AudioItem requestedItem = trackInfoItem;
			if (requestedItem != null)
			{
				// Live streams get stream metadata. Other tracks get file or asset information.
				if (requestedItem.getTrackType().isLiveStream())
				{
					// Only fetch the stream's metadata if it may have changed.
					if (isNewHtml(requestedItem.getUri()))
					{
						trackInfoItem = requestedItem;
						MetadataCallback callback = new MetadataCallback(this, requestedItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoLoader = task;
						task.execute(new String[] { requestedItem.getUri() });
					}
					else
					{
						// An unchanged stream is handled as if it had no stream metadata.
						onTrackInfoLoaded(requestedItem, StreamMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = requestedItem;
					InfoCallback callback = new InfoCallback(this, requestedItem);
					// Bundled tracks are opened through the asset manager. With folder "a" and
					// file "x.mp3", the asset path is "a/x.mp3". With a null or empty folder, it
					// is just "x.mp3".
					if (requestedItem.isLocalFile())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoLoader = task;
						try
						{
							String fileName = requestedItem.getUri();
							String folderName = playlist.getFolder();
							String assetName = folderName != null && !"".equals(folderName) ?
								folderName + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the request state is cleared, and the
							// error is reported by a posted runnable rather than from inside this
							// callback.
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new TrackErrorRunnable(this, requestedItem));
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoLoader = task;
						task.execute(new String[] { requestedItem.getUri() });
					}
				}
			}
			else if (handler != null)
			{
				// Without a requested item, no fetch starts, and the clearing is posted to the
				// handler.
				handler.post(new ClearTrackRunnable(this));
			}
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		
		// Handle item selection
	    switch (item.getItemId()) 
	    {
	        case R.id.stop: 
	    		if (audioService != null)
	    		{
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(serviceIntent);
	    		}
		        processed = true;
		        
	            break;
	        
	        case R.id.preferences: 
	        		startActivity(new Intent(this, PodcastPreferences.class));
		        processed = true;
	            break;
	            
            case R.id.refresh: 
            		// Save the scroll position first, so updateListView can restore it after
            		// expansion.
            		saveListPosition();
            		expandPlaylist();
	            processed = true;
                break;
                
            case R.id.share: 
	        		Intent shareIntent = createShareIntent();
	        		startActivity(shareIntent);
	            processed = true;
                break;
                
            case R.id.shuffle_mode_on: 
            	{
            		ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            		break;
            	}
                
            case R.id.shuffle_mode_off: 
            	{
            		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            		break;
            	}
                
	        case R.id.repeat_mode_off:
	    		// Repeat mode changes are handled only once a playlist exists. Otherwise they fall
	    		// through to UiHelper and the superclass.
	    		if (playlist != null)
	    		{
	    			setRepeatMode(RepeatMode.OFF, null); 
		            processed = true;
	    		}
	        	break;
	            
	        case R.id.repeat_mode_single:
	    		if (playlist != null)
	    		{
	    			setRepeatMode(RepeatMode.ONE_TRACK, null); 
		            processed = true;
	    		}
	        	break;
	            
	        case R.id.repeat_mode_all:
	    		if (playlist != null)
	    		{
	    			setRepeatMode(RepeatMode.ALL_TRACKS, null); 
		            processed = true;
	    		}
	        	break;
	        	
	        case R.id.goto_current_track:
	    		boolean playingThisPlaylist = false;
	    		Intent gotoIntent = null;
        		int currentTrackIndex = -1;
	    		if (playlist != null && audioService != null)
	    		{
	    			Playlist audioServicePlaylist = audioService.getPlaylist();
	        		playingThisPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
	        		currentTrackIndex = playlist.getCurrentIndex();
	        		if (playingThisPlaylist && currentTrackIndex != -1)
	        		{
		        		// Build an intent that starts the episode activity for the
		        		// current track.
		    			gotoIntent = new Intent(
		         			this, 
		         			Podcast12537_Episode.class);
		         		gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			gotoIntent.putExtra(
		    				"TRACK_INDEX", 
		    				currentTrackIndex);
		    			
		    			// Save the playlist where the episode activity can look for it.
		    			Podcast12537_PlaylistManager.setCurrentPlaylist(playlist);
	
		    			// Start the episode activity.
		    			startActivity(gotoIntent);
	        		}
	        		else
	        		{
	    				Toast.makeText(
	    					this, 
	    					R.string.no_current_track, 
	    					Toast.LENGTH_LONG).show();	        		
	        		}
	    		}
	    		else
	    		{
    				Toast.makeText(
    					this, 
    					R.string.no_current_track, 
    					Toast.LENGTH_LONG).show();
	    		}		        	
	            processed = true;
	        	break;
	            
	        default:
	        	break;
	    }
	
	    // Items not handled above are tried as common options, such as Home, before the superclass
	    // gets them.
	    if (!processed)
	    {
		    // See if this is the Home button or another common option.
		    if (!UiHelper.handleCommonMenuItem(this, item))
		    	processed = super.onOptionsItemSelected(item);
	    	else
	    		processed = true;
	    }
	    
        return processed;
	}


	@Override
	public void onClick(View v) 
	{
		if (v == null)
			return;

		int id = v.getId();
		Intent serviceIntent = null;
		if (id == R.id.play) 
		{
    		if (audioService != null)
    		{
    			// The service gets this playlist before the play intent, so TRACK_INDEX refers to
    			// it.
    			audioService.setPlaylist(playlist);
	    		audioService.reset();  
				serviceIntent = new Intent(
					audioService.getPlayAction(), 
					null, 
					this, 
					audioService.getClass());
	    		serviceIntent.putExtra(
	    			"com.lanrera.murottal30juz.extra.TRACK_INDEX", 
	    			playlist != null ? playlist.getCurrentIndex() : 0);
	    		// The same PLAYER_TYPE value is sent in startAudioService and by the cache
	    		// receiver.
	    		serviceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
    			startService(serviceIntent);
    		}
		}
		else if (id == R.id.pause) 
		{
    		if (audioService != null)
    		{
				serviceIntent = new Intent(
					audioService.getPauseAction(), 
					null, 
					this, 
					audioService.getClass());
				startService(serviceIntent);
    		}
		}
		else if (id == R.id.stop) 
		{
    		if (audioService != null) 
    		{
				serviceIntent = new Intent(
					audioService.getStopAction(), 
					null, 
					this, 
					audioService.getClass());
				startService(serviceIntent);
    		}
		}
		else if (id == R.id.prev)
		{
			// Check whether the current playlist is being played in the audio
			// service or not.  If it is, send it a Prev command.  If not, 
			// send the command to the current playlist.
			if (isPlayingThisPlaylist()) 
			{
				serviceIntent = new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				// When the service is playing another list, only the local current track moves;
				// the adapter is redrawn to show it.
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Check whether the current playlist is being played in the audio
			// service or not.  If it is, send it a Next command.  If not, 
			// send the command to the current playlist.
			if (isPlayingThisPlaylist()) 
			{
				serviceIntent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.moveToNext(AdvanceReason.MANUAL);
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle_box) 
		{
			ShuffleMode shuffleMode;
			String message;
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null)
				playlist.setShuffleMode(shuffleMode);
			if (isPlayingThisPlaylist())
				audioService.setPlaylist(playlist);
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
		else if (id == R.id.indicator_repeat_box) 
		{
			SharedPreferences repeatSettings = getSharedPreferences(
				"com.lanrera.murottal30juz.SoundBoardActivity", 
				Context.MODE_PRIVATE);
			RepeatMode repeatMode = RepeatMode.valueOf(
				repeatSettings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    		
    		// Advance to the next repeat mode.
			switch (repeatMode)
			{
				case OFF:
					{
		    			setRepeatMode(
		    				RepeatMode.ONE_TRACK, 
		    				getString(R.string.repeating_current_song));
		    			break;
					}
				
				case ONE_TRACK:
					{
		    			setRepeatMode(
		    				RepeatMode.ALL_TRACKS, 
		    				getString(R.string.repeating_all_songs));
		    			break;
					}
				
				case ALL_TRACKS:
					{
		    			setRepeatMode(
		    				RepeatMode.OFF, 
		    				getString(R.string.repeat_is_off));
		    			break;
					}
				
				default:
					break;
			}
		}
	}

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

    
	@Override
	public void onBackPressed()
	{
		ActivityHooks.onActivityBackPressed(this);
		
		super.onBackPressed();
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{ 
		int itemIndex = listOffset + position;
		// Negative indices are ignored, but the superclass still sees the click.
		if (itemIndex >= 0)
		{
			// Build an intent that starts the episode activity and loads the
			// requested track.
			Intent episodeIntent = new Intent(
				this, 
				Podcast12537_Episode.class);
			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra(
				"TRACK_INDEX", 
				itemIndex);
			// The episode activity reads the playlist from the manager, so it is stored before
			// launch.
			Podcast12537_PlaylistManager.setCurrentPlaylist(playlist);
	 
			// Start the episode activity.
			ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, episodeIntent));
		}
		 
        super.onListItemClick(l, v, position, id);
	}
	
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart. EXPANDED triggers a new expand.
		// SAVED reloads with the one-day maximum age.
		if (playlistExpandable)
		{
			ActivityHooks.onActivityRestart();
			PlaylistStatus status = Podcast12537_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	
	final ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.getShuffleMode();
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	
	final RepeatMode getRepeatMode()
	{
		if (playlist != null)
			return playlist.getRepeatMode();
		else if (audioService != null)
			return audioService.getRepeatMode();
		return RepeatMode.OFF;
	}

	
	/**
	 * False whenever the service is unbound or no playlist is loaded.
	 */
	final boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	
	/**
	 * index is used both as a playlist index and as an adapter position.
	 */
	void playTrack(int index) 
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem targetAudioItem = (AudioItem) getListAdapter().getItem(index);
		
		// Hand the playlist to the audio service and start playback.
		if (targetAudioItem != null && audioService != null)
		{
    		audioService.setPlaylist(playlist);
    		audioService.reset(); 
    		audioService.setAutoStart(/*userRequested=*/true);	
			Intent serviceIntent = new Intent(
				audioService.getPlayAction(), 
				null, 
				this, 
				audioService.getClass());
    		serviceIntent.putExtra(
    			"com.lanrera.murottal30juz.extra.TRACK_INDEX", 
    			index);

        	// Resume from the position saved by the audio cache, if any.
    		if (audioCacheService != null)
	    	{
				int seekPosition = audioCacheService.getProgress(targetAudioItem.getUri());
				// 0 is sent too, so a rewound track starts at the beginning. A negative value
				// sends no SEEK_TO extra.
				if (seekPosition >= 0)
				{
					serviceIntent.putExtra(
		    			"com.lanrera.murottal30juz.extra.SEEK_TO", 
		    			seekPosition);
				}
	    	}

			startService(serviceIntent);
	 		
	        // Null out titleView so it will be looked up again.
	 		titleView = null;
			
			// Bind with the play intent if the service connection is not yet up.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(
					serviceIntent, 
					audioServiceConnection, 
					BIND_AUTO_CREATE);
			}
		}
	}


	boolean isNewHtml(String newHtml)
	{
		// A null URI gives false, so no stream fetch starts.
		boolean isNewHtml = newHtml != null && !newHtml.equals(lastHtml);
		return isNewHtml;
	}
	
	
	boolean isCachedFileAvailable(String uri)
	{
		// False when the cache service is unbound or the URI is null or empty. Otherwise the
		// answer depends on whether the cached file exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
			new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	
    void onTrackInfoLoaded(
    	AudioItem requestedItem, 
    	StreamMetadata trackInfoMetadata)
    {
		// The request state is cleared first, so a new track info request can start.
		trackInfoLoader = null;
		trackInfoItem = null;
		
		// Post the remaining work to the UI thread.
	    if (handler != null)
	    {
			// The Handler was created with the activity, so the runnable runs on the main thread;
			// the dialog and views are updated there.
			handler.post(new TrackInfoRunnable(this, requestedItem, trackInfoMetadata));
	    }
    }
    
    
    void applyTrackInfo(
    	AudioItem requestedItem, 
    	StreamMetadata trackInfoMetadata)
    {
    	// StreamMetadata.empty() is recognised by reference comparison and treated like no
    	// metadata.
    	if (trackInfoMetadata != null && 
    		trackInfoMetadata != StreamMetadata.empty())
    	{
			String system = System.getProperty("line.separator");
	    	
	    	// Get the track title.
	    	if (trackInfoMetadata.getCurrentSong().length() > 0)
	    	{
		    	// With item title "T" and song title "S", the result is "T", two line separators,
		    	// then "S".
		    	trackInfoTitle = requestedItem.getTitle() + system + system + trackInfoMetadata.getCurrentSong();
	    	}
	    	else
	    	{
		    	trackInfoTitle = requestedItem.getTitle();
	    	}
	    	
	    	// Get information about the current state of the stream.
	    	StringBuilder b = new StringBuilder();
	    	// A stream status of 0 reads as offline; any other value reads as online.
	    	b.append(trackInfoMetadata.getStreamStatus() != 0 ? 
	    		getString(R.string.metadata_status_online) : 
	    		getString(R.string.metadata_status_offline));
	    	b.append(system);
	    	b.append(getString(R.string.metadata_current_listeners, 
	    		trackInfoMetadata.getCurrentListeners(), 
	    		trackInfoMetadata.getUniqueListeners()));
	    	b.append(system);
	    	b.append(getString(R.string.metadata_peak_listeners,
	    		trackInfoMetadata.getPeakListeners()));
	    	b.append(system);
	    	b.append(getString(R.string.metadata_max_listeners,
	    		trackInfoMetadata.getMaxListeners()));
	    	b.append(system);
	    	b.append(getString(R.string.metadata_bitrate,
	    		trackInfoMetadata.getBitrate()));
	    	trackInfoShoutcast = b.toString();
    	}
    	else
    	{
	    	// There is no stream metadata, so just display the name.
	    	trackInfoTitle = requestedItem.getTitle();
	    	trackInfoShoutcast = "";
    	}
    	// Fields that stream metadata does not provide are emptied, so values from an earlier
    	// track do not carry over.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = requestedItem.getDescription();
    }
    
    
    void syncServicePlaylist(Playlist targetPlaylist)
    {
    	if (audioService != null && targetPlaylist != null)
    	{ 
        	Playlist audioServicePlaylist = audioService.getPlaylist();
        	if (audioServicePlaylist != null)
        	{
        		Playlist.reset();
    	    	if (!audioServicePlaylist.isSameInstance(playlist))
    	    	{
    	    		// Adopt the new list only when the service is playing this same playlist.
    	    		// Otherwise return without touching the service.
    	    		if (!audioServicePlaylist.isSamePlaylist(targetPlaylist))
    	    			return;
    	    		
                	// Make sure the current AudioItem is selected in 
                	// the new list, if it is present in it.
            		int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
            		// The index is looked up again when it is -1 or when the item at it is not the
            		// service's current item.
            		if (currentTrackIndex == -1 ||
            			!AudioItem.isSame(
        					audioServicePlaylist.getItem(currentTrackIndex), 
        					audioService.getCurrentItem()))
            		{
            			// Figure out which is the appropriate
            			// item in the target list.
                		AudioItem audioItem2 = audioService.getCurrentItem();
                    	if (audioItem2 != null)
                    	{
            				// Match by item first, then fall back to the URI.
            				currentTrackIndex = targetPlaylist.indexOfItem(audioItem2);
        		            if (currentTrackIndex == -1)
        		            {
        						currentTrackIndex = targetPlaylist.indexOfUri(audioItem2.getUri());
        		            }
                    	}
                    	else
                    	{
                    		currentTrackIndex = -1;
                    	}
            		}
            		// An index that is still invalid, including -1, leaves the target's current
            		// track as it was.
            		if (targetPlaylist.isValidIndex(currentTrackIndex))
    					targetPlaylist.setCurrentIndex(currentTrackIndex);
    	    	}
            	targetPlaylist.setPlayerState(audioService.getPlayerState());
        	}
	    	
        	// Reached whenever a service and a target exist and the early return above did not
        	// fire.
        	audioService.setPlaylist(targetPlaylist);
        	audioService.reset();
    	}
    }
    

	void setTrackTitle(String trackTitle)
	{
		// Stored, so the text is saved as "StatusText" and shown again after recreation.
		statusText = trackTitle;
		// Looked up lazily, because onStop and playTrack reset titleView to null.
		if (titleView == null)
    		titleView = (TextView) findViewById(R.id.track_title);
    	if (titleView != null)
    		titleView.setText(statusText);
	}
	

	final void startAudioService()
	{
		// Start and bind to the audio service if it isn't already running.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Binding to the service will automatically start it if needed.
			Intent bindIntent = new Intent(
					"com.lanrera.murottal30juz.audio.action.START", 
					null, 
					this, 
					AudioService.class);
			bindIntent.putExtra(
				"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 
				2);
			bindService(
				bindIntent, 
				audioServiceConnection, 
				BIND_AUTO_CREATE);
		}
	}

	
    private void saveListPosition()
    {
        // Store the position of the first visible item in the list.  That
        // information is used to reset the list to the same place when
        // the list is shown again.
        int index = getListView().getFirstVisiblePosition();
        View firstVisibleItem = getListView().getChildAt(0);
        // Top of the first visible row in pixels. It is negative when that row is partly scrolled
        // off, and 0 for an empty list.
        int top = (firstVisibleItem == null) ? 0 : firstVisibleItem.getTop();
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		// For example, index 12 with top -40 brings row 12 back with 40 px hidden above
        		// the list.
        		editor.putInt("listIndex", index);
        		editor.putInt("listTop", top);
        		if (playlist != null)
        		{
        			editor.putString(
        				"playerState", 
        				playlist.getPlayerState().name());
        			editor.putInt(
        				"currentTrack", 
        				playlist.getCurrentIndex());
        		}
        		// commit writes synchronously, so the values are stored before onPause returns.
        		editor.commit();
        	}
        }
    }


    private void showRefreshProgress()
    {
		// If the menu is not built yet, only the request is recorded, and onCreateOptionsMenu
		// shows the progress later.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
    }


    final void hideRefreshProgress()
    {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		// The pending flag is cleared even when no item exists.
		refreshProgressPending = false;
    }

    
    final void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.lanrera.murottal30juz.Podcast12537.PlaylistManager.action.EXPAND", 
			null, 
			getApplicationContext(), 
			Podcast12537_PlaylistManager.class);
		
		// The resource IDs of the file, title, description, and track type
		// arrays are passed to the service below.
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setName("Podcast12537/podcast_playlist_477679_495624_12537")
			.setAdvanceMode(AdvanceMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setEpisodeClass("com.lanrera.murottal30juz.Podcast12537_Episode")
			.build();
		// On failure, the user is told, and the list shows whatever playlist is already held.
		if (newPlaylist != null)
		{
			Podcast12537_PlaylistManager.setCurrentPlaylist(newPlaylist);
			expandIntent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast12537_track_files);

			// Set the resource ID to the episode titles.
			expandIntent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Podcast12537_track_titles);
			
			// Set the resource ID to the episode descriptions.
			expandIntent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Podcast12537_track_descriptions);
			
			// Set the resource ID to the track types.
			expandIntent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Podcast12537_track_types);
		    
			// Set the filename for the cached playlist.
			expandIntent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", 
				"Podcast12537_playlist.json");
			// The manager writes the expanded list to the same file that loadPlaylist and
			// savePlaylist use.
			expandIntent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
	
			// Send the intent to start or queue up the work.
			startService(expandIntent);
			// The progress stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(
				this, 
				R.string.unable_to_expand_playlist, 
				Toast.LENGTH_LONG).show();
			
			// Display what is in the list.
			updateListView(getListView());
		}
	}
  
 
	private void loadPlaylist(long maxAge)
	{
		// Ask the playlist manager to load the saved playlist if it is
		// not older than maxAge.
		Intent loadIntent = new Intent(
			"com.lanrera.murottal30juz.Podcast12537.PlaylistManager.action.LOAD", 
			null, 
			this, 
			Podcast12537_PlaylistManager.class);
		// The filename must match the one in savePlaylist and expandPlaylist. The answer arrives
		// as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
		loadIntent.putExtra(
			"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", 
			"Podcast12537_playlist.json");
		loadIntent.putExtra(
			"com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAge);
		startService(loadIntent);
	}
	
	
	final void savePlaylist()
	{
		Intent serviceIntent = new Intent(
			"com.lanrera.murottal30juz.Podcast12537.PlaylistManager.action.SAVE", 
			null, 
			this, 
			Podcast12537_PlaylistManager.class);
		serviceIntent.putExtra(
			"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", 
			"Podcast12537_playlist.json");
		// The manager reads the playlist from this static slot, so it is set before the save
		// intent is sent.
		Podcast12537_PlaylistManager.setCurrentPlaylist(playlist);
		
		// Queue up the request to save the playlist in the background.
		startService(serviceIntent);
	}
    
    
	void updateListView(ListView listView)
	{
		if (listView != null)
		{  
 			PlaylistAdapter adapter;
 			// The first call creates the adapter; later calls reuse it and swap in the current
 			// playlist.
 			if (getListAdapter() == null)
 			{
 				adapter = new PlaylistAdapter(
 					this,
 					playlist,
 					audioCacheService,
 					R.layout.podcast_list_row_podcast12537);
 				setListAdapter(adapter);
 			}
 			else
 			{
 				adapter = (PlaylistAdapter) getListAdapter();
 				if (adapter != null)
 				{
 					adapter.setPlaylist(playlist);
 					// The cache service is replaced only when bound, so a null never overwrites
 					// one already set.
 					if (audioCacheService != null)
 						adapter.setPlaylistListener(audioCacheService);
 				}
	    	}
		
	        // Reload the list position that was last seen.
 	        SharedPreferences prefs = getPreferences(0);
 	        if (prefs != null)
	        {
	        	// Restores the row saved by saveListPosition. Both values default to 0, the top of
	        	// the list.
	        	int listIndex = prefs.getInt("listIndex", 0);
	        	int listTop = prefs.getInt("listTop", 0);
	        	ListView lv = getListView();
	        	lv.setSelectionFromTop(listIndex, listTop);
	        }
	        
	        // Ask the audio service to play the playlist if requested.
	        if (startPlaybackPending && playlist != null && audioService != null)
	        {
	    		boolean playingThisPlaylist = 
	    			playlist.isSamePlaylist(audioService.getPlaylist());
		    	// Auto-play starts only when the service is stopped, or paused on a different
		    	// playlist.
		    	if (audioService.isStopped() || 
		    		(audioService.isPaused() && !playingThisPlaylist))
		    	{
		 			playTrack(0);
		    	}
             	startPlaybackPending = false;
	        }
		}
	}
    
    
    private Intent createShareIntent()
    {
    	String trackDescription = "";
		if (audioService != null && audioService.isActive())
		{
			String audioServiceTitle = audioService.getCurrentName();
			// The now-playing text is skipped when empty or equal to the "no track" placeholder.
			if (audioServiceTitle != null &&
				audioServiceTitle.length() > 0 &&
				!audioServiceTitle.equals(
					getString(R.string.no_track)))
			{
				trackDescription = 
					getString(R.string.listening_to, audioServiceTitle);
			}
	    	AudioItem audioItem = audioService.getCurrentItem();
	    	if (audioItem != null)
	    	{ 
	    		if (trackDescription.length() > 0)
	    			trackDescription += " ";
	    		// The item URI is appended after a space, or stands alone when there is no title
	    		// text.
	    		trackDescription += audioItem.getUri();
	    	}
		}
		else
		{
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				trackDescription = buildTrackDescription(audioItem);
			}
		} 
		// When nothing describes a track, the shared text names the app.
		if (trackDescription.length() == 0)
		{
			trackDescription = getString(R.string.listening_to, UiHelper.getThemeName(this, layoutStyle));
		} 
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
		
		// Return the intent that can be used to share the track information.
    	return shareIntent;
    }
    
    
    private String buildTrackDescription(AudioItem audioItem)
    { 
     	String description;
    	if (audioItem != null)
    	{
	    	// Put the title first, followed by the details that are available.
	    	String title = audioItem.getTitle();
	    	if (title != null && title.length() > 0)
	    	{
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
		    	String dateString = audioItem.getDate();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = dateString != null && dateString.length() > 0;
				int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
				// With artist "A" and album "B" and no date, the text is "T (A, B)". Parts that
				// are missing are left out, with no stray comma.
				if (haveArtist || haveAlbum || haveDate)
				{
					String details = title + " (";
					if (haveArtist)
					{
						details += artist;
						if (haveAlbum)
						{
							details += ", " + album;
						}
						if (haveDate)
						{
							details += ", " + DateUtils.formatDateTime(
								this, 
								DateParser.parse(dateString).getTime(), 
								flags);
						}
					}
					else if (haveAlbum)
					{  
						details += album;
						if (haveDate)
						{
							details += ", " + DateUtils.formatDateTime(
								this, 
								DateParser.parse(dateString).getTime(), 
								flags);
						}
					}
					else if (haveDate)
					{
						details += DateUtils.formatDateTime(
							this, 
							DateParser.parse(dateString).getTime(), 
							flags);
					}
					title = details + ")";
				}
				// title is non-empty here, so a space always separates it from the URI.
				description = (title.length() > 0 ? title + " " : title) + audioItem.getUri();
	    	}
	    	else
	    	{
	    		String uri = audioItem.getUri();
	    		if (uri != null && uri.length() > 0)
	    			description = audioItem.getUri();
	    		else
	    			description = "";
	    	}
    	}
    	else
    	{
    		description = "";
    	}
		// The result is always wrapped in the listening_to text, even when the description is
		// empty.
		return getString(R.string.listening_to, description);
    }
    
    
    private void setAsSound(int position, int ringtoneType)
    {
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted external storage,
		// nothing is requested.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null)
				{ 
					// Live streams are refused for every sound type.
					if (audioItem.getTrackType().isLiveStream())
					{
						Toast.makeText(
							this, 
							getString(R.string.unable_to_set_live_stream, 
								getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager =
							(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having voice. Only PHONE_TYPE_NONE
						// blocks setting a ringtone; notification and alarm sounds are still
						// allowed.
						boolean haveVoice = !(telephonyManager != null && 
							telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!haveVoice && 
							ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							// Request that it be done.
							Intent serviceIntent = new Intent(
								this, 
								SetRingtoneService.class);
							serviceIntent.putExtra(
								"com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", 
								audioItem);  
							serviceIntent.putExtra(
								"com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", 
								playlist.getFolder());
							serviceIntent.putExtra(
								"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", 
								ringtoneType);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(
						this, 
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(
					this, 
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this, 
				getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
    }
    
    
    private String getSoundTypeName(int ringtoneType)
    {
    	String name;
    	switch (ringtoneType)
    	{
    		case RingtoneManager.TYPE_RINGTONE:
    			name = getString(R.string.ringtone);
    			break;
    			
    		case RingtoneManager.TYPE_NOTIFICATION:
    			name = getString(R.string.notification_sound);
    			break;
    			
    		case RingtoneManager.TYPE_ALARM:
    			name = getString(R.string.alarm_sound);
    			break;
    			
    		default:
    			// Only the three RingtoneManager types above are accepted.
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return name;
    }


	private void setRepeatMode(
		RepeatMode repeatMode, 
		String completionMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		// The mode is applied to the service and the playlist, then persisted under REPEAT_MODE in
		// this named preferences file.
		SharedPreferences settings = getSharedPreferences(
			"com.lanrera.murottal30juz.SoundBoardActivity", 
			Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
	   			settingsEditor.putString("REPEAT_MODE", repeatMode.name());
	   			settingsEditor.commit();
			}
		}
		// A null or empty message shows nothing. The options menu passes null.
		if (completionMessage != null && completionMessage.length() > 0)
		{
			if (completionMessage != null && 
				completionMessage.length() > 0)
			{
				// One Toast is reused, so repeated taps replace its text instead of queueing new
				// toasts.
				if (toast == null)
				{
					toast = Toast.makeText(
						this, 
						"", 
						Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
	    			toast.setText(completionMessage);
	    			toast.show();
				}
			}
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track-info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class MetadataLoadTask extends AsyncTask<Void, Void, Void>
	{
		private final Podcast12537 activity;

		MetadataLoadTask(Podcast12537 activity)
		{
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			activity.metadataTask = null;
			if (activity.trackInfoItem != null && activity.trackInfoLoader == null && !activity.showingTrackInfo)
				activity.showDialog(DIALOG_FETCHING_TRACK_INFO);
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's posted action. */
	static final class PlayerStateListener implements Runnable
	{
		private final Podcast12537 activity;

		PlayerStateListener(Podcast12537 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.postedAction.run();
		}
	}

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class AudioServiceConnection implements ServiceConnection
	{
		private final Podcast12537 activity;

		AudioServiceConnection(Podcast12537 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			activity.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			activity.serviceBound = true;
			activity.serviceBinding = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			activity.audioService = null;
			activity.serviceBound = false;
			activity.serviceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class AudioCacheConnection implements ServiceConnection
	{
		private final Podcast12537 activity;

		AudioCacheConnection(Podcast12537 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			activity.audioCacheService = ((ServiceBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.setPlaylistListener(activity.audioCacheService);
			activity.audioCacheService.queueLoad("Podcast12537_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
			activity.audioCacheBinding = false;
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class PostedAction implements Runnable
	{
		private final Podcast12537 activity;

		PostedAction(Podcast12537 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the progress dialog and shows the track-info dialog.
	 */
	static final class TrackInfoRunnable implements Runnable
	{
		private final Podcast12537 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		TrackInfoRunnable(Podcast12537 activity, AudioItem item, StreamMetadata metadata)
		{
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run()
		{
			activity.applyTrackInfo(item, metadata);
			activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataCallback implements MetadataTaskListener<StreamMetadata>
	{
		private final Podcast12537 activity;
		private final AudioItem item;

		MetadataCallback(Podcast12537 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata)
		{
			activity.onTrackInfoLoaded(item, metadata);
		}

		@Override
		public void onMetadataFailed()
		{
			activity.lastHtml = item.getUri();
			activity.onTrackInfoLoaded(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled()
		{
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class InfoCallback implements MetadataTaskListener<AudioItem>
	{
		private final Podcast12537 activity;
		private final AudioItem item;

		InfoCallback(Podcast12537 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags)
		{
			if (tags.title == null || tags.title.length() == 0)
				tags.title = item.getTitle();
			tags.description = item.getDescription();
			activity.onTrackInfoLoaded(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed()
		{
			activity.trackInfoLoader = null;
			activity.trackInfoItem = null;
			activity.handler.post(new TrackErrorRunnable(activity, item));
		}

		@Override
		public void onMetadataCancelled()
		{
		}
	}

	/** A track's tags could not be read: closes the progress dialog and reports the error. */
	static final class TrackErrorRunnable implements Runnable
	{
		private final Podcast12537 activity;
		private final AudioItem item;

		TrackErrorRunnable(Podcast12537 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
			Toast.makeText(activity, activity.getString(R.string.error_message, item.getTitle()), Toast.LENGTH_LONG).show();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class ClearTrackRunnable implements Runnable
	{
		private final Podcast12537 activity;

		ClearTrackRunnable(Podcast12537 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToBottomRunnable implements Runnable
	{
		private final Podcast12537 activity;
		private final ScrollView scroller;

		ScrollToBottomRunnable(Podcast12537 activity, ScrollView scroller)
		{
			this.activity = activity;
			this.scroller = scroller;
		}

		@Override
		public void run()
		{
			scroller.scrollTo(0, activity.trackInfoScrollY);
			activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener
	{
		private final Podcast12537 activity;

		TrackInfoOkListener(Podcast12537 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
	{
		private final Podcast12537 activity;

		TrackInfoCancelListener(Podcast12537 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class FetchCancelListener implements DialogInterface.OnCancelListener
	{
		private final Podcast12537 activity;

		FetchCancelListener(Podcast12537 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			if (activity.trackInfoLoader != null)
				activity.trackInfoLoader.cancel(true);
			activity.trackInfoLoader = null;
			activity.trackInfoItem = null;
		}
	}
}
