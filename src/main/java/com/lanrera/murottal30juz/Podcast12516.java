package com.lanrera.murottal30juz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * Activity that displays the contents of a playlist in a list view.
 *
 * <p>This activity plays audio from a playlist. The playlist is provided as a built-in
 * resource. It might ignore the list of tracks provided, in favor of instead reading
 * the playlist from a JSON playlist file.</p>
 *
 * <p>The {@link #onListItemClick(ListView, View, int, long)} method launches the
 * {@link com.lanrera.murottal30juz.Podcast12516_Episode} activity when a user clicks on an item
 * in the list, providing that activity with this class's playlist.</p>
 */
public class Podcast12516 extends SherlockListActivity implements View.OnClickListener {	

	/**
	 * Set when the system asks to keep this instance across a configuration change, and cleared
	 * again at the next onPause.
	 */
	private boolean retainingInstance;
	
	// True if the ActionBar is configured to have a "refresh" action item.
	private boolean needRefreshAction;
	
	// True if this playlist can be expanded from its resource and saved to a playlist file.
	private boolean playlistExpandable;
	
	// True if the refresh progress icon should be shown as soon as the refresh
	// action item is available.
	private boolean refreshInProgress;
	
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null while the menu has none.
	 * Progress requests made meanwhile are kept in refreshInProgress and applied when the item
	 * appears.
	 */
	private MenuItem refreshMenuItem;	
	
	// Set to -1 to make sure we get the current theme.
	int theme = -1;

	/**
	 * Content view of dialog 2. It is null until that dialog is first created, and onPrepareDialog
	 * and onSaveInstanceState skip their work while it is null.
	 */
	private View trackInfoView;

	// Saved fields filled from the stream's metadata.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Vertical scroll of the track info dialog. It is only recorded while the dialog is showing,
	 * and is restored as 0 when it was never saved.
	 */
	int trackInfoScrollY;
	
	// The playlist to be displayed.
    Playlist playlist;
    
	// The offset to apply to list indices to get the corresponding playlist index.
	private int trackOffset;	
	
	// Audio cache state maintained to update list view when cache state changes.
	CacheLoadTask cacheLoader;

	// The type of audio source to use when the playlist permits the user to set the type.
	private PlayMode playbackSource = PlayMode.STREAM;	
	
	PlaylistListener playlistListener;
	
	// Set to true when the playlist should be started once it is shown in the list.
	boolean pendingTrackSync;
	
	// Toast used to show repeat mode messages.
	private Toast toast = null;
	
	// Audio cache service.
	AudioCacheService audioCacheService;
	
	/**
	 * Each Bound/Binding pair keeps onStart from binding a second time while a bind is still in
	 * flight. onStop clears both flags after unbinding.
	 */
	boolean audioCacheBound;
	
	private boolean audioCacheBinding;
	
	boolean serviceBound = false;
	
	private boolean serviceBinding = false;
	
	// Audio service.
	AudioService audioService;
	
	/**
	 * Context menu groups 1 to 4 are only acted on while the matching flag is true.
	 */
	private boolean ringtoneEnabled = false;
	
	private boolean notificationEnabled = false;
	
	private boolean alarmEnabled = false;
	
	private boolean shareEnabled = true;
	
	private boolean shareProviderEnabled = false;
	
	private TextView titleView;
	
	/**
	 * Nulled in onStop. The audio service receiver skips position updates while it is null.
	 */
	SeekBar seekBar;
	
	TextView currentTimeView;
	
	private ImageView backgroundImage;
	
	boolean selectionPending = false;

	// Metadata state maintained to update metadata display when metadata changes.
	MetadataTask infoTask;
	/**
	 * Non-null while dialog 3 is fetching metadata for this item. It is saved with the instance
	 * state, so a fetch cut short by recreation is started again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Compared with a live stream's data source in onPrepareDialog. When they are equal, the fetch
	 * is skipped and empty metadata is shown.
	 */
	volatile String lastTrackInfoHtml;
	boolean showingTrackInfo;
	
	// Handler for updating the view from the Runnable.
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation read at the end of onCreate, or -1 before that.
	 */
	private int lastRotation = -1;
	
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	
	private ProgressTimer metadataWatcher = new ProgressTimer(new MetadataListener(this));

	Runnable refreshRunnable = new RefreshRunnable(this);	

    /**
     * Returns a user-visible description of an audio item.
     *
     * @param item the item to describe.
     */
    private String describeItem(AudioItem item) {
    	// The text is built as "title (album, artist, date) source". Example: title "Al-Fatihah",
    	// album "Juz 1", no artist and no date gives "Al-Fatihah (Juz 1) " followed by the data
    	// source.
    	String trackDescription = "";
    	if ( item != null ) {
    		String audioTitle = item.getTitle();
    		// With no title, only the data source is shown, and the result stays empty when the
    		// data source is empty too.
    		if ( (audioTitle != null) && (audioTitle.length() > 0) ) {
    			String audioAlbum = item.getAlbum();
    			String audioArtist = item.getArtist();
    			String audioDate = item.getDate();

    			boolean haveAlbum = audioAlbum != null && audioAlbum.length() > 0;
    			boolean haveArtist = audioArtist != null && audioArtist.length() > 0;
    			boolean haveDate = audioDate != null && audioDate.length() > 0;

    			trackDescription = audioTitle;
    			// The parentheses are only added when at least one of album, artist and date is
    			// present, so a bare title never gets "()".
    			if ( haveAlbum || haveArtist || haveDate ) {    				
    				String withText = " (";
    				if ( haveAlbum ) {
    					withText += audioAlbum;
    					if ( haveArtist ) {
    						withText += ", " + audioArtist;
    					}
    					
							// The date is parsed and reformatted in the device locale with
							// abbreviated names, rather than shown as stored.
							if ( haveDate ) {
								withText += ", " + DateUtils.formatDateTime(this, 
										DateParser.parse(audioDate).getTime(), 
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);						
							}  
    				} else if ( haveArtist ) {
    					withText += audioArtist;
    					
							if ( haveDate ) {
								withText += ", " + DateUtils.formatDateTime(this, 
										DateParser.parse(audioDate).getTime(), 
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);						
							}    					    					
    				} else if ( haveDate ) {
						withText += DateUtils.formatDateTime(this, 
								DateParser.parse(audioDate).getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    				}
    				
    				withText += ")";
    				trackDescription += withText;
    			}    			 
    			if ( trackDescription.length() > 0 ) {
    				trackDescription += " ";
    			}
    			trackDescription += item.getUri();    			
    		} else {
    			String audioDataSource = item.getUri();
    			if ( (audioDataSource != null) && (audioDataSource.length() > 0) ) {
    				trackDescription = item.getUri();
    			}
    		}
    	}
    	// listening_to takes the description as its format argument; an empty description stays
    	// empty, so the caller can fall back to the app title.
    	return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : trackDescription;
    }
    
    /**
     * Sets the ringtone, notification sound, or alarm sound to the selected track.
     * 
     * @param position the track's position in the list.
     * @param ringtoneType the type of item to set: ringtone, notification sound, or alarm.
     */
    private void setAsRingtone(int position, int ringtoneType) {
    	// The checks run in this order: storage mounted, playlist present, valid position, not a
    	// live stream, telephony for TYPE_RINGTONE. The user sees one toast for the first check
    	// that fails.
    	if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
		   	if ( playlist != null ) {
		   		AudioItem audioItem = null;
		   		if ( playlist.isValidIndex(position) ) {
		   			audioItem = playlist.getItem(position);
		   		}
		   		if ( audioItem != null ) {
		   			if ( audioItem.getTrackType().isLiveStream() ) {
		   				// Ringtone must not be a live stream.
		   				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
		   					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		   			} else {
		   				// A ringtone can't be set on a device that reports no phone type.
		   				TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		   				// A missing TelephonyManager counts as telephony available. Only a
		   				// reported PHONE_TYPE_NONE blocks, and it only blocks TYPE_RINGTONE;
		   				// notification and alarm sounds are still allowed.
		   				boolean isTelephonyAvailable = ! ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
		   				if ( isTelephonyAvailable || (ringtoneType != RingtoneManager.TYPE_RINGTONE) ) {
		   					// Start the service to set the item as the ringtone.
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							// The item, its folder and the type travel in the intent.
							// SetRingtoneService does the actual work and answers through the
							// broadcasts that SetRingtoneReceiver listens for.
							setRingtone.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtone.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtone.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtone);
		   				} else {
		   					// Don't allow the ringtone to be set on a non-cellular device.
		   					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
		   						Toast.LENGTH_LONG).show();		   					
		   				}
		   			}
		   		} else {
		   			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		   		}
		   	} else {
		   		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		   	}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
    			ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}     	
    }
    
    /**
     * Returns the name of a ringtone type.
     * 
     * @param type the ringtone type.
     */
    private String ringtoneTypeName(int type) {
    	// Only the three RingtoneManager types are accepted. Any other value throws
    	// IllegalArgumentException, and callers pass only these three.
    	if ( type == RingtoneManager.TYPE_RINGTONE ) {
    		return getString(R.string.ringtone);
    	} else if ( type == RingtoneManager.TYPE_NOTIFICATION ) {
    		return getString(R.string.notification_sound);
    	} else if ( type == RingtoneManager.TYPE_ALARM ) {
    		return getString(R.string.alarm_sound);
    	} else {
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}    	
    }

    /**
     * Start a service to load a playlist's items.
     * 
     * @param maxAgeMillis the maximum age in milliseconds to allow.
     */
   	private void loadPlaylist(long maxAgeMillis) {
   		// The playlist manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
   		// PlaylistManagerReceiver. NOT_LOADED makes it expand the playlist from resources.
   		Intent loadPlaylist = new Intent("com.lanrera.murottal30juz.Podcast12516.PlaylistManager.action.LOAD",
				null, this, Podcast12516_PlaylistManager.class);
		loadPlaylist.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", 
				"Podcast12516_playlist.json");
		loadPlaylist.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(loadPlaylist);
   	}

   	/**
   	 * Creates a PlaylistAdapter to display the current playlist, or updates the existing
   	 * adapter with a new playlist.
   	 * 
   	 * @param listView the ListView to update.
   	 */
   	void updateListAdapter(ListView listView) {
		// Create or update the adapter.
		if ( listView != null ) {
			// The adapter is created once. Later calls only swap in the new playlist, and the
			// cache service once it is bound, so the list view keeps its adapter.
			if ( getListAdapter() == null ) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12516));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist(playlist);
					if ( audioCacheService != null ) {
						adapter.setPlaylistListener(audioCacheService);						
					}
				}
			}
			
			// Restores the scroll position written by saveListPosition. Both values default to 0,
			// meaning the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null  ) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// The pending start runs at most once. Track 0 starts only if the service is stopped,
			// or paused on a different playlist; the flag is cleared either way.
			if ( (pendingTrackSync) && (playlist != null) && (audioService != null) ) {
				boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() 
					|| ((audioService.isPaused()) && (! isSamePlaylist)) ) {
					playTrack(0);
				}
				pendingTrackSync = false;
			}
		}    	
    }

   	/**
   	 * Clears the pending track info request and posts the stream metadata to the UI thread.
   	 * 
   	 * @param item the item the metadata belongs to.
   	 * @param metadata the stream's metadata.
   	 */
   	void applyStreamInfo(final AudioItem item, final StreamMetadata metadata) {
   		// Both fields are cleared before posting, so onSaveInstanceState stops recording a fetch
   		// in progress once its result has arrived.
   		infoTask = null;
   		trackInfoItem = null;
   		if ( handler != null ) {
   			handler.post(new TrackSelectRunnable(this, item, metadata));
   		}    		    		
   	}

   	/**
   	 * Fills the track info fields from an audio item and its stream metadata.
   	 * 
   	 * @param item the item to show.
   	 * @param metadata the stream's metadata, or null.
   	 */
   	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
   		// This is a reference comparison with the shared empty instance, so the empty sentinel is
   		// treated exactly like null metadata. item must be non-null on every path.
   		if ( (metadata != null) && (metadata != StreamMetadata.empty()) ) {
   			String lineSeparator = System.getProperty("line.separator");
   			if ( metadata.getCurrentSong().length() > 0 ) {
   				// With a stream title, the title view shows the item title, a blank line and then
   				// the stream title.
   				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getCurrentSong();
   			} else {
   				trackInfoTitle = item.getTitle();
   			}
   			trackInfoShoutcast = new StringBuilder()
   				.append( (metadata.getStreamStatus() != 0)
   					? getString(R.string.metadata_status_online)
   					: getString(R.string.metadata_status_offline) )
   				.append(lineSeparator)
   				.append(getString(R.string.metadata_current_listeners,
   					metadata.getCurrentListeners(), metadata.getUniqueListeners()))
   				.append(lineSeparator)
   				.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
   				.append(lineSeparator)
   				.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
   				.append(lineSeparator)
   				.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
   				.toString();
   		} else {
   			trackInfoTitle = item.getTitle();
   			trackInfoShoutcast = "";
   		}
   		// Artist, album and year come from the item; playlist items carry none, so
   		// onPrepareDialog hides those sections of the dialog for stream info.
   		trackInfoArtist = item.getArtist();
   		trackInfoAlbum = item.getAlbum();
   		trackInfoYear = item.getYear();
   		trackInfoDescription = item.getDescription();
   	}
    
   	/**
   	 * Sets and saves the repeat mode for the current playlist.
   	 * 
   	 * @param mode the repeat mode to set.
   	 * @param message the message to show the user, or null.
   	 */
    private void setRepeatMode(RepeatMode mode, String message) {
    	// The mode goes to the service, the playlist and the preferences. Preferences are written
    	// even when neither the service nor the playlist exists.
    	if ( audioService != null ) {
    		audioService.setRepeatMode(mode);
    	}
		if ( playlist != null ) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null ) {
				// Stored by enum name in the preference file shared under the SoundBoardActivity
				// name, so renaming a RepeatMode constant breaks reading the saved value.
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}					
		}
		if ( message != null && message.length() > 0 ) {
			// One Toast is reused, so quick repeated taps replace the message instead of queuing
			// several toasts. A null or empty message shows nothing.
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
    }

    /**
     * Returns true if the audio cache service has a downloaded file for the URI.
     * 
     * @param uri the URI to check.
     */
    boolean isDownloaded(String uri) {
    	// The checks short-circuit, so getCachedFilePath is never called with a null or empty URI,
    	// or before the cache service is bound.
    	return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
    		&& new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Returns true if the HTML argument is not null and not equal to the last saved HTML.
     * 
     * @param html the HTML to check.
     */
    boolean differsFromLastHtml(String html) {
    	// A null html is never treated as different, so no fetch starts for it.
    	return (html != null) && (! html.equals(lastTrackInfoHtml)); 
    }

    /**
     * Starts the audio service playing the track at a list position.
     * 
     * @param position the track's position in the list.
     */
    void playTrack(int position) {
    	// Requires the list adapter to be set. The item is taken from the adapter by the same
    	// position that is marked as the playlist's current track.
    	if ( playlist != null ) {
    		playlist.setCurrentIndex(position);
    	}
    	AudioItem item = (AudioItem)getListAdapter().getItem(position);
    	if ( (item != null) && (audioService != null) ) {
    		audioService.setPlaylist(playlist);
    		// Streams are closed before the play intent is sent, so the previous track cannot keep
    		// playing alongside the new one.
    		audioService.reset();
    		audioService.setAutoStart(true);
    		Intent play = new Intent( audioService.getPlayAction(), null,
    				this, audioService.getClass() );
    		play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", position);
    		if ( audioCacheService != null ) {
    			int seekTo = audioCacheService.getProgress(item.getUri());
    			// A negative saved position means none, so the service starts the track from its
    			// beginning.
    			if ( seekTo >= 0 ) {
    				play.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
    			}
    		}
    		startService(play);
    		// Forces setStatusText to look up the title view again, in case the layout has changed
    		// since it was cached.
    		titleView = null;
    		// Binds here when the activity is not yet bound, so playback started from the list
    		// also connects the UI to the service.
    		if ( ! serviceBound ) {
    			serviceBinding = true;
    			bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
    		}
    	}
    }

    /**
     * Gives the audio service a newly loaded playlist, keeping the service's current track
     * when the new playlist contains it.
     * 
     * @param newPlaylist the loaded playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
    	// With no service playlist, the new playlist is handed over unchanged.
    	if ( (audioService != null) && (newPlaylist != null) ) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if ( servicePlaylist != null ) {
    			Playlist.reset();
    			// If the service plays a different playlist altogether, nothing is handed over, so
    			// loading this list does not interrupt other playback.
    			if ( ! servicePlaylist.isSameInstance(playlist) ) {
    				if ( ! servicePlaylist.isSamePlaylist(newPlaylist) ) {
    					return;
    				}
    				int trackIndex = servicePlaylist.getCurrentIndex();
    				// The service's track index is kept only when it still points at the item the
    				// service is playing. Otherwise the item is searched for in the new playlist,
    				// first as an item and then by its data source URI.
    				if ( (trackIndex == -1) || (! AudioItem.isSame(
    						servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) ) {
    					// Find the service's current item in the new playlist, by item or by URI.
    					AudioItem currentItem = audioService.getCurrentItem();
    					if ( currentItem != null ) {
    						trackIndex = newPlaylist.indexOfItem(currentItem);
    						if ( trackIndex == -1 ) {
    							trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
    						}
    					} else {
    						trackIndex = -1;
    					}
    				}
    				// When no valid index is found, the new playlist keeps its own current track.
    				if ( newPlaylist.isValidIndex(trackIndex) ) {
    					newPlaylist.setCurrentIndex(trackIndex);
    				}
    			}
    			// The service's listener moves to the new playlist so that the service keeps
    			// getting its events.
    			newPlaylist.setPlaylistListener( audioService.getPlaylistListener() );
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.reset();
    	}
    }

    /**
     * Shows a status message in the track title view.
     * 
     * @param text the message to show.
     */
    void setStatusText(String text) {
    	// Stored so onSaveInstanceState can save it and onCreate can show it again after
    	// recreation.
    	statusText = text;
    	if ( titleView == null ) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if ( titleView != null ) {
    		titleView.setText(text);
    	}
    }

    /**
     * Shows the current playing time.
     * 
     * @param text the formatted time.
     */
    void setCurrentTimeText(String text) {
    	if ( currentTimeView == null ) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if ( currentTimeView != null ) {
    		currentTimeView.setText(text);
    	}
    }

    /**
     * Starts a task that reads the audio cache state.
     */
    void startCacheLoader() {
    	// Each call makes a fresh task, since an AsyncTask can be executed only once. onStop
    	// cancels the running one.
    	if ( cacheLoader != null ) {
    		cacheLoader.cancel(true);
    	}
    	cacheLoader = new CacheLoadTask(this);
    	if ( cacheLoader != null ) {
    		cacheLoader.execute();
    	}
    }
    
    /**
     * Hands an empty playlist with these settings to the playlist manager through its static
     * current playlist, then starts expansion from the resource arrays. The result is saved to the
     * JSON file and announced as PLAYLIST_EXPANDED.
     */
    final void expandPlaylist() {
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12516.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast12516_PlaylistManager.class);
		
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setName("Podcast12516/podcast_playlist_477679_495624_12516")
			.setAdvanceMode(AdvanceMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setEpisodeClass("com.lanrera.murottal30juz.Podcast12516_Episode")
			.build();
		
		if ( newPlaylist != null ) {
			Podcast12516_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12516_track_files);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12516_track_titles);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12516_track_descriptions);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12516_track_types);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12516_playlist.json");
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// When the build fails, the list falls back to whatever playlist is already loaded, so
			// the screen is not left empty.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter( getListView() );			
		}    	
    }

    final ShuffleMode getShuffleMode() {
    	ShuffleMode shuffleMode = null;
    	if ( shuffleMode == null ) {
    		if ( playlist != null ) {
    			shuffleMode = playlist.getShuffleMode();
    		} else if ( audioService != null ) {
    			shuffleMode = audioService.getShuffleMode();
    		} else {
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    		}
    	}
		return shuffleMode;    	
    }
    
    /**
     * Saves the top item's position and vertical offset in the list view.
     */
    private void saveListPosition() {
		// The first visible row and its top offset together restore the exact scroll. Example: row
		// 12 scrolled 20 px above the top is saved as listIndex 12, listTop -20.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// With no child views the offset defaults to 0.
		int listTop = (firstView == null) ? 0 : firstView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if ( playlist != null ) {
					// Player state is stored by enum name and the current track by index, with -1
					// for none.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}    	
    }

    /**
     * Returns true if this playlist is the same as the audio service's current playlist.
     */
    final boolean isPlayingCurrentPlaylist() {
    	// False while either the service or the playlist is missing.
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist( audioService.getPlaylist() ); 
    }

    private Intent createShareIntent() {
		String trackDescription = "";
		// Preference order: the service's now-playing title plus its current URI, then this
		// playlist's current track, then the app title. The no_track placeholder title is not
		// shared.
		if ( (audioService != null) && audioService.isActive() ) {
			String title = audioService.getCurrentName();
			if ( (title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track))) ) {
				trackDescription = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if ( item != null ) {
				if ( trackDescription.length() > 0 ) {
					trackDescription += " ";
				}
				trackDescription += item.getUri();
			}    			
		} else if ( playlist != null ) {
			if ( playlist.getCurrentIndex() != -1 ) {
				trackDescription = describeItem( playlist.getCurrentItem() );
			}
		}
		if ( trackDescription.length() == 0 ) {
			trackDescription = getString(R.string.listening_to,
				UiHelper.getThemeName(this, theme));
		}
		
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, trackDescription);
		return share;
    }

	private void showRefreshProgress() {
		// If the refresh menu item exists, set it as a progress icon. If the refresh
		// menu item is not yet instantiated, note that the icon should be
		// set as a progress icon when onCreateOptionsMenu is called.
		if ( refreshMenuItem != null ) {
			// refreshInProgress is cleared once the icon is shown, so onCreateOptionsMenu does not
			// apply it a second time.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			// Applied later by onCreateOptionsMenu when the refresh item exists.
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		// Restore the normal refresh icon and forget any pending progress request.
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}
    
    final void savePlaylist() {
		// Start the playlist manager service to save the playlist.
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12516.PlaylistManager.action.SAVE",
			null, this, Podcast12516_PlaylistManager.class);
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12516_playlist.json");
		// The playlist travels through the manager's static current playlist rather than the
		// intent, so it must be set before startService.
		Podcast12516_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);    	
    }    
    
    final void bindAudioService() {
    	// Skipped while a bind is already bound or pending. serviceBinding stays true until onStop
    	// resets it.
    	if (! (serviceBound || serviceBinding) ) {
			serviceBinding = true;
			// Bind to the audio service.
			Intent intent = new Intent( "com.lanrera.murottal30juz.audio.action.START", null,
				this, AudioService.class);
			// The same player type value that the play intents carry.
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);    		
    	}
    }
    
	//
	// Activity methods
	//
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {				
		if ( view != null ) {
			final int id = view.getId();
			// Play, pause and stop do nothing until the audio service is bound.
			if ( id == R.id.play ) {
				// Tell the audio service to play the current track.
				if ( audioService != null ) {
					audioService.setPlaylist(playlist);
					// Make sure all streams closed before starting the current track.
					audioService.reset();
					
					Intent play = new Intent( audioService.getPlayAction(), null,
							this, audioService.getClass() );
					// With no playlist, track index 0 is requested.
					play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					play.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					startService(play);
				}
			} else if ( id == R.id.pause ) {
				// Pause the current track.
				if ( audioService != null ) {
					startService( new Intent( audioService.getPauseAction(), null,
							this, audioService.getClass() ) );	
				}
			} else if ( id == R.id.stop ) {
				// Stop playing the current track.
				if ( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null,
							this, audioService.getClass() ) );	
				}
			} else if ( id == R.id.prev ) {
				// While the service plays this playlist, the service moves to the other track.
				// Otherwise only the selection in the list moves and nothing plays.
				if ( isPlayingCurrentPlaylist() ) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if ( playlist != null ) {						
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if ( id == R.id.next ) {
				if ( isPlayingCurrentPlaylist() ) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if ( playlist != null ) {
						// Let the playlist itself figure out the next track to select.
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if ( id == R.id.indicator_shuffle_box ) {
				ShuffleMode shuffleMode;
				String message;
				if ( getShuffleMode() == ShuffleMode.SEQUENTIAL ) {
					shuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if ( playlist != null ) {
					playlist.setShuffleMode(shuffleMode);
				}
				if ( isPlayingCurrentPlaylist() ) {
					audioService.setPlaylist(playlist);
				}
				if ( toast == null ) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if ( id == R.id.indicator_repeat_box ) {
				// Toggle the repeat mode.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE)
					.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch ( repeatMode ) {
    			case OFF:
    				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
    				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
    				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    				break;    				
    			default:
    				break;
    			}    			
			}			    	    				
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean handled = false;

    	// Process only context menu items that have a track position,
    	// indicated by an item ID that is not -1.
    	int itemId = item.getItemId();
    	if ( itemId != -1 ) {
    		// Menu item IDs carry the list position, so the offset turns the ID into a playlist
    		// index. Example: row 3 with offset 0 is playlist index 3.
    		final int position = itemId + trackOffset;

    		// Process the menu item according to the menu group ID.
    		final int groupId = item.getGroupId();

    		// Group IDs match the ones added in onCreateContextMenu, so a number changed in one
    		// place must be changed in both.
    		switch (groupId) {
    		case 1: // set as ringtone
    			if ( ringtoneEnabled ) {
    				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
    		case 2: // set as notification sound
    			if ( notificationEnabled ) {
    				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			break;
    		case 3: // set as alarm sound
    			if ( alarmEnabled ) {
    				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
    			}
    			break;
    		case 4: // share
    			if ( shareEnabled ) {
    				Intent share = null;
    				
    				// If no text could be built, the app title is shared instead.
    				if ( playlist != null ) {
    					AudioItem audioItem = playlist.getItem(position);
    					if ( audioItem != null ) {
    						String trackDescription = describeItem(audioItem);
    						if ( trackDescription.length() == 0 ) {
    							trackDescription = getString(R.string.listening_to,
    								UiHelper.getThemeName(this, theme));
    						}
    						
    						share = new Intent(Intent.ACTION_SEND);
    						share.setType("text/plain");
    						share.putExtra(Intent.EXTRA_TEXT, trackDescription);    					
    					} else {
    						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    					}
    				} else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    				if ( share != null ) {
    					startActivity(share);
    				}
    			}
    			break;
    		case 6: // get track info
            	if ( playlist != null ) {
            		AudioItem audioItem = playlist.getItem(position);
            		if ( audioItem != null ) {
            			if ( audioItem.getTrackType().isLiveStream() ) {
            				trackInfoItem = audioItem;
            				showDialog(3);    					
            			} else {
            				trackInfoItem = audioItem;
            				showDialog(3);    					
            			}
            		}
            	}
            	break;    	

    		case 11: // download and play
    			// Download the item if it has not already been downloaded.
    			if ( playlist != null ) {
    				AudioItem audioItem = playlist.getItem(position);
    				// Live streams and non-cacheable items are never downloaded. Case 12 differs
    				// from this case only in the final download argument and the AUTOPLAY extra.
    				if ( (audioItem != null) && audioItem.isDownloadable() && (! audioItem.getTrackType().isLiveStream() )) {
    					if ( audioCacheService != null ) {
    						audioCacheService.download(audioItem.getUri(), false, true);
    					} else {
    						// When the cache service is not bound, the request is sent as an
    						// intent, so it still runs.
    						Intent download = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
    							getApplicationContext(), AudioCacheService.class);
    						download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
    						download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
    						startService(download);							    					
    					}
    				}    					
    			}
    			break;

    		case 12: // download
    			// Download the item if it has not already been downloaded.
    			if ( playlist != null ) {
    				AudioItem audioItem = playlist.getItem(position);
    				if ( (audioItem != null) && audioItem.isDownloadable() && (! audioItem.getTrackType().isLiveStream() )) {
    					if ( audioCacheService != null ) {
    						audioCacheService.download(audioItem.getUri(), false, false);
    					} else {
    						Intent download = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
    							getApplicationContext(), AudioCacheService.class);
    						download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
    						download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
    						startService(download);							    					
    					}
    				}    					
    			}
    			break;

    		case 13: // cancel download
    			// Cancelling needs a bound cache service; there is no intent fallback.
    			if ( (playlist != null) && (audioCacheService != null) ) {
    				AudioItem audioItem = playlist.getItem(position);
    				if ( audioItem != null ) {
    					audioCacheService.cancelDownload(audioItem.getUri());
    				}    					
    			}
    			break;

    		case 14: // stream
    			playTrack(position);
    			break;
    			
    		case 15: // play
    			playTrack(position);
    			break;
    			
    		case 16: // pause
    			// Pause and stop only act when the row is the current track of the playlist the
    			// service is playing.
    			if ( (audioService != null) && (playlist != null)
    					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
    				audioService.reset();
    				audioService.setAutoStart(true);					
    				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );	
    			}
    			break;

    		case 17: // stop
    			if ( (audioService != null) && (playlist != null)
    					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
    				audioService.reset();
    				audioService.setAutoStart(true);
    				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );	
    			}
    			break;

    		case 18: // rewind
    			if ( (audioService != null) && (playlist != null) ) {
    				boolean seekToStart = false;
    				// On the playing track, the service seeks to 0 and the saved position is
    				// cleared. On any other track, only the saved position is cleared, and that
    				// needs the cache service.
    				if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
    					audioService.reset();
    					audioService.setAutoStart(true);
    					audioService.seekTo(0);
    					if ( audioCacheService != null ) {
    						audioCacheService.setProgress(playlist.getItemUri(position), 0);
    					}
    					seekToStart = true;
    				} else if ( audioCacheService != null ) {
    					audioCacheService.setProgress(playlist.getItemUri(position), 0);
    					seekToStart = true;
    				}
    				// Rows are redrawn only when a position actually changed.
    				if ( seekToStart ) {
    					// Update the displays.
    					BaseAdapter adapter = (BaseAdapter)getListAdapter();
    					if ( adapter != null ) {
    						adapter.notifyDataSetChanged();
    					}    				
    				}
    			}
    			break;

    		case 19: // delete from cache
    			if ( playlist != null ) {
    				AudioItem audioItem = playlist.getItem(position);
    				if ( audioItem != null ) {
        				if ( audioCacheService != null ) {
        					audioCacheService.deleteItem(audioItem.getUri());
        				} else {
        					Intent delete = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
        						getApplicationContext(), AudioCacheService.class);
        					delete.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
        					startService(delete);        					
        				}
    				}
    			}
    			break;
    		default:
    			return super.onContextItemSelected(item);
    		}
    		// Every listed group counts as handled, even when its checks skipped the action.
    		handled = true;
    	} else {
    		handled = super.onContextItemSelected(item);
    	}
    	
    	return handled;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

		// Get the theme if it is not yet known.
		if ( theme == -1 ) {
			theme = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {			
			UiHelper.setupActionBar(actionBar, false,
					themeHelper.getIconId(this, "list"));
			UiHelper.applyTheme(this, actionBar, theme);
		}
		
		ListView listView = getListView();

		// The context menu is a long-press menu.
		registerForContextMenu(listView);
		
        // Add the background image and the frosting color.
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if ( backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), 
                                  R.drawable.podcast12516_background_image);
        }
        
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if ( backgroundFrosting != null ) {
            // ARGB color: alpha 0x7F (127 of 255, about half opacity) over gray 0x333333.
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }
        
		// Restore the track info state and the state of the refresh action item.
		boolean restoringTrackInfo;
		// The keys read here must match those written in onSaveInstanceState, including
		// "LastBad7Html".
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
    		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		// A pending fetch, or a track info dialog that was open, counts as restoring, which
    		// changes the maximum file age below.
    		restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
    		
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
    		if ( statusText != null ) {
    			setStatusText(statusText);
    		}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		pendingTrackSync = false;
		
		// While the playlist manager is busy, no new load is started; its broadcast will deliver
		// the playlist.
		if (! Podcast12516_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12516_track_types, R.array.Podcast12516_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Load the saved playlist file, expiring after 1 day unless
				// restoring track info.
				loadPlaylist( (showingTrackInfo || restoringTrackInfo) ? 0 : 1000L * 60 * 60 * 24 );
			} else {
				// A playlist that cannot be expanded is built straight from the resource arrays
				// and shown at once, without the playlist manager.
				playlist = new PlaylistBuilder(this)
					.setName("Podcast12516/podcast_playlist_477679_495624_12516")
					.setTrackResources(this, R.array.Podcast12516_track_files, 
						R.array.Podcast12516_track_titles, 
						R.array.Podcast12516_track_descriptions, 
						R.array.Podcast12516_track_types)
						.setAdvanceMode(AdvanceMode.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setEpisodeClass("com.lanrera.murottal30juz.Podcast12516_Episode")
						.build();
				updateListAdapter(listView);
			}
		} else {
			// The playlist manager is already busy, so fix the refresh action item if necessary.
			if ( savedInstanceState == null ) {
				// On a fresh start the refresh flags are recomputed here; after recreation they
				// come from the saved state instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12516_track_types, R.array.Podcast12516_track_files);				
			}			
			if ( Podcast12516_PlaylistManager.isExpanding(this) ) {				
				showRefreshProgress();
			}
		}

		// Set the volume control stream type to the only stream the app uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
		ActivityHooks.attachToLayout(this, layout);
		
		ThemeHelper.apply(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = aInfo.position;
		// trackOffset is added here only for the playlist lookup. The menu items below keep the
		// raw position, and onContextItemSelected adds the offset again.
		final int offsetPosition = trackOffset + position;

		if ( (playlist != null) && playlist.isValidIndex(offsetPosition) ) {
			// Add the name of the item to the menu.
			AudioItem item = playlist.getItem(offsetPosition);
			if ( item != null ) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a bound cache service, only the header and the share item are offered.
			if ( audioCacheService != null ) {
				// This branch is for remote cacheable items not in the cache. The else branch
				// covers local, non-cacheable or already cached items.
				if ( (item != null) && (item.isDownloadable()) && (! item.isLocalFile() ) && (!audioCacheService.hasFile( item.getUri())) ) {
					if ( cacheMenuEnabled ) {
						String uri = item.getUri();
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService.getStatus(uri);
							// Download is offered only when the item is not queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// item is streaming.
							canDownload = (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING)
									&& (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
						}

						if (canDownload) {
							if (audioCacheService.getStatus(item.getUri() ) != CacheStatus.STREAMING ) {
								menu.add(11, aInfo.position, 0, 
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, aInfo.position, 0,
									R.string.audio_context_menu_download);						
						}
					}

					String itemUri = item.getUri();
					if ( (audioCacheService != null) && (audioCacheService.getStatus(itemUri) == CacheStatus.DOWNLOADING) ) {
						menu.add(13, aInfo.position, 0, 
							R.string.audio_context_menu_cancel_download);		    					
					}

					String streamUri = item.getUri();
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(streamUri); 		    				
						// Stream is offered only when the item is not streaming, downloading,
						// downloaded or playing.
						canStream = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING)
								&& (status !=  CacheStatus.DOWNLOADED) && (status !=  CacheStatus.PLAYING);
					}

					if (canStream) {
						menu.add(14, aInfo.position, 0, 
								R.string.audio_context_menu_stream);		    					
					}

					boolean isCurrentPlaylist = ( (audioService != null) && (playlist.isSamePlaylist( audioService.getPlaylist() )) )
					&& playlist.isCurrentIndex(offsetPosition);

					if ( isCurrentPlaylist && audioService.isPlaying() ) {
						menu.add(16, aInfo.position, 0, R.string.audio_context_menu_pause);                                     	                                    
					}

					if ( isCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused()) ) {
						menu.add(17, aInfo.position, 0, R.string.audio_context_menu_stop);                                     	                                    
						// Rewind is offered on the current track once playback has moved past 0,
						// and on other tracks when a saved position above 0 exists.
						if ( (audioService != null) && (audioService.getPosition() > 0) ) {
							menu.add(18, aInfo.position, 0, R.string.audio_context_menu_rewind);                                     	                                    
						}
					} else if ( audioCacheService.getProgress(item.getUri()) > 0 ) {
						menu.add(18, aInfo.position, 0, R.string.audio_context_menu_rewind);                                     	                                    
					}
				} else {				
					boolean isCurrentPlaylist = ( (audioService != null) && (playlist.isSamePlaylist( audioService.getPlaylist() )) )
					&& playlist.isCurrentIndex(offsetPosition);
					
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this row is the current track and is already playing.
					if ( (! isCurrentPlaylist) || (playerState != PlayerState.Playing) ) {
						menu.add(15, aInfo.position, 0, R.string.audio_context_menu_play);					                                	                                   
					}

					if ( isCurrentPlaylist ) {
						if ( (playerState == PlayerState.Playing) || (playerState == PlayerState.Preparing) ) {
							menu.add(16, aInfo.position, 0, R.string.audio_context_menu_pause);                                     	                                    
						}
						if (! (playerState == PlayerState.Stopped) ) {
							menu.add(17, aInfo.position, 0, R.string.audio_context_menu_stop);                                     	                                    
						}
						if ( (audioService != null) && (audioService.getPosition() > 0) ) {
							menu.add(18, aInfo.position, 0, R.string.audio_context_menu_rewind);                                     	                                    
						}
					} else if ( audioCacheService.getProgress(item.getUri()) > 0 ) {
						menu.add(18, aInfo.position, 0, R.string.audio_context_menu_rewind);                                     	                                    
					}
					
					if ( (item != null) && audioCacheService.hasFile(item.getUri() ) ) {
						menu.add(19, aInfo.position, 0, R.string.audio_context_menu_delete);		    				
					}	    				 
				}
			}
			
			if ( shareEnabled ) {
				menu.add(4, aInfo.position, 0, R.string.audio_context_menu_share);
			}    					
			// Track info, which onContextItemSelected handles as group 6.
			menu.add(6, aInfo.position, 0, R.string.track_info_dialog_title);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 3:
			// Dialog 3 is the wait dialog. onPrepareDialog starts the metadata fetch whenever it
			// is shown.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));	
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new InfoDialogOkListener(this))
			.setOnCancelListener(new InfoDialogCancelListener(this))
			.create();
			break;
		case 0:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When the share provider is off, the share item is removed and sharing is reached through
		// the context menu.
		if ( shareProviderEnabled ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if ( actionProvider != null ) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent( createShareIntent() );
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		UiHelper.addCommonMenuItems(inflater, menu, true);
		
		if ( needRefreshAction ) {
			// Keep the refresh item so its progress icon can be shown while refreshing.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Applies a progress request made before this menu existed.
			if ( refreshInProgress ) {
				showRefreshProgress();				
			}			
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);			
		}

		return super.onCreateOptionsMenu(menu);
	}		
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();
		AudioService temporaryClosingService = audioService;
		// The info task is cancelled so that its callback does not act on a destroyed activity.
		if ( infoTask != null ) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		if ( backgroundImage != null ) {
			// Dropping the drawables lets the background image be freed together with this
			// activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int correctedPosition = position + trackOffset;
		// Negative corrected positions open nothing.
		if (correctedPosition >= 0) {
			final Intent intent = new Intent(this, com.lanrera.murottal30juz.Podcast12516_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Tell the activity which track to show.
			intent.putExtra( "TRACK_INDEX", correctedPosition);

			// The episode activity reads the playlist from the manager's static current playlist,
			// so it must be set before launch.
			Podcast12516_PlaylistManager.setCurrentPlaylist(playlist);
	   		ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Process the menu item according to the menu item ID.
		final int id = item.getItemId();
		if ( id == R.id.stop ) {
			if ( audioService != null ) {
				startService( new Intent( audioService.getStopAction(), null,
						this, audioService.getClass() ) );	
			}
			handled = true;			
		} else if ( id == R.id.preferences) {
			// Start the preferences activity.
			Intent preferences = new Intent(this, PodcastPreferences.class);
			startActivity(preferences);
			handled = true;
		} else if ( id == R.id.refresh ) {
			// The scroll position is saved first, so updateListAdapter can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
		} else if ( id == R.id.share ) {
			Intent share = createShareIntent();
			startActivity(share);			
			handled = true;
		} else if ( id == R.id.shuffle_mode_on ) {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
		} else if ( id == R.id.shuffle_mode_off ) {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		} else if ( id == R.id.repeat_mode_off ) {
			// Without a playlist these items are not handled here and fall through to UiHelper and
			// the superclass.
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if ( id == R.id.repeat_mode_single ) {
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if ( id == R.id.repeat_mode_all ) {
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if ( id == R.id.goto_current_track ) {
			if ( (playlist == null) || (audioService == null) ) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Same condition that onPrepareOptionsMenu uses to show this item.
				if ( isCurrentPlaylist && (currentTrack != -1) ) {
					// Open the episode activity and show the current track.
					Intent intent = new Intent(this, com.lanrera.murottal30juz.Podcast12516_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra( "TRACK_INDEX", currentTrack);
					Podcast12516_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			handled = true;				
		}
		
		return handled || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();

		// Saved on every pause, so the position survives even when no instance state is saved.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section is shown only when its text is non-empty; otherwise its heading, rule and
		// text are all hidden.
		if ( id == 2 ) {
			if ( showingTrackInfo && (trackInfoView != null) ) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if ( titleTextView != null ) {
					if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
					if ( artistHeading != null ) artistHeading.setVisibility(View.VISIBLE);
					if ( artistRule != null ) artistRule.setVisibility(View.VISIBLE);
					if ( artistTextView != null ) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( artistHeading != null ) artistHeading.setVisibility(View.GONE);
					if ( artistRule != null ) artistRule.setVisibility(View.GONE);
					if ( artistTextView != null ) artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
					if ( albumHeading != null ) albumHeading.setVisibility(View.VISIBLE);
					if ( albumRule != null ) albumRule.setVisibility(View.VISIBLE);
					if ( albumTextView != null ) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( albumHeading != null ) albumHeading.setVisibility(View.GONE);
					if ( albumRule != null ) albumRule.setVisibility(View.GONE);
					if ( albumTextView != null ) albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
					if ( yearHeading != null ) yearHeading.setVisibility(View.VISIBLE);
					if ( yearRule != null ) yearRule.setVisibility(View.VISIBLE);
					if ( yearTextView != null ) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( yearHeading != null ) yearHeading.setVisibility(View.GONE);
					if ( yearRule != null ) yearRule.setVisibility(View.GONE);
					if ( yearTextView != null ) yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
					if ( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.VISIBLE);
					if ( shoutcastRule != null ) shoutcastRule.setVisibility(View.VISIBLE);
					if ( shoutcastTextView != null ) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.GONE);
					if ( shoutcastRule != null ) shoutcastRule.setVisibility(View.GONE);
					if ( shoutcastTextView != null ) shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
					if ( descriptionHeading != null ) descriptionHeading.setVisibility(View.VISIBLE);
					if ( descriptionRule != null ) descriptionRule.setVisibility(View.VISIBLE);
					if ( descriptionTextView != null ) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the dialog is laid out.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							scrollView.post(new ScrollToTopRunnable(this, scrollView));
						}
					}
				} else {
					if ( descriptionHeading != null ) descriptionHeading.setVisibility(View.GONE);
					if ( descriptionRule != null ) descriptionRule.setVisibility(View.GONE);
					if ( descriptionTextView != null ) descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if ( item != null ) {
				if ( item.getTrackType().isLiveStream() ) {
					// Fetch the stream's metadata unless it was the last one fetched.
					if ( differsFromLastHtml( item.getUri() ) ) {
						trackInfoItem = item;
						InfoCallback task = new InfoCallback(this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(task);
						infoTask = fetchTask;
						fetchTask.execute(new String[]{item.getUri()});	    					
					} else {
						applyStreamInfo(item, StreamMetadata.empty());
					}    					
				} else {
					trackInfoItem = item;
					TrackFetchCallback task = new TrackFetchCallback(this, item);

					// If the item is in local assets, read locally.
					if ( item.isLocalFile() ) {
						AssetInfoTask assetTask = new AssetInfoTask(task);
						infoTask = assetTask;
						try {
					        String trackFileName = item.getUri();
					        // Obey the playlist's folder setting, if any.
					        String folder = playlist.getFolder();
					        // Example: folder "audio" and file "001.mp3" open "audio/001.mp3". A
					        // null or empty folder leaves the name unchanged.
					        if ( (folder != null) && (! "".equals(folder)) ) {
					        	trackFileName = folder+ "/" + trackFileName;
					        }
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
						} catch (IOException e) {
							e.printStackTrace();
							// On a read failure the pending state is cleared first, so a later
							// save does not record a fetch that will never finish.
							infoTask = null;
							trackInfoItem = null;
				   			if ( handler != null ) {
				   				handler.post(new IoErrorRunnable(this, item));
				   			}      			
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(task);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.getUri()});
					}
				}
			} else {
	   			// With no item to describe, a runnable is posted instead of starting a fetch.
	   			if ( handler != null ) {
	   				handler.post(new NoTrackRunnable(this));
	   			}      			
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		
		// Hide the "goto current track" item if the current track is not in this playlist.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if ( gotoItem != null ) {
			if ( (playlist == null) || (audioService == null) ) {
				gotoItem.setVisible(false);
			} else {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoItem.setVisible(isCurrentPlaylist && (currentTrack != -1));
			}
		}
		
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded on restart; a playlist built from resources is
		// kept as is.
		if ( playlistExpandable ) {
			ActivityHooks.onActivityRestart();

			PlaylistStatus status = Podcast12516_PlaylistManager.readStatus(this);
			// EXPANDED expands again; SAVED reloads the file with a one-day limit, 86,400,000 ms,
			// which fits in an int.
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				// Expire the saved playlist file after 1 day.
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
        // Kept until onResume, which runs after this method, applies it and clears it.
        listState = savedInstanceState.getParcelable("listState");
	}

	private Parcelable listState;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore the saved list scroll position.
		if ( listState != null ) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityHooks.onActivityResumed(this);		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
        // Save the state of the list view scroll.
		listState = getListView().onSaveInstanceState();
        // Stored both in the bundle and in the field; the field is overwritten from the bundle on
        // restore.
        outState.putParcelable("listState", listState);

		// Save the state of the track info dialog if it is shown or if the wait
		// dialog is getting new metadata for it.
		if ( trackInfoItem != null ) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if ( showingTrackInfo && (trackInfoView != null) ) {	
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);    			
			}    		
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the state of the refresh icon.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);		
		
		UiHelper.updateActionBar( getSupportActionBar(), theme);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		// Binding happens on every start because onStop unbinds.
		bindAudioService();
		
		// Every bind, and every receiver registration below, is undone in onStop. The null checks
		// keep a receiver from being registered twice.
		if ( (! audioCacheBound) && (! audioCacheBinding) ) {
			audioCacheBinding = true;
			// Bind to the audio cache service.
			bindService( new Intent( "com.lanrera.murottal30juz.AudioCache.action.START",
					null, this, AudioCacheService.class ), 
					cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}
		
		// Receive broadcasts from the audio cache service.
		if ( audioCacheReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE" );
			intentFilter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE" );
			intentFilter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.DELETED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.LOADED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheReceiver = new Podcast12516$AudioCacheServiceReceiver(this);
			if ( audioCacheReceiver != null ) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}					
		}
		
		// Receive broadcasts from the audio service.
		if ( audioServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.lanrera.murottal30juz.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new Podcast12516$AudioServiceReceiver(this);
			if ( audioServiceReceiver != null ) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}			
		}
		
		if ( ringtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.lanrera.murottal30juz.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new Podcast12516$SetRingtoneReceiver(this);
			if ( ringtoneReceiver != null ) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}			
		}
		
		if ( playlistReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.lanrera.murottal30juz.Podcast12516.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new Podcast12516$PlaylistManagerReceiver(this);
			if ( playlistReceiver != null ) {
				registerReceiver(playlistReceiver, intentFilter);
			}			
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so two writes to the
		// playlist file do not overlap.
		if ( playlistExpandable && (! Podcast12516_PlaylistManager.isSavingOrExpanding(this)) ) {
			savePlaylist();
		}

		if ( cacheLoader != null ) {
			cacheLoader.cancel(true);
			cacheLoader = null;
		}
		// Flags are cleared only after unbinding, so the next onStart binds again.
		if ( serviceBound || serviceBinding ) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Detach the listener from the playlist adapter so it holds no
		// reference to this activity.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if ( adapter != null ) {
			adapter.setPlaylistListener(null);
		}

		if ( audioCacheBound || audioCacheBinding ) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		
		if ( audioCacheReceiver != null ) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if ( audioServiceReceiver != null ) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		seekBar = null;
		
		// Set the refresh state back to "stopped".
		hideRefreshProgress();

		ActivityHooks.onActivityStopped(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService temporaryService = audioService;
	}	

	private Podcast12516$AudioServiceReceiver audioServiceReceiver;

	private Podcast12516$AudioCacheServiceReceiver audioCacheReceiver;

	private Podcast12516$SetRingtoneReceiver ringtoneReceiver;

	private Podcast12516$PlaylistManagerReceiver playlistReceiver;

	private String statusText;

	// True if the download items are offered in the context menu.
	private static boolean cacheMenuEnabled = true;

	private static ThemeHelper themeHelper = new ThemeHelper();

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12516 activity;

		AudioServiceConnection(Podcast12516 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			activity.serviceBound = true;
			activity.serviceBinding = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioService = null;
			activity.serviceBound = false;
			activity.serviceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		private final Podcast12516 activity;

		CacheServiceConnection(Podcast12516 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = ((ServiceBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if ( adapter != null ) {
				adapter.setPlaylistListener(activity.audioCacheService);
			}
			activity.audioCacheService.queueLoad("Podcast12516_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
			activity.audioCacheBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's refresh runnable. */
	static final class MetadataListener implements Runnable {
		private final Podcast12516 activity;

		MetadataListener(Podcast12516 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.refreshRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class RefreshRunnable implements Runnable {
		private final Podcast12516 activity;

		RefreshRunnable(Podcast12516 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track-info lookup that was
	 * pending when the screen was recreated, by showing the wait dialog that starts it.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12516 activity;

		CacheLoadTask(Podcast12516 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.cacheLoader = null;
			if ( activity.trackInfoItem != null && activity.infoTask == null && !activity.showingTrackInfo ) {
				activity.showDialog(3);
			}
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the wait dialog and shows the track-info dialog.
	 */
	static final class TrackSelectRunnable implements Runnable {
		private final Podcast12516 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		TrackSelectRunnable(Podcast12516 activity, AudioItem item, StreamMetadata metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.setTrackInfo(item, metadata);
			activity.removeDialog(3);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastTrackInfoHtml, so it is not fetched again, and its info shows without the server's
	 * numbers.
	 */
	static final class InfoCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12516 activity;
		private final AudioItem item;

		InfoCallback(Podcast12516 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			activity.applyStreamInfo(item, metadata);
		}

		@Override
		public void onMetadataFailed() {
			activity.lastTrackInfoHtml = item.getUri();
			activity.applyStreamInfo(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags: the info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class TrackFetchCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12516 activity;
		private final AudioItem item;

		TrackFetchCallback(Podcast12516 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			if ( tags.title == null || tags.title.length() == 0 ) {
				tags.title = item.getTitle();
			}
			if ( tags.description == null || tags.description.length() == 0 ) {
				tags.description = item.getDescription();
			}
			activity.applyStreamInfo(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			activity.infoTask = null;
			activity.trackInfoItem = null;
			activity.handler.post(new IoErrorRunnable(activity, item));
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class IoErrorRunnable implements Runnable {
		private final Podcast12516 activity;
		private final AudioItem item;

		IoErrorRunnable(Podcast12516 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			new TrackSelectRunnable(activity, item, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the wait dialog and says so. */
	static final class NoTrackRunnable implements Runnable {
		private final Podcast12516 activity;

		NoTrackRunnable(Podcast12516 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToTopRunnable implements Runnable {
		private final Podcast12516 activity;
		private final ScrollView scrollView;

		ScrollToTopRunnable(Podcast12516 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
			activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's info
	 * gets a dialog made and filled afresh.
	 */
	static final class InfoDialogOkListener implements DialogInterface.OnClickListener {
		private final Podcast12516 activity;

		InfoDialogOkListener(Podcast12516 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
			activity.removeDialog(2);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12516 activity;

		InfoDialogCancelListener(Podcast12516 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
			activity.removeDialog(2);
		}
	}

	/** The wait dialog was cancelled: the pending metadata lookup is dropped. */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12516 activity;

		ProgressCancelListener(Podcast12516 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if ( activity.infoTask != null ) {
				activity.infoTask.cancel(true);
			}
			activity.infoTask = null;
			activity.trackInfoItem = null;
		}
	}
}
