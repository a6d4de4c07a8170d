/*
 * Shows a podcast's tracks as a list screen and drives their playback, downloads and track info.
 * On start it binds the audio player and the download cache services through two connection
 * objects and registers four receivers; on stop it saves, unbinds and unregisters them, so
 * services and receivers are live only between onStart and onStop. The playlist either comes from
 * the playlist manager service, loaded from a saved file or rebuilt from resource arrays, or is
 * built in onCreate straight from those arrays when it is not expandable. Track info goes through
 * a progress dialog whose preparation starts a background lookup, whose callback fills the info
 * fields and opens the info dialog.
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

public class Podcast12535 extends SherlockListActivity implements View.OnClickListener {
	// Enables the download entries of the item context menu.
	private static boolean cacheActionsEnabled = true;
	
	/**
	 * File name under which the share action provider keeps its history of chosen share targets.
	 */
	private static final String SHARE_HISTORY_FILE = "share_history.xml";
	
	// JSON file containing playlist 
	private static final String PLAYLIST_NAME = "Podcast12535_playlist.json";
	
	// Maximum age of the saved playlist file, in milliseconds.
	private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;
	
	// Data store key for playlist repeat mode, shared with SoundBoardActivity 
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	/**
	 * Preference keys for the player state name and current track index that savePlaybackPosition
	 * writes on each pause.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	
	// Dialog IDs.
	private static final int ABOUT_DIALOG = 0;
	
	/**
	 * Dialog that shows a track's fetched info; it is removed, not just dismissed, on OK or
	 * cancel, so each showing is created anew.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	
	/**
	 * Indeterminate progress dialog shown while a track's info is fetched; preparing it is what
	 * starts the fetch.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	
	// Context menu groups.
	private static final int MENU_SET_RINGTONE = 1;
	
	private static final int MENU_SET_NOTIFICATION = 2;
	
	private static final int MENU_SET_ALARM = 3;
	
	private static final int MENU_SHARE = 4;
	
	private static final int MENU_TRACK_INFO = 6;
	
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	
	private static final int MENU_DOWNLOAD = 12;
	
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	
	private static final int MENU_STREAM = 14;
	
	private static final int MENU_PLAY = 15;
	
	private static final int MENU_PAUSE = 16;
	
	private static final int MENU_STOP = 17;
	
	private static final int MENU_REWIND = 18;
	
	private static final int MENU_DELETE = 19;
	
	/**
	 * Shared by every instance of the screen; it supplies the action bar icon in onCreate.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	// Task that loads cache status from persistent storage
	CacheLoadTask cacheLoadTask;
	
	/**
	 * Content view of the track-info dialog, inflated when that dialog is created; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Scroll offset of the track-info text waiting to be applied; ScrollRestoreRunnable applies it
	 * once and resets it to 0.
	 */
	int trackInfoScrollY;
	
	// Stash what we've loaded for track info
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	
	/**
	 * Track whose info is being looked up; set before the progress dialog shows, cleared when the
	 * result arrives or the lookup fails or is cancelled, and saved across recreation so
	 * CacheLoadTask can resume the lookup.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * Lookup task in flight, if any; the progress dialog's cancel listener and onDestroy cancel
	 * it.
	 */
	MetadataTask currentTask;
	
	/**
	 * URI of the last live stream whose metadata fetch failed; isNewTrackUrl compares against it
	 * so that stream's info is shown without fetching again.
	 */
	volatile String lastHtml;
	
	/**
	 * Whether the playlist is built by the playlist manager from resource arrays; it decides
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	
	/**
	 * When set, bindListAdapter starts track 0 once, if the player is stopped or paused on another
	 * list, and then clears it; onCreate clears it on every creation.
	 */
	boolean pendingAutoPlay;
	
	/**
	 * Set when the activity hands over state for a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * List view state taken in onRestoreInstanceState and applied, then dropped, in onResume.
	 */
	private Parcelable listState;
	
	/**
	 * The refresh menu item, null until the options menu is built and whenever the menu has no
	 * refresh action; the spinner is shown as its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when the spinner was asked for before refreshItem existed, so that onCreateOptionsMenu
	 * shows it then; saved across recreation.
	 */
	private boolean progressPending;
	
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists.
	 */
	private boolean refreshNeeded;
	
	/**
	 * True while the track-info dialog is up; MetadataApplyRunnable sets it and the dialog's OK
	 * and cancel listeners clear it.
	 */
	boolean showingInfo;
	
	/**
	 * Added to a list row position to get the playlist index in the context menu and row click
	 * handlers.
	 */
	private int listOffset;
	
	// Our data model
	Playlist playlist;
	
	// Adapter listener
	PlaylistListener adapterListener;
	
	// Seekbar that controls playback position
	SeekBar seekBar;
	
	// TextView that shows current playback time
	TextView currentTimeView;

	// TextView that shows the current track title.
	private TextView trackTitleView;
	
	// Background images
	private ImageView backgroundImage;
	
	/**
	 * Last text put in the track title line, saved across recreation and shown again by onCreate.
	 */
	private String statusText;
	
	// Handle to the MediaPlayer Service
	AudioService audioService;
	
	// Listener that reacts to interesting media player state changes
	private Podcast12535$AudioServiceReceiver audioReceiver;
	
	/**
	 * cacheBound and cacheBindPending keep onStart from binding twice and tell onStop there is a
	 * binding to undo; the connection sets bound and clears pending.
	 */
	boolean cacheBound;

	private boolean cacheBindPending;
	
	// Handle to the download service
	AudioCacheService cacheService;
	
	// Listener that reacts to changes in cache status
	private Podcast12535$AudioCacheServiceReceiver cacheReceiver;

	// Listener that reacts to ringtone events
	private Podcast12535$SetRingtoneReceiver ringtoneReceiver;
	
	// Listener that reacts to playlist manager events
	private Podcast12535$PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * -1 until onCreate reads the theme through UiHelper; also used to name the theme in share
	 * text.
	 */
	int themeId = -1;
	
	// Selected player type
	private PlayMode playerType = PlayMode.STREAM;
	
	/**
	 * One toast reused for shuffle and repeat messages, so each new message replaces the text of
	 * the same toast.
	 */
	private Toast toast = null;
	
	// State flag
	boolean playerBound = false;	
	
	/**
	 * Set between bindService and the connection's callback, so bindAudioService and playTrack
	 * don't bind a second time.
	 */
	private boolean playerBindPending = false;
	
	// Flag that indicates we're allowed to set as ringtone
	private boolean ringtoneEnabled = false;
	
	// Flag that indicates we're allowed to set as notification
	private boolean notificationEnabled = false;
	
	// Flag that indicates we're allowed to set as alarm
	private boolean alarmEnabled = false;
	
	// Flag that indicates we're allowed to share
	private boolean shareEnabled = true;

	// Flag that indicates we're allowed to put up the share menu
	private boolean shareMenuEnabled = false;
	
	boolean rotateFlag = false;
	
	/**
	 * Created along with the activity on the main thread, so runnables posted to it from lookup
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	// Last rotation we've seen
	private int lastRotation = -1;
	
	/**
	 * Connections stay the same objects for the screen's life, which unbindService in onStop needs
	 * to undo the matching bindService.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	
	/**
	 * Progress timer whose ticks redraw the rows through ThrottleAction.
	 */
	private ProgressTimer throttle = new ProgressTimer(new ThrottleAction(this));
	
	Runnable resumeComponents = new ResumeRunnable(this);

	/**
	 * Formats a position in milliseconds for the elapsed-time text; the audio receiver calls it
	 * for each position broadcast.
	 */
	static String
	formatTime(int millis) {
		return TimeFormatter.formatMillis(millis);
	}

	/**
	 * Builds share text for a track: its title, an optional bracketed part with album, artist and
	 * date in that order, then the URI, all wrapped in the listening_to string. Example: title T,
	 * no album, artist A, year Y gives "T (A, date of Y) uri". A track without a title gives just
	 * its URI, and a null item gives an empty argument to listening_to.
	 */
	private String 
	buildTrackLabel(AudioItem item) {
		String result = "";
		
		if (null != item) {
			String trackTitle = item.getTitle();
			if (null != trackTitle && trackTitle.length() > 0) {
				result = trackTitle;
				String albumTitle = item.getAlbum();
				String trackArtist = item.getArtist();
				String trackYear = item.getYear();
				boolean haveAlbum = null != albumTitle && albumTitle.length() > 0;
				boolean haveArtist = null != trackArtist && trackArtist.length() > 0;
				boolean haveYear = null != trackYear && trackYear.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					result = result + " (";
					if (haveAlbum) {
						result = result + albumTitle;
						if (haveArtist) {
							result = result + ", " + trackArtist;
						}
						if (haveYear) {
							// The year string goes through DateParser to a time in milliseconds,
							// which DateUtils formats as an abbreviated date.
							result = result + ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						result = result + trackArtist;
						if (haveYear) {
							result = result + ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}					
					} else {
						result = result + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					result = result + ")";
				}
				// result holds the non-empty title here, so the URI always follows after one
				// space.
				if (result.length() > 0) {
					result = result + " ";
				}
				result = result + item.getUri();
			} else {
				String stationName = item.getUri();
				if (null != stationName && stationName.length() > 0) {
					result = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound after
	 * checking, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for a ringtone only, the device has a phone. Each failed
	 * check shows its own toast instead. type must be one of the three RingtoneManager types,
	 * since ringtoneTypeLabel throws for any other on the paths that name it.
	 */
	private void
	setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (null != playlist) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (null != item) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// A ringtone needs a phone; notification and alarm sounds don't
						TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A device counts as having telephony unless the service exists and
						// reports PHONE_TYPE_NONE; a null telephony service counts as a phone.
						boolean hasTelephony = null != telephony && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
						if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();							
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", type);								
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to the playlist receiver.
	 */
	private void
	loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.action.LOAD", null, this, Podcast12535_PlaylistManager.class);
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);				
		startService(intent);
	}
	
	/**
	 * Attaches the current playlist to the list: the adapter is created on first call, and later
	 * calls swap in the playlist and, when bound, the cache service as its listener. It then
	 * scrolls back to the row saved by savePlaybackPosition and, if pendingAutoPlay is set, starts
	 * track 0. A null view does nothing, pendingAutoPlay included.
	 */
	void
	bindListAdapter(ListView view) {
		if (null != view) {
			if (null == getListAdapter()) {
				setListAdapter(new PlaylistAdapter(this, playlist, cacheService, R.layout.podcast_list_row_podcast12535));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (null != adapter) {
					adapter.setPlaylist(playlist);
					if (null != cacheService) {
						adapter.setPlaylistListener(cacheService);
					}
				}
			}
			// Restore last position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				int index = prefs.getInt("listIndex", 0);
				int offset = prefs.getInt("listTop", 0);
				// listIndex and listTop default to 0, the top of the list, when nothing was saved
				// yet.
				getListView().setSelectionFromTop(index, offset);
			}
			if (pendingAutoPlay && null != playlist && null != audioService) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts when the player is stopped, or paused on a different playlist;
				// paused on this list it is left alone. The flag is cleared either way, so it
				// fires at most once.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Called when a lookup ends; it drops the task and the pending item at once, so CacheLoadTask
	 * won't reopen the progress dialog, then posts the dialog work through the handler.
	 */
	void
	loadTrackInfo(AudioItem item, StreamMetadata info) {
		currentTask = null;
		trackInfoItem = null;
		
		// Show the extracted metadata on the UI thread
		if (null != handler) {
			handler.post(new MetadataApplyRunnable(this, item, info));
		}
	}

	// Stash the track info to show in the track info dialog
	void
	applyTrackInfo(AudioItem item, StreamMetadata info) {
		// StreamMetadata.empty() is compared by identity and means no server data: the title is
		// the track's own and the server block stays empty.
		if (null != info && info != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// With a current song, the title becomes the track title, a blank line, then the song.
			if (info.getCurrentSong().length() > 0) {
				infoTitle = item.getTitle() + separator + separator + info.getCurrentSong();
			} else {
				infoTitle = item.getTitle();
			}
			// Five lines: online or offline (any nonzero status counts as online), current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			infoShoutcast = new StringBuilder()
				.append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(info.getPeakListeners()))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(info.getMaxListeners()))).append(separator)
				.append(getString(R.string.metadata_bitrate,
						Integer.valueOf(info.getBitrate()))).toString();
		} else {
			infoTitle = item.getTitle();
			infoShoutcast = "";
		}
		// Artist, album and year are always cleared, and the description always comes from the
		// item, whichever branch ran.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.getDescription();
	}

	// Update current repeat mode
	private void
	setRepeatMode(RepeatMode newMode, String message) {
		if (null != audioService) {
			audioService.setRepeatMode(newMode);	
		}
		if (null != playlist) {
			playlist.setRepeatMode(newMode);
		}
		// Stored under REPEAT_MODE_KEY in the preferences file the repeat button reads, so the
		// button's next press cycles on from this mode.
		SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(REPEAT_MODE_KEY, newMode.name());
				ed.commit();
			}
		}
		// A null or empty message changes the mode silently, which is how the options menu calls
		// it.
		if (null != message) {
			if (message.length() > 0) {
				if (null == toast) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (null != toast) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the
	 * service's path for that URI exists on disk.
	 */
	boolean
	hasCachedFile(String uri) {
		return null != cacheService && null != uri && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for a non-null URL other than lastHtml, the last stream whose fetch failed; null is
	 * never new. Example: after a failed fetch of U, asking for U again gives false, so its info
	 * shows without a fetch.
	 */
	boolean 
	isNewTrackUrl(String url) {
		boolean result = false;
		if (null != url) {
			if (! url.equals(lastHtml)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Starts the player on a row of this playlist: marks the index current, hands the playlist to
	 * the bound player, sends a PLAY intent with the index and any saved cache progress as
	 * SEEK_TO, and binds the player if it is not bound. Nothing is sent while the player is
	 * unbound or the adapter has no item there.
	 */
	void
	playTrack(int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);		
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
			if (null != cacheService) {
				int seekTo = cacheService.getProgress(item.getUri());
				// Only a progress of 0 or more is sent; a negative value leaves SEEK_TO out.
				if (seekTo >= 0) {
					playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);
			// Dropped so showTrackTitle looks the view up again the next time it writes.
			trackTitleView = null;
			if (! playerBound) {
				playerBindPending = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}		
	}

	// Hand the new playlist to the audio service, keeping its current track selected
	void
	syncServicePlaylist(Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist oldPlaylist = audioService.getPlaylist();
			// With no playlist in the player, the new one is handed over as it is.
			if (null != oldPlaylist) {
				Playlist.reset();
				// When the player already holds this screen's playlist object, only the player
				// state is copied. Otherwise the new list must be the same playlist as the
				// player's, or the hand-over is abandoned.
				if (!oldPlaylist.isSameInstance(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldIndex = oldPlaylist.getCurrentIndex();
					// If the old current index is unset or no longer matches the playing item, the
					// playing item is looked up in the new list, first as an item and then by URI;
					// -1 remains if it is in neither.
					if (oldIndex == -1 || ! AudioItem.isSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (null != item) {
							oldIndex = newPlaylist.indexOfItem(item);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							oldIndex = -1;
						}
					}
					// An index that is not valid for the new list, -1 included, leaves the new
					// list's current index as it was.
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/**
	 * Keeps the text in statusText so it survives recreation; the view is looked up lazily because
	 * playTrack and onStop drop it.
	 */
	void
	showTrackTitle(String text) {
		statusText = text;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Names a RingtoneManager type for toast messages; any type but the three handled throws
	 * IllegalArgumentException.
	 */
	private String
	ringtoneTypeLabel(int type) {
		String label = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	
	/**
	 * Builds a playlist with this screen's name and modes but no track resources, parks it in the
	 * manager's static slot and asks the manager service to fill it from the four resource arrays
	 * and save it; the PLAYLIST_EXPANDED or ERROR broadcast hides the spinner shown here. If the
	 * builder returns null, a toast shows and the list is bound to the playlist it already has.
	 */
	final void
	expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12535_PlaylistManager.class);		
		Playlist newPlaylist = new PlaylistBuilder(this)
		.setName("Podcast12535/podcast_playlist_477679_495624_12535")
		.setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(currentShuffleMode())
		.setRepeatMode(RepeatMode.OFF)
		.setEpisodeClass("com.lanrera.murottal30juz.Podcast12535_Episode")
		.build();
		if (null != newPlaylist) {
			// Set before the service starts, since the request itself carries only resource IDs
			// and the file name.
			Podcast12535_PlaylistManager.setPlaylist(newPlaylist);			
			expandPlaylistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12535_track_files);
			expandPlaylistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12535_track_titles);
			expandPlaylistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12535_track_descriptions);
			expandPlaylistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12535_track_types);
			expandPlaylistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
			expandPlaylistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandPlaylistIntent);
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * Takes the shuffle mode from the screen's playlist, else from the bound player, else
	 * SEQUENTIAL.
	 */
	final ShuffleMode
	currentShuffleMode() {
		ShuffleMode mode = null;
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.getShuffleMode();
			} else {
				if (null != audioService) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	
	// Save the list position and the current playback state
	private void
	savePlaybackPosition() {
		int position = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		// Pixel offset of the top row from the list's top edge, so bindListAdapter can put that
		// row back exactly; 0 when the list has no rows.
		int offset = (topView == null) ? 0 : topView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putInt("listIndex", position);
				prefsEditor.putInt("listTop", offset);
				
				if (null != playlist) {
					// Save current player state & current track #
					prefsEditor.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
					// The index is -1 when the playlist has no current track.
					prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				
				prefsEditor.commit();
			}
		}		
	}
	
	/**
	 * Determine if the audio service's playlist is the list we're displaying.
	 */
	final boolean
	isPlaylistActive() {
		boolean result = null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * Builds a plain-text send intent for what is playing: the player's current name and item URI
	 * when the player is active, otherwise the label of this playlist's current track. The
	 * fallback names the screen's theme.
	 */
	private Intent 
	buildShareIntent() {
		String value = "";
		if (null != audioService && audioService.isActive()) {
			String s = audioService.getCurrentName();
			// The no_track placeholder name is skipped, leaving only the URI in the text.
			if (null != s && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
				value = getString(R.string.listening_to, s);
			}
			AudioItem item = audioService.getCurrentItem();
			if (null != item) {
				if (value.length() > 0) {
					value = value + " ";
				}
				value = value + item.getUri();
			}
		} else if (null != playlist && playlist.getCurrentIndex() != -1) {
			value = buildTrackLabel(playlist.getCurrentItem());
		}
		if (value.length() == 0) {
			value = getString(R.string.listening_to, UiHelper.getThemeName(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND); 
		intent.setType("text/plain"); 
		intent.putExtra(Intent.EXTRA_TEXT, value);
		return intent;
	}

	/**
	 * Looks the elapsed-time view up on first use; a layout without that view ignores the text.
	 */
	void
	setCurrentTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Shows the spinner in the refresh item, or records the request in progressPending until
	 * onCreateOptionsMenu has the item.
	 */
	private void
	showRefreshSpinner() {
		if (null != refreshItem) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears progressPending, so a menu built later won't show a spinner for a finished
	 * expansion.
	 */
	final void
	hideRefreshSpinner() {
		if (null != refreshItem) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Called by the cache receiver once this screen's cache file has loaded; onStop cancels the
	 * task it starts.
	 */
	void
	startCacheLoadTask() {
		cacheLoadTask = new CacheLoadTask(this);
		if (null != cacheLoadTask) {
			cacheLoadTask.execute();
		}
	}
		
	// Save the current playlist
	final void
	savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.action.SAVE", null, this, Podcast12535_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Podcast12535_PlaylistManager.setPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	
	// Bind the audio service
	final void
	bindAudioService() {
		// Binds the player with a START intent unless it is bound or a bind is pending; the
		// connection then fills audioService.
		if (!playerBound && !playerBindPending) {
			playerBindPending = true;
			Intent startIntent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);	
		}
	}

	@Override
	protected void 
	onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void 
	onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void
	onClick(View view) {
		if (null != view) {
			int id = view.getId();
			if (id == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The player starts at this playlist's current track, or at 0 with no
					// playlist.
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (null != playlist) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (null != playlist) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode mode;
				String message;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the player receives the
				// playlist again only when it already holds the same one.
				if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (null != playlist) {
					playlist.setShuffleMode(mode);
					if (null != audioService && playlist.isSamePlaylist(audioService.getPlaylist())) {
						audioService.setPlaylist(playlist);
					}
				}
				if (null == toast) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the mode
				// saved in preferences rather than the playlist's; valueOf throws if the stored
				// name matches no constant.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE).getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
				switch (mode) {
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
	public boolean 
	onContextItemSelected(android.view.MenuItem menuItem) {
		boolean result;
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int index = itemId + listOffset;
			switch (menuItem.getGroupId()) {
			case MENU_SET_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_SET_ALARM:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (null != playlist) {
						AudioItem item = playlist.getItem(index);
						if (null != item) {
							String value = buildTrackLabel(item);
							if (value.length() == 0) {
								value = getString(R.string.listening_to, UiHelper.getThemeName(this, themeId));
							}							
							intent = new Intent(Intent.ACTION_SEND); 
							intent.setType("text/plain"); 
							intent.putExtra(Intent.EXTRA_TEXT, value);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent) {
						startActivity(intent);
					}
				}
				break;
			case MENU_TRACK_INFO:
				if (null != playlist) {
					AudioItem item = playlist.getItem(index);
					if (null != item) {
						item.getTrackType().isLiveStream();
						trackInfoItem = item;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			case MENU_DOWNLOAD_AND_PLAY:
				if (null != playlist) {
					AudioItem item = playlist.getItem(index);
					// Only downloadable tracks that are not live streams are queued. With the
					// cache service bound it is called directly; otherwise a DOWNLOAD intent
					// starts the service with the URI and AUTOPLAY true.
					if (null != item && item.isDownloadable() && ! item.getTrackType().isLiveStream()) {
						if (null != cacheService) {
							cacheService.download(item.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
							downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);								
							startService(downloadIntent);
						}
					}
				}
				break;
			case MENU_DOWNLOAD:
				if (null != playlist) {
					AudioItem item = playlist.getItem(index);
					// Same as download-and-play, but with AUTOPLAY false on both paths.
					if (null != item && item.isDownloadable() && ! item.getTrackType().isLiveStream()) {
						if (null != cacheService) {
							cacheService.download(item.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
							downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);								
							startService(downloadIntent);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				if (null != playlist && null != cacheService) {
					AudioItem item = playlist.getItem(index);
					if (null != item) {
						cacheService.cancelDownload(item.getUri());
					}
				}
				break;
			case MENU_STREAM:				
				playTrack(index);
				break;
			case MENU_PLAY:
				playTrack(index);
				break;
			case MENU_PAUSE:
				// Pause and stop reach the player only for the row that is current in the playlist
				// the player holds.
				if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.reset();
					audioService.setAutoStart(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case MENU_STOP:
				if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.reset();
					audioService.setAutoStart(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case MENU_REWIND:
				// Rewind seeks the player to 0 when the row is current in the player's playlist,
				// and otherwise only clears the row's saved cache progress; the rows are redrawn
				// if either happened.
				if (null != audioService && null != playlist) {
					boolean rewinding = false;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.reset();
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						if (null != cacheService) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						rewinding = true;
					} else {
						if (null != cacheService) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							rewinding = true;
						}
					}
					if (rewinding) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_DELETE:
				if (null != playlist) {
					AudioItem toDelete = playlist.getItem(index);
					if (null != toDelete) {
						if (null != cacheService) {
							// With the cache service bound the file is deleted directly, otherwise
							// through a DELETE intent; the cache receiver's DELETED broadcast then
							// raises a toast.
							cacheService.deleteItem(toDelete.getUri());
						} else {
							Intent deleteIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", toDelete.getUri());
							startService(deleteIntent);						
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}
		
	@Override
	public void 
	onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		boolean showingTrackInfo = false;
		
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getIconId(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
	
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (null != backgroundImage) {
			ImageLoader.loadImage(backgroundImage, this.getResources(),             
					R.drawable.podcast12535_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (null != frosting) {
			frosting.setBackgroundColor(0x7F333333);
		}
		// Activity destroyed and recreated
		if (null != savedInstanceState) {
			// A saved pending lookup counts as showing track info as well.
			showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != trackInfoItem) {
				showingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				showTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingAutoPlay = false;
		
		if (! Podcast12535_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12535_track_types, R.array.Podcast12535_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 0 while track info was showing, one day otherwise.
				long maxAgeMillis = showingInfo || showingTrackInfo ? 0 : PLAYLIST_MAX_AGE;
				loadPlaylist(maxAgeMillis);
			} else {
				playlist = new PlaylistBuilder(this)
				.setName("Podcast12535/podcast_playlist_477679_495624_12535")
				.setTrackResources(this, R.array.Podcast12535_track_files, R.array.Podcast12535_track_titles, R.array.Podcast12535_track_descriptions, R.array.Podcast12535_track_types)
				.setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(RepeatMode.OFF)
				.setEpisodeClass("com.lanrera.murottal30juz.Podcast12535_Episode")
				.build();
				bindListAdapter(listView);
			}
		} else {
			if (null == savedInstanceState) {
				// Only a fresh start computes these flags; a recreated screen restored them above.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12535_track_types, R.array.Podcast12535_track_files);
			}
			if (Podcast12535_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
				
		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.attachToLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		ThemeHelper.apply(this);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (null != disp) {
			// Remembers the display rotation at creation in lastRotation.
			lastRotation = disp.getRotation();
		}
	}

	@Override
	public void 
	onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = listOffset + info.position;
		
		if (null != playlist && playlist.isValidIndex(index)) {

			AudioItem item = playlist.getItem(index);
			if (null != item) {
				menu.setHeaderTitle(item.getTitle());				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);				
			}
			
			if (null != cacheService) {
				
				// Downloadable remote tracks not yet cached get download, cancel, stream and
				// playback entries; every other track gets play, pause, stop, rewind and delete.
				if (null != item && item.isDownloadable() && ! item.isLocalFile() && !cacheService.hasFile(item.getUri())) {
					
					//// Download-enabled items

					if (cacheActionsEnabled) {
						String uri = item.getUri();
						CacheStatus status;
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while it streams.
						boolean showDownload = null != cacheService && (status = cacheService.getStatus(uri)) != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
						if (showDownload) {
							if (cacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(MENU_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);								
							}
							menu.add(MENU_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean showCancel = null != cacheService && cacheService.getStatus(item.getUri()) == CacheStatus.DOWNLOADING;
					if (showCancel) {
						menu.add(MENU_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheStatus streamStatus;
					// Stream is offered unless the track is streaming, downloading, downloaded or
					// playing.
					boolean showStreamItem = null != cacheService && (streamStatus = cacheService.getStatus(item.getUri())) != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING && streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING;
					if (showStreamItem) {
						menu.add(MENU_STREAM, info.position, 0, R.string.audio_context_menu_stream);
					}
					boolean selected = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (selected && audioService.isPlaying()) {
						menu.add(MENU_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}
					// Rewind needs a player position past 0 for the current row, or saved cache
					// progress for a row that is not playing or paused.
					if (selected && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_STOP, info.position, 0, R.string.audio_context_menu_stop);
						if (null != audioService && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}

				} else {
	
					///// Download-disabled items
	
					boolean selected = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					PlayerState ps = playlist.getPlayerState();
					// Play shows for every row but the one being played; pause shows while playing
					// or preparing, and stop unless stopped.
					if (!selected || ps != PlayerState.Playing) {
						menu.add(MENU_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}
					if (selected) {
						if (ps == PlayerState.Playing || ps == PlayerState.Preparing) {
							menu.add(MENU_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (ps != PlayerState.Stopped) {
							menu.add(MENU_STOP, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (null != audioService && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
					
					// Add "Delete" option to context menu if it's in the cache
					if (null != item && cacheService.hasFile(item.getUri())) {
						menu.add(MENU_DELETE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
			// Track info, which onContextItemSelected handles as MENU_TRACK_INFO.
			menu.add(MENU_TRACK_INFO, info.position, 0, R.string.track_info_dialog_title);
		}
	}
	
	@Override
	protected Dialog 
	onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case ABOUT_DIALOG:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new InfoOkListener(this))
				.setOnCancelListener(new InfoCancelListener(this)).create();
			break;
		case GET_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new ProgressCancelListener(this));
				break;
			}
		default:
			dialog = super.onCreateDialog(id);	
			break;
		}
		return dialog;
	}

	@Override
	public boolean 
	onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
				
		// Configure the share item
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (null != actionProvider) {
					actionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE);
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		UiHelper.addCommonMenuItems(inflater, menu, true);
		
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void
	onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();
		AudioService service = audioService;
		if (null != currentTask) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (null != backgroundImage) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void
	onListItemClick(ListView list, View view, int position, long id) {
		int index = listOffset + position;
		if (index >= 0) {
			Intent episodeIntent = new Intent(this, Podcast12535_Episode.class);
			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra("TRACK_INDEX", index);
			
			// Pass the playlist to the next activity by sticking it in a manager
			Podcast12535_PlaylistManager.setPlaylist(playlist);
			
			ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, episodeIntent));
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean 
	onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (null != audioService) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		case R.id.preferences:
			Intent i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			result = true;
			break;
		case R.id.refresh:
			// Before refreshing the list, save the current position
			savePlaybackPosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			result = true;
			break;
		case R.id.shuffle_mode_on:
			{
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				result = false;
				break;
			}
		case R.id.shuffle_mode_off:
			{
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				result = false;
				break;
			}
		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (null != playlist && null != audioService) {
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// Goes to the current track only when the player holds this playlist and it has a
				// current index; otherwise a toast says there is none.
				if (playlistLoaded && index != -1) {
					Intent gotoTrackIntent = new Intent(this, Podcast12535_Episode.class);
					gotoTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					gotoTrackIntent.putExtra("TRACK_INDEX", index);
					Podcast12535_PlaylistManager.setPlaylist(playlist);
					startActivity(gotoTrackIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}				
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		default:
			break;
		}
		return result || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void 
	onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
		// The list position and player state are saved every time the screen leaves the
		// foreground.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void
	onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		if (id == TRACK_INFO_DIALOG) {
			if (showingInfo && null != trackInfoView) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != textView) {
					if (null != infoTitle && infoTitle.length() > 0) {
						textView.setText(infoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (null != infoArtist && infoArtist.length() > 0) {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.GONE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}					
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != infoAlbum && infoAlbum.length() > 0) {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.GONE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}					
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != infoYear && infoYear.length() > 0) {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.GONE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}					
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != infoShoutcast && infoShoutcast.length() > 0) {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}					
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != infoDescription && infoDescription.length() > 0) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != textView) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scroll) {
							// Posted so the scroll is applied after the new text has been laid
							// out.
							scroll.post(new ScrollRestoreRunnable(this, scroll));
						}
					}
				} else {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (null != textView) {
						textView.setVisibility(View.GONE);
					}					
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			AudioItem item = trackInfoItem;
			if (null != item) {
				if (item.getTrackType().isLiveStream()) {
					if (isNewTrackUrl(item.getUri())) {
						trackInfoItem = item;
						MetadataCallback listener = new MetadataCallback(this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						currentTask = fetchTask;
						fetchTask.execute(new String[] { item.getUri() });
					} else {
						// A stream whose fetch failed before shows its info at once, without
						// server numbers.
						loadTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					AssetCallback listener = new AssetCallback(this, item);
					if (item.isLocalFile()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						currentTask = assetTask;
						try {
							String assetName = item.getUri();
							String assetFolder = playlist.getFolder();
							// An asset in a folder is opened as folder/name; a null or empty
							// folder means the asset root.
							if (null != assetFolder && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							// Show error toast pop-up
							if (null != handler) {
								handler.post(new FailureRunnable(this, item));
							}						
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						currentTask = remoteTask;
						remoteTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				if (null != handler) {
					// With no item to look up, the progress dialog is closed through the handler
					// and a toast shown.
					handler.post(new NoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean 
	onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (null != gotoCurrentTrack) {
			if (null != playlist && null != audioService) {
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoCurrentTrack.setVisible(playlistLoaded && index != -1);
			} else {
				gotoCurrentTrack.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);		
	}

	@Override
	protected void
	onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onActivityRestart();
			PlaylistStatus status = Podcast12535_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	protected void
	onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}
	
	@Override
	protected void
	onResume() {
		super.onResume();
		if (listState != null) {
			// Applied once, then dropped, so a later resume does not jump back.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onActivityResumed(this);
	}
		
	@Override
	public Object 
	onRetainNonConfigurationInstance() {
		retainingInstance = true;
		// Marks a configuration-change hand-over; onPause clears the flag.
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void
	onSaveInstanceState(Bundle toSave) {
		super.onSaveInstanceState(toSave);

		listState = getListView().onSaveInstanceState();
		toSave.putParcelable("listState", listState);
		
		if (null != trackInfoItem) {
			toSave.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		toSave.putString("LastBad7Html", lastHtml);
		toSave.putBoolean("ShowingTrackInfo", showingInfo);
		// The scroll offset is read only while the info dialog is up; otherwise the value restored
		// earlier is kept.
		if (showingInfo && null != trackInfoView) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (null != scroll) {
				trackInfoScrollY = scroll.getScrollY();
				toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		toSave.putString("TrackInfoTitle", infoTitle);
		toSave.putString("TrackInfoAlbum", infoAlbum);
		toSave.putString("TrackInfoArtist", infoArtist);
		toSave.putString("TrackInfoYear", infoYear);
		toSave.putString("TrackInfoShoutcast", infoShoutcast);
		toSave.putString("TrackInfoDescription", infoDescription);
		toSave.putBoolean("StartProgressWhenActionReady", progressPending);
		toSave.putBoolean("NeedRefreshAction", refreshNeeded);
		toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
		toSave.putString("StatusText", statusText);
	}

	@Override
	protected void 
	onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);		
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
			
		bindAudioService();
		
		// Start audio download service
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(downloadIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen for cache status change broadcasts
		if (null == cacheReceiver) {
			IntentFilter cacheFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			// Every filter adds CATEGORY_DEFAULT; a broadcast without categories still matches it.
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast12535$AudioCacheServiceReceiver(this);
			if (null != cacheReceiver) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		
		// Listen for media player broadcasts
		if (null == audioReceiver) {
			IntentFilter audioFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");			
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast12535$AudioServiceReceiver(this);
			if (null != audioReceiver) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		// Listen for SetRingtoneService events
		if (null == ringtoneReceiver) {
			IntentFilter ringtoneFilter = new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12535$SetRingtoneReceiver(this);
			if (null != ringtoneReceiver) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		// Listen for playlist manager events
		if (null == playlistReceiver) {
			IntentFilter playlistFilter = new IntentFilter("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lanrera.murottal30juz.Podcast12535.PlaylistManager.broadcast.ERROR");			
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast12535$PlaylistManagerReceiver(this);
			if (null != playlistReceiver) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void 
	onStop() {
		super.onStop();
		
		// Save the playlist unless the manager is already saving or expanding it
		if (playlistExpandable && ! Podcast12535_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
	
		if (null != cacheLoadTask) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		if (playerBound || playerBindPending) {
			unbindService(playerConnection);
			playerBound = false;
			playerBindPending = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (null != adapter) {
			// The adapter's cache listener is cleared before the cache service is unbound.
			adapter.setPlaylistListener(null);
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
		}
		if (null != cacheReceiver) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (null != audioReceiver) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (null != ringtoneReceiver) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Hides the spinner and clears any pending request, since the playlist receiver is gone
		// and could not hide it later.
		hideRefreshSpinner();
	
		ActivityHooks.onActivityStopped(this);
	}
		
	@Override
	protected void 
	onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track-info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12535 activity;

		CacheLoadTask(Podcast12535 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.cacheLoadTask = null;
			// Shows the progress dialog again only for a lookup that is pending, not running and
			// whose result is not already on screen; showing it starts the lookup.
			if (null != activity.trackInfoItem && null == activity.currentTask && !activity.showingInfo) {
				activity.showDialog(GET_TRACK_INFO_DIALOG);
			}
		}
	}

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class PlayerServiceConnection implements ServiceConnection {
		private final Podcast12535 activity;

		PlayerServiceConnection(Podcast12535 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			activity.playerBound = true;
			activity.playerBindPending = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioService = null;
			activity.playerBound = false;
			activity.playerBindPending = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		private final Podcast12535 activity;

		CacheServiceConnection(Podcast12535 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The adapter gets the service as its listener here because onStop cleared it, and
			// bindListAdapter only sets it while the service is bound.
			activity.cacheService = ((ServiceBinder) binder).getService();
			activity.cacheBound = true;
			activity.cacheBindPending = false;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (null != adapter) {
				adapter.setPlaylistListener(activity.cacheService);
			}
			activity.cacheService.queueLoad("Podcast12535_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.cacheService = null;
			activity.cacheBound = false;
			activity.cacheBindPending = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's resume runnable. */
	static final class ThrottleAction implements Runnable {
		private final Podcast12535 activity;

		ThrottleAction(Podcast12535 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.resumeComponents.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class ResumeRunnable implements Runnable {
		private final Podcast12535 activity;

		ResumeRunnable(Podcast12535 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the progress dialog and shows the track-info dialog.
	 */
	static final class MetadataApplyRunnable implements Runnable {
		private final Podcast12535 activity;
		private final AudioItem item;
		private final StreamMetadata info;

		MetadataApplyRunnable(Podcast12535 activity, AudioItem item, StreamMetadata info) {
			this.activity = activity;
			this.item = item;
			this.info = info;
		}

		@Override
		public void run() {
			activity.applyTrackInfo(item, info);
			// removeDialog rather than dismiss, so the next lookup gets a fresh progress dialog.
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			activity.showingInfo = true;
			activity.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12535 activity;
		private final AudioItem item;

		MetadataCallback(Podcast12535 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			activity.loadTrackInfo(item, metadata);
		}

		@Override
		public void onMetadataFailed() {
			activity.lastHtml = item.getUri();
			activity.loadTrackInfo(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class AssetCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12535 activity;
		private final AudioItem item;

		AssetCallback(Podcast12535 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			if (null == tags.title || tags.title.length() == 0) {
				tags.title = item.getTitle();
			}
			// The track's own description replaces whatever the tags held, even a non-empty one.
			tags.description = item.getDescription();
			activity.loadTrackInfo(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// Clearing both fields keeps CacheLoadTask from reopening the progress dialog for this
			// failed lookup.
			activity.currentTask = null;
			activity.trackInfoItem = null;
			activity.handler.post(new FailureRunnable(activity, item));
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/** A track's tags could not be read: closes the progress dialog and says so. */
	static final class FailureRunnable implements Runnable {
		private final Podcast12535 activity;
		private final AudioItem item;

		FailureRunnable(Podcast12535 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			Toast.makeText(activity, activity.getString(R.string.error_message, item.getTitle()), Toast.LENGTH_LONG).show();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoItemRunnable implements Runnable {
		private final Podcast12535 activity;

		NoItemRunnable(Podcast12535 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollRestoreRunnable implements Runnable {
		private final Podcast12535 activity;
		private final ScrollView scroller;

		ScrollRestoreRunnable(Podcast12535 activity, ScrollView scroller) {
			this.activity = activity;
			this.scroller = scroller;
		}

		@Override
		public void run() {
			scroller.scrollTo(0, activity.trackInfoScrollY);
			// Reset so a later dialog opens at the top.
			activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class InfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12535 activity;

		InfoOkListener(Podcast12535 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingInfo = false;
			activity.removeDialog(TRACK_INFO_DIALOG);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class InfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12535 activity;

		InfoCancelListener(Podcast12535 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingInfo = false;
			activity.removeDialog(TRACK_INFO_DIALOG);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12535 activity;

		ProgressCancelListener(Podcast12535 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (null != activity.currentTask) {
				activity.currentTask.cancel(true);
			}
			// Cleared so CacheLoadTask won't reopen the progress dialog after the screen is
			// recreated.
			activity.currentTask = null;
			activity.trackInfoItem = null;
		}
	}
}
