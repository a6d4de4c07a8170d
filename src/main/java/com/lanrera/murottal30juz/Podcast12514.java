/*
 * A list screen for one podcast's tracks that binds to an audio playback service and an audio
 * cache service, shows the tracks through a PlaylistAdapter, and offers playback, download, share,
 * ringtone and track-info actions per row. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Podcast12514_PlaylistManager, which answers by
 * broadcasts that PlaylistManagerReceiver turns into the playlist field, a hand-over to the audio
 * service and a list refresh. onStart binds both services and registers four receivers, and onStop
 * undoes each of these, so the service fields can be null between those calls and most code checks
 * them first. Track info runs in two steps: a progress dialog whose preparation starts a metadata
 * task, then a callback that posts PostTrackInfoTask on the UI handler to fill the fields and show
 * the info dialog. The static nested helpers share the screen's package-private fields through
 * their activity reference.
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
 * The screen is also the click listener for the transport and indicator buttons; onClick tells
 * them apart by view id.
 */
public class Podcast12514 extends SherlockListActivity implements View.OnClickListener {
	// Context menu groups
	private static final int CONTEXT_RINGTONE = 1;
	private static final int CONTEXT_NOTIFICATION = 2;
	private static final int CONTEXT_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * Dialog ids for showDialog; onCreateDialog also answers id 0 with the about dialog, so these
	 * two must stay different from 0 and from each other.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so it is shared by every instance of this screen; when false, onCreateContextMenu
	 * leaves out both download entries.
	 */
	private static boolean downloadEnabled = true;

	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it from UiHelper.getThemeId,
	 * and the action bar and share fallback text use it.
	 */
	int themeIndex = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the options menu has made the refresh item;
	 * onCreateOptionsMenu then shows the spinner and the flag is cleared.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists, and
	 * it is saved with the instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set and cleared only by AudioServiceConnection; null until the bind completes and again
	 * after disconnection or onDestroy.
	 */
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * True from bindService until the connection reports back; with serviceBound it keeps
	 * startAudioService from binding twice and tells onStop to unbind.
	 */
	private boolean bindingInProgress = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;

	PlaylistListener audioBinder;
	boolean playlistLoaded = false;
	Playlist playlist;
	private final Handler uiHandler = new Handler(); // main UI thread's handler

	/**
	 * The display rotation read at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	SeekBar seekBar;
	TextView timeCurrentView;
	/**
	 * Added to every list position to get a playlist index; with its default of 0 the two are the
	 * same number.
	 */
	private int listOffset;

	private ImageView backgroundImage;
	private TextView trackTitleView;

	/**
	 * The text last put in the track title view; kept even when the view is missing, so
	 * onSaveInstanceState can restore it.
	 */
	private String statusText;

	/**
	 * Read once by refreshListView to decide whether playback must restart on this playlist, then
	 * cleared; onCreate sets it false.
	 */
	boolean needsSync;
	private boolean retainingInstance;
	private Parcelable listState;

	/**
	 * True while the track-info dialog is up; PostTrackInfoTask sets it and the dialog's OK and
	 * cancel listeners clear it, and onPrepareDialog fills the dialog only when it holds.
	 */
	boolean showingTrackInfo;
	/**
	 * The info fields are filled by fillTrackInfo, saved in onSaveInstanceState and restored in
	 * onCreate, so the dialog can be rebuilt after the screen is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. When it is restored non-null with no pendingTask,
	 * CacheLoadTask shows the progress dialog again to restart the lookup.
	 */
	AudioItem trackItem;
	private View trackInfoView;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; postTrackInfo and the failure paths clear it.
	 */
	MetadataTask pendingTask;
	/**
	 * Holds the URI of a stream whose metadata lookup failed, so isDifferentHtml skips a second
	 * fetch; volatile so the callback's write is seen where isDifferentHtml reads it.
	 */
	volatile String lastMetadataHtml;

