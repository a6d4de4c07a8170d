/*
 * Shows a playlist of audio tracks as a list screen and lets the user play, pause, stop and step
 * through tracks, cache tracks for offline play, set them as ringtone, notification or alarm
 * sounds, share them and view their details. Playback goes through a bound AudioService and
 * downloads through a bound AudioCacheService, while Podcast12522_PlaylistManager loads, expands
 * and saves the list on request and answers by broadcast. Four receivers registered in onStart and
 * unregistered in onStop turn those broadcasts into list redraws, seek bar moves, playback starts
 * and playlist swaps. The playlist field is either built from resource arrays in onCreate or taken
 * from the manager when it reports a load or expansion, and is then synced with the service. Track
 * details are fetched by a background task that onPrepareDialog picks, and its callbacks post
 * runnables that fill the track info fields and swap the progress dialog for the info dialog.
 */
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
import java.util.Date;

/**
 * Transport buttons report here through View.OnClickListener, and onClick tells them apart by view
 * id.
 */
public class Podcast12522 extends SherlockListActivity implements View.OnClickListener {
	// context menu groups
	private static final int SET_RINGTONE = 1;
	/**
	 * Each context menu item uses one of these values as its group and the row's list position as
	 * its item id, and onContextItemSelected switches on the group to pick the action.
	 */
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	private static final int SHARE_SELECTED_TRACK = 4;
	private static final int GET_TRACK_INFO = 6;
	private static final int CACHE_NOW = 11;
	private static final int CACHE_BACKGROUND = 12;
	private static final int CACHE_CANCEL = 13;
	private static final int STREAM_NOW = 14;
	private static final int PLAY_FROM_CACHE = 15;
	private static final int PAUSE_ITEM = 16;
	private static final int STOP_ITEM = 17;
	private static final int REWIND_ITEM = 18;
	private static final int DELETE_SELECTED_TRACK = 19;

	// dialogs
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Passed to showDialog and removeDialog: onCreateDialog builds each dialog and onPrepareDialog
	 * refreshes it every time it is shown.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * -1 means the theme has not been read yet, and onCreate then asks UiHelper for it.
	 */
	int themeId = -1;
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Static, so it is shared by every instance, and it gates the two download entries in the
	 * context menu.
	 */
	private static boolean downloadEnabled = true;
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * serviceBound and bindingInProgress together stop bindAudioService and playTrack from binding
	 * twice; the connection callbacks and onStop reset both.
	 */
	boolean serviceBound = false;
	/**
	 * cacheBound and cacheBindRequested play the same role for the cache service; onStart binds
	 * only when both are false.
	 */
	boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean bindingInProgress = false;
	Playlist playlist;
	PlaylistListener playbackListener;
	private ImageView backgroundImage;
	/**
	 * These three flags gate the ringtone, notification and alarm actions in
	 * onContextItemSelected; with them false those actions do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action provider is kept or its item
	 * removed.
	 */
	private boolean shareAvailable = false;
	MetadataLoader metadataLoader;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last title or error shown in the title view, saved in the instance state so a recreated
	 * screen shows it again.
	 */
	private String statusText;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it for expandable
	 * playlists, and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Records that a spinner was asked for before the refresh item existed, so onCreateOptionsMenu
	 * can show it once the menu is built.
	 */
	private boolean progressWhenReady;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume, then cleared
	 * so later resumes do not reapply it.
	 */
	private Parcelable listState;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Added to adapter positions to get playlist indexes in the click, context menu and selection
	 * handlers.
	 */
	private int playlistOffset;
	/**
	 * Timer whose tick runs PlaybackCallback, which redraws the rows through progressRunnable.
	 */
	private ProgressTimer positionUpdater;
	Runnable progressRunnable;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where dialogs
	 * and views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Item whose details are being looked up; non-null while a lookup is wanted, saved across
	 * recreation, and cleared when the lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track info dialog is up; it gates refreshTrackInfoView and the scroll
	 * position saved in onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Text shown in the track info dialog, set by setTrackInfo and written to and read back from
	 * the instance state.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, 
			trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it, and
	 * so MetadataLoader can tell whether one is already under way.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata fetch failed; isNewHtml compares against it.
	 * Being volatile, a write from one thread is seen by reads on another.
	 */
	volatile String lastHtml;
	/**
	 * When true, setupListView starts track 0 once the service and playlist are both present, then
	 * clears it.
	 */
	boolean initialSyncPending;
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the connection and callback objects once per instance; each keeps a reference to this
	 * activity so the static nested classes can reach its fields.
	 */
	public Podcast12522() {
		super();
		playerConnection = new PlayerServiceConnection(this);
		cacheConnection = new CacheServiceConnection(this);
		positionUpdater = new ProgressTimer(new PlaybackCallback(this));
		progressRunnable = new ProgressRunnable(this);
	}

