/*
 * Shows one podcast playlist as a list and drives its playback, caching and track information.
 * onStart binds the audio service and the audio cache service and registers four broadcast
 * receivers, and onStop undoes all of it. The receivers and the service connections write straight
 * into this activity's package-level fields, so those fields are shared state. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by the
 * playlist manager service, which answers by broadcast. A track-info lookup runs from a progress
 * dialog whose preparation starts a background task; its listener posts the info dialog back to
 * the UI thread.
 */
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

public class Podcast12520 extends SherlockListActivity implements
		View.OnClickListener {

	/**
	 * setRepeatMode stores the repeat mode's enum name under this key, in the preferences file
	 * that the repeat button reads back. The button treats a missing value as OFF.
	 */
	private static final String PERSISTENT_REPEAT_MODE = "REPEAT_MODE";

	// context menu groups
	private static final int CONTEXT_SET_AS_RINGTONE = 1;
	/**
	 * Each context-menu entry is added with one of these as its group id and the row's list
	 * position as its item id. onContextItemSelected switches on the group and adds listOffset to
	 * the item id to get the playlist index.
	 */
	private static final int CONTEXT_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_SET_AS_ALARM = 3;
	private static final int CONTEXT_SHARE_TRACK = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_FETCH_TRACK = 11;
	private static final int CONTEXT_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM_NOW = 14;
	private static final int CONTEXT_PLAY_NOW = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE_TRACK = 19;

	/**
	 * PlaylistServiceConnection sets this once the bind completes, and it is cleared when the
	 * service disconnects or the activity is destroyed. Callers check it for null, either directly
	 * or through isPlayingFromPlaylist.
	 */
	AudioService audioService;
	/**
	 * CacheServiceConnection sets this while bound. Before the bind completes it is null, and
	 * download and delete requests then go out as intents instead.
	 */
	AudioCacheService audioCacheService;
	/**
	 * The playlist shown in the list. onCreate or the playlist receiver replaces it, and it is
	 * published to the manager's static slot before saving or opening an episode.
	 */
	Playlist playlist;
	AudioCacheMap audioCache;
	/**
	 * The task started when this screen's cache file has loaded. It clears itself in
	 * onPostExecute, and onStop and the cache receiver cancel it.
	 */
	CacheLoadTask cacheLoadTask;
	
	private boolean retainingConfiguration;
	boolean loadingFlag = false;

	/**
	 * Bound means the connection has reported the service; binding means bindService was called
	 * and no report has come yet. Both are checked so a second bind is not requested while one is
	 * pending, and onStop unbinds when either is set.
	 */
	boolean serviceBound = false;
	
	/**
	 * The same bound and binding pair for the audio cache service, set by onStart and by
	 * CacheServiceConnection.
	 */
	private boolean audioCacheBinding;

	private boolean serviceBinding = false;
	boolean audioCacheBound;

	TextView timeCurrentView;
	
	/**
	 * True while the track-info dialog is up. onPrepareDialog fills the dialog only when this is
	 * set, and the value survives recreation through the instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info text, saved across recreation. ScrollToTopRunnable applies it once
	 * and then resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	/**
	 * The track whose info is being looked up. It is non-null only while a lookup is pending, so a
	 * value restored in onCreate makes CacheLoadTask reopen the progress dialog, which restarts
	 * the lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * URI of the last stream whose metadata fetch failed. differsFromLastHtml compares against it
	 * so that stream is not fetched again, and volatile makes a write from any thread visible to
	 * the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * Content view of the track-info dialog. onCreateDialog inflates it, and onPrepareDialog and
	 * onSaveInstanceState read it.
	 */
	private View trackInfoView; 
	
	static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
	/**
	 * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps its refresh item; onCreate sets it from
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources describe a playlist that the manager expands. It decides
	 * between loading and building in onCreate, and it gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The context menu and its handlers read these flags. Share is offered while shareEnabled is
	 * set, and the three set-as cases act only when their own flag is set.
	 */
	private boolean notificationEnabled=false;
	private boolean alarmEnabled=false;
	private boolean shareEnabled=true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action and gives it buildShareIntent;
	 * when false the item is removed.
	 */
	private boolean showShareItem=false;
	
	/**
	 * The refresh menu item, or null before the menu is built and after the item is removed.
	 * showRefreshProgress and hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshItem;
	
	boolean pendingSelectionRestore;
	
	private int lastRotation=-1;
	private boolean ringtoneEnabled=false;
	SeekBar seekBar;
	/**
	 * List scroll state restored from the bundle. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	
	/**
	 * The text last passed to setTrackTitle, kept so onCreate can put it back after recreation.
	 */
	private String statusText;
	/**
	 * -1 means the theme id has not been read yet. onCreate fills it from UiHelper, and it names
	 * the theme in share texts.
	 */
	int themeId=-1;
	/**
	 * A single Toast for mode messages, created on first use; after that only its text changes.
	 */
	private Toast toast=null;
	private ImageView backgroundImage;
	/**
	 * This field is static, so every instance shares it. When it is false, the context menu leaves
	 * out the download entries.
	 */
	private static boolean showDownloadOption=true;
	private static ThemeHelper actionBarHelper = new ThemeHelper();
	
	
	/**
	 * Builds "Title (Artist, Album, Date) FileName", leaving out absent parts, then wraps it
	 * in the listening_to string. For example, title "A", artist "3", album "B", no year and file
	 * "a.mp3" give "A (3, B) a.mp3". With no title, only the file name is used. A null item yields
	 * "" before wrapping.
	 */
	private String buildTrackTitle(AudioItem aItem) {
		String title = null;
		if (aItem!=null) {
  			boolean haveArtist=false;
  			boolean haveAlbum=false;
  			boolean haveYear=false;
  			String year=null;
  			String artist=null;
  			String album=null;
  			title = aItem.getTitle();  			
  			if (title!=null && title.length()>0) {
  				// build a title of the form 
  				// Title (Artist, Album, Date) FileName
  				// leaving out the parts that are missing
  				artist = aItem.getArtist();
  				if (artist!=null && artist.length()>0)
  					haveArtist = true;
  				album = aItem.getAlbum();
  				if (album!=null && album.length()>0)
  					haveAlbum=true;
  				year = aItem.getYear();
  				// The year fills the haveYear flag, which decides whether a formatted date is
  				// appended below.
  				if (year!=null && year.length()>0)
  					haveYear=true;
  				// The bracket is added only when at least one of artist, album or year is present;
  				// a title with none of them goes straight to the URI.
  				if (haveArtist || haveAlbum || haveYear) {
  					// start with bracket
  					title=title + " (";
  					if (haveArtist) {
  						title=title + artist ;
  						if (haveAlbum) {
  							title=title + ", " + album;
  						}
  						if (haveYear) {
  							// The year string is parsed by DateParser and shown as an abbreviated
  							// date in the device's format, not as the raw string.
  							title=title + ", " + 
  	  						DateUtils.formatDateTime(this, 
  							DateParser.parse(
  									year).getTime(), 
  							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
  						}
  					}
  					else
  					if (haveAlbum) {
  						title=title + album;
  						if (haveYear) {
  							title=title + ", " + 
  						DateUtils.formatDateTime(this, 
  							DateParser.parse(
  									year).getTime(), 
  							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
  						}
  					}
  					else {
  						// Only a year is present here, so the date opens the bracket with no comma
  						// before it.
  						title=title +
  						DateUtils.formatDateTime(this, 
  						DateParser.parse(
  								year).getTime(), 
  						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
  					}  					
  					// end with bracket
  					title = title + ")";
  				}
  				// title is non-empty at this point, so a space always separates it from the URI.
  				title = (title.length()>0 ? title + " " : title) + aItem.getUri();
  			}
  			else {
  				// With no title the URI stands alone. With neither, the result stays empty, so no
  				// listening_to wrapping happens.
  				String uri=aItem.getUri();
  				if (uri!=null && uri.length()>0)
  					title =  aItem.getUri();
  				else
  					title="";
  			}
  		} 
		else
			title = "";
		// A non-empty title is wrapped in the listening_to format string.
		if (title.length()>0)
			title = getString(R.string.listening_to,title);
		return title;
		}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * yields an item, that the item is not a live stream and, for a ringtone, that the device
	 * reports a phone radio. Each failed check toasts its own message. Only when all of them pass
	 * is SetRingtoneService started with the item, the playlist's folder and the type.
	 * aRingtoneType must be one of the three RingtoneManager types, because ringtoneTypeName
	 * throws for any other value while building two of the messages.
	 */
	private void setAsRingtone(int aTrackIndex, int aRingtoneType) {
		boolean externalStorage = 
		   Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!externalStorage) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(aRingtoneType)),Toast.LENGTH_LONG).show();				
		} else {
			if (playlist!=null) {
				AudioItem item = null;
				if (playlist.isValidIndex(aTrackIndex)) 
					item = playlist.getItem(aTrackIndex);
				if (item!=null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(aRingtoneType)),Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager tm = (TelephonyManager) 
								getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; only an explicit
						// PHONE_TYPE_NONE marks the device as having no phone.
						boolean phone = !(tm!=null&&tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE);
						// Without a phone only the ringtone type is refused; notification and
						// alarm sounds still go ahead.
						if (!phone && aRingtoneType==RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}		
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing aMaxAge as its
	 * maximum age in milliseconds. onCreate passes 0 when track info must survive. The playlist
	 * receiver's LOADED and NOT_LOADED branches handle the outcome, and NOT_LOADED expands the
	 * playlist instead.
	 */
	private void loadPlaylist(long aMaxAge) {
        // attempt to load a previously saved playlist
        Intent playlistIntent = new Intent("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.action.LOAD",null, 
        		this, Podcast12520_PlaylistManager.class);
        playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", 
        			"Podcast12520_playlist.json");    
        playlistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        		aMaxAge);
        startService(playlistIntent);
	}

	/**
	 * Installs a PlaylistAdapter on first use and afterwards only swaps its playlist, re-attaching
	 * the cache service when it is bound. An adapter built before the cache is bound gets its
	 * listener later from CacheServiceConnection. The method then scrolls back to the row and
	 * offset that savePlaybackState stored, and it does nothing when list is null.
	 */
	void updateListAdapter(ListView list) {
        if (list!=null) {
        	if (getListAdapter()==null) {
        		// install a new adapter
        		setListAdapter(new PlaylistAdapter(this, playlist, 
        				audioCacheService, R.layout.podcast_list_row_podcast12520));
        	}
        	else {
        		// update the adapter's playlist
        		PlaylistAdapter adapter =(PlaylistAdapter)getListAdapter();
        		if (adapter!=null) {
        			adapter.setPlaylist(playlist);
        			if (audioCacheService!=null)
        				adapter.setPlaylistListener(audioCacheService);
        		}
        	}
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	if (prefs!=null) {
	            // Defaults of 0 put the first row flush with the top, as on a first run.
	            int index = prefs.getInt("listIndex", 0);
	            int top = prefs.getInt("listTop", 0);
	            // select the previous item
	            getListView().setSelectionFromTop(index, top);
        	}
            // The flag stays set when the playlist or the service is missing, so a later call
            // retries. Once both exist the flag is cleared, whether or not track 0 is played.
            if (pendingSelectionRestore) {
            	if (playlist!=null && audioService!=null) {
            		boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            		// Track 0 is played when the service is still loading, or when it is paused on
            		// some other playlist.
            		if (audioService.isLoading() ||
            				(
            				audioService.isPaused() && !fromPlaylist
            				)
            			) {
	            			playTrack(0);
            		}
            		pendingSelectionRestore=false;
            	}
            }
        }
	}

	
	/**
	 * Re-runs updateListAdapter, which redraws the rows and restores the saved scroll position;
	 * ItemClickListener calls it.
	 */
	Runnable refreshRunnable = new Runnable() {

		public void run() {
			updateListAdapter(getListView());
		}
		
	};	
	
	private ProgressTimer itemClickHandler = 
	   new ProgressTimer(new ItemClickListener(this));

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * These connections are passed to bindService and unbindService, and they fill audioService
	 * and audioCacheService.
	 */
	private ServiceConnection audioServiceConnection = new PlaylistServiceConnection(this);

	private ServiceConnection audioCacheConnection = new CacheServiceConnection(this);

	private Podcast12520$SetRingtoneReceiver setRingtoneReceiver;
	
	private Podcast12520$PlaylistManagerReceiver playlistReceiver;

	private Podcast12520$AudioCacheServiceReceiver audioCacheReceiver;

	private TextView trackTitleView;	
		
	private PlayMode sourceType = PlayMode.STREAM;
	private Podcast12520$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Ends a lookup. metadataTask and trackInfoItem are cleared first so that CacheLoadTask does
	 * not restart a finished lookup after recreation. The dialog switch is then posted to the UI
	 * thread as a MetadataPoster.
	 */
	void loadTrackMetadata(AudioItem item, StreamMetadata md) {
		metadataTask = null;
		trackInfoItem = null;
		if (uiHandler!=null) {
			uiHandler.post(new MetadataPoster(this, item, md));
		}
	}

	/**
	 * StreamMetadata.empty() is compared by reference, not by content. A nonzero status reads as
	 * online. Artist, album and year come from item; the dialog hides empty rows. item must
	 * not be null.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata md) {
		if (md!=null && md!=StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// With a current song, the title is followed by a blank line and the song. For
			// example, title T and song S give T, two line separators, then S.
			if (md.getCurrentSong().length()>0)
				trackInfoTitle = item.getTitle() + newline + newline + md.getCurrentSong();
			else
				trackInfoTitle = item.getTitle();
			// Five lines joined by the platform line separator: online or offline, current and
			// unique listeners, peak listeners, maximum listeners, then bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(md.getStreamStatus()!=0 ? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(md.getCurrentListeners()), Integer.valueOf(md.getUniqueListeners()))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(md.getPeakListeners()))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(md.getMaxListeners()))).append(newline)
				.append(getString(R.string.metadata_bitrate,
						Integer.valueOf(md.getBitrate()))).toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = item.getArtist();
		trackInfoAlbum = item.getAlbum();
		trackInfoYear = item.getYear();
		trackInfoDescription = item.getDescription();
	}

	/**
	 * True only with a bound cache service, a non-empty URL, and a file existing at the path the
	 * service maps the URL to. The cache status is not consulted.
	 */
	boolean hasCachedFile(String url) {
		return audioCacheService!=null && url!=null && url.length()>0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	MetadataTask metadataTask;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept in listState until onResume hands it to the list view.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Applies the mode to whichever of the service and the playlist exist, and stores its name
	 * under PERSISTENT_REPEAT_MODE, where the repeat button reads it back. aMessage is shown in
	 * the shared toast. A null or empty message, as the options menu passes, shows nothing.
	 */
	private void setRepeatMode(RepeatMode aMode, String aMessage) {
		if (audioService!=null) {
			audioService.setRepeatMode(aMode);
		}
		if (playlist!=null) {
			playlist.setRepeatMode(aMode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(PERSISTENT_REPEAT_MODE, aMode.name());
				// commit writes synchronously, so the next tap on the repeat button reads the new
				// mode.
				editor.commit();
			}
		}
		if (aMessage!=null && aMessage.length()>0) {
			if (aMessage!=null && aMessage.length()>0) {
				if (toast==null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast!=null) {
					toast.setText(aMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the audio service and resets it. When the service already holds a
	 * playlist, it first carries over the service's current track and shuffle order. The track
	 * carry-over runs only when the service's list is not the screen's current playlist but is the
	 * same playlist as newPlaylist. When it matches neither, the method returns and the service
	 * keeps its own list. Nothing happens without a bound service or a new playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService!=null && newPlaylist!=null) {
			// update the playlist for the audio service
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist!=null) {
				Playlist.reset();
				if (!oldPlaylist.isSamePlaylist(playlist)) {
					// the playlist has changed from what the audio service is using,
					// so we carry the current track over into the new one
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// the service is playing from another source
						return;
					}
					// first check if the service's current track is in the 
					// same position in the new playlist
					int serviceTrack = oldPlaylist.getCurrentIndex();
					// The stored index is trusted only when the item at that index is the
					// service's current item. Example: the service's list has current index 3, but
					// its current item sits at index 5 of newPlaylist; indexOfItem finds 5, so
					// newPlaylist's current index becomes 5. If neither the item nor its URI is
					// found, newPlaylist's current index is left as it was.
					if (serviceTrack == -1 || !AudioItem.isSame(oldPlaylist.getItem(serviceTrack), 
							audioService.getCurrentItem())) {
						// look up the current track of the service
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceTrack = newPlaylist.indexOfItem(serviceItem);
							if (serviceTrack == -1) {
								// try the file name from the service
								serviceTrack = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						}
						else
							serviceTrack = -1;
					}
					if (newPlaylist.isValidIndex(serviceTrack)) {
						// set the current track in the new playlist 
						newPlaylist.setCurrentIndex(serviceTrack);
					}
				}
				// The service's shuffle order wins over whatever order newPlaylist was given,
				// including the one the playlist receiver set just before calling.
				newPlaylist.setShuffleMode(audioService.getShuffleMode());
			}
			// Reached when the service had no playlist, or when its playlist matched the screen's
			// playlist or newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}
	
	/**
	 * Remembers the text in statusText for the saved state and shows it in the title view, which
	 * is looked up lazily. playTrack and onStop null the cached view, so the next call looks it up
	 * again.
	 */
	void setTrackTitle(String aTrackTitle) {
		statusText = aTrackTitle;
		if (trackTitleView==null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView!=null)
			trackTitleView.setText(aTrackTitle);
	}

	
	/**
	 * Maps the three RingtoneManager types to their display names for messages; any other value
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int aRingtoneType) {
		String result = null;
		switch (aRingtoneType) {
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;	
		default:
			throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
		}
		return result;
	}

	/**
	 * Builds an empty playlist with this screen's name, manual advance, the current shuffle order,
	 * repeat off and the episode class, and publishes it as the manager's current playlist. It
	 * then asks the manager service to fill the playlist from the four resource arrays and save it
	 * to the file that loadPlaylist reads. The refresh spinner shows until the playlist receiver
	 * hides it on EXPANDED or on an ERROR_EXPANDING error. If the builder gives no playlist, a
	 * toast says so and the list is redrawn with the existing playlist.
	 */
	final void expandPlaylist() {
		
		Intent expandIntent = new Intent("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Podcast12520_PlaylistManager.class);
		Playlist newPlaylist=null;
 
		PlaylistBuilder builder = new PlaylistBuilder(this)
				.setName("Podcast12520/podcast_playlist_477679_495624_12520");
		newPlaylist = builder							
					.setAdvanceMode(AdvanceMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setEpisodeClass("com.lanrera.murottal30juz.Podcast12520_Episode")
					.build();
 
	   if (newPlaylist!=null) {
	     // hand the playlist to the manager and expand it from the resources
	     Podcast12520_PlaylistManager.setCurrentPlaylist(newPlaylist);
	     expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12520_track_files);
	     expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12520_track_titles);
	     expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12520_track_descriptions);
	     expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12520_track_types);
	     expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12520_playlist.json");    
	     expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	     startService(expandIntent);
	     showRefreshProgress();
	   } else {
	     // couldn't expand the playlist
	     Toast.makeText(this, 
	               R.string.unable_to_expand_playlist, 
	               Toast.LENGTH_LONG).show();
	     updateListAdapter(getListView());
	   }		
	}


	/**
	 * The playlist's order, else the service's, else SEQUENTIAL.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		if (result==null) {
			if (playlist!=null)
				result = playlist.getShuffleMode();
			else {
				if (audioService!=null)
					result = audioService.getShuffleMode();
				else
					result=ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first visible row and its top edge for updateListAdapter, plus the playlist's
	 * player-state name and current index. Example: with row 7 first and scrolled 20 pixels above
	 * the list's top, listIndex is 7 and listTop is -20. An empty list has no child view, so
	 * listTop is 0.
	 */
	private void savePlaybackState() {
       // save current playback state
        int index = getListView().getFirstVisiblePosition();
        int top = 0;
        View topView = getListView().getChildAt(0);
        if (topView!=null)
          top = topView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs!=null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor!=null) {
	          editor.putInt("listIndex", index);
	          editor.putInt("listTop", top);
	          if (playlist!=null) {
	        	  editor.putString("playerState", 
	        			  playlist.getPlayerState().name());
	        	  editor.putInt("currentTrack", 
	        			  playlist.getCurrentIndex());
	          }
	          editor.commit();
	        }
        }
    }

	/**
	 * False when either the service or the playlist is missing, so after a true result callers use
	 * audioService without a null check.
	 */
	final boolean isPlayingFromPlaylist() {
		boolean result = false;
		if (audioService!=null && playlist!=null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * While the service is active, the text is listening_to with the now-playing name, left out
	 * when that name is empty or equals no_track, followed by a space and the current item's URI.
	 * For example, name N and URI u give listening_to(N), a space, then u. Otherwise
	 * buildTrackTitle titles the playlist's current item. Any empty result falls back to
	 * listening_to with the theme name.
	 */
	private Intent buildShareIntent() {
		String title="";
		if (audioService!=null && audioService.isActive()) {
			String nowPlaying = audioService.getCurrentName();
			if (nowPlaying!=null && nowPlaying.length()>0 && 
					!nowPlaying.equals(getString(R.string.no_track)))
				title = getString(R.string.listening_to,nowPlaying);
			AudioItem item = audioService.getCurrentItem();
			if (item!=null) {
				if (title.length()>0)
					title += " ";
				title += item.getUri();
			}
		}
		else
		if (playlist!=null && playlist.getCurrentIndex()!=-1) {
			title = buildTrackTitle(playlist.getCurrentItem());
		}
		
		if (title.length()==0) {
			title = getString(R.string.listening_to, 
					UiHelper.getThemeName(this, themeId ));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, title);
		return intent;
	}
 
	/**
	 * With no refresh item yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu to replay.
	 */
	private void showRefreshProgress() {
		if (refreshItem!=null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending=false;
		}
		else
			progressPending=true;
	}
	
	/**
	 * progressPending is cleared even with no item, so a spinner requested earlier is not replayed
	 * once the menu is built.
	 */
	final void hideRefreshProgress() {
		if (refreshItem!=null) {
			refreshItem.setActionView(null);
		}
		progressPending=false;
	}

	/**
	 * The playlist is published to the manager's static slot before the SAVE intent is sent. The
	 * file name is the same one that loadPlaylist and expandPlaylist use.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.action.SAVE",null, this, Podcast12520_PlaylistManager.class);
		saveIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12520_playlist.json");
		Podcast12520_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);		
	}
	
	/**
	 * Binds with the START intent, and BIND_AUTO_CREATE creates the service if it is not running.
	 * The binding flag blocks a second request until PlaylistServiceConnection reports the service
	 * and sets serviceBound.
	 */
	final void startAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.lanrera.murottal30juz.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * ActivityHooks is told first, before the default back handling.
	 */
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the playback controls and the shuffle and repeat indicators by view id. Play points
	 * the service at this playlist and starts its current track, or track 0 when there is no
	 * playlist. Pause and stop go straight to the service. Previous and next go to the service
	 * only while it plays this playlist; otherwise they just move the playlist's current item and
	 * redraw the rows.
	 */
	public void onClick(View view) {
		if (view != null) {
        	int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
						playlist!=null?playlist.getCurrentIndex():0);
					intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingFromPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist!=null) {
						playlist.moveToPrevious();
					    // update the displayed list
						BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
						if (baseAdapter!=null)
					    	baseAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingFromPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist!=null) {
					// move selection to the next item
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
					if (baseAdapter!=null)
						baseAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();					
				}
			}
			else
			if (id==R.id.indicator_shuffle_box) {
				ShuffleMode newMode;
				String message;
				// Toggles between SEQUENTIAL and SHUFFLE. The new order goes to the screen's
				// playlist and, when the service plays the same playlist, to the service's
				// playlist object as well.
				if (getShuffleMode()==ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					newMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}				
				if (playlist!=null)
					playlist.setShuffleMode(newMode);
				if (isPlayingFromPlaylist())
					audioService.getPlaylist().setShuffleMode(newMode);
				if (toast==null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast.setText(message);
				toast.show();
			}
			else
			if (id==R.id.indicator_repeat_box) {
				// Cycles the stored mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				// Nothing stored reads as OFF, so the first tap repeats the current song. valueOf
				// throws if the stored name is not a RepeatMode constant.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
						"com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE)
						.getString(PERSISTENT_REPEAT_MODE, RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}				
			}
		}
	}

	/**
	 * Runs the context-menu entry the user picked. The item id holds the row's list position, and
	 * -1 defers to the superclass; the group id selects the action. Every group handled here
	 * returns true, even when its action is skipped because a flag, the playlist or a service is
	 * missing.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result=false;
		Intent intent = null;
		
		AudioItem audio = null;
		int trackIndex=-1;

		int listPosition = item.getItemId();
		if (listPosition!=-1) {
			trackIndex = listPosition + listOffset;
			switch(item.getGroupId()) {
			case CONTEXT_SHARE_TRACK:
				if (shareEnabled) {
					if (playlist!=null) {
						audio = playlist.getItem(trackIndex);
						if (audio!=null) {
							String title = buildTrackTitle(audio);
							if (title.length()==0) {
								title = getString(R.string.listening_to,
										UiHelper.getThemeName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					if (intent!=null) {
						startActivity(intent);
					}
				}
				result=true;
				break;	
			case CONTEXT_PLAY_NOW:
				playTrack(trackIndex);				
				result = true;
				break;
			case CONTEXT_STREAM_NOW:
				playTrack(trackIndex);				
				result = true;
				break;
			case CONTEXT_STOP:
				if (audioService!=null) {
					// Stop acts only when the chosen row is the current track of the playlist the
					// service is playing; any other row is consumed with no effect.
					boolean playingThisTrack = false;
					if (playlist!=null) {
				 		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex))
								playingThisTrack=true;
				 		}
					}
					if (playingThisTrack) {
						audioService.reset();
						audioService.setAutoStart(true);
						Intent i = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(i);
					}
				}
				result=true;
				break;
			
			case CONTEXT_PAUSE:
				if (audioService!=null) {
					// The same check as for stop, so pause reaches the service only for the track
					// it is on.
					boolean playingThisTrack = false;
					if (playlist!=null) {
				 		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex))
								playingThisTrack=true;
				 		}
					}
					if (playingThisTrack) {
						audioService.reset();
						audioService.setAutoStart(true);
						Intent i = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(i);
					}
				}
				result=true;
				break;
			case CONTEXT_REWIND:
				// On the service's current track, the service seeks to 0 and the stored progress
				// is zeroed. On any other row only the cache's stored progress is zeroed, which
				// needs the cache service. The rows are redrawn only when one of these happened.
				if (audioService!=null && playlist!=null) {
				boolean rewound=false;
			 		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
							rewound=true;
							audioService.reset();
							audioService.setAutoStart(true);
							audioService.seekTo(0);
							if (audioCacheService!=null)
								audioCacheService.setProgress(
									playlist.getItemUri(trackIndex), 0);
						}
			 		}
					if (!rewound && audioCacheService!=null) {
						audioCacheService.setProgress(
							playlist.getItemUri(trackIndex), 0);
						rewound = true;
					}
					if (rewound) {
						BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
						if (baseAdapter!=null)
							baseAdapter.notifyDataSetChanged();
					}
				}
				result=true;
				break;				
			case CONTEXT_TRACK_INFO:
				if (playlist!=null) {
					audio = playlist.getItem(trackIndex);
					if (audio!=null) {
						audio.getTrackType().isLiveStream();
						// Storing the item and opening the progress dialog is all that happens
						// here; onPrepareDialog starts the lookup for trackInfoItem.
						trackInfoItem = audio;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				result=true;
				break;
			case CONTEXT_FETCH_TRACK:
				if (playlist!=null) {
					audio = playlist.getItem(trackIndex);
					// Only remote tracks that are not live streams are downloaded. With the cache
					// service bound the call is direct, and its last argument is true here but
					// false for CONTEXT_DOWNLOAD_TRACK. Otherwise an intent starts the service
					// with AUTOPLAY true, the flag the cache receiver checks before playing.
					if (audio!=null && audio.isRemote()) {
						if (!audio.getTrackType().isLiveStream()) {
							// only do this for tracks stored on the media server
							if (audioCacheService!=null)
								audioCacheService.download(
										audio.getUri(), false, true);
							else {
								intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
					            null, getApplicationContext(),
					            AudioCacheService.class);
						        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audio.getUri());
						        intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
						        startService(intent);
							}
						}
					}
				}
				result=true;
				break;
			case CONTEXT_DOWNLOAD_TRACK:
				if (playlist!=null) {
					audio = playlist.getItem(trackIndex);
					// The same as fetching, except that no autoplay is requested.
					if (audio!=null && audio.isRemote()) {
						if (!audio.getTrackType().isLiveStream()) {
							// only do this for tracks stored on the media server
							if (audioCacheService!=null)
								audioCacheService.download(audio.getUri(), 
										false, false);
							else {
								intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
									            null, getApplicationContext(),
									            AudioCacheService.class);
									        intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audio.getUri());
									        intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
									        startService(intent);
							}
						}
					}
				}
				result=true;
				break;
			case CONTEXT_DELETE_TRACK:
				if (playlist!=null) {
					audio = playlist.getItem(trackIndex);
					if (audio!=null) {
						// The cache receiver toasts a DELETED broadcast when its URI is in this
						// playlist.
						if (audioCacheService!=null)
							audioCacheService.deleteItem(audio.getUri());
						else {
							intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE",
								            null, getApplicationContext(),
								            AudioCacheService.class);
							intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audio.getUri());
							startService(intent);							
						}
					}
				}
				result=true;
				break;
			case CONTEXT_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if (playlist!=null && audioCacheService!=null) {
					audio = playlist.getItem(trackIndex);
					if (audio!=null) {
					    audioCacheService.cancelDownload(audio.getUri());
					}
				}
				result=true;
				break;
				
			case CONTEXT_SET_AS_RINGTONE:
				// The three set-as cases do nothing unless their enabled flag is set, but they
				// still consume the selection.
				if (ringtoneEnabled)
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				result=true;
				break;
			case CONTEXT_SET_AS_NOTIFICATION:
				if (notificationEnabled)
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				result=true;
				break;
			case CONTEXT_SET_AS_ALARM:
				if (alarmEnabled)
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				result=true;
				break;
			default:
				result=super.onContextItemSelected(item);
				break;
			}
		}
		else
			result=super.onContextItemSelected(item);
		return result;
	}

    /**
     * Sets up the layout, theme and background, and restores the track-info state from the bundle.
     * It then either asks the manager service for the playlist or builds the playlist in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        if (themeId==-1) 
        	themeId = UiHelper.getThemeId(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
	    	UiHelper.setupActionBar(actionBar, false,
  				  actionBarHelper.getIconId(this, "list"));
	    	UiHelper.applyTheme(Podcast12520.this, actionBar, themeId);
        }
      
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage!=null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), 
        		R.drawable.podcast12520_background_image);
        }
        
        View v = findViewById(R.id.background_frosting);
        if (v!=null)
        	v.setBackgroundColor(0x7F333333);
 
        boolean gettingMetadata = false;
        if (savedInstanceState!=null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	// A saved trackInfoItem means a lookup was pending. It forces maxAge to 0 below, and
        	// CacheLoadTask restarts the lookup after the cache file loads.
        	gettingMetadata = (trackInfoItem!=null);
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText!=null)
        		setTrackTitle(statusText);
        	progressPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingSelectionRestore=false;
        // While the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved file. Any other playlist is built at once from the four track resource
        // arrays and shown.
        if (!Podcast12520_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable=Playlist.isExpandable(this, 
           			R.array.Podcast12520_track_types, 
           			R.array.Podcast12520_track_files);
    		if (playlistExpandable) {
    			needRefreshAction=true;
    		      // attempt to load a previously saved playlist,
    		      // ignoring its age if track info is being shown
    				long maxAge = (showingTrackInfo || gettingMetadata) ? 
    	    	    			0 :
    	    	    			24 * 60 * 60 * 1000;      	    	    			
    				// 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, one day, and it fits in an
    				// int before it is widened to long.
    				loadPlaylist(maxAge);
    		}
    		else {	   
    		    PlaylistBuilder builder =
    		    		new PlaylistBuilder(this)
    					.setName("Podcast12520/podcast_playlist_477679_495624_12520");
    		    Playlist newPlaylist=null;    	    
   	    		newPlaylist = builder
    			.setTrackResources(this, 
    				R.array.Podcast12520_track_files,
    	    	    R.array.Podcast12520_track_titles,
    	    	    R.array.Podcast12520_track_descriptions,
    	    	    R.array.Podcast12520_track_types)
    			.setAdvanceMode(AdvanceMode.MANUAL)
    			.setShuffleMode(getShuffleMode())
    			.setRepeatMode(RepeatMode.OFF)
    			.setEpisodeClass("com.lanrera.murottal30juz.Podcast12520_Episode")
    			.build();
  			playlist = newPlaylist;
    			updateListAdapter(listView);
    		}
        }
        else {
			// With the manager busy, a fresh start recomputes whether the playlist is expandable,
			// while a recreation keeps the values restored from the bundle. The busy operation's
			// result reaches the screen through the playlist receiver.
			if (savedInstanceState==null) {
				// determine if we can still expand the playlist
				playlistExpandable =	
						Playlist.isExpandable(this, 
							R.array.Podcast12520_track_types, 
							R.array.Podcast12520_track_files);
				needRefreshAction = playlistExpandable;
			} 
        	if (Podcast12520_PlaylistManager.isExpanding(this)) {
            	showRefreshProgress();
        	}
        }
        

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
        
        ActivityHooks.attachToLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);
        WindowManager windowService = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
       	Display display = windowService.getDefaultDisplay();
       	if (display!=null) {
       		lastRotation = display.getRotation();
       	}
    }

    /**
     * Builds the menu for one row. The track index is the row position plus listOffset, and an
     * invalid index gets no menu items at all. Without a bound cache service, only share and track
     * info are offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    		AdapterView.AdapterContextMenuInfo info =  (AdapterView.AdapterContextMenuInfo)menuInfo;
    		AudioItem audioItem=null;
    		int trackIndex = info.position + listOffset;
    		if (playlist!=null && playlist.isValidIndex(trackIndex)) {
    			audioItem = playlist.getItem(trackIndex);
    		    if (audioItem!=null) {
    		   		menu.setHeaderTitle(audioItem.getTitle());
    		    }
    			else
    				menu.setHeaderTitle(R.string.audio_context_menu_title);
    			if (audioCacheService!=null) {
    				if (audioItem!=null && audioItem.isRemote() &&
    						!audioItem.isLocalFile() && 
    							!audioCacheService.hasFile(audioItem.getUri())) {
    					// For a remote track not yet cached, download entries are offered unless
    					// it is queued, downloading, downloaded or playing, and download-and-play
    					// is also hidden while it streams. Example: a STREAMING track passes the
    					// first test but not the second, so only the plain download entry appears,
    					// and streaming is not offered either.
    					if (showDownloadOption) {
	    			        // the item comes from the server
	    			        CacheStatus status = audioCacheService.getStatus(audioItem.getUri());
	    			        boolean showDownload = (status!=CacheStatus.QUEUED &&
	    			        		status!=CacheStatus.DOWNLOADING &&
	    			        		status!=CacheStatus.DOWNLOADED &&
	    			        		status!=CacheStatus.PLAYING);
	    			        if (showDownload) {
	    			          if (audioCacheService.getStatus(audioItem.getUri()) != 
	    			        		  CacheStatus.STREAMING) {
	    			            menu.add(CONTEXT_FETCH_TRACK, info.position, 0, 
	    			                     R.string.audio_context_menu_download_and_play);
	    			          }
	    			          menu.add(CONTEXT_DOWNLOAD_TRACK, info.position, 0, 
	    			                   R.string.audio_context_menu_download);
	    			        }
    			        }
    			        // Cancel is offered only while the download is running.
    			        boolean downloading = 
       			          audioCacheService.getStatus(audioItem.getUri()) == CacheStatus.DOWNLOADING;
      			        if (downloading) {
      			          menu.add(CONTEXT_CANCEL_DOWNLOAD, info.position, 0, 
      			                   R.string.audio_context_menu_cancel_download);
      			        }
    			          
      			      CacheStatus streamStatus = audioCacheService.getStatus(audioItem.getUri());
      			      boolean showStream = (streamStatus!=CacheStatus.STREAMING &&
      			    		  streamStatus!=CacheStatus.DOWNLOADING &&
      			    		  streamStatus!=CacheStatus.DOWNLOADED &&
      			    		  streamStatus!=CacheStatus.PLAYING);
    			      if (showStream) {
				          menu.add(CONTEXT_STREAM_NOW, info.position, 0, 
		                   R.string.audio_context_menu_stream);
				        }

    			      // In this branch, pause, stop and rewind ask the service directly. Rewind
    			      // also appears for other rows whose stored progress is above 0.
    			      boolean playingThisTrack = audioService!=null &&
    			    		  playlist.isSamePlaylist(audioService.getPlaylist()) &&
    			    		  playlist.isCurrentIndex(trackIndex);
    			      if (playingThisTrack && audioService.isPlaying())
    			    	  menu.add(CONTEXT_PAUSE, info.position, 0, 
    			    			  R.string.audio_context_menu_pause);
    			      if (playingThisTrack && 
    			    		  (audioService.isPlaying() || audioService.isPaused())) {
    			    	  menu.add(CONTEXT_STOP, info.position, 0, 
    			    			  R.string.audio_context_menu_stop);
    			    	  if (audioService!=null &&
    			    			  audioService.getPosition()>0) {
    			    		  menu.add(CONTEXT_REWIND, info.position, 0, 
    			    				  R.string.audio_context_menu_rewind);
    			    	  }
    			      }
    			      else {
    			    	  if (audioCacheService.getProgress(
    			    			  audioItem.getUri())>0) {
    			    		  menu.add(CONTEXT_REWIND, info.position, 0, 
    			    				  R.string.audio_context_menu_rewind);
    			    	  }
    			      }
    				}
    				else {				
    					// For local or already cached tracks, the playlist's player state decides
    					// instead of the service. Play is offered unless this track is playing,
    					// pause while it is playing or preparing, and stop unless it is stopped.
    					// Delete is offered whenever the cache holds the file.
    					boolean playingThisTrack = audioService!=null &&
    							playlist.isSamePlaylist(audioService.getPlaylist()) &&
    							playlist.isCurrentIndex(trackIndex);
    			        PlayerState playerState=playlist.getPlayerState();
    			        if (!playingThisTrack || playerState!=PlayerState.Playing)
    			        	menu.add(CONTEXT_PLAY_NOW, info.position, 0, 
    			        		   R.string.audio_context_menu_play);
    			        if (playingThisTrack) {
    			        if (playerState==PlayerState.Playing || 
    			        		playerState==PlayerState.Preparing)
    			        	menu.add(CONTEXT_PAUSE, info.position, 0, 
    			        		   R.string.audio_context_menu_pause);
    			        	if (playerState!=PlayerState.Stopped)
    			        		menu.add(CONTEXT_STOP, info.position, 0, 
    			        				R.string.audio_context_menu_stop);
      			          if (audioService!=null &&
      			        		  audioService.getPosition()>0) {
      			            menu.add(CONTEXT_REWIND, info.position, 0, 
      			                     R.string.audio_context_menu_rewind);
      			          }
   			        }
    			        else {
    			        	if (audioCacheService.getProgress(
    			        			audioItem.getUri())>0) {
    			        		menu.add(CONTEXT_REWIND, info.position, 0, 
    			        				R.string.audio_context_menu_rewind);
    			        	}
    			        }
  				if (audioItem!=null && 
  			         audioCacheService.hasFile(audioItem.getUri())) {
  			        menu.add(CONTEXT_DELETE_TRACK, info.position, 0, R.string.audio_context_menu_delete);
  				}
    				}
    			}
    			// Share and track info are added for any valid row, with or without the cache
    			// service.
    			if (shareEnabled)
    				menu.add(CONTEXT_SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);
    			// Track info, which onContextItemSelected handles as CONTEXT_TRACK_INFO.
    			menu.add(CONTEXT_TRACK_INFO, info.position, 0, R.string.track_info_dialog_title);
    		}
	}

	/**
	 * These are managed dialogs: this runs the first time an id is shown, and the dialog is reused
	 * until removeDialog drops it, while onPrepareDialog runs before every showing. The info
	 * dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch(id) {

		case DIALOG_ABOUT:
			result = DialogFactory.createAboutDialog(this);
			break;

		case DIALOG_TRACKINFO:
			trackInfoView =	LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
			.setTitle(
			R.string.track_info_dialog_title).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).
			             setOnCancelListener(new TrackInfoCancelListener(this)).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:		
			ProgressDialog progressDialog = new ProgressDialog(this);
			result=progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));			
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
		default:
			result= super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * Track-info texts. setTrackInfo fills them, the instance state saves and restores them, and
	 * onPrepareDialog shows them, hiding the section of any that is null or empty.
	 */
	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	
	String trackInfoDescription;
	
	String trackInfoAlbum;

	/**
	 * Share is kept only when showShareItem is set, and refresh only when needRefreshAction is
	 * set. A spinner requested before the menu existed is shown now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = 
				getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (showShareItem) {
			com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					actionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
      UiHelper.addCommonMenuItems(inflater, menu, true);
      if (needRefreshAction) {
 		refreshItem = menu.findItem(R.id.refresh);
 		if (progressPending) 
 			showRefreshProgress();
      }
      else { 
    		// Clearing refreshItem keeps the progress methods from touching the removed item.
    		refreshItem=null;
	      menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Cancels any pending metadata lookup, drops the service reference and releases the background
	 * image's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();
		AudioService localAudioService=audioService;
		if (metadataTask!=null) {
			metadataTask.cancel(true);
			metadataTask=null;
		}
		trackInfoItem=null;
		audioService=null;
		if (backgroundImage!=null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage=null;
		}
		
	}

	/**
	 * Opens the episode screen for the tapped track. FLAG_ACTIVITY_CLEAR_TOP brings an existing
	 * episode screen in the task to the top and clears those above it. The playlist is published
	 * to the manager's static slot before the launch, and the launch is handed to
	 * ActivityHooks.runWhenReady rather than started here.
	 */
	@Override
	protected void onListItemClick (ListView list, View v, int position, 
			long id) {
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
			Intent intent = new Intent(this,
				Podcast12520_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast12520_PlaylistManager.setCurrentPlaylist(playlist);

			ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(
				   this, intent));
		}
		super.onListItemClick(list, v, position, id);

	}

	/**
	 * Handles this screen's menu items. Any item left with result false, including both shuffle
	 * items, falls through to UiHelper.handleCommonMenuItem and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The repeat items need a playlist; without one they also fall through.
		case R.id.repeat_mode_off:
			if (playlist!=null) {
				setRepeatMode(RepeatMode.OFF, null);
				result=true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist!=null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result=true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist!=null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result=true;
			}
			break;
		case R.id.shuffle_mode_on: {
			ShuffleMode newMode = ShuffleMode.SHUFFLE;
			result=false;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
			result=false;
			break;
		}
		case R.id.goto_current_track:
			// Opens the episode screen at the current track only when the service plays this
			// playlist and the playlist has a current index. Otherwise it shows a toast, and the
			// item is consumed either way.
			if (playlist!=null && audioService!=null) {
				boolean playingFromPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				if (!playingFromPlaylist || playlistIndex==-1)  {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();				
				}
				else {
					Intent intent = new Intent(this,
							Podcast12520_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playlistIndex);
		            Podcast12520_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
			}
			else
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();				
			result=true;
			break;
		case R.id.refresh:
			// The scroll position and player state are saved before re-expanding, so
			// updateListAdapter can restore them when the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			result=true;
			break;
		case R.id.stop:
			if (audioService!=null) {
				Intent i = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(i);
			}
			result=true;
			break;
			case R.id.share:
				startActivity(buildShareIntent());
				result=true;
				break;			
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			result=true;
			break;
		}
		if (!result) {
			result = UiHelper.handleCommonMenuItem(
					this, item);
			if (!result)
				result=super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Makes aTrack the playlist's current track. If the adapter has an item there and the service
	 * is bound, the track is started from the cache's stored progress. aTrack serves both as the
	 * adapter position and as the playlist index, and the list adapter must already be installed.
	 */
	void playTrack(int aTrack) {
		if (playlist!=null) {
			playlist.setCurrentIndex(aTrack);
		}
		AudioItem audioItem = 
			(AudioItem)getListAdapter().getItem(aTrack);
		if (audioItem!=null && audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
				aTrack);
			if (audioCacheService!=null) {
				int pos = 
					audioCacheService.getProgress(audioItem.getUri());
				// A stored progress of 0 or more becomes SEEK_TO, and a negative value sends none.
				// Example: progress 0, as set by rewind, starts the track from the beginning.
				if (pos>=0)
					intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", pos);
			}
			startService(intent);
			trackTitleView=null;
			// When the service is not yet bound, the PLAY intent is also used to bind it.
			if (!serviceBound) {
				serviceBinding=true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}		
	}	
	
	/**
	 * Saves the scroll and player state on every pause, so onCreate and updateListAdapter can
	 * restore them.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
		savePlaybackState();
		retainingConfiguration=false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACKINFO:
			// The info dialog is filled only while showingTrackInfo is set, and MetadataPoster
			// sets it before showing the dialog. The title falls back to track_has_no_title. Each
			// other section's heading, divider and text show only when its value is non-empty.
			if (showingTrackInfo && trackInfoView!=null) {
				TextView textView = 
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView!=null) {
					if (trackInfoTitle!=null && trackInfoTitle.length()>0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				
				View widget = 	trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
					if (widget!=null)
						widget.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (widget!=null)
						widget.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (textView!=null)
						textView.setVisibility(View.GONE);
					
				}
				
				widget = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
					if (widget!=null)
						widget.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (widget!=null)
						widget.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (textView!=null)
						textView.setVisibility(View.GONE);
					
				}
				
				widget = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!=null && trackInfoYear.length()>0) {
					if (widget!=null)
						widget.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (widget!=null)
						widget.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (textView!=null)
						textView.setVisibility(View.GONE);
					
				}

				widget = 	trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
					if (widget!=null)
						widget.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (widget!=null)
						widget.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (textView!=null)
						textView.setVisibility(View.GONE);	
				}

				widget = 	trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
					if (widget!=null)
						widget.setVisibility(View.VISIBLE);
					if (line!=null)
						line.setVisibility(View.VISIBLE);
					if (textView!=null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv!=null) {
							// scroll to the top
							sv.post(new ScrollToTopRunnable(this, sv));
						}
					}
				}
				else {
					if (widget!=null)
						widget.setVisibility(View.GONE);
					if (line!=null)
						line.setVisibility(View.GONE);
					if (textView!=null)
						textView.setVisibility(View.GONE);	
				}

			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Each preparation of the progress dialog starts a lookup for trackInfoItem. Live
			// streams get a stream fetch, bundled files get their asset's tags, and other tracks
			// get a remote tag read.
			AudioItem audioItem = trackInfoItem;
			if (audioItem!=null) {
				if (audioItem.getTrackType().isLiveStream()) {
					// A stream whose URI equals lastBadHtml gets empty metadata at once instead of
					// a new fetch.
					if (differsFromLastHtml(audioItem.getUri())) {
						trackInfoItem=audioItem;
						StreamInfoListener listener = 
								new StreamInfoListener(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						metadataTask = task;
						task.execute(audioItem.getUri());
					}
					else {
						loadTrackMetadata(audioItem, StreamMetadata.empty());
					}
				}
				else {
					trackInfoItem=audioItem;
					AssetInfoListener listener = 
							new AssetInfoListener(this, audioItem);
					if (audioItem.isLocalFile()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;
						try {
							String shortName = audioItem.getUri();
							String fullName = shortName;
							String audioFolder = null;
							audioFolder = playlist.getFolder();
							// The asset path is the playlist's folder, a slash and the URI when
							// the folder is non-empty. For example, folder music and URI a.mp3
							// open music/a.mp3.
							if (audioFolder!=null && !"".equals(audioFolder)) {
								fullName = audioFolder + "/" + shortName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fullName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask=null;
							trackInfoItem=null;
							if (uiHandler!=null)
								uiHandler.post(new IoErrorPoster(this, audioItem));
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						metadataTask = task;
						task.execute(audioItem.getUri());
					}
				}					
			}
			else if (uiHandler!=null) {
				uiHandler.post(new NoItemPoster(this));
			}
			break;
		}
	}

	/**
	 * Shows go-to-current-track only when the service plays this playlist and that playlist has a
	 * current index, the same test the item's handler applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		com.actionbarsherlock.view.MenuItem item = 
				menu.findItem(R.id.goto_current_track);

		if (item!=null) {
			if (playlist!=null && audioService!=null) {
				boolean playingFromPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				if (!playingFromPlaylist || playlistIndex==-1)  {
					item.setVisible(false);
				}
				else 
					item.setVisible(true);
			}
			else 
				item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * For an expandable playlist, re-reads the manager's saved status. EXPANDED repeats the
	 * expansion, SAVED reloads the file with a one-day maximum age, and any other status leaves
	 * the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onActivityRestart();
			// get the playlist state in case we
			// started expanding it when the activity was shut down
			PlaylistStatus status = 
					Podcast12520_PlaylistManager.readStatus(this);
			if (status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (status==PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The restored scroll state is applied once and dropped, so later resumes keep the current
		// position.
		if (listState!=null) {
			getListView().onRestoreInstanceState(listState);
			listState=null;
		}
		ActivityHooks.onActivityResumed(this);
		
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the instance is being kept over a configuration change; onPause clears the
		// flag.
		retainingConfiguration=true;
		return super.onRetainNonConfigurationInstance();
	}
        
	/**
	 * Saves the list scroll state and everything the track-info dialog needs. The keys must match
	 * the ones onCreate reads, including LastBad7Html.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Only a pending lookup saves its item, so a null restored value means no lookup was
		// running.
		if (trackInfoItem!=null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The text's scroll offset is taken only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView!=null) {
			View scrollView =
				trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers, each only if not already done, so
	 * repeated starts do not double them; onStop undoes all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	sourceType = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		// The cache connection's callback queues this screen's cache file, and the receiver
		// registered below handles its LOADED broadcast.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding=true;
			bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START",null,
					this,AudioCacheService.class), audioCacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
	        IntentFilter intentFilter =
	                new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);     
		    audioCacheReceiver = new Podcast12520$AudioCacheServiceReceiver(this);
	        if (audioCacheReceiver!=null) {
	         registerReceiver(audioCacheReceiver,intentFilter);
	        }			
		}

		if (audioServiceReceiver == null) {
	        IntentFilter intentFilter =
	                new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);     
		    audioServiceReceiver = new Podcast12520$AudioServiceReceiver(this);
	        if (audioServiceReceiver!=null) {
	         registerReceiver(audioServiceReceiver,intentFilter);
	        }			
		}
		if (setRingtoneReceiver == null) {
	        IntentFilter intentFilter =
	                new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);     
		    setRingtoneReceiver = new Podcast12520$SetRingtoneReceiver(this);
	        if (setRingtoneReceiver!=null) {
	         registerReceiver(setRingtoneReceiver,intentFilter);
	        }			
		}
		if (playlistReceiver == null) {
	        IntentFilter intentFilter =
	                new IntentFilter("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);     
		    playlistReceiver = new Podcast12520$PlaylistManagerReceiver(this);
	        if (playlistReceiver!=null) {
	         registerReceiver(playlistReceiver,intentFilter);
	        }			
		}
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache load task, unbinds both services, unregisters the receivers and drops
	 * views, so the next onStart starts from scratch.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast12520_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheLoadTask!=null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask=null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The adapter's cache listener is detached before the cache service is unbound.
		PlaylistAdapter adapter =
			(PlaylistAdapter)getListAdapter();
		if (adapter!=null)
			adapter.setPlaylistListener((AudioCacheMap) null);
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;		
			audioCacheBinding=false;
		}
		if (audioCacheReceiver!=null) {
			unregisterReceiver(audioCacheReceiver);
			// Nulling each receiver lets onStart register a fresh one.
			audioCacheReceiver=null;
		}
		if (audioServiceReceiver!=null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if (setRingtoneReceiver!=null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver=null;
		}
		if (playlistReceiver!=null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}
		trackTitleView=null;
		seekBar=null;
		hideRefreshProgress();
		ActivityHooks.onActivityStopped(this);
	}

	@Override
	protected void onUserLeaveHint () {
		AudioService localAudioService = audioService;
	}
	
	
	/**
	 * Added to a row's list position to give its playlist index in the click and context-menu
	 * handlers.
	 */
	private int listOffset;

	/**
	 * True for a non-null URL other than lastBadHtml. A null URL gives false, so that stream is
	 * not fetched and its info shows with empty metadata.
	 */
	boolean differsFromLastHtml(String url) {
		boolean result = false;
		if (url!=null) {
			if (!url.equals(lastBadHtml))
				result=true;
		}
		return result;
	}

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class PlaylistServiceConnection implements ServiceConnection {
		private final Podcast12520 podcast;

		PlaylistServiceConnection(Podcast12520 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to AudioService's binder class, so this connection must be bound
			// only to AudioService.
			podcast.audioService = ((AudioService.AudioServiceBinder)binder).getService();
			podcast.serviceBound = true;
			podcast.serviceBinding = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioService = null;
			podcast.serviceBound = false;
			podcast.serviceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		private final Podcast12520 podcast;

		CacheServiceConnection(Podcast12520 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			podcast.audioCacheService = ((ServiceBinder)binder).getService();
			podcast.audioCacheBound = true;
			podcast.audioCacheBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
			if (adapter!=null)
				adapter.setPlaylistListener(podcast.audioCacheService);
			podcast.audioCacheService.queueLoad("Podcast12520_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCacheService = null;
			podcast.audioCacheBound = false;
			podcast.audioCacheBinding = false;
		}
	}

	/** The progress timer's tick: refreshes the rows through refreshRunnable. */
	static final class ItemClickListener implements Runnable {
		private final Podcast12520 podcast;

		ItemClickListener(Podcast12520 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.refreshRunnable.run();
		}
	}

	/**
	 * Runs on the UI thread once a track's metadata is ready: fills the track-info fields, closes
	 * the progress dialog and shows the track-info dialog.
	 */
	static final class MetadataPoster implements Runnable {
		private final Podcast12520 podcast;
		private final AudioItem item;
		private final StreamMetadata md;

		MetadataPoster(Podcast12520 podcast, AudioItem item, StreamMetadata md) {
			this.podcast = podcast;
			this.item = item;
			this.md = md;
		}

		@Override
		public void run() {
			podcast.setTrackInfo(item, md);
			// removeDialog is used rather than a plain dismissal, so the progress dialog is built
			// anew for the next lookup. showingTrackInfo is set before showDialog because
			// onPrepareDialog fills the info dialog only when it is set.
			podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			podcast.showingTrackInfo = true;
			podcast.showDialog(DIALOG_TRACKINFO);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastBadHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class StreamInfoListener implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12520 podcast;
		private final AudioItem item;

		StreamInfoListener(Podcast12520 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata md) {
			podcast.loadTrackMetadata(item, md);
		}

		@Override
		public void onMetadataFailed() {
			// Stored before the info is shown, so a later request for this stream skips the fetch.
			podcast.lastBadHtml = item.getUri();
			podcast.loadTrackMetadata(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class AssetInfoListener implements MetadataTaskListener<AudioItem> {
		private final Podcast12520 podcast;
		private final AudioItem item;

		AssetInfoListener(Podcast12520 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			// The tags object is changed in place and then shown as the track.
			if (tags.title==null || tags.title.length()==0)
				tags.title = item.getTitle();
			if (tags.description==null || tags.description.length()==0)
				tags.description = item.getDescription();
			podcast.loadTrackMetadata(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// Clears the lookup state itself, as the asset IOException path does, before posting
			// the fallback info.
			podcast.metadataTask = null;
			podcast.trackInfoItem = null;
			podcast.uiHandler.post(new IoErrorPoster(podcast, item));
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track-info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12520 podcast;

		CacheLoadTask(Podcast12520 podcast) {
			this.podcast = podcast;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No background work is done; the task only defers to onPostExecute on the UI thread.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			podcast.cacheLoadTask = null;
			// Resumes only when an item is still pending, no lookup task is running and the info
			// dialog is not already up.
			if (podcast.trackInfoItem!=null && podcast.metadataTask==null && !podcast.showingTrackInfo)
				podcast.showDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class IoErrorPoster implements Runnable {
		private final Podcast12520 podcast;
		private final AudioItem item;

		IoErrorPoster(Podcast12520 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void run() {
			// This runs from a posted runnable, so the poster's work is done directly rather than
			// posted again.
			new MetadataPoster(podcast, item, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoItemPoster implements Runnable {
		private final Podcast12520 podcast;

		NoItemPoster(Podcast12520 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToTopRunnable implements Runnable {
		private final Podcast12520 podcast;
		private final ScrollView scrollView;

		ScrollToTopRunnable(Podcast12520 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
			// Reset to 0 so later fillings of the dialog scroll to the top.
			podcast.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12520 podcast;

		TrackInfoOkListener(Podcast12520 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			podcast.showingTrackInfo = false;
			podcast.removeDialog(DIALOG_TRACKINFO);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12520 podcast;

		TrackInfoCancelListener(Podcast12520 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
			podcast.removeDialog(DIALOG_TRACKINFO);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12520 podcast;

		ProgressCancelListener(Podcast12520 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (podcast.metadataTask!=null)
				podcast.metadataTask.cancel(true);
			podcast.metadataTask = null;
			podcast.trackInfoItem = null;
		}
	}
}