	Runnable updateRunnable = new UpdateTask(this);
	/**
	 * One toast reused by the shuffle and repeat controls, so quick repeated taps replace its text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;

	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	AudioCacheService audioCacheService;
	boolean cacheBound;
	private boolean cacheBinding;
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	private AudioCacheServiceReceiver cacheReceiver;
	CacheLoadTask cacheLoadTask;
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTickListener(this));

	/**
	 * Reacts to the cache service: redraws rows on status changes, starts playback after an
	 * autoplay download, reports deletions and errors, and starts CacheLoadTask once this screen's
	 * cache file is loaded.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast12514 activity;

		public AudioCacheServiceReceiver(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A download or cache status changed, so the row overlays are redrawn from the
			// adapter.
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Only URIs found in the current playlist are acted on; an empty or unknown URI,
				// or no playlist, leaves index at -1 and nothing happens.
				String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						boolean autoPlay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
						if (autoPlay) {
							// The service is given this playlist and reset before the PLAY intent
							// goes out, so the track index in the intent refers to this playlist's
							// items.
							if (activity.audioService != null) {
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.reset();

								activity.audioService.setAutoStart(true);
							}
							Intent playNowIntent
								= new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, activity, AudioService.class);
							playNowIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
							// The same player type value that startAudioService and onClick send
							// with their intents.
							playNowIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
							activity.startService(playNowIntent);
							// The PLAY intent starts the service; this call then binds it if the
							// screen is not bound yet, so the screen receives its later
							// broadcasts.
							activity.startAudioService();
						}
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the LOADED broadcast for this screen's own cache file, the one
				// CacheServiceConnection queues, starts CacheLoadTask and redraws the rows.
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
				if (filename != null && filename.equals("Podcast12514_cache.dat")) {
					activity.startCacheLoad();
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors are shown only when they carry a non-empty message.
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	/**
	 * Reacts to the audio service only while it is playing this screen's playlist, as
	 * isPlayingPlaylist decides, so broadcasts about another playlist change nothing here.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast12514 activity;

		public AudioServiceReceiver(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingPlaylist()) {
				// Player state changed: rows are redrawn so the playing marker and buttons follow
				// the player.
				if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
					intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);

					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
						// The bar's scale is the track's length, in milliseconds like the position.
						if (activity.audioService != null) {
							activity.seekBar.setMax(activity.audioService.getDuration());
						}
						activity.seekBar.setProgress(position);
						activity.setCurrentTime(TimeFormatter.formatMillis(position));
					}
				} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					if (errorText != null) {
						activity.setTrackTitle(errorText);
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast12514 activity;

		public SetRingtoneReceiver(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean success = "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!success) {
				"com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns PlaylistManager broadcasts into screen state: a loaded or expanded playlist replaces
	 * the field, a missing one triggers expansion, and an expansion error stops the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast12514 activity;

		public PlaylistManagerReceiver(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one; true also when the service has no playlist yet.
				boolean isActivePlaylist
					= activity.audioService != null
					&& (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

				// A loaded playlist always starts with repeat off, and keeps the shuffle mode read
				// from the old playlist, the service default, or SEQUENTIAL, in that order.
				RepeatMode loadedMode = RepeatMode.OFF;
				ShuffleMode loadedShuffle = activity.getShuffleMode();

				// The loaded playlist is handed over through the manager's static holder, not
				// through the broadcast intent.
				Playlist loadedPlaylist = Podcast12514_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;

					activity.playlist.setRepeatMode(loadedMode);
					activity.playlist.setShuffleMode(loadedShuffle);

					// Order matters: the service gets the new playlist first, then the list shows
					// it, then it is written back to the playlist file.
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshListView(activity.getListView());
					activity.savePlaylist();

					// When this screen's playlist was the one in the service, the service is
					// explicitly given the new instance and reset.
					if (isActivePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.reset();
					}

					// Rebuilds the options menu, so the go-to-current-track item is shown or
					// hidden against the new playlist.
					activity.invalidateOptionsMenu();
				}
			} else if ("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager could not supply a saved playlist, so one is built again by
				// expansion.
				activity.expandPlaylist();
			} else if ("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActivePlaylist
					= activity.audioService != null
					&& (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

				RepeatMode loadedMode = RepeatMode.OFF;
				ShuffleMode loadedShuffle = activity.getShuffleMode();

				Playlist loadedPlaylist = Podcast12514_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;

					activity.playlist.setRepeatMode(loadedMode);
					activity.playlist.setShuffleMode(loadedShuffle);

					activity.syncServicePlaylist(activity.playlist);
					activity.refreshListView(activity.getListView());

					if (isActivePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.reset();
					}

					activity.invalidateOptionsMenu();
				}

				// The spinner stops even when no playlist came back.
				activity.hideRefreshProgress();
			} else if ("com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not one of its constants; only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. With title T, artist A, album B and a date it yields "T
	 * (A, B, <formatted date>) " followed by audioItem.getUri(); a missing part and its comma are left
	 * out, and the brackets are dropped when all three are missing. Without a title only
	 * audioItem.getUri() is used. A non-empty result passes through R.string.listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String date = audioItem.getDate();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							// DateParser.parse must return a non-null date for any non-empty date
							// string, or getTime throws here and in the two branches below.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
							DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				// The title was non-empty on entry, so this always holds and a space always
				// separates the text from the URI.
				if (title.length() > 0) {
					title += " ";
				}
				description = title + audioItem.getUri();
			} else {
				String fileName = audioItem.getUri();
				if (fileName != null && fileName.length() > 0) {
					description = audioItem.getUri();
				}
			}
		}
		// A non-empty description is wrapped in the listening_to template; an item with neither
		// title nor URI gives an empty string, which callers replace with the theme name.
		return description.length() > 0 ? getString(R.string.listening_to, new Object[]{ description }) : description;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and an item at index
	 * exist, and that the item is not a live stream; only then is SetRingtoneService started with
	 * the item, the playlist folder and the ringtone type. Each failed check shows its own toast.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if ("mounted".equals( Environment.getExternalStorageState( ) )) {
			if ( playlist != null ) {
				AudioItem audioItem = null;
				if ( playlist.isValidIndex( index )) {
					audioItem = playlist.getItem( index );
				}
				if ( audioItem != null ) {
					TrackType audioSpec = audioItem.getTrackType( );
					if ( audioSpec.isLiveStream( )) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel( ringtoneType )), Toast.LENGTH_LONG).show( );
					} else {
						// connected ends true only when a TelephonyManager exists and its phone
						// type is not PHONE_TYPE_NONE. A device reporting PHONE_TYPE_NONE can
						// still set a notification or alarm sound, but TYPE_RINGTONE gets the
						// toast below.
						boolean connected = false;
						TelephonyManager telManager
							= (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
						if ( telManager != null ) {
							connected = telManager.getPhoneType( ) == TelephonyManager.PHONE_TYPE_NONE;
						}
						connected = !connected;
						if ( !connected && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show( );
						} else {
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", audioItem );
							intent.putExtra( "com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder( ));
							intent.putExtra( "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show( );
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show( );
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel( ringtoneType )), Toast.LENGTH_LONG).show( );
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel( int ringtoneType ) {
		String label = null;
		switch ( ringtoneType ) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return label;
	}

	/**
	 * Asks the manager to read the playlist file, giving the largest acceptable age in
	 * milliseconds; onCreate passes 0 or 86400000 (24 hours), onRestart 86400000. The answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist( long maxAge ) {
		Intent playlistIntent = new Intent( "com.lanrera.murottal30juz.Podcast12514.PlaylistManager.action.LOAD", null, this, Podcast12514_PlaylistManager.class );
		playlistIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12514_playlist.json" );
		playlistIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( playlistIntent );
	}

	/**
	 * The first call creates the adapter; later calls give the existing one the current playlist
	 * and, when bound, the cache service. The saved scroll position is then restored, and a
	 * pending sync may restart playback.
	 */
	private void refreshListView(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter newAdapter
					= new PlaylistAdapter(this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast12514);
				setListAdapter(newAdapter);
			} else {
				PlaylistAdapter adapter
					= (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setPlaylistListener(audioCacheService);
					}
				}
			}

			// listIndex and listTop are written by savePlaybackState; without them the list starts
			// at row 0 with offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// needPlay is true when the service is still loading, or is paused on a different
			// playlist; then playback restarts from track 0 of this playlist. A service that is
			// playing or paused on this playlist is left alone.
			if (needsSync && playlist != null && audioService != null) {
				boolean needPlay = false;
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean synced = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isLoading()) {
					needPlay = true;
				} else if (audioService.isPaused()) {
					if (!synced) {
						needPlay = true;
					}
				}
				if (needPlay) {
					playTrack(0);
				}
				needsSync = false;
			}
		}
	}

	// Hands the new playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist yet, the new one is handed over directly below.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();
				// When the service already holds this screen's own playlist instance, no index
				// search is done and only the shuffle mode is carried over. When it holds an
				// unrelated playlist, the method returns and the service keeps it.
				if (!oldPlaylist.isSameInstance(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If this index is -1 or its item no longer matches audioService.getCurrentItem(), the
					// index is looked up again in the new playlist, first by the item itself and
					// then by closeItem.getUri(); it stays -1 when neither matches or getCurrentItem() is null.
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.isSame(
							oldPlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem closeItem = audioService.getCurrentItem();
						if (closeItem != null) {
							currentIndex = newPlaylist.indexOfItem(closeItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(closeItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's shuffle mode wins over whatever the new playlist was built with.
				newPlaylist.setShuffleMode(audioService.getShuffleMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/**
	 * Precondition: audioItem is non-null. StreamMetadata.empty() is compared by identity and handled
	 * like null, so only the title is used and the Shoutcast text is empty. Artist, album and year
	 * are always cleared, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
		// getCurrentSong must not return null for real metadata. With title "T" and song "S" the
		// title becomes "T", two line separators, then "S".
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (streamMetadata.getCurrentSong().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + streamMetadata.getCurrentSong();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			// Five lines joined by the platform line separator; a non-zero streamMetadata.getStreamStatus()
			// selects the online text.
			trackInfoShoutcast = new StringBuilder()
				.append(streamMetadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamMetadata.getCurrentListeners()), Integer.valueOf(streamMetadata.getUniqueListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(streamMetadata.getPeakListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(streamMetadata.getMaxListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(streamMetadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// On both paths artist, album, year and description are copied from the item;
		// onPrepareDialog hides each row whose value is null or empty.
		trackInfoArtist = audioItem.getArtist();
		trackInfoAlbum = audioItem.getAlbum();
		trackInfoYear = audioItem.getYear();
		trackInfoDescription = audioItem.getDescription();
	}

	/**
	 * False when the cache service is not bound or the URI is null or empty; otherwise checks that
	 * the file at audioCacheService.getFilePath(uri) exists.
	 */
	private boolean isDownloaded(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Builds an empty playlist with this screen's name and modes, registers it in the manager's
	 * static holder, and asks the manager to fill it from the four resource arrays and save it to
	 * the playlist file. The spinner runs until a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent( "com.lanrera.murottal30juz.Podcast12514.PlaylistManager.action.EXPAND", null, getApplicationContext( ), Podcast12514_PlaylistManager.class );

		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this)
			.setName("Podcast12514/podcast_playlist_477679_495624_12514").setAdvanceMode(AdvanceMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setEpisodeClass("com.lanrera.murottal30juz.Podcast12514_Episode");

		Playlist playlistRef = playlistBuilder.build();
		// When the builder returns null, no request is sent; the list is refreshed with whatever
		// playlist the screen already has.
		if ( playlistRef != null ) {
			// Must come before startService, since the manager works on the playlist in its static
			// holder.
			Podcast12514_PlaylistManager.setCurrentPlaylist( playlistRef );

			expandIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12514_track_files );
			expandIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12514_track_titles );
			expandIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12514_track_descriptions );
			expandIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12514_track_types );
			expandIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12514_playlist.json" );
			expandIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
			startService( expandIntent );
			showRefreshProgress( );
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show( );
			refreshListView( getListView( ));
		}
	}

	/**
	 * The manager saves whatever playlist is in its static holder, so this screen's playlist is
	 * placed there before the request; a null playlist is placed there as well.
	 */
	final void savePlaylist( ) {
		Intent saveIntent = new Intent( "com.lanrera.murottal30juz.Podcast12514.PlaylistManager.action.SAVE", null, this, Podcast12514_PlaylistManager.class );
		saveIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12514_playlist.json" );
		Podcast12514_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	/**
	 * True only when the service and a playlist exist and playlist.isSamePlaylist(audioService.getPlaylist()) holds;
	 * receivers and the prev and next buttons use it to tell this playlist from one started
	 * elsewhere.
	 */
	final boolean isPlayingPlaylist( ) {
		boolean playing = ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist( )));
		return playing;
	}

	/**
	 * bindingInProgress is set before bindService, so a second call before the connection reports
	 * back does nothing; AudioServiceConnection clears it either way.
	 */
	final void startAudioService( ) {
		if ( !serviceBound && !bindingInProgress ) {
			bindingInProgress = true;

			Intent startIntent = new Intent( "com.lanrera.murottal30juz.audio.action.START", null, this, AudioService.class );
			startIntent.putExtra( "com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2 );
			bindService( startIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}
	}

	/**
	 * Cancels a running task first, so at most one CacheLoadTask is live; the task clears the
	 * field itself when it finishes.
	 */
	private void startCacheLoad() {
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
		}
		cacheLoadTask = new CacheLoadTask(this);
		if (cacheLoadTask != null) {
			cacheLoadTask.execute(new Void[0]);
		}
	}

	/**
	 * Needs a list adapter, and audioIndex must be an index it accepts. The service gets this
	 * playlist, is reset and told to auto-start, then a play intent carries the index and any
	 * saved position.
	 */
	private void playTrack(int audioIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(audioIndex);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(audioIndex);

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();

			audioService.setAutoStart(true);

			Intent bindIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			bindIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", audioIndex);

			if (audioCacheService != null) {
				// A negative value means no saved position; 0 or more is sent as SEEK_TO, so a
				// saved 30000 makes playback resume 30 seconds in.
				int seekPosition = audioCacheService.getProgress(audioItem.getUri());
				if (seekPosition >= 0) {
					bindIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
				}
			}

			startService(bindIntent);
			// Dropped so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// The play intent also serves as the bind intent when the screen is not bound yet.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE,
	 * where the repeat button reads it back. The menu paths pass a null status, so they show no
	 * toast.
	 */
	private void setRepeatMode(RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences sharedPrefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(status);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private boolean isDifferentHtml(String html) {
		boolean different = false;
		// Example: a stream URI that matches the one stored after a failed lookup gives false, so
		// onPrepareDialog shows the info without fetching; a null URI also gives false.
		if (html != null && !html.equals(lastMetadataHtml)) {
			different = true;
		}
		return different;
	}

	/**
	 * The text comes from the first source that gives one: the active service's current name and
	 * URI, then the playlist's current item through describeItem, then the theme name in the
	 * listening_to template.
	 */
	private Intent buildShareIntent() {
		String displayMessage = "";
		if (audioService != null && audioService.isActive()) {
			String playInfo = audioService.getCurrentName();
			// The no_track text is not shared, but the current item's URI is still appended.
			if (playInfo != null && playInfo.length() > 0
				&& !playInfo.equals(getString(R.string.no_track))) {
				displayMessage = getString(R.string.listening_to,
					new Object[]{ playInfo });
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (displayMessage.length() > 0) {
					displayMessage += " ";
				}
				displayMessage += audioItem.getUri();
			}
		} else {
			int playIndex = -1;
			if (playlist != null) {
				playIndex = playlist.getCurrentIndex();
			}
			// Only an index other than -1 from playlist.getCurrentIndex() leads to a description.
			boolean isPlaying = playIndex != -1;
			if (isPlaying) {
				AudioItem audioItem = playlist.getCurrentItem();
				displayMessage = describeItem(audioItem);
			}
		}

		if (displayMessage.length() == 0) {
			String themeText = UiHelper.getThemeName(this, themeIndex);
			displayMessage = getString(R.string.listening_to, themeText);
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, displayMessage);
		return shareIntent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as intents and need it bound. Prev and next go to the
	 * service only when it plays this playlist; otherwise they move this playlist's cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		String status = null;

		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist and reset first, so the track index sent
					// with the intent refers to this playlist.
					audioService.setPlaylist(playlist);
					audioService.reset();

					Intent playIntent
						= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent
						= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent
						= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent
						= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent
						= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					AdvanceReason reason = AdvanceReason.MANUAL;
					playlist.moveToNext(reason);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL; the service is given the
				// changed playlist only when it is playing this playlist.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					status = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					status = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(shuffleMode);
				}
				if (isPlayingPlaylist()) {
					audioService.setPlaylist(playlist);
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(status);
				toast.show();
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the stored
				// mode, or OFF when none is stored. RepeatMode.valueOf throws for a stored name
				// that is not a constant.
				RepeatMode actionLabel = RepeatMode.OFF;
				SharedPreferences repeatPrefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE);
				if (repeatPrefs != null) {
					String storedMode = repeatPrefs.getString("REPEAT_MODE", null);
					if (storedMode != null) {
						actionLabel = RepeatMode.valueOf(storedMode);
					}
				}
				switch (actionLabel) {
				case OFF:
					actionLabel = RepeatMode.ONE_TRACK;
					status = getString(R.string.repeating_current_song);
					setRepeatMode(actionLabel, status);
					break;
				case ONE_TRACK:
					actionLabel = RepeatMode.ALL_TRACKS;
					status = getString(R.string.repeating_all_songs);
					setRepeatMode(actionLabel, status);
					break;
				case ALL_TRACKS:
					actionLabel = RepeatMode.OFF;
					status = getString(R.string.repeat_is_off);
					setRepeatMode(actionLabel, status);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Each menu item carries the row position as its id and the action as its group; listOffset is
	 * added once here to get the playlist index. Handled groups return true, unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int group = item.getGroupId();
		boolean result = false;

		Intent intent;
		boolean hasItem = false;
		int contextItem = item.getItemId();

		// An item id of -1 is not one of the row items, so it goes to the superclass.
		if (contextItem != -1) {
			contextItem += listOffset;
			AudioItem audioItem;
			switch (group) {
				case CONTEXT_RINGTONE:
					if (ringtoneEnabled) {
						setAsRingtone(contextItem, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case CONTEXT_NOTIFICATION:
					if (notificationEnabled) {
						setAsRingtone(contextItem, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case CONTEXT_ALARM:
					if (alarmEnabled) {
						setAsRingtone(contextItem, RingtoneManager.TYPE_ALARM);
					}
					break;

				// The share text is built per item; an empty description falls back to the theme
				// name, as in buildShareIntent.
				case CONTEXT_SHARE:
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(contextItem);
							if ( audioItem != null ) {
								String msg = describeItem( audioItem );
								if ( msg.length( ) == 0 ) {
									String theme = UiHelper.getThemeName( this, themeIndex );
									msg = getString( R.string.listening_to, theme );
								}
								intent = new Intent( android.content.Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( android.content.Intent.EXTRA_TEXT, msg );
							} else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show( );
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
						}
						if ( intent != null ) {
							startActivity( intent );
						}
					}
					break;

				// Only stores the item and opens the progress dialog; onPrepareDialog then starts
				// the lookup for trackItem.
				case CONTEXT_TRACK_INFO:
					if ( playlist != null ) {
						audioItem = playlist.getItem( contextItem );
						if ( audioItem != null ) {
							TrackType audioSpec = audioItem.getTrackType( );
							audioSpec.isLiveStream( );

							trackItem = audioItem;
							showDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
					break;

				// Live streams and non-downloadable items are ignored. When the cache service is
				// not bound, the request goes by intent with AUTOPLAY true, and the cache
				// receiver's DOWNLOADED branch starts playback.
				case CONTEXT_DOWNLOAD_AND_PLAY:
					if ( playlist != null ) {
						audioItem = playlist.getItem( contextItem );
						if ( audioItem != null ) {
							if ( audioItem.isDownloadable( )) {
								TrackType audioSpec = audioItem.getTrackType( );
								if ( !audioSpec.isLiveStream( )) {
									if ( audioCacheService != null ) {
										audioCacheService.download( audioItem.getUri( ), false, true );
									} else {
										intent = new Intent( "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext( ), AudioCacheService.class );
										intent.putExtra( "com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri( ));
										intent.putExtra( "com.lanrera.murottal30juz.extra.AUTOPLAY", true );
										startService( intent );
									}
								}
							}
						}
					}
					break;

				// Same checks as download-and-play; the intent path sends AUTOPLAY false, so the
				// cache receiver only records the download.
				case CONTEXT_DOWNLOAD:
					if ( playlist != null ) {
						audioItem = playlist.getItem( contextItem );
						if ( audioItem != null ) {
							if ( audioItem.isDownloadable( )) {
								TrackType audioSpec = audioItem.getTrackType( );
								if ( !audioSpec.isLiveStream( )) {
									if ( audioCacheService != null ) {
										audioCacheService.download( audioItem.getUri( ), false, false );
									} else {
										intent = new Intent( "com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext( ), AudioCacheService.class );
										intent.putExtra( "com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri( ));
										intent.putExtra( "com.lanrera.murottal30juz.extra.AUTOPLAY", false );
										startService( intent );
									}
								}
							}
						}
					}
					break;

				case CONTEXT_CANCEL_DOWNLOAD:
					if ( playlist != null && audioCacheService != null ) {
						audioItem = playlist.getItem( contextItem );
						if ( audioItem != null ) {
							audioCacheService.cancelDownload( audioItem.getUri( ));
						}
					}
					break;

				case CONTEXT_STREAM:
					playTrack( contextItem );
					break;

				case CONTEXT_PLAY:
					playTrack( contextItem );
					break;

				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; the service is reset and set to auto-start before the action
				// intent.
				case CONTEXT_PAUSE:
					if ( audioService != null && playlist != null ) {
						boolean isPlayer = playlist.isSamePlaylist( audioService.getPlaylist( ));
						if ( isPlayer ) {
							boolean isTrack = playlist.isCurrentIndex( contextItem );
							if ( isTrack ) {
								hasItem = true;
							}
						}
						if ( hasItem ) {
							audioService.reset( );
							audioService.setAutoStart( true );
							intent = new Intent( audioService.getPauseAction( ), null, this, audioService.getClass( ));
							startService( intent );
						}
					}
					break;

				case CONTEXT_STOP:
					if ( audioService != null && playlist != null ) {
						boolean isPlayer = playlist.isSamePlaylist( audioService.getPlaylist( ));
						if ( isPlayer ) {
							boolean isTrack = playlist.isCurrentIndex( contextItem );
							if ( isTrack ) {
								hasItem = true;
							}
						}
						if ( hasItem ) {
							audioService.reset( );
							audioService.setAutoStart( true );
							intent = new Intent( audioService.getStopAction( ), null, this, audioService.getClass( ));
							startService( intent );
						}
					}
					break;

				// For the current track the service seeks to 0 and the saved position is cleared;
				// for any other row only the saved position is cleared, which needs the cache
				// service. Rows are redrawn when either happened.
				case CONTEXT_REWIND:
					if ( audioService != null && playlist != null ) {
						boolean isPlayer = playlist.isSamePlaylist( audioService.getPlaylist( ));
						if ( isPlayer ) {
							boolean isTrack = playlist.isCurrentIndex( contextItem );
							if ( isTrack ) {
								hasItem = true;
							}
						}
						if ( hasItem ) {
							audioService.reset( );
							audioService.setAutoStart( true );
							audioService.seekTo( 0 );
							if ( audioCacheService != null ) {
								String filename = playlist.getItemUri(contextItem);
								audioCacheService.setProgress( filename, 0 );
							}
						} else {
							if ( audioCacheService != null ) {
								String filename = playlist.getItemUri( contextItem );
								audioCacheService.setProgress( filename, 0 );
								hasItem = true;
							}
						}
						if ( hasItem ) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter( );
							if ( adapter != null ) {
								adapter.notifyDataSetChanged( );
							}
						}
					}
					break;

				// Deletes the cached file directly when bound, otherwise by a DELETE intent; the
				// cache service's DELETED broadcast then shows a toast.
				case CONTEXT_DELETE:
					if ( playlist != null ) {
						audioItem = playlist.getItem( contextItem );
						if ( audioItem != null ) {
							if ( audioCacheService != null ) {
								audioCacheService.deleteItem( audioItem.getUri( ));
							} else {
								intent = new Intent( "com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext( ), AudioCacheService.class );
								intent.putExtra( "com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri( ));
								startService( intent );
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected( item );
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView( R.layout.audio_list );

		boolean showTrack = false;
		// The theme is looked up only once; it drives the action bar styling here and the share
		// fallback text.
		if ( themeIndex == -1 ) {
			themeIndex = UiHelper.getThemeId( this );
		}

		ActionBar actionBar = getSupportActionBar( );
		if ( actionBar != null ) {
			UiHelper.setupActionBar( actionBar, false, themeHelper.getIconId( this, "list" ));
			UiHelper.applyTheme( this, actionBar, themeIndex );
		}

		ListView listView = getListView( );
		registerForContextMenu( listView );

		// Missing views are tolerated; the background image and its frosting are set only when the
		// layout has them.
		backgroundImage = (ImageView)findViewById( R.id.background_image );
		if ( backgroundImage != null ) {
			ImageLoader.loadImage( backgroundImage, getResources( ), R.drawable.podcast12514_background_image );
		}

		View frosting = findViewById( R.id.background_frosting );
		if ( frosting != null ) {
			frosting.setBackgroundColor( 0x7F333333 );
		}

		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );

			lastMetadataHtml = savedInstanceState.getString("LastBad7Html");

			// A restored item means a lookup was in progress; showTrack then makes the playlist
			// load below use a maximum age of 0.
			trackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackItem != null ) {
				showTrack = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );

			if ( statusText != null ) {
				setTrackTitle( statusText );
			}

			progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		needsSync = false;

		// When Podcast12514_PlaylistManager.isLoadingOrExpanding reports false, the playlist is either loaded from
		// its file when expandable or built directly from resources. Otherwise only the expandable
		// flag is set on a fresh start, and the spinner is shown when
		// Podcast12514_PlaylistManager.isExpanding reports true.
		boolean isAvailable = Podcast12514_PlaylistManager.isLoadingOrExpanding( this );
		// Expandable playlists are loaded asynchronously and arrive through
		// PlaylistManagerReceiver; others are built at once and shown.
		if ( !isAvailable ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast12514_track_types, R.array.Podcast12514_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;

				// 0 while a track-info dialog was showing or pending, otherwise 86400000, which is
				// 24 hours in milliseconds.
				long maxAge = 0L;
				if ( !showingTrackInfo && !showTrack ) {
					maxAge = 86400000L;
				}
				loadPlaylist( maxAge );
			} else {
				playlist = new PlaylistBuilder(this)
					.setName("Podcast12514/podcast_playlist_477679_495624_12514")
					.setTrackResources(this, R.array.Podcast12514_track_files, R.array.Podcast12514_track_titles,
					R.array.Podcast12514_track_descriptions, R.array.Podcast12514_track_types)
					.setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode( getShuffleMode() )
					.setRepeatMode(RepeatMode.OFF).setEpisodeClass("com.lanrera.murottal30juz.Podcast12514_Episode").build();
				refreshListView( listView );
			}
		} else {
			// On recreation the expandable and refresh flags come from the saved state instead.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Podcast12514_track_types, R.array.Podcast12514_track_files );
				needRefreshAction = playlistExpandable;
			}
			if ( Podcast12514_PlaylistManager.isExpanding( this )) {
				showRefreshProgress( );
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout layout = (LinearLayout) findViewById( R.id.contentLayout );
		ActivityHooks.attachToLayout( this, layout );

		ThemeHelper.apply(this);

		WindowManager windowManager = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
		Display display = windowManager.getDefaultDisplay( );
		if ( display != null ) {
			displayRotation = display.getRotation( );
		}
	}

	/**
	 * Menu items get info.position as their id, without listOffset; onContextItemSelected adds the
	 * offset once. The header and items appear only when playlist.isValidIndex(index) holds.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {
		// The menu is built only for a valid playlist index; the header shows the item's title, or
		// a generic title when the item is null.
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int index = info.position;
		index += listOffset;

		boolean showMenu = playlist != null
			&& playlist.isValidIndex(index);
		if ( showMenu ) {
			AudioItem audioItem = playlist.getItem( index );
			if ( audioItem != null ) {
				menu.setHeaderTitle( audioItem.getTitle( ));
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// Without a bound cache service, only share and track info are offered.
			if ( audioCacheService != null ) {
				// This branch covers downloadable remote items without a cached file; the else
				// branch covers local, non-downloadable and already cached items.
				if ( audioItem != null
					&& audioItem.isDownloadable( )
					&& !audioItem.isLocalFile( )
					&& !audioCacheService.hasFile( audioItem.getUri( )) )
				{
					if ( downloadEnabled ) {
						String uri = audioItem.getUri( );
						// Downloading is offered only when the item is not queued, downloading,
						// downloaded or playing from the cache; download-and-play is also left out
						// while it is streaming.
						boolean canDownload = false;
						if ( audioCacheService != null ) {
							CacheStatus status = audioCacheService.getStatus( uri );
							if ( status != CacheStatus.QUEUED &&
								status != CacheStatus.DOWNLOADING &&
								status != CacheStatus.DOWNLOADED &&
								status != CacheStatus.PLAYING ) {
								canDownload = true;
							}
						}
						if ( canDownload ) {
							if ( audioCacheService.getStatus( audioItem.getUri( )) != CacheStatus.STREAMING ) {
								menu.add(CONTEXT_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					String cacheUri = audioItem.getUri( );
					if ( audioCacheService != null && audioCacheService.getStatus( cacheUri ) == CacheStatus.DOWNLOADING ) {
						menu.add(CONTEXT_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					String streamUri = audioItem.getUri( );
					// Streaming is offered only when the item is not streaming, downloading,
					// downloaded or playing.
					boolean canStream = false;
					if ( audioCacheService != null ) {
						CacheStatus status = audioCacheService.getStatus( streamUri );
						if ( status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING) {
							canStream = true;
						}
					}
					if ( canStream ) {
						menu.add(CONTEXT_STREAM, info.position, 0, R.string.audio_context_menu_stream);
					}

					// The current track is the playlist's current index, and counts only when the
					// service holds this playlist; the audioService calls below rely on this,
					// since isCurrentTrack is true only when audioService is non-null.
					boolean isCurrentTrack = false;
					boolean isCurrentPlaylist = ( audioService != null && playlist.isSamePlaylist( audioService.getPlaylist( )));
					if ( isCurrentPlaylist ) {
						isCurrentTrack = playlist.isCurrentIndex( index );
					}

					if ( isCurrentTrack && audioService.isPlaying( ) ) {
						menu.add(CONTEXT_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}
					if ( isCurrentTrack && ( audioService.isPlaying( ) || audioService.isPaused( ) ) ) {
						menu.add(CONTEXT_STOP, info.position, 0, R.string.audio_context_menu_stop);

						if ( audioService != null && audioService.getPosition( ) > 0 ) {
							menu.add(CONTEXT_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// For other rows, rewind appears only when the cache service has a saved
						// position above 0.
						int offset = audioCacheService.getProgress( audioItem.getUri( ));
						if ( offset > 0 ) {
							menu.add(CONTEXT_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean isCurrentTrack = false;
					boolean isCurrentPlaylist = ( audioService != null && playlist.isSamePlaylist( audioService.getPlaylist( )));
					if ( isCurrentPlaylist ) {
						isCurrentTrack = playlist.isCurrentIndex( index );
					}

					// This branch takes the player state from the playlist instead of asking the
					// service.
					PlayerState playerState = playlist.getPlayerState( );

					// Play is offered for every row except the current track while it is Playing.
					boolean needsPlay = !isCurrentTrack;
					if ( !needsPlay ) {
						if ( playerState != PlayerState.Playing ) {
							needsPlay = true;
						}
					}
					if ( needsPlay ) {
						menu.add(CONTEXT_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}

					if ( isCurrentTrack ) {
						if ( playerState == PlayerState.Playing || playerState == PlayerState.Preparing ) {
							menu.add(CONTEXT_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
						}
						if ( playerState != PlayerState.Stopped ) {
							menu.add(CONTEXT_STOP, info.position, 0, R.string.audio_context_menu_stop);
						}
						if ( audioService != null && audioService.getPosition( ) > 0 ) {
							menu.add(CONTEXT_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int offset = audioCacheService.getProgress( audioItem.getUri( ));
						if ( offset > 0 ) {
							menu.add(CONTEXT_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears only when the cache service has a file for the item.
					if ( audioItem != null && audioCacheService.hasFile( audioItem.getUri( )) ) {
						menu.add(CONTEXT_DELETE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if ( shareEnabled ) {
				menu.add(CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
			// Track info, which onContextItemSelected handles as CONTEXT_TRACK_INFO.
			menu.add(CONTEXT_TRACK_INFO, info.position, 0, R.string.track_info_dialog_title);
		}
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;

		switch (id) {
		// Id 0 gives the about dialog.
		case 0:
			dialog = DialogFactory.createAboutDialog(this);
			break;

		case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so onPrepareDialog and
				// onSaveInstanceState can find its rows and scroll view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OkClickListener(this))
					.setOnCancelListener(new CancelListener(this)).create();
			}
			break;

		case DIALOG_GETTING_TRACK_INFO: {
				// Indeterminate progress dialog; cancelling it runs ProgressCancelListener, which
				// cancels the pending lookup.
				ProgressDialog progressDlg = new ProgressDialog(this);
				dialog = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new ProgressCancelListener(this));
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater menuInflater = getSupportMenuInflater( );
		menuInflater.inflate( R.menu.podcast_list_options_menu, menu );
		// Without the share provider the share item is removed, and sharing happens only through
		// the context menu.
		if ( shareProviderEnabled ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider( );
				if ( shareProvider != null ) {
					shareProvider.setShareHistoryFileName( "share_history.xml" );
					shareProvider.setShareIntent( buildShareIntent() );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		UiHelper.addCommonMenuItems( menuInflater, menu, true );

		// The refresh item is kept only when needRefreshAction holds; a spinner requested before
		// this point is shown now.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressWhenReady ) {
				showRefreshProgress( );
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		boolean result = super.onCreateOptionsMenu( menu );
		return result;
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();

		// The service reference is dropped, not unbound here; unbinding happens in onStop.
		AudioService theService = audioService;

		// A lookup still running is cancelled so its callback does not act on a destroyed screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackItem = null;

		audioService = null;

		// The image and background drawables are detached so the views no longer reference them.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick( ListView list, View view, int position, long id ) {
		// The tapped position plus listOffset is the playlist index passed to the episode screen.
		int offset = position;
		offset += listOffset;

		if ( offset >= 0 ) {
			Intent intent = new Intent( this, Podcast12514_Episode.class );
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra( "TRACK_INDEX", offset );
			// The episode screen gets the playlist through the manager's static holder, not
			// through the intent.
			Podcast12514_PlaylistManager.setCurrentPlaylist( playlist );

			// The launch is handed to ActivityHooks.runWhenReady instead of being started here.
			Runnable intentRunnable = new EpisodeLaunchRunnable(this, intent);
			ActivityHooks.runWhenReady( this, intentRunnable );
		}

		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;

		switch ( item.getItemId( )) {
		// The scroll position and player state are saved before the playlist is rebuilt.
		case R.id.refresh:
			savePlaybackState( );
			expandPlaylist( );
			handled = true;
			break;

		case R.id.preferences:
			Intent settingsActivity = new Intent( this, PodcastPreferences.class );
			startActivity( settingsActivity );
			handled = true;
			break;

		// The repeat menu items work only when a playlist exists and show no toast, unlike the
		// repeat button.
		case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode( repeatMode, null );
					handled = true;
				}
			}
			break;

		case R.id.repeat_mode_single: {
				if ( playlist != null ) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode( repeatMode, null );
					handled = true;
				}
			}
			break;

		case R.id.repeat_mode_all: {
				if ( playlist != null ) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode( repeatMode, null );
					handled = true;
				}
			}
			break;

		case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			}
			break;

		case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			}
			break;

		case R.id.share: {
				Intent shareIntent = buildShareIntent();
				startActivity( shareIntent );
				handled = true;
			}
			break;

		case R.id.stop:
			if ( audioService != null ) {
				Intent stopIntent = new Intent( audioService.getStopAction( ), null, this, audioService.getClass( ));
				startService( stopIntent );
			}
			handled = true;
			break;

		// Opens the episode screen on the current track only when the service holds this playlist
		// and it has a current index; otherwise a toast says there is none.
		case R.id.goto_current_track:
			if ( playlist != null && audioService != null ) {
				boolean current = playlist.isSamePlaylist( audioService.getPlaylist( ));
				int index = playlist.getCurrentIndex( );
				if ( current && index != -1 ) {
					Intent intent = new Intent( this, Podcast12514_Episode.class );
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra( "TRACK_INDEX", index );
					Podcast12514_PlaylistManager.setCurrentPlaylist( playlist );
					startActivity( intent );
				} else {
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show( );
				}
			} else {
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show( );
			}
			handled = true;
			break;

		default:
			break;
		}
		// Items not handled above go to the shared menu items, then to the superclass.
		return handled || UiHelper.handleCommonMenuItem( this, item ) || super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
		// Saved on every pause, so refreshListView can bring the list back to the same row.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * top is the pixel offset of the first visible row and stays 0 when the list has no children.
	 * When a playlist exists, playlist.getPlayerState() must be non-null, since name() is called on it.
	 */
	private void savePlaybackState() {
		// getChildAt(0) is the first visible row, so its top is the offset to pass back to
		// setSelectionFromTop.
		int firstPos = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = 0;
		if (v != null) {
			top = v.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// listIndex and listTop are the two values refreshListView restores.
				editor.putInt("listIndex", firstPos);
				editor.putInt("listTop", top);
				if (playlist != null) {
					PlayerState playerState = playlist.getPlayerState();
					String stateText = playerState.name();
					editor.putString("playerState", stateText);
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog(id, dialog);
		View view;
		TextView textView;

		// Filled only while showingTrackInfo holds and the view was inflated by onCreateDialog.
		if ( id == DIALOG_TRACK_INFO ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				textView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( textView != null ) {
					// An empty or null title shows the track_has_no_title text.
					if ( trackInfoTitle != null && trackInfoTitle.length( ) > 0 ){
						textView.setText( trackInfoTitle );
					} else {
						textView.setText( getString( R.string.track_has_no_title ));
					}
				}

				// Each optional field shows its heading, divider and text when non-empty, and
				// hides all three with GONE otherwise, so an empty field leaves no gap.
				view = trackInfoView.findViewById( R.id.artist_heading );
				View line = trackInfoView.findViewById( R.id.artist_line );
				textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length( ) > 0 ) {
					if ( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( view != null ) {
						view.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				view = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length( ) > 0 ) {
					if ( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( view != null ) {
						view.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				view = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length( ) > 0 ) {
					if ( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( view != null ) {
						view.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}
				view = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length( ) > 0 ) {
					if ( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( view != null ) {
						view.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				view = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length( ) > 0 ) {
					if ( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );
						// The scroll is posted so it runs after the dialog has laid out its text;
						// it moves to the saved trackInfoScrollY.
						ScrollView scrollView
							= (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							Runnable scrollTask
								= new ScrollToEndTask(this, scrollView);
							scrollView.post( scrollTask );
						}
					}
				} else {
					if ( view != null ) {
						view.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}
			}
		} else if ( id == DIALOG_GETTING_TRACK_INFO ) {
			// Three fetch paths: remote metadata when audioSpec.isLiveStream() holds and isDifferentHtml is
			// true, a bundled asset when audioItem.isLocalFile() holds, and a remote lookup otherwise. Each
			// stores its task in pendingTask so onDestroy can cancel it.
			AudioItem audioItem = trackItem;
			if ( audioItem != null ) {
				TrackType audioSpec = audioItem.getTrackType( );

				// Live streams are fetched only when isDifferentHtml holds; otherwise the info is
				// shown at once.
				if ( audioSpec.isLiveStream( )) {
					if ( isDifferentHtml( audioItem.getUri( )) ) {
						trackItem = audioItem;
						RingtoneCallback callback = new RingtoneCallback(this, audioItem);
						MetadataFetchTask fetchTask = new MetadataFetchTask( callback );
						pendingTask = fetchTask;
						fetchTask.execute(new String[]{ audioItem.getUri() });
					} else {
						// When isDifferentHtml is false no fetch runs, and the info is posted with
						// the StreamMetadata.empty() sentinel.
						postTrackInfo( audioItem, StreamMetadata.empty() );
					}
				} else {
					// Non-stream items use PlaybackCallback, which fills empty tag titles and
					// descriptions from the playlist item.
					trackItem = audioItem;
					PlaybackCallback callback = new PlaybackCallback(this, audioItem);
					if ( audioItem.isLocalFile( )) {
						AssetInfoTask assetTask = new AssetInfoTask( callback );
						pendingTask = assetTask;
						try {
							String audioFile = audioItem.getUri( );
							String assetFolder = playlist.getFolder( );
							// A non-empty playlist folder prefixes the asset path: folder "audio"
							// and URI "a.mp3" give "audio/a.mp3".
							if ( assetFolder != null && !"".equals( assetFolder )) {
								audioFile = assetFolder + "/" + audioFile;
							}
							// openFd throws IOException when the asset is missing; the catch
							// clears the lookup and posts ErrorCallback, which shows the info from
							// the playlist item.
							assetTask.execute(getAssets().openFd(audioFile));
						} catch ( IOException ex ) {
							ex.printStackTrace( );
							pendingTask = null;
							trackItem = null;
							if ( uiHandler != null ) {
								Runnable uiCallback = new ErrorCallback(this, audioItem);
								uiHandler.post( uiCallback );
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask( callback );
						pendingTask = remoteTask;
						remoteTask.execute(new String[]{ audioItem.getUri() });
					}
				}
			} else {
				// No item to look up: NoTrackCallback closes the progress dialog and shows a
				// toast.
				if ( uiHandler != null ) {
					Runnable noTrackTask = new NoTrackCallback(this);
					uiHandler.post( noTrackTask );
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean current;
		int index;

		// The go-to-current-track item is visible only when the service holds this playlist and it
		// has a current index.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				current = playlist.isSamePlaylist(audioService.getPlaylist());
				index = playlist.getCurrentIndex();
				gotoItem.setVisible(current && index != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expandable playlist is rebuilt when the manager's status is EXPANDED, or
		// reloaded with a 24-hour age limit when it is SAVED; other statuses change nothing.
		if ( playlistExpandable ) {
			PlaylistStatus status;
			ActivityHooks.onActivityRestart( );
			status = Podcast12514_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist( );
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );

		// Kept until onResume applies it to the list.
		listState = savedInstanceState.getParcelable( "listState" );
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and cleared, so a later resume does not jump back to this position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the screen is being recreated with a retained instance; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		// The list's own state is saved alongside the SharedPreferences position.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// A pending lookup's item is saved, so onCreate can restore it and CacheLoadTask can
		// restart it.
		if (trackItem != null) {
			outState.putParcelable("GettingTrackInfo", trackItem);
		}
		outState.putString("LastBad7Html", lastMetadataHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; ScrollToEndTask applies
		// it after restore.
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart( ) {
		super.onStart( );

		ActivityHooks.onActivityStarted( this );

		ActionBar actionBar = getSupportActionBar( );
		UiHelper.updateActionBar( actionBar, themeIndex );
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar) findViewById( R.id.seekbar );

		// The default play mode is read again on every start, so preference changes take effect on
		// return.
		playMode = PodcastPreferences.getDefaultPlayMode( this );

		// Binds the audio service unless already bound or binding.
		startAudioService( );

		// The cache service is bound the same way, guarded by its own two flags.
		if ( !cacheBound && !cacheBinding ) {
			cacheBinding = true;
			bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so two starts without a stop
		// register it once; onStop unregisters it and clears the field.
		if ( cacheReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			cacheReceiver = new AudioCacheServiceReceiver(this);
			if ( cacheReceiver != null ) {
				registerReceiver( cacheReceiver, filter );
			}
		}

		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lanrera.murottal30juz.broadcast.STATE_CHANGED" );
			filter.addAction( "com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.lanrera.murottal30juz.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.lanrera.murottal30juz.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.lanrera.murottal30juz.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver(this);
			if ( audioServiceReceiver != null ) {
				registerReceiver( audioServiceReceiver, filter );
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.lanrera.murottal30juz.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if ( ringtoneReceiver != null ) {
				registerReceiver( ringtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.lanrera.murottal30juz.Podcast12514.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver(this);
			if ( playlistReceiver != null ) {
				registerReceiver( playlistReceiver, filter );
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if ( playlistExpandable ) {
			// The playlist is saved on stop only when expandable and
			// Podcast12514_PlaylistManager.isSavingOrExpanding reports false.
			if ( !Podcast12514_PlaylistManager.isSavingOrExpanding( this )) {
				savePlaylist( );
			}
		}

		// A running CacheLoadTask is cancelled so it does not open a dialog while the screen is
		// stopped.
		if ( cacheLoadTask != null ) {
			cacheLoadTask.cancel( true );
			cacheLoadTask = null;
		}

		// Unbinds when bound or while a bind is pending, since bindService was already called in
		// either case.
		if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			// The rows stop listening to the cache service before it is unbound below.
			adapter.setPlaylistListener(null);
		}

		if ( cacheBound || cacheBinding ) {
			unbindService( cacheConnection );
			cacheBound = false;
			cacheBinding = false;
		}

		if ( cacheReceiver != null ) {
			unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}

		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// The views are dropped so they are looked up again after the next start; the spinner is
		// hidden and the progress request cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress( );

		ActivityHooks.onActivityStopped(this);
	}

	@Override
	protected void onUserLeaveHint( ) {
		AudioService theService = audioService;
	}

	/**
	 * Clears pendingTask and trackItem first, so CacheLoadTask does not restart the lookup and
	 * onSaveInstanceState no longer saves the item; the dialog work is posted to the UI thread's
	 * handler.
	 */
	private void postTrackInfo( AudioItem audioItem, StreamMetadata streamMetadata ) {
		pendingTask = null;
		trackItem = null;
		if ( uiHandler != null ) {
			Runnable postTask = new PostTrackInfoTask(this, audioItem, streamMetadata);
			uiHandler.post( postTask );
		}
	}

	/**
	 * When the refresh item does not exist yet, the request is kept in progressWhenReady and
	 * carried out by onCreateOptionsMenu.
	 */
	private void showRefreshProgress( ) {
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	final void hideRefreshProgress( ) {
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( null );
		}
		progressWhenReady = false;
	}

	/**
	 * The playlist's mode wins, then the service default, then SEQUENTIAL, so the result is never
	 * null unless one of those calls returns null.
	 */
	final ShuffleMode getShuffleMode( ) {
		ShuffleMode mode = null;
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.getShuffleMode( );
			} else if ( audioService != null ) {
				mode = audioService.getDefaultShuffleMode( );
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12514 activity;

		AudioServiceConnection(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be an AudioService.AudioServiceBinder, or the cast throws.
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
		private final Podcast12514 activity;

		CacheServiceConnection(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = ((ServiceBinder) binder).getService();
			activity.cacheBound = true;
			activity.cacheBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylistListener(activity.audioCacheService);
			}
			// The cache file is loaded asynchronously; its LOADED broadcast with this file name
			// makes the cache receiver start CacheLoadTask.
			activity.audioCacheService.queueLoad("Podcast12514_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.cacheBound = false;
			activity.cacheBinding = false;
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class UpdateTask implements Runnable {
		private final Podcast12514 activity;

		UpdateTask(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's update runnable. */
	static final class ProgressTickListener implements Runnable {
		private final Podcast12514 activity;

		ProgressTickListener(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.updateRunnable.run();
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track-info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12514 activity;

		CacheLoadTask(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The background step does nothing; the task only defers onPostExecute, which runs on
			// the main thread.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.cacheLoadTask = null;
			// The progress dialog is reopened only for a restored item with no lookup running and
			// no info dialog showing.
			if (activity.trackItem != null && activity.pendingTask == null && !activity.showingTrackInfo) {
				activity.showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastMetadataHtml, so it is not fetched again, and its info shows without the server's
	 * numbers.
	 */
	static final class RingtoneCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12514 activity;
		private final AudioItem item;

		RingtoneCallback(Podcast12514 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			activity.postTrackInfo(item, metadata);
		}

		@Override
		public void onMetadataFailed() {
			// Storing the URI makes isDifferentHtml return false for this stream, so the next
			// request shows the info without a new fetch.
			activity.lastMetadataHtml = item.getUri();
			activity.postTrackInfo(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags: the info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class PlaybackCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12514 activity;
		private final AudioItem item;

		PlaybackCallback(Podcast12514 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			// The tag object is changed in place before it is shown.
			if (tags.title == null || tags.title.length() == 0) {
				tags.title = item.getTitle();
			}
			if (tags.description == null || tags.description.length() == 0) {
				tags.description = item.getDescription();
			}
			activity.postTrackInfo(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			activity.pendingTask = null;
			activity.trackItem = null;
			// The error path clears the lookup itself and posts ErrorCallback, since postTrackInfo
			// is not called here.
			activity.uiHandler.post(new ErrorCallback(activity, item));
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class ErrorCallback implements Runnable {
		private final Podcast12514 activity;
		private final AudioItem item;

		ErrorCallback(Podcast12514 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Already running on the UI thread through the handler, so the info task runs directly
			// with the playlist's item and no stream metadata.
			new PostTrackInfoTask(activity, item, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoTrackCallback implements Runnable {
		private final Podcast12514 activity;

		NoTrackCallback(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The progress dialog is removed, not only dismissed, so it is created afresh next
			// time.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the progress dialog and shows the track-info dialog.
	 */
	static final class PostTrackInfoTask implements Runnable {
		private final Podcast12514 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		PostTrackInfoTask(Podcast12514 activity, AudioItem item, StreamMetadata metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			// Order matters: the fields are filled and showingTrackInfo is set before showDialog,
			// because onPrepareDialog fills the info dialog only when the flag holds.
			activity.fillTrackInfo(item, metadata);
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToEndTask implements Runnable {
		private final Podcast12514 activity;
		private final ScrollView scrollView;

		ScrollToEndTask(Podcast12514 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
			// Reset after use, so the next info dialog opens at the top.
			activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's info
	 * gets a dialog made and filled afresh.
	 */
	static final class OkClickListener implements DialogInterface.OnClickListener {
		private final Podcast12514 activity;

		OkClickListener(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
			// removeDialog drops the dialog, so onCreateDialog inflates a new trackInfoView next
			// time.
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class CancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12514 activity;

		CancelListener(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12514 activity;

		ProgressCancelListener(Podcast12514 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Clearing trackItem as well keeps CacheLoadTask from restarting the cancelled lookup.
			if (activity.pendingTask != null) {
				activity.pendingTask.cancel(true);
			}
			activity.pendingTask = null;
			activity.trackItem = null;
		}
	}
}