	/**
	 * Builds the share text. Title "Surah", artist "Reader" and a year give "Surah (Reader,
	 * <date>) <uri>"; album and year alone give "Surah (Album, <date>) <uri>". With no title the
	 * URI alone is used, and with neither the text is empty. A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null) {
			String itemTitle = item.getTitle();
			if (itemTitle != null && itemTitle.length() > 0) {
				desc = itemTitle;
	
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getDate();

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
	
				// The parenthesis is added only when at least one of artist, album or date is
				// present, and the artist comes first, then the album, then the date.
				if (haveArtist || haveAlbum || haveYear) {
					desc += " (";
					if (haveArtist) {
						desc += artist;
						if (haveAlbum) {
							desc += ", " + album;
						}
						if (haveYear) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date in the device locale.
							Date yearDate = DateParser.parse(year);
							desc += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						desc += album;
						if (haveYear) {
							Date yearDate = DateParser.parse(year);
							desc += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						Date yearDate = DateParser.parse(year);
						desc += DateUtils.formatDateTime(this, yearDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					desc += ")";
				}
	
				// The title is non-empty on this path, so a space always separates it from the
				// uri.
				if (desc.length() > 0) {
					desc += " ";
				}
				desc += item.getUri();
			} else {
				// Without a title the uri alone is used; an empty or null uri leaves the text
				// empty, so the caller's fallback applies.
				String fileName = item.getUri();
				if (fileName != null && fileName.length() > 0) {
					desc = item.getUri();
				}
			}
		}
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream and, for TYPE_RINGTONE, that the device has
	 * telephony; each failed check shows a toast. When all pass the item, its folder and the type
	 * go to SetRingtoneService, which reports back through broadcasts that SetRingtoneReceiver
	 * hears.
	 */
	private void setAsSound(int listIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(listIndex) ? 
						playlist.getItem(listIndex) : null;
				if (item != null) {

					// set ringtone
					if (item.getTrackType().isLiveStream()) {
						// live streams can't be used as sounds
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {

						// see if we can get the telephony manager to see if it's a phone
						TelephonyManager phoneManager = 
								(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Without a TelephonyManager the device is treated as a phone, so a
						// ringtone may still be set.
						boolean isPhone = true;
						if (phoneManager != null) {
							isPhone = phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						}
						if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

							// ringtones are only valid on the phone
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							service.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(service);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON list with a maximum age in milliseconds;
	 * the reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent getPlaylist = new Intent("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.action.LOAD", null, this,
				Podcast12522_PlaylistManager.class);
		getPlaylist.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12522_playlist.json");
		getPlaylist.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(getPlaylist);
	}

	/**
	 * The first call creates the adapter; later calls swap the playlist into the existing one so
	 * the rows keep their views. Then the saved scroll position is restored and, if asked, the
	 * first track is started.
	 */
	private void setupListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, cacheService, R.layout.podcast_list_row_podcast12522));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// Without a bound cache service the listener is left alone;
					// CacheServiceConnection hands the service to the adapter once it connects.
					if (cacheService != null) {
						adapter.setPlaylistListener(cacheService);
					}
				}
			}

			// Values written by saveListState: listIndex 5 with listTop -20 puts row 5 twenty
			// pixels above the list's top edge; with nothing saved both are 0, the top of the
			// list.
			SharedPreferences player = getPreferences(Context.MODE_PRIVATE);
			if (player != null) {
				int firstItem = player.getInt("listIndex", 0);
				int listTop = player.getInt("listTop", 0);
				getListView().setSelectionFromTop(firstItem, listTop);
			}

			// Starts track 0 when the service is stopped, or when it is paused on another
			// playlist; if it is playing or paused on this list, playback is left as it is.
			if (initialSyncPending && playlist != null &&
					audioService != null) {
				boolean fromPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !fromPlayingList)) {
					playTrack(0);
				}
				initialSyncPending = false;
			}
		}
	}

	/**
	 * The shuffle mode is taken from the screen's playlist first, then from the bound service, and
	 * is SEQUENTIAL when neither exists.
	 */
	final ShuffleMode getPlaybackOrder() {
		ShuffleMode order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.getShuffleMode();
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * The metadata callbacks call this, so the dialog work is posted to the handler and runs on
	 * the main thread.
	 */
	private void requestTrackInfo(AudioItem selectedItem, StreamMetadata metadata) {

		// null these because the MetadataTask sets / resets them,
		//  but we're going on the UI thread now and need to
		//  be able to tell if another request needs to be made
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new TrackInfoRunnable(this, selectedItem, metadata));
		}
	}

	/**
	 * Fill the track info fields from the selected item and, if present,
	 *  the stream's metadata.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The check against StreamMetadata.empty() is by reference, so only that shared instance
		// counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// A non-empty current song goes after two line separators, so title "Radio" and song
			// "Track" give "Radio", a blank line, then "Track".
			if (metadata.getCurrentSong().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getCurrentSong();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline (online when the stream status is non-zero), current
			// and unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year come from the item; playlist items carry none, so their sections
		// stay hidden for stream info.
		trackInfoArtist = item.getArtist();
		trackInfoAlbum = item.getAlbum();
		trackInfoYear = item.getYear();
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the service and the playlist, whichever exist, and stores its name under
	 * REPEAT_MODE, which the repeat indicator reads to pick the next mode. One toast is reused, so
	 * a new message replaces the one showing; a null or empty message shows none.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences sp =
				getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Whether the given file is in the audio cache and exists on disk.
	 */
	boolean isCachedFileAvailable(String uri) {
		// Without a bound cache service this returns false even when the file is on disk.
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null uri that differs from the last failed stream; a null lastHtml makes
	 * every non-null uri new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Bring the newly loaded playlist in line with the one the service is
	 *  playing and hand it to the service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Nothing happens when the service is unbound or there is no new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.reset();
				// When the service already holds this screen's playlist object, the index carries
				// over as it is; otherwise the current track is matched in the new list.
				if (!currentPlaylist.isSameInstance(playlist)) {
					// Another playlist is playing, so the service keeps it and returns before
					// setPlaylist.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's list index is used when it still points at the playing item;
					// if not, the playing item is searched in the new list by identity, then by
					// uri. If the service plays the item that sits at index 4 of the new list, the
					// new list's current index becomes 4.
					int activeIndex = currentPlaylist.getCurrentIndex();
					if (activeIndex == -1 || 
							!AudioItem.isSame(currentPlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							activeIndex = newPlaylist.indexOfItem(nowPlaying);
							if (activeIndex == -1) {
								activeIndex = newPlaylist.indexOfUri(nowPlaying.getUri());
							}
						} else {
							activeIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(activeIndex)) {
						newPlaylist.setCurrentIndex(activeIndex);
					}
				}
				// The new list takes the service's player state, so the row icons match what is
				// playing.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/**
	 * Moves the current index, hands the playlist to the service with auto start on, and sends a
	 * PLAY request with the index and any saved position; a service that is not bound yet is bound
	 * with the same intent. Without a service only the index changes.
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		// The item comes from the adapter at this position, which is also sent to the service as
		// the track index.
		AudioItem item = (AudioItem) getListAdapter()
				.getItem(listIndex);
		if (item != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
				Intent play = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
						listIndex);

				// resume from the saved position, if any
				if (cacheService != null) {
					int position = cacheService.getProgress(item.getUri());
					// Any saved position of 0 or more is sent as SEEK_TO, so a rewound track
					// starts at 0; a negative value means none is saved and no extra is added.
					if (position >= 0) {
						play.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO",
								position);
					}
				}
				startService(play);

				// Dropped so that showTrackTitle looks the view up again.
				trackTitleView = null;

				if (!serviceBound) {
					bindingInProgress = true;
					bindService(play, playerConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * The text is kept in statusText for saving across recreation; the view lookup is cached in
	 * trackTitleView.
	 */
	private void showTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = 
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels for the toasts in setAsSound; any other value
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String label;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	/**
	 * Receives broadcasts from the AudioCache service about download
	 *  status changes, completed downloads, deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends
			BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any cache status change redraws the rows so their download overlays follow the
			// cache.
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Playback starts only when the uri is in this playlist and the AUTOPLAY extra is
				// true, as set by the DOWNLOAD request that CACHE_NOW sends when the cache service
				// is unbound.
				String url = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(url);
					}
					if (index != -1) {
						boolean autoplay = intent
								.getBooleanExtra(
								"com.lanrera.murottal30juz.extra.AUTOPLAY", false);
						if (autoplay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.reset();
								audioService.setAutoStart(true);
							}

							Intent play = new Intent(
									"com.lanrera.murottal30juz.audio.action.PLAY", null, Podcast12522.this,
									AudioService.class);
							play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
									index);
							play.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
									2);
							startService(play);
							// Binds the service afterwards, unless it is already bound or being
							// bound, so the screen can follow the playback it just started.
							bindAudioService();
						}
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// The toast shows only for tracks in this screen's playlist.
					if (playlist != null && playlist.indexOfUri(url) != -1) {
						Toast.makeText(Podcast12522.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
				// Only this screen's cache file counts: it starts MetadataLoader, which resumes a
				// pending track info lookup, and redraws the rows with the cached state.
				if (filename != null && filename.equals("Podcast12522_cache.dat")) {
					startMetadataLoader();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				// Empty or missing error messages are dropped without a toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast12522.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * False while the service is unbound or no playlist is loaded.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean fromPlayingList = audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
		return fromPlayingList;
	}

	/**
	 * Receives broadcasts from the AudioService about playback state,
	 *  position and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ignore messages unless this list is the one being played
			if (isPlayingThisPlaylist()) {
				if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED"
						.equals(action)) {
					intent.getStringExtra(
							"com.lanrera.murottal30juz.extra.STATE");
					intent.getIntExtra(
							"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);

					// refresh the list adapter so it can update its icons
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED"
						.equals(action)) {

					// onStop clears seekBar, so updates that arrive while the screen is stopped
					// are skipped.
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
								"com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
						// The bar's scale is the track's length, in milliseconds like the position.
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
				} else if ("com.lanrera.murottal30juz.broadcast.ERROR"
						.equals(action)) {
					String message = intent
							.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					// An error replaces the track title text and is saved with it as statusText.
					if (message != null) {
						showTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the Set Ringtone Service when a ringtone
	 *  was set or an error occurred.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Receives broadcasts from the playlist manager when the playlist
	 *  was loaded, expanded or saved, or an error occurred.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist yet or plays the same list as the one shown.
				boolean fromPlayingList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// global settings
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();

				// The manager hands the loaded list over through its static current playlist; a
				// null one leaves the screen as it was.
				Playlist readPlaylist = Podcast12522_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null) {
					playlist = readPlaylist;

					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// Service sync happens before the list view is set up, so the adapter shows
					// the index matched to the playing track; the list is then saved back through
					// the manager.
					syncPlaylistWithService(playlist);

					setupListView(getListView());
					savePlaylist();

					if (fromPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.reset();
					}

					// Rebuilds the options menu so the go-to-current-track item's visibility is
					// worked out again for the new list.
					invalidateOptionsMenu();
				}
			} else if ("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the tracks are built anew from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except that no save is requested here, since the
				// expand request already asked the manager to save after expanding.
				boolean fromPlayingList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist readPlaylist = Podcast12522_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null) {
					playlist = readPlaylist;

					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncPlaylistWithService(playlist);

					setupListView(getListView());

					if (fromPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.reset();
					}

					invalidateOptionsMenu();
				}
				// The spinner is hidden even when no playlist was read.
				hideRefreshSpinner();
			} else if ("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent
						.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// The status string is turned back into the enum with valueOf, which throws
					// IllegalArgumentException for a name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					// Only a failed expansion needs action here: the spinner shown by
					// expandPlaylist is hidden.
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Expand the playlist.
	 */
	final void expandPlaylist() {
		Intent expand = new Intent("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12522_PlaylistManager.class);

		AdvanceMode advanceMode = AdvanceMode.MANUAL;
		
		Playlist freshPlaylist = null;
		// A fresh, named playlist with manual advance, the current shuffle order and repeat off is
		// set as the manager's current playlist; the intent then passes the four track resource
		// arrays and the file name to write after expanding.
		freshPlaylist = new PlaylistBuilder(this)
				.setName("Podcast12522/podcast_playlist_477679_495624_12522")
				.setAdvanceMode(advanceMode)
				.setShuffleMode(getPlaybackOrder())
				.setRepeatMode(RepeatMode.OFF)
				.setEpisodeClass("com.lanrera.murottal30juz.Podcast12522_Episode")
				.build();
		if (freshPlaylist != null) {
			Podcast12522_PlaylistManager.setCurrentPlaylist(freshPlaylist);

			expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12522_track_files);
			expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12522_track_titles);
			expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12522_track_descriptions);
			expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12522_track_types);
			expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12522_playlist.json");
			expand.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expand);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			// If no playlist could be built, the list view is set up with whatever playlist the
			// screen already holds.
			setupListView(getListView());
		}
	}

	/**
	 * The view lookup is done once and cached in timeCurrentView.
	 */
	void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = 
					(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * A new loader is made on each call, cancelling the one before; onStop cancels the latest one.
	 */
	void startMetadataLoader() {
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
		}
		metadataLoader = new MetadataLoader(this);
		if (metadataLoader != null) {
			metadataLoader.execute(new Void[0]);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
	}

	@Override
	public void onBackPressed() {
		// The hook runs before the default handling finishes the screen.
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int buttonId = view.getId();
			if (buttonId == R.id.play) {
				// Play needs a bound service; it hands over this playlist and starts its current
				// index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					Intent play = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
							playlist != null
							? playlist.getCurrentIndex() : 0);
					play.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
							2);
					startService(play);
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pause);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stop);
				}
			} else if (buttonId == R.id.prev) {
				// When this list is playing the service moves to the previous track; otherwise
				// only the playlist's current index moves and the rows redraw to show it.
				if (isPlayingThisPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prev);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(next);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.indicator_shuffle_box) {
				String shuffleText;
				ShuffleMode shuffleMode;
				// SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL; the service
				// gets the changed list only when it is playing this one.
				if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					shuffleText = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					shuffleText = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(shuffleMode);
				}
				if (isPlayingThisPlaylist()) {
					audioService.setPlaylist(playlist);
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(shuffleText);
				toast.show();
			} else if (buttonId == R.id.indicator_repeat_box) {
				// The stored mode defaults to OFF and cycles OFF, ONE_TRACK, ALL_TRACKS, then back
				// to OFF. A stored value that is not a RepeatMode name makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
						"com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean consumed = true;
		// The item id holds the row's list position and the group holds the action; -1 means the
		// item did not come from this screen's menu.
		int groupId = menuItem.getItemId();

		if (groupId != -1) {
			// The row position is turned into a playlist index before any action uses it.
			groupId += playlistOffset;

			switch (menuItem.getGroupId()) {
			case SET_RINGTONE:
				if (ringtoneEnabled) {
					setAsSound(groupId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setAsSound(groupId,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND:
				if (alarmEnabled) {
					setAsSound(groupId, RingtoneManager.TYPE_ALARM);
				}
				break;
			case SHARE_SELECTED_TRACK:
				if (shareEnabled) {
					Intent shareAudio = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(groupId);
						if (item != null) {
							String shareText = describeTrack(item);
							// When describeTrack gives nothing, the share text names the theme
							// instead.
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to, 
										UiHelper.getThemeName(this, themeId));
							}
							shareAudio = new Intent(
									android.content.Intent.ACTION_SEND);
							shareAudio.setType("text/plain");
							shareAudio
									.putExtra(android.content.Intent.EXTRA_TEXT,
											shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareAudio != null) {
						startActivity(shareAudio);
					}
				}
				break;
			case GET_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(groupId);
					if (selectedItem != null) {
						selectedItem.getTrackType().isLiveStream();
						// Only the item is remembered here; onPrepareDialog for the progress
						// dialog starts the lookup that fills the info.
						pendingItem = selectedItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case CACHE_NOW:
				if (playlist != null) {
					AudioItem item = playlist.getItem(groupId);
					// Download-and-play is only for downloadable, non-live tracks. With a bound
					// cache service the request goes to it directly; otherwise a DOWNLOAD intent
					// with AUTOPLAY true is sent, and the cache receiver starts playback when the
					// file arrives.
					if (item != null && item.isDownloadable() &&
							!item.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(
									item.getUri(), false, true);
						} else {
							Intent download = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", 
									item.getUri());
							download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", 
									true);
							startService(download);
						}
					}
				}
				break;
			case CACHE_BACKGROUND:
				if (playlist != null) {
					AudioItem item = playlist.getItem(groupId);
					// Same checks as CACHE_NOW, but the download runs in the background with
					// autoplay off.
					if (item != null && item.isDownloadable() &&
							!item.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(
									item.getUri(), false, false);
						} else {
							Intent download = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", 
									item.getUri());
							download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", 
									false);
							startService(download);
						}
					}
				}
				break;
			case CACHE_CANCEL:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(groupId);
					if (item != null) {
						cacheService.cancelDownload(item.getUri());
					}
				}
				break;
			// Streaming and playing from cache both go through playTrack with the same index.
			case STREAM_NOW:
				playTrack(groupId);
				break;
			case PLAY_FROM_CACHE:
				playTrack(groupId);
				break;
			case PAUSE_ITEM:
				// Pause and stop act only when this row is the current track of the list the
				// service is playing.
				boolean isSelected = audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(groupId);
				if (isSelected) {
					audioService.reset();
					audioService.setAutoStart(true);

					Intent pause = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pause);
				}
				break;
			case STOP_ITEM:
				boolean isSelected2 = audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(groupId);
				if (isSelected2) {
					audioService.reset();
					audioService.setAutoStart(true);

					Intent stop = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stop);
				}
				break;
			case REWIND_ITEM:
				if (playlist != null) {
					boolean changed = false;
					// For the playing track the service seeks to 0 and the saved progress is set
					// to 0; any other track only has its saved progress set to 0, so playTrack
					// later sends SEEK_TO 0. Rows redraw only when something changed.
					boolean isSelected3 = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(groupId);
					if (isSelected3) {
						audioService.reset();
						audioService.setAutoStart(true);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(groupId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(groupId), 0);
						changed = true;
					}

					// update the seek position
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DELETE_SELECTED_TRACK:
				if (playlist != null) {
					AudioItem item = playlist.getItem(groupId);
					if (item != null) {
						// With a bound cache service the file is deleted directly, otherwise
						// through a DELETE intent; the resulting DELETED broadcast shows a toast
						// for tracks in this list.
						if (cacheService != null) {
							cacheService.deleteItem(item.getUri());
						} else {
							Intent delete = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", 
									item.getUri());
							startService(delete);
						}
					}
				}
				break;
			default:
				consumed = super.onContextItemSelected(menuItem);
			}
		} else {
			consumed = super.onContextItemSelected(menuItem);
		}
		return consumed;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.audio_list);

		// The theme is read only once per instance, on first creation.
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			UiHelper.setupActionBar(bar, false, themeHelper.getIconId(this, "list"));
			UiHelper.applyTheme(this, bar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast12522_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// A half-transparent dark grey layer over the background image.
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean trackInfoActive;
		// After recreation, track info counts as active when a lookup was pending or the info
		// dialog was showing; that also decides the maximum age passed to loadPlaylist below.
		if (savedState != null) {
			boolean wasShowing = showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastHtml = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			trackInfoActive = pendingItem != null ? true : wasShowing;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				showTrackTitle(statusText);
			}
			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		initialSyncPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file with a
		// maximum age of one day, or 0 while track info is active; a fixed one is built from the
		// resource arrays and shown at once.
		if (!Podcast12522_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12522_track_types,
					R.array.Podcast12522_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				playlist = new PlaylistBuilder(this)
						.setName("Podcast12522/podcast_playlist_477679_495624_12522")
						.setTrackResources(this, R.array.Podcast12522_track_files,
								R.array.Podcast12522_track_titles,
								R.array.Podcast12522_track_descriptions,
								R.array.Podcast12522_track_types)
						.setAdvanceMode(AdvanceMode.MANUAL)
						.setShuffleMode(getPlaybackOrder())
						.setRepeatMode(RepeatMode.OFF)
						.setEpisodeClass("com.lanrera.murottal30juz.Podcast12522_Episode")
						.build();
				setupListView(listView);
			}
		} else {
			// The manager is busy, so its broadcast will deliver the list; without saved state the
			// refresh flags are worked out here, otherwise they come from the bundle.
			if (savedState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast12522_track_types, R.array.Podcast12522_track_files);
			}
			if (Podcast12522_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.attachToLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Create the context menu for a playlist row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu items carry info.position; onContextItemSelected adds the same offset when the item
		// is chosen.
		int listIndex = playlistOffset + info.position;

		if (playlist != null && playlist.isValidIndex(listIndex)) {
			final AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a bound cache service the menu offers only share and track info.
			if (cacheService != null) {

				// downloadable files (but not user files) that aren't cached
				if (item != null && item.isDownloadable() && !item.isLocalFile() &&
						!cacheService.hasFile(item.getUri())) {
					if (downloadEnabled) {
						String url = item.getUri();
						boolean showLabel = false;
						if (cacheService != null) {
							CacheStatus status = cacheService.getStatus(url);
							// The download entries appear only when the file is not queued,
							// downloading, downloaded or playing; download-and-play is hidden too
							// while the track is streaming.
							showLabel = status != CacheStatus.QUEUED &&
									status != CacheStatus.DOWNLOADING &&
									status != CacheStatus.DOWNLOADED &&
									status != CacheStatus.PLAYING;
						}
						if (showLabel) {
							if (cacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(CACHE_NOW, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CACHE_BACKGROUND, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					String url = item.getUri();
					boolean showLabel = cacheService != null &&
							cacheService.getStatus(url) == CacheStatus.DOWNLOADING;
					if (showLabel) {
						menu.add(CACHE_CANCEL, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					url = item.getUri();
					showLabel = false;
					if (cacheService != null) {
						// Streaming is offered only when the track is not already streaming,
						// downloading, downloaded or playing.
						CacheStatus status = cacheService.getStatus(url);
						showLabel = status != CacheStatus.STREAMING &&
								status != CacheStatus.DOWNLOADING &&
								status != CacheStatus.DOWNLOADED &&
								status != CacheStatus.PLAYING;
					}
					if (showLabel) {
						menu.add(STREAM_NOW, info.position, 0,
								R.string.audio_context_menu_stream);
					}

					// these only apply if the track is the current one in the playing list
					boolean fromCurrentTrack = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(listIndex);
					// Pause needs the service to be playing this row; stop also accepts paused,
					// and rewind needs a position above 0.
					if (fromCurrentTrack && audioService.isPlaying()) {
						menu.add(PAUSE_ITEM, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (fromCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_ITEM, info.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_ITEM, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.getUri()) > 0) {
						menu.add(REWIND_ITEM, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {

					// these only apply if the track is the current one in the playing list
					boolean fromCurrentTrack = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(listIndex);
					// Local, non-downloadable or cached tracks use the playlist's own player state
					// rather than asking the service.
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this very row is the one playing.
					if (!fromCurrentTrack || playerState != PlayerState.Playing) {
						menu.add(PLAY_FROM_CACHE, info.position, 0,
								R.string.audio_context_menu_play);
					}

					if (fromCurrentTrack) {
						// Pause applies while playing or preparing, stop whenever the player is
						// not stopped.
						if (playerState == PlayerState.Playing ||
								playerState == PlayerState.Preparing) { 
							menu.add(PAUSE_ITEM, info.position, 0,
									R.string.audio_context_menu_pause);
						}

						if (playerState != PlayerState.Stopped) {
							menu.add(STOP_ITEM, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_ITEM, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// no bound playback of this track, so use the saved position
						if (cacheService.getProgress(item.getUri()) > 0) {
							menu.add(REWIND_ITEM, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears only when the cache holds the file.
					if (item != null && cacheService.hasFile(item.getUri())) {
						menu.add(DELETE_SELECTED_TRACK, info.position, 0, 
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(SHARE_SELECTED_TRACK, info.position, 0,
						R.string.audio_context_menu_share);
			}
			// Track info, which onContextItemSelected handles as GET_TRACK_INFO.
			menu.add(GET_TRACK_INFO, info.position, 0, R.string.track_info_dialog_title);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		case DIALOG_SHOW_TRACK_INFO:
			LayoutInflater li = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so refreshTrackInfoView can fill it. The
			// OK and cancel listeners remove the dialog, so this case runs again for each new
			// track.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogOkListener(this))
					.setOnCancelListener(new DialogCancelListener(this))
					.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			// An indeterminate progress dialog; cancelling it drops the pending lookup through
			// ProgressCancelListener.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
					new ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater =
				getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share provider gets its own history file and a share intent built from what is
		// playing when the menu is created.
		if (shareAvailable) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareAction =
						(ShareActionProvider) 
						shareItem.getActionProvider();
				if (shareAction != null) {
					shareAction.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					shareAction.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		UiHelper.addCommonMenuItems(inflater, menu, true);

		// The refresh item is kept and remembered only when needRefreshAction is set; a spinner
		// asked for before the menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	private Intent buildShareIntent() {
		String shareText = "";
		// An active service gives the listening_to text with its current track name, followed by a
		// space and the item's uri; the name is skipped when empty or equal to the no_track text.
		if (audioService != null && audioService.isActive()) {
			String trackText = audioService.getCurrentName();
			if (trackText != null && trackText.length() > 0) {
				if (!trackText.equals(getString(R.string.no_track))) {
					shareText = getString(
							R.string.listening_to, trackText);
				}
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		} else if (playlist != null) {
			int trackIndex = playlist.getCurrentIndex();
			if (trackIndex != -1) {
				// Without an active service the playlist's current item is described, if the list
				// has a current index.
				shareText = describeTrack(playlist.getCurrentItem());
			}
		}
		// With nothing to describe, the share text names the theme.
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, 
					UiHelper.getThemeName(this, themeId));
		}

		Intent shareAudio = 
				new Intent(android.content.Intent.ACTION_SEND);
		shareAudio.setType("text/plain");
		shareAudio.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

		return shareAudio;
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();

		AudioService audioService = this.audioService;
		// A running lookup is cancelled so its callback does not post work for a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		// Both drawables are cleared so the view no longer holds the background image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Called when an item in the list is clicked; opens the episode screen.
	 * @param listView the list view
	 * @param v the view that was clicked
	 * @param position the position within the list view
	 * @param id the row id
	 */
	@Override
	protected void onListItemClick(ListView listView, View v, int position,
			long id) {
		int listIndex = position + playlistOffset;
		if (listIndex >= 0) {
			Intent showDetail = new Intent(this, 
				Podcast12522_Episode.class);
			showDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			showDetail.putExtra("TRACK_INDEX", listIndex);

			// The playlist is set as the manager's current playlist before the episode screen is
			// launched.
			Podcast12522_PlaylistManager.setCurrentPlaylist(playlist);

			Runnable runnable = new EpisodeLaunchRunnable(this, showDetail);
			// The launch is handed to ActivityHooks, which runs it when ready, instead of starting
			// it here.
			ActivityHooks.runWhenReady(this, runnable);
		}
		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Respond to menu item selection.
	 * @param menuItem the menu item that was selected
	 * @return true if consumed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean consumed = true;

		switch (menuItem.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stop);
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.refresh:
			// The scroll position is saved first, so the rebuilt list opens where the user was.
			saveListState();
			expandPlaylist();
			break;
		case R.id.share:
			Intent shareAudio = buildShareIntent();
			startActivity(shareAudio);
			break;
		// The shuffle items are left to UiHelper and the superclass.
		case R.id.shuffle_mode_on:
			consumed = false;
			break;
		case R.id.shuffle_mode_off:
			consumed = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// Menu repeat changes pass no message, so no toast is shown.
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
			break;
		case R.id.goto_current_track:
			// Opens the episode screen only when this list is the one the service plays and it has
			// a current index; otherwise a toast says there is none.
			boolean same =
					playlist != null && audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			int listIndex = playlist != null ? 
					playlist.getCurrentIndex() : -1;
			if (same && listIndex != -1) {
				Intent showDetail = new Intent(this, 
					Podcast12522_Episode.class);
				showDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				showDetail.putExtra("TRACK_INDEX", listIndex);

				Podcast12522_PlaylistManager.setCurrentPlaylist(playlist);

				startActivity(showDetail);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			consumed = false;
			break;
		}
		// Items this screen does not handle go to UiHelper's common items and then to the
		// superclass.
		if (!consumed) {
			consumed = UiHelper.handleCommonMenuItem(this, menuItem);
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(menuItem);
		}
		return consumed;
	}

	@Override
	protected void onPause() {

		ActivityHooks.onActivityPaused(this);
		super.onPause();

		// The list position and player state are written on every pause, which setupListView reads
		// back.
		saveListState();

		// Cleared so that only a configuration change arriving after this pause is seen as one.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			refreshTrackInfoView();
		} else if (id == DIALOG_GET_TRACK_INFO) {
			if (pendingItem != null) {
				AudioItem selectedItem = pendingItem;
				// A live stream's server metadata is fetched unless the same uri failed last time;
				// in that case the info is shown at once without the server numbers.
				if (selectedItem.getTrackType().isLiveStream()) {
					if (isNewHtml(selectedItem.getUri())) {
						pendingItem = selectedItem;
						MetadataCallback callback =
								new MetadataCallback(this, selectedItem);
						MetadataFetchTask metaTask =
								new MetadataFetchTask(callback);
						trackInfoTask = metaTask;
						metaTask.execute(new String[] {
							selectedItem.getUri() });
					} else {
						requestTrackInfo(selectedItem, StreamMetadata.empty());
					}
				} else {
					pendingItem = selectedItem;
					TrackLoadCallback callback =
							new TrackLoadCallback(this, selectedItem);
					// A bundled file is opened from the assets under the playlist's folder, so
					// folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder
					// uses the uri alone.
					if (selectedItem.isLocalFile()) {
						AssetInfoTask task =
								new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fullPath = selectedItem.getUri();
							String audioFolder = playlist.getFolder();
							if (audioFolder != null && !"".equals(audioFolder)) {
								fullPath = audioFolder + "/" + fullPath;
							}
							task.execute(new AssetFileDescriptor[] {
								getAssets().openFd(fullPath) });
						} catch (IOException e) {
							e.printStackTrace();

							// null these because the UI thread sets / resets them,
							//  but we're going on the UI thread now and need to
							//  be able to tell if another request needs to be made
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackLoadErrorRunnable(this, selectedItem));
							}
						}
					} else {
						// A remote file's tags are read from its uri by RemoteInfoTask.
						RemoteInfoTask task =
								new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { selectedItem.getUri() });
					}
				}
			} else {
				// With no pending item the progress dialog is closed and a toast explains why.
				if (handler != null) {
					handler.post(new EmptyTrackRunnable(this));
				}
			}
		}
	}

	void refreshTrackInfoView() {
		// Only a showing dialog with an inflated view is filled; each section below is shown with
		// its heading and line when its text is non-empty, and hidden with both otherwise.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleView = 
					(TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else {
					// An empty or missing title shows a placeholder instead of a blank line.
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}

			// show artist
			{
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = 
						(TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}

			// show album
			{
				View heading = trackInfoView.findViewById(R.id.album_heading);
				View line = trackInfoView.findViewById(R.id.album_line);
				TextView text = 
						(TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}

			// show year
			{
				View heading = trackInfoView.findViewById(R.id.year_heading);
				View line = trackInfoView.findViewById(R.id.year_line);
				TextView text = 
						(TextView) trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}

			// show shoutcast
			{
				View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView text = 
						(TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}

			// show description
			{
				View heading = trackInfoView.findViewById(R.id.description_heading);
				View line = trackInfoView.findViewById(R.id.description_line);
				TextView text = 
						(TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToEndRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
	}


	/**
	 * Show the "go to current track" item only while this list is playing
	 *  a track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		MenuItem item;

		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean same =
					playlist != null && audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			int listIndex = playlist != null ? 
					playlist.getCurrentIndex() : -1;
			// The go-to-current-track item is visible only when this list is the one the service
			// plays and it has a current index.
			if (same && listIndex != -1) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		}

		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's last status decides what happens: EXPANDED leads to
		// another expansion, SAVED to a reload with a one-day maximum age, and any other status to
		// nothing.
		if (playlistExpandable) {
			ActivityHooks.onActivityRestart();
			// pick up what the playlist manager last did
			PlaylistStatus playlistStatus = 
					Podcast12522_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Held until onResume, where the list view is restored from it.
		listState = savedState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Save off any state we may need to restore the user's context.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list scroll state is saved and restored in onRestoreInstanceState and onResume.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// The pending item is saved only when set; onCreate then reads null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it is showing; otherwise the previous
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);

		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// see if our preference for the player type has changed
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Both services are bound on every start and unbound in onStop; the flags stop a second
		// bind while one is pending.
		bindAudioService();
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// listen for cache status updates
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// register with AudioService
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver =
					new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// listen for ringtone results
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// listen for playlist status updates
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && 
				!Podcast12522_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}

		// Unbinding also covers a bind still in progress, since bindService was already called for
		// it.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			// The adapter drops its cache listener while the cache service is unbound;
			// CacheServiceConnection attaches it again.
			adapter.setPlaylistListener(null);
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
		ActivityHooks.onActivityStopped(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Hide the indeterminate progress refresh spinner.
	 */
	final void hideRefreshSpinner() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Binds to the audio service unless it is already bound or being bound.
	 */
	final void bindAudioService() {
		// Requests a START bind with the player type extra; PlayerServiceConnection clears
		// bindingInProgress once it connects or disconnects.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent(
					"com.lanrera.murottal30juz.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Sets progress spinner in action bar to visible, or remembers to do so
	 *  once the refresh item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Save the current playlist.
	 */
	final void savePlaylist() {
		Intent persist = new Intent("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.action.SAVE", null,
				this, Podcast12522_PlaylistManager.class);
		persist.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12522_playlist.json");
		Podcast12522_PlaylistManager.setCurrentPlaylist(playlist);
		startService(persist);
	}

	/**
	 * Stores the first visible row and its top offset, so row 5 scrolled twenty pixels up stores 5
	 * and -20, plus the player state and current track when a playlist exists.
	 */
	private void saveListState() {
		// save position within list
		int listIndex = getListView().getFirstVisiblePosition();
		View listRow = getListView().getChildAt(0);
		int listTop = listRow == null ? 0 : listRow.getTop();
		SharedPreferences player = getPreferences(Context.MODE_PRIVATE);
		if (player != null) {
			SharedPreferences.Editor editor = player.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlayerState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class PlayerServiceConnection implements ServiceConnection {
		private final Podcast12522 activity;

		PlayerServiceConnection(Podcast12522 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to AudioService's own binder type to get the service object.
			activity.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			activity.serviceBound = true;
			activity.bindingInProgress = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioService = null;
			activity.serviceBound = false;
			activity.bindingInProgress = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		private final Podcast12522 activity;

		CacheServiceConnection(Podcast12522 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.cacheService = ((ServiceBinder) binder).getService();
			activity.cacheBound = true;
			activity.cacheBindRequested = false;
			// The adapter may not exist yet; setupListView attaches the cache service when it
			// creates or updates one.
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.setPlaylistListener(activity.cacheService);
			activity.cacheService.queueLoad("Podcast12522_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.cacheService = null;
			activity.cacheBound = false;
			activity.cacheBindRequested = false;
		}
	}

	/** The position timer's tick: redraws the rows through the screen's progress runnable. */
	static final class PlaybackCallback implements Runnable {
		private final Podcast12522 activity;

		PlaybackCallback(Podcast12522 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.progressRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class ProgressRunnable implements Runnable {
		private final Podcast12522 activity;

		ProgressRunnable(Podcast12522 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track info fields,
	 * closes the progress dialog and shows the track info dialog.
	 */
	static final class TrackInfoRunnable implements Runnable {
		private final Podcast12522 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		TrackInfoRunnable(Podcast12522 activity, AudioItem item, StreamMetadata metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.setTrackInfo(item, metadata);
			activity.removeDialog(DIALOG_GET_TRACK_INFO);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_SHOW_TRACK_INFO);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12522 activity;
		private final AudioItem item;

		MetadataCallback(Podcast12522 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			activity.requestTrackInfo(item, metadata);
		}

		@Override
		public void onMetadataFailed() {
			activity.lastHtml = item.getUri();
			activity.requestTrackInfo(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class TrackLoadCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12522 activity;
		private final AudioItem item;

		TrackLoadCallback(Podcast12522 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			// Tags with no title take the playlist item's title; the description always comes from
			// the playlist item.
			if (tags.title == null || tags.title.length() == 0)
				tags.title = item.getTitle();
			tags.description = item.getDescription();
			// The tag object goes on as the item to show, with empty stream metadata.
			activity.requestTrackInfo(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// The task and item are cleared before posting, so the screen can tell that no lookup
			// is running.
			activity.trackInfoTask = null;
			activity.pendingItem = null;
			activity.handler.post(new TrackLoadErrorRunnable(activity, item));
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class MetadataLoader extends AsyncTask<Void, Void, Void> {
		private final Podcast12522 activity;

		MetadataLoader(Podcast12522 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No background work is done; the task only delays the check in onPostExecute until
			// the main thread picks it up.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.metadataLoader = null;
			// The progress dialog is shown only when an item is pending, no lookup task runs and
			// no info dialog is up; showing it makes onPrepareDialog start the lookup.
			if (activity.pendingItem != null && activity.trackInfoTask == null && !activity.showingTrackInfo)
				activity.showDialog(DIALOG_GET_TRACK_INFO);
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class TrackLoadErrorRunnable implements Runnable {
		private final Podcast12522 activity;
		private final AudioItem item;

		TrackLoadErrorRunnable(Podcast12522 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Shows the info dialog filled from the playlist item, with empty stream metadata.
			new TrackInfoRunnable(activity, item, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class EmptyTrackRunnable implements Runnable {
		private final Podcast12522 activity;

		EmptyTrackRunnable(Podcast12522 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GET_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToEndRunnable implements Runnable {
		private final Podcast12522 activity;
		private final ScrollView scroller;

		ScrollToEndRunnable(Podcast12522 activity, ScrollView scroller) {
			this.activity = activity;
			this.scroller = scroller;
		}

		@Override
		public void run() {
			// After one use the offset goes back to 0, so later refreshes start at the top.
			scroller.scrollTo(0, activity.trackInfoScrollY);
			activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class DialogOkListener implements DialogInterface.OnClickListener {
		private final Podcast12522 activity;

		DialogOkListener(Podcast12522 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing showingTrackInfo first keeps refreshTrackInfoView and onSaveInstanceState
			// from treating the dialog as open.
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_SHOW_TRACK_INFO);
		}
	}

	/** The track info dialog was cancelled: it is dropped, as its OK button does. */
	static final class DialogCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12522 activity;

		DialogCancelListener(Podcast12522 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_SHOW_TRACK_INFO);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12522 activity;

		ProgressCancelListener(Podcast12522 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The task is cancelled if one is running, and both fields are cleared so that
			// MetadataLoader does not start the lookup again.
			if (activity.trackInfoTask != null)
				activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
			activity.pendingItem = null;
		}
	}
}
