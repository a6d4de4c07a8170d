/*
 * Runs the list screen of one podcast playlist. It builds or loads the playlist, shows it through
 * a PlaylistAdapter, and drives playback, downloads, ringtone setting and sharing by starting
 * services. onStart binds the audio and audio cache services and registers four receivers; onStop
 * unbinds and unregisters them and saves an expandable playlist. The playlist passes to and from
 * Podcast12529_PlaylistManager through that class's static current playlist, which is set before
 * each intent to the manager. A track-info request goes from the context menu to progress dialog
 * 3, which starts a metadata task, and then to dialog 2, which is filled from the trackInfo
 * fields.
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
import android.os.Bundle;
import android.os.AsyncTask;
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

public class Podcast12529 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Set to true once, in the static initializer; it gates the download entries of the context
	 * menu.
	 */
	private static boolean downloadEnabled;
	private static ThemeHelper themeHelper;
	static {
		downloadEnabled = true;
		themeHelper = new ThemeHelper();
	}

	/**
	 * The CacheLoadTask started after this screen's cache file loads. startCacheLoadTask replaces
	 * it, and onStop cancels it.
	 */
	CacheLoadTask metadataTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text. It is saved across recreation and set back to 0 once
	 * ScrollRestoreRunnable has applied it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being looked up. It is non-null while a lookup is pending and is
	 * saved as GettingTrackInfo, so a recreated screen can resume the lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup for trackInfoItem, or null when none is running. CacheLoadTask checks it
	 * before starting another lookup.
	 */
	MetadataTask metadataFetchTask;
	/**
	 * URI of the last stream whose metadata lookup failed. hasNewHtml compares against it to skip
	 * fetching that stream again.
	 */
	volatile String lastBadHtml;
	private boolean playlistIsExpandable;
	/**
	 * When set, the next updateListAdapter may start track 0 and then clears the flag. onCreate
	 * and clearPendingSync also clear it.
	 */
	boolean pendingSync;
	private boolean retainingConfig;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
	 * replays the request once it finds the item.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to a list position to give the playlist index, in the list click, the context menu and
	 * that menu's handler.
	 */
	private int playlistOffset;
	Playlist playlist;
	PlaylistListener playlistListener;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private String statusText;
	AudioService audioService;
	private Podcast12529$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound and binding together keep onStart from binding twice and tell onStop whether to
	 * unbind. The connection callbacks set bound and clear binding.
	 */
	boolean audioCacheServiceBound;
	private boolean audioCacheBinding;
	AudioCacheService audioCacheService;
	private Podcast12529$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12529$SetRingtoneReceiver ringtoneReceiver;
	private Podcast12529$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means the theme has not been read yet; onCreate then fills it from UiHelper.getThemeId.
	 */
	int themeIndex = -1;
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One toast, reused by the shuffle and repeat messages, so a quick run of taps replaces its
	 * text instead of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * bindRequested is set when bindService is called and cleared by either connection callback.
	 * Together with serviceBound it blocks a second bind and tells onStop to unbind.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	boolean loadingInfo = false;
	/**
	 * Created with the activity, so it posts to the main thread; track-info results and errors are
	 * posted through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * The timer's runnable redraws the rows through pendingRunnable.
	 */
	private ProgressTimer audioEventListener = new ProgressTimer(new AudioEventListener(this));
	Runnable pendingRunnable = new PendingRunnable(this);

	static String formatPosition(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Builds the share text "Title (artist, album, date) uri", leaving out empty parts. With no
	 * title it is just the URI. Example: title "A", artist "B", no album, a date → "A (B, <short
	 * date>) uri". The result is wrapped in the listening_to string unless it is empty.
	 */
	private String describeTrack(AudioItem item) {
		String text;

		if (item != null) {
			String title = item.getTitle();

			// Without a title the text is just the URI; the parenthesised details are added only
			// to a non-empty title.
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String date = item.getDate();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				// Parts are joined with ", " in the order artist, album, date. For example, title
				// "T" with only album "X" gives "T (X) uri".
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";

					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						// DateParser turns the stored date string into a Date, and DateUtils
						// formats that Date's time as a short, abbreviated date in the device's
						// locale.
						if (hasDate)
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate)
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasDate) {
						details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				// The title was checked to be non-empty above, so the separating space is always
				// added here.
				text = (title.length() > 0 ? title + " " : title) + item.getUri();
			} else {
				String uri = item.getUri();

				if (uri != null && uri.length() > 0)
					text = item.getUri();
				else
					text = "";
			}
		} else {
			text = "";
		}
		// A null item or a blank URI gives an empty string, so callers fall back to the app title.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * type is 1 for a ringtone, 2 for a notification sound and 4 for an alarm, the only values
	 * getRingtoneTypeName accepts. The work itself is handed to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		// Without mounted external storage nothing is sent, and the toast names the requested
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem track;

				// An index outside the playlist gives a null track, which leads to the
				// could-not-get-item toast below.
				if (this.playlist.isValidIndex(index))
					track = this.playlist.getItem(index);
				else
					track = null;
				if (track != null) {
					if (track.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device whose phone type is PHONE_TYPE_NONE is refused a ringtone (type
						// 1) here. Notification and alarm sounds still go ahead on such a device.
						boolean noPhone = telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

						if (noPhone && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file; maxAgeMillis limits how old that
	 * file may be. The answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which leads to an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.action.LOAD", null, this,
				Podcast12529_PlaylistManager.class);

		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12529_playlist.json");
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void updateListAdapter(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter with the cache service as it is at that moment,
			// which may still be null. Later calls swap in the current playlist and attach the
			// cache service once it is bound.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, this.playlist, this.audioCacheService,
						R.layout.podcast_list_row_podcast12529));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
					if (this.audioCacheService != null)
						adapter.setPlaylistListener(this.audioCacheService);
				}
			}

			// Puts back the scroll position that savePlaylistState stored: the first visible row's
			// index and its top offset in pixels, both 0 by default.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// && binds tighter than ||. A stopped service therefore restarts track 0 even on the
			// same playlist, while a paused one does so only on another playlist. The flag is
			// cleared whether or not anything played.
			if (this.pendingSync && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
					playTrack(0);
				this.pendingSync = false;
			}
		}
	}

	/**
	 * Marks the lookup finished by clearing the task and the item, so CacheLoadTask will not start
	 * it again. The switch from the progress dialog to the info dialog is then posted to the main
	 * thread.
	 */
	private void fetchTrackMetadata(AudioItem track, StreamMetadata metadata) {
		this.metadataFetchTask = null;
		this.trackInfoItem = null;
		if (this.handler != null)
			this.handler.post(new TrackInfoRunnable(this, track, metadata));
	}

	static void refreshList(Podcast12529 podcast, ListView listView) {
		podcast.updateListAdapter(listView);
	}

	/**
	 * Fills the track info fields for dialog 2. Stream metadata, when present and not the shared
	 * empty instance, adds the stream title after a blank line plus a listener summary. Artist,
	 * album and year come from the track; onPrepareDialog hides the rows that are empty.
	 */
	static void applyTrackInfo(Podcast12529 podcast, AudioItem track, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");

			// For example, title "Radio" with current song "X" gives "Radio", a blank line, and
			// then "X".
			if (metadata.getCurrentSong().length() > 0)
				podcast.trackInfoTitle = track.getTitle() + newline + newline + metadata.getCurrentSong();
			else
				podcast.trackInfoTitle = track.getTitle();
			// The summary has five lines: online or offline, chosen by a non-zero stream status;
			// current and unique listeners; peak listeners; maximum listeners; and bitrate.
			podcast.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? podcast.getString(R.string.metadata_status_online)
							: podcast.getString(R.string.metadata_status_offline)).append(newline)
					.append(podcast.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
					.append(newline)
					.append(podcast.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(podcast.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(podcast.getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			podcast.trackInfoTitle = track.getTitle();
			// An empty string makes onPrepareDialog hide the stream heading, line and text.
			podcast.trackInfoShoutcast = "";
		}
		podcast.trackInfoArtist = track.getArtist();
		podcast.trackInfoAlbum = track.getAlbum();
		podcast.trackInfoYear = track.getYear();
		podcast.trackInfoDescription = track.getDescription();
	}

	/**
	 * Applies the mode to the service and to the playlist when each is present, and stores its
	 * name under REPEAT_MODE, where the repeat button reads it to pick the next mode. A non-empty
	 * message is shown in the shared toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null)
			this.playlist.setRepeatMode(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	static boolean isDebugBuild() {
		return false;
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it gives for uri. A
	 * null or empty uri gives false without asking the service.
	 */
	static boolean isCached(Podcast12529 podcast, String uri) {
		return podcast.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(podcast.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null URI other than the last failed stream. A failed stream therefore
	 * becomes fetchable again once a different stream has failed after it.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	private void playTrack(int index) {
		// The playlist's current index is set even when no track is found or no service is bound.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);

		// The list adapter must already be set, because it is read without a check; it is indexed
		// with the same index as the playlist.
		AudioItem track = (AudioItem) getListAdapter().getItem(index);

		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.reset();
			this.audioService.setAutoStart(true);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

			intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
			if (this.audioCacheService != null) {
				// getProgress gives the stored position for the URI. Only a value of 0 or more is
				// sent as SEEK_TO, so after a rewind, which stores 0, play starts from the
				// beginning.
				int seekTo = this.audioCacheService.getProgress(track.getUri());

				if (seekTo >= 0)
					intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
			}
			startService(intent);
			// Dropping the cached view makes setStatusText look track_title up again.
			this.trackTitleView = null;
			// Binding with the PLAY intent, using BIND_AUTO_CREATE, keeps the service alive and
			// gives this screen its reference. bindRequested stops bindAudioService from issuing a
			// second bind before the connection arrives.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	static void deliverTrackMetadata(Podcast12529 podcast, AudioItem track, StreamMetadata metadata) {
		podcast.fetchTrackMetadata(track, metadata);
	}

	/**
	 * Makes the bound service and the given playlist agree, then hands the playlist to the service
	 * and resets it. This also happens when the service held no playlist.
	 */
	static void syncPlaylistWithService(Podcast12529 podcast, Playlist playlist) {
		if (podcast.audioService != null && playlist != null) {
			Playlist servicePlaylist = podcast.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service already holds the screen's playlist instance, the index search
				// is skipped and only the player state is copied.
				if (!servicePlaylist.isSameInstance(podcast.playlist)) {
					// A different playlist leaves the service untouched: the method returns before
					// setPlaylist and reset.
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if its item there is the one the service
					// is playing. Otherwise the playing item is looked up in the new playlist,
					// first as an item and then by URI; if it is not found, the index is -1.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), podcast.audioService.getCurrentItem())) {
						AudioItem current = podcast.audioService.getCurrentItem();

						if (current != null) {
							index = playlist.indexOfItem(current);
							if (index == -1)
								index = playlist.indexOfUri(current.getUri());
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's own current
					// index in place.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				playlist.setPlayerState(podcast.audioService.getPlayerState());
			}
			podcast.audioService.setPlaylist(playlist);
			podcast.audioService.reset();
		}
	}

	/**
	 * The text is kept in statusText, which is saved across recreation, and shown in track_title.
	 * The view is looked up lazily because onStop and playTrack drop the cached one.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}

	static boolean isNowPlayingTextShown() {
		return false;
	}

	static boolean checkNewHtml(Podcast12529 podcast, String html) {
		return podcast.hasNewHtml(html);
	}

	/**
	 * Only 1, 2 and 4 are accepted; any other type throws IllegalArgumentException, so
	 * setAsRingtone must be called with one of them.
	 */
	private String getRingtoneTypeName(int type) {
		String name;

		switch (type) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * A constant true. AudioCacheServiceReceiver passes it to setAutoStart, so an autoplay
	 * download starts playing.
	 */
	static boolean isAlbumPlayback() {
		return true;
	}

	static int resetTrackInfoScrollY(Podcast12529 podcast) {
		podcast.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * The repeat mode that PlaylistManagerReceiver gives a loaded or expanded playlist.
	 */
	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	static AudioItem clearTrackInfoItem(Podcast12529 podcast) {
		podcast.trackInfoItem = null;
		return null;
	}

	static boolean isAutoplayOnLoad() {
		return false;
	}

	static MetadataFetchTask clearMetadataFetchTask(Podcast12529 podcast) {
		podcast.metadataFetchTask = null;
		return null;
	}

	/**
	 * Rebuilds the playlist from the resource arrays. The intent carries only resource ids and the
	 * file name, so the playlist reaches the manager through its static setCurrentPlaylist, which is
	 * called before startService. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
	 * spinner shows until then.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12529_PlaylistManager.class);
		// The builder gets the same name, modes and episode class as the non-expandable playlist
		// built in onCreate, but no track resources. Those go to the manager as the array ids
		// below.
		Playlist newPlaylist = new PlaylistBuilder(this).setName("Podcast12529/podcast_playlist_477679_495624_12529")
				.setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(getPlaybackOrder()).setRepeatMode(RepeatMode.OFF)
				.setEpisodeClass("com.lanrera.murottal30juz.Podcast12529_Episode").build();

		if (newPlaylist != null) {
			Podcast12529_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12529_track_files);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12529_track_titles);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12529_track_descriptions);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12529_track_types);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12529_playlist.json");
			// FILENAME is the same file that loadPlaylist and savePlaylist name, so the expanded
			// result is what a later load reads.
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// When the build returns null, the adapter is still refreshed, and it shows whatever
			// playlist the screen already holds.
			updateListAdapter(getListView());
		}
	}

	/**
	 * Prefers the playlist's shuffle mode, then the bound service's, and falls back to SEQUENTIAL
	 * when neither exists.
	 */
	final ShuffleMode getPlaybackOrder() {
		ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (this.playlist != null)
				shuffleMode = this.playlist.getShuffleMode();
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and its pixel offset for updateListAdapter, plus the player
	 * state and current track. It is called from onPause and before a refresh.
	 */
	private void savePlaylistState() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// An empty list has no child at 0, so its top offset is stored as 0.
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when a service is bound and holds the same playlist as this screen, as judged by
	 * isSamePlaylist, whether or not anything is sounding.
	 */
	final boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private Intent buildShareIntent() {
		String text = "";

		// While the service is active, the text is "listening to" the service's current name,
		// followed by the current item's URI. The name is left out when it is empty or equals the
		// no_track string.
		if (this.audioService != null && this.audioService.isActive()) {
			String nowPlaying = this.audioService.getCurrentName();

			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, nowPlaying);

			AudioItem track = this.audioService.getCurrentItem();

			if (track != null) {
				if (text.length() > 0)
					text = text + " ";
				text = text + track.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			text = describeTrack(this.playlist.getCurrentItem());
		}

		// An empty text falls back to "listening to" followed by the theme's name.
		String shareText = text.length() == 0 ? getString(R.string.listening_to, UiHelper.getThemeName(this, this.themeIndex)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Cached after the first lookup; unlike seekBar and trackTitleView, onStop does not clear it.
	 */
	static void setCurrentTimeText(Podcast12529 podcast, String text) {
		if (podcast.currentTimeView == null)
			podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
		if (podcast.currentTimeView != null)
			podcast.currentTimeView.setText(text);
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu. A request made before then is kept
	 * in startProgressWhenReady and replayed there.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	static void showStatusText(Podcast12529 podcast, String text) {
		podcast.setStatusText(text);
	}

	/**
	 * This also clears any pending request, so a spinner asked for before the menu existed never
	 * appears.
	 */
	final void hideRefreshProgress() {
		if (this.refreshMenuItem != null)
			this.refreshMenuItem.setActionView(null);
		this.startProgressWhenReady = false;
	}

	/**
	 * A previous task is cancelled before the new one starts, so at most one task started here is
	 * waiting to post.
	 */
	static void startCacheLoadTask(Podcast12529 podcast) {
		if (podcast.metadataTask != null)
			podcast.metadataTask.cancel(true);
		podcast.metadataTask = new CacheLoadTask(podcast);
		if (podcast.metadataTask != null)
			podcast.metadataTask.execute(new Void[0]);
	}

	/**
	 * The playlist reaches the manager through its static current playlist, set before the SAVE
	 * intent, which carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.action.SAVE", null, this,
				Podcast12529_PlaylistManager.class);

		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12529_playlist.json");
		Podcast12529_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Binds with a START intent and player type 2. The guard skips the call while a bind is
	 * pending or live, so onStop has a single binding to release.
	 */
	final void bindAudioService() {
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;

			Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	static void playFirstTrack(Podcast12529 podcast) {
		podcast.playTrack(0);
	}

	static boolean clearPendingSync(Podcast12529 podcast) {
		podcast.pendingSync = false;
		return false;
	}

	static PlaylistListener clearPlaylistListener(Podcast12529 podcast) {
		podcast.playlistListener = null;
		return null;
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

	@Override
	public void onClick(View v) {
		String statusText = null;
		AudioService service = null;
		RepeatMode repeatMode;

		if (v != null) {
			final int id = v.getId();

			// Play hands the service this playlist and resets it before sending the PLAY intent.
			// The track index is the playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				service = this.audioService;
				if (service != null) {
					service.setPlaylist(this.playlist);
					service.reset();
					startService(new Intent(service.getPlayAction(), null, this, service.getClass()).
					putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", (this.playlist != null)? this.playlist.getCurrentIndex():0).
					putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2));
				}
			} else if (id == R.id.pause) {
				service = this.audioService;
				if (service != null) {
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
			} else if (id == R.id.stop) {
				service = this.audioService;
				if (service != null) {
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, prev and next go to the service. Otherwise
				// only the playlist's current index moves and the rows redraw.
				if (this.isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles the order: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL. The message names the new state.
				final ShuffleMode playbackOrder = this.getPlaybackOrder();

				if (playbackOrder == ShuffleMode.SEQUENTIAL)
					statusText = this.getString(R.string.audio_shuffle_is_on);
				else
					statusText = this.getString(R.string.audio_shuffle_is_off);
				if (this.playlist != null)
					this.playlist.setShuffleMode(playbackOrder == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL);
				// The service receives the playlist, with its new mode, only when it already plays
				// that playlist.
				if (this.isPlaylistPlaying())
					this.audioService.setPlaylist(this.playlist);
				if (this.toast == null)
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				this.toast.setText(statusText);
				this.toast.show();
			} else if (id == R.id.indicator_repeat_box) {
				SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
				// The current mode is read from the stored preference, not from the playlist, and
				// cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. valueOf throws if the stored name is
				// not a RepeatMode.
				repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		final int position = item.getItemId();

		if (position != -1) {
			Intent serviceIntent;
			BaseAdapter listAdapter;
			AudioItem track;
			boolean changed;
			Intent shareIntent;
			// Each context menu item's id is its position in the list
			final int index = position + this.playlistOffset;
			Playlist playlist;

			result = true;
			// The group id picks the action. onCreateContextMenu adds items in groups 4, 6 and 11
			// to 19; groups 1 to 3 map to ringtone types 1, 2 and 4.
			switch (item.getGroupId()) {
				case 1:
					if (this.ringtoneMenuEnabled) {
						setAsRingtone(index, 1);
					}

					break;
				case 2:
					if (this.notificationMenuEnabled) {
						setAsRingtone(index, 2);
					}

					break;
				case 3:
					if (this.alarmMenuEnabled) {
						setAsRingtone(index, 4);
					}

					break;
				case 4:
					shareIntent = null;
					if (this.shareEnabled) {
						playlist = this.playlist;
						if (playlist != null) {
							track = playlist.getItem(index);
							if (track != null) {
								String text = this.describeTrack(track);
								if (text.length() == 0)
									text = getString(R.string.listening_to, UiHelper.getThemeName(this, themeIndex));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					break;
				case 6:
					playlist = this.playlist;
					if (playlist != null) {
						track = playlist.getItem(index);
						if (track != null) {
							track.getTrackType().isLiveStream();
							trackInfoItem = track;
							// Dialog 3 is the progress dialog, and its onPrepareDialog starts the
							// lookup for trackInfoItem.
							this.showDialog(3);
						}
					}
					break;
				case 11:	// download and play
					playlist = this.playlist;
					if (playlist != null) {
						track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && (! track.getTrackType().isLiveStream())) {
							final AudioCacheService cacheService = this.audioCacheService;

							// With the cache service bound, the download is requested directly.
							// Otherwise a DOWNLOAD intent starts the service with AUTOPLAY true,
							// and its DOWNLOADED broadcast later starts playback through the cache
							// receiver.
							if (cacheService != null) {
								cacheService.download(track.getUri(), false, true);
							} else {
								serviceIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", track.getUri());
								serviceIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
								this.startService(serviceIntent);
							}
						}
					}
					break;
				case 12:	// download
					playlist = this.playlist;
					if (playlist != null) {
						track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && (! track.getTrackType().isLiveStream())) {
							// The same as download-and-play, but with AUTOPLAY false, so the
							// DOWNLOADED broadcast starts nothing.
							if (audioCacheService != null) {
								audioCacheService.download(track.getUri(), false, false);
							} else {
								serviceIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", track.getUri());
								serviceIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
								this.startService(serviceIntent);
							}
						}
					}
					break;
				case 13:
					playlist = this.playlist;
					if (playlist != null) {
						final AudioCacheService cacheService = this.audioCacheService;

						// Cancelling needs the bound service; without it this item does nothing.
						if (cacheService != null) {
							track = playlist.getItem(index);
							if (track != null)
								cacheService.cancelDownload(track.getUri());
						}
					}
					break;
				case 14:	// stream
					// Stream and play both go through playTrack, which starts the service at this
					// index with any stored progress.
					this.playTrack(index);
					break;
				case 15:
					this.playTrack(index);
					break;
				case 16:
					serviceIntent = null;
					playlist = this.playlist;
					if (this.audioService != null && playlist != null) {
						// Pause and stop act only on the track the service is on in this playlist.
						// The service is reset and set to autostart before the intent is sent.
						if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						}
						if (serviceIntent != null) {
							this.audioService.reset();
							this.audioService.setAutoStart(true);
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					serviceIntent = null;
					playlist = this.playlist;
					if (this.audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						}
						if (serviceIntent != null) {
							this.audioService.reset();
							this.audioService.setAutoStart(true);
							startService(serviceIntent);
						}
					}
					break;
				case 18:
					changed = false;
					final AudioService service = this.audioService;
					playlist = this.playlist;
					if (service != null && playlist != null) {
						// Rewind seeks the live track to 0 and also stores progress 0 in the
						// cache, so a later playTrack of this item sends SEEK_TO 0.
						if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
							service.reset();
							service.setAutoStart(true);
							service.seekTo(0);
							changed = true;
						}
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						if (changed) {
							listAdapter = (BaseAdapter) this.getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					playlist = this.playlist;
					if (playlist != null) {
						track = playlist.getItem(index);
						if (track != null) {
							final AudioCacheService cacheService = this.audioCacheService;

							// Deletion goes to the bound service, or goes as a DELETE intent. The
							// DELETED broadcast then shows a toast if the track is in this
							// playlist.
							if (cacheService != null) {
								cacheService.deleteItem(track.getUri());
							} else {
								serviceIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", track.getUri());
								this.startService(serviceIntent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);

		// The theme is read once per instance; -1 is the unset mark.
		if (this.themeIndex == -1)
			themeIndex = UiHelper.getThemeId(this);

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getIconId(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeIndex);
		}

		final ListView lv = getListView();

		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) 
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12529_background_image);
		View frost = findViewById(R.id.background_frosting);
		// 0x7F333333 is ARGB, a half-transparent dark grey laid over the background image.
		if (frost != null)
			frost.setBackgroundColor(0x7F333333);

		final boolean showTrackInfo;

		// A recreated screen takes back its track-info state. showTrackInfo is true when a lookup
		// was pending or the info dialog was open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfo = (trackInfoItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			showTrackInfo = false;

		this.pendingSync = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file.
		// Otherwise the playlist is built from the resource arrays and shown at once.
		if (Podcast12529_PlaylistManager.isLoadingOrExpanding(this) == false) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast12529_track_types, R.array.Podcast12529_track_files);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;

				// Reload at once when track info is being restored, else accept a playlist up to a day old
				loadPlaylist((showingTrackInfo || showTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
			} else {
				this.playlist = new PlaylistBuilder(this).setName("Podcast12529/podcast_playlist_477679_495624_12529").
				setTrackResources(this, R.array.Podcast12529_track_files, R.array.Podcast12529_track_titles,
					R.array.Podcast12529_track_descriptions, R.array.Podcast12529_track_types).
				setAdvanceMode(AdvanceMode.MANUAL).
				setShuffleMode(this.getPlaybackOrder()).
				setRepeatMode(RepeatMode.OFF).
				setEpisodeClass("com.lanrera.murottal30juz.Podcast12529_Episode").
				build();
				updateListAdapter(lv);
			}
		} else {
			// While the manager is busy, the flags are worked out only on a fresh start; a
			// recreated screen has them from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast12529_track_types, R.array.Podcast12529_track_files);
			}

			// An expansion in flight shows the spinner, which hideRefreshProgress clears on
			// PLAYLIST_EXPANDED or on an expansion error.
			if (Podcast12529_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.attachToLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);

		final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast holds because the context menu is registered on the list view alone.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + playlistOffset;
		Playlist playlist = this.playlist;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);

			if (track != null)
				menu.setHeaderTitle(track.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Without a bound cache service, only share and track info are offered.
			if (this.audioCacheService != null) {
				// A downloadable remote track that is not yet in the cache gets entries chosen by
				// its cache status. Any other track gets play, pause, stop, rewind and delete,
				// chosen by the player state.
				if (track != null && track.isDownloadable() && !track.isLocalFile() && !audioCacheService.hasFile(track.getUri())) {
					if (downloadEnabled) {
						CacheStatus cacheStatus;

						// Offer a download unless the track is already queued, downloading, downloaded or playing
						if (this.audioCacheService != null
								&& (cacheStatus = this.audioCacheService.getStatus(track.getUri())) != CacheStatus.QUEUED
								&& cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED
								&& cacheStatus != CacheStatus.PLAYING) {
							// Download-and-play is left out while the track is streaming, so only
							// plain download is offered then.
							if (this.audioCacheService.getStatus(track.getUri()) != CacheStatus.STREAMING)
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only while the download is in progress.
					if (this.audioCacheService != null && this.audioCacheService.getStatus(track.getUri()) == CacheStatus.DOWNLOADING)
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);

					CacheStatus streamStatus;

					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					if (this.audioCacheService != null
							&& (streamStatus = this.audioCacheService.getStatus(track.getUri())) != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING && streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING)
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);

					// The current track is the playlist's current index, counted only while the
					// service holds this same playlist.
					boolean isCurrentTrack = (this.audioService != null && playlist.isSamePlaylist(this.audioService.getPlaylist())) && playlist.isCurrentIndex(index);

					if (isCurrentTrack && this.audioService.isPlaying())
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						// Rewind needs a position past 0. For a track that is not current, it
						// needs stored cache progress above 0.
						if (this.audioService != null && this.audioService.getPosition() > 0)
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					} else if (this.audioCacheService.getProgress(track.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrentTrack = (this.audioService != null && playlist.isSamePlaylist(this.audioService.getPlaylist())) && playlist.isCurrentIndex(index);
					final PlayerState playerState = playlist.getPlayerState();

					// Play is offered unless this track is current and playing. Pause appears
					// while it is playing or preparing, and stop unless it is stopped.
					if (isCurrentTrack == false || playerState != PlayerState.Playing)
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					if (isCurrentTrack) {
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing)
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						if (playerState != PlayerState.Stopped)
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0)
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					} else {
						if (this.audioCacheService.getProgress(track.getUri()) > 0)
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache holds a file for the track.
					if (track != null && this.audioCacheService.hasFile(track.getUri()))
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
				}
			}

			if (this.shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			// Track info, which onContextItemSelected handles as group 6.
			menu.add(6, info.position, 0, R.string.track_info_dialog_title);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Activity.showDialog builds each id once and reuses the dialog until removeDialog.
			// That is why both track-info dialogs are removed after use, so they are made afresh.
			case 0:
				dialog = DialogFactory.createAboutDialog(this);
				break;

			case 2:		// TrackInfo dialog
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// its views.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.
					trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this)).create();
				break;

			case 3: {	// Progress dialog while the track info is fetched
				final ProgressDialog pd = new ProgressDialog(this);

				dialog = pd;
				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling this dialog stops the pending lookup; see
				// TrackInfoProgressCancelListener.
				pd.setOnCancelListener(new TrackInfoProgressCancelListener(this));
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With shareMenuEnabled, the share item gets a ShareActionProvider holding the intent as
		// it is built now. Otherwise the item is removed.
		if (this.shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				final ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(this.buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		UiHelper.addCommonMenuItems(inflater, menu, true);
		// The refresh item is kept only for an expandable playlist, and any spinner request that
		// arrived earlier is shown now.
		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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
		
		final AudioService service = this.audioService;

		// A running lookup is cancelled, and the track and service references are dropped.
		if (this.metadataFetchTask != null) {
			this.metadataFetchTask.cancel(true);
			this.metadataFetchTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		// The background image's drawables are cleared before the reference is dropped.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		final int index = position + this.playlistOffset;

		// A tap opens the episode screen for that index. The playlist goes over through the
		// manager's static field, and CLEAR_TOP reuses an episode screen that is already in the
		// task.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast12529_Episode.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast12529_PlaylistManager.setCurrentPlaylist(this.playlist);
			ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, intent));
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean handled = false;

		RepeatMode repeatMode;

		switch (id) {
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before the expansion, so updateListAdapter can put
				// the list back where it was.
				this.savePlaylistState();
				this.expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				this.startActivity(this.buildShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				final ShuffleMode playbackOrder = ShuffleMode.SEQUENTIAL;
				break;
			case R.id.repeat_mode_off:
				repeatMode = RepeatMode.OFF;
				// A repeat item counts as handled only when there is a playlist. It goes through
				// setRepeatMode with no toast.
				if (this.playlist != null) {
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = RepeatMode.ONE_TRACK;
				if (this.playlist != null) {
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = RepeatMode.ALL_TRACKS;
				if (this.playlist != null) {
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				final AudioService service = this.audioService;
				final Playlist playlist = this.playlist;
				boolean showNoTrack = true;

				// Opens the episode screen of the current track under the same check that
				// onPrepareOptionsMenu uses to show this item; otherwise a toast says there is no
				// current track.
				if (service != null && playlist != null) {
					boolean streamMatches = playlist.isSamePlaylist(service.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();

					if (streamMatches && trackIndex != -1) {
						Intent intent = new Intent(this, Podcast12529_Episode.class);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast12529_PlaylistManager.setCurrentPlaylist(this.playlist);
						startActivity(intent);
						showNoTrack = false;
					}
				}
				if (showNoTrack) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			default:
				break;
		}
		// An unhandled item is offered to UiHelper's common items and then to the superclass.
		return handled || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
		// Saves the list position and the current track each time the screen leaves the front.
		this.savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;
		TextView titleTextView;

		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Dialog 2 is filled only while showingTrackInfo is set. Each of the artist, album,
			// year, stream and description rows is hidden, with its heading and line, when its
			// field is null or empty.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						titleTextView.setText(this.trackInfoTitle);
					else
						titleTextView.setText(this.getString(R.string.track_has_no_title));
				}
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				titleTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleTextView != null) {
						titleTextView.setText(this.trackInfoAlbum);
						titleTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleTextView != null)
						titleTextView.setVisibility(View.GONE);
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				titleTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleTextView != null) {
						titleTextView.setText(this.trackInfoYear);
						titleTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleTextView != null)
						titleTextView.setVisibility(View.GONE);
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				titleTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleTextView != null) {
						titleTextView.setText(this.trackInfoShoutcast);
						titleTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleTextView != null)
						titleTextView.setVisibility(View.GONE);
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				titleTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (titleTextView != null) {
						titleTextView.setText(this.trackInfoDescription);
						titleTextView.setVisibility(View.VISIBLE);
						// The scroll is posted, so it runs after this preparation has finished and
						// the dialog is shown.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollRestoreRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (titleTextView != null)
						titleTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup for trackInfoItem. A live stream goes to
			// MetadataFetchTask, a bundled file to AssetInfoTask and a remote file to
			// RemoteInfoTask; each result reaches fetchTrackMetadata through a listener.
			AudioItem track = this.trackInfoItem;

			if (track != null) {
				if (track.getTrackType().isLiveStream()) {
					// The last failing stream is not fetched again; its info shows at once with
					// empty metadata.
					if (hasNewHtml(track.getUri())) {
						this.trackInfoItem = track;
						StreamMetadataListener listener = new StreamMetadataListener(this, track);
						MetadataFetchTask task = new MetadataFetchTask(listener);

						metadataFetchTask = task;
						task.execute(new String[] { track.getUri() });
					} else {
						fetchTrackMetadata(track, StreamMetadata.empty());
					}
				} else {
					this.trackInfoItem = track;
					TrackMetadataListener listener = new TrackMetadataListener(this, track);

					if (track.isLocalFile()) {
						AssetInfoTask task = new AssetInfoTask(listener);

						metadataFetchTask = task;
						try {
							String fileName = track.getUri();
							String folder = this.playlist.getFolder();
							// Bundled files are opened from assets under the playlist folder. For
							// example, folder "a" and file "b.mp3" give "a/b.mp3", and an empty or
							// null folder gives just the file name.
							String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

							task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetName) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							metadataFetchTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, track));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);

						metadataFetchTask = task;
						task.execute(new String[] { track.getUri() });
					}
				}
			} else if (handler != null) {
				// With no track to look up, the progress dialog is closed and an error toast is
				// shown.
				handler.post(new NoTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			// The item is visible only when the service holds this playlist and the playlist has a
			// current index.
			if (this.playlist != null && this.audioService != null) {
				boolean streamMatches = playlist.isSamePlaylist(this.audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				
				item.setVisible(streamMatches && trackIndex != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistIsExpandable) {
			ActivityHooks.onActivityRestart();
			// The manager's last status decides what happens. EXPANDED triggers a fresh expansion,
			// and any status other than EXPANDED or SAVED does nothing.
			PlaylistStatus status = Podcast12529_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Expire the playlist after a day
				this.loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list's scroll state is held until onResume, which applies it once and then drops it.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(listState);
			this.listState = null;
		}

		ActivityHooks.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		View view;
		
		super.onSaveInstanceState(outState);
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// trackInfoItem is saved only while a lookup is pending, so a recreated screen can resume
		// it through CacheLoadTask.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// Without an open dialog no offset is saved, and onCreate then reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);
		UiHelper.updateActionBar(this.getSupportActionBar(), this.themeIndex);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		// The default play mode is read again at each start, so a change made in the preferences
		// screen takes effect on return.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		this.bindAudioService();
		// The cache service is bound once per start. Its connection hands it to the adapter and
		// queues the cache file whose LOADED broadcast starts CacheLoadTask.
		if (this.audioCacheServiceBound == false && this.audioCacheBinding == false) {
			this.audioCacheBinding = true;
			this.bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class),
					this.audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and nulls the field, so a started screen holds one registration of each.
		if (this.audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			// A broadcast matches only if all of its categories are in the filter, so one sent
			// with no category still arrives.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new Podcast12529$AudioCacheServiceReceiver(this);
			if (this.audioCacheReceiver != null)
				this.registerReceiver(this.audioCacheReceiver, filter);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");

			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Podcast12529$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null)
				this.registerReceiver(this.audioServiceReceiver, filter);
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Podcast12529$SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null)
				this.registerReceiver(this.ringtoneReceiver, filter);
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12529.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Podcast12529$PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null)
				this.registerReceiver(this.playlistManagerReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (this.playlistIsExpandable && (! Podcast12529_PlaylistManager.isSavingOrExpanding(this))) {
			this.savePlaylist();
		}

		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		
		// Unbinding is also needed when a bind has only been requested, because bindService has
		// already registered the connection. The flags are cleared here because unbindService does
		// not call onServiceDisconnected.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		// The adapter stops listening to the cache service before it is unbound;
		// onServiceConnected attaches it again.
		PlaylistAdapter listAdapter = (PlaylistAdapter) this.getListAdapter();
		if (listAdapter != null) {
			listAdapter.setPlaylistListener(null);
		}
		if (this.audioCacheServiceBound || this.audioCacheBinding) {
			this.unbindService(this.audioCacheConnection);
			this.audioCacheServiceBound = false;
			this.audioCacheBinding = false;
		}
		if (this.audioCacheReceiver != null) {
			this.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped. With seekBar null, the service receiver skips position updates
		// until the next onStart.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
		ActivityHooks.onActivityStopped(this);
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService service = this.audioService;
	}

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12529 podcast;

		AudioServiceConnection(Podcast12529 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast to AudioService.AudioServiceBinder works only for a service running in this
			// process.
			podcast.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			podcast.serviceBound = true;
			podcast.bindRequested = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This callback comes when the service's process ends, not on unbind, which onStop
			// handles itself.
			podcast.audioService = null;
			podcast.serviceBound = false;
			podcast.bindRequested = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast12529 podcast;

		AudioCacheServiceConnection(Podcast12529 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			podcast.audioCacheService = ((ServiceBinder) binder).getService();
			podcast.audioCacheServiceBound = true;
			podcast.audioCacheBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
			if (adapter != null)
				adapter.setPlaylistListener(podcast.audioCacheService);
			podcast.audioCacheService.queueLoad("Podcast12529_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCacheService = null;
			podcast.audioCacheServiceBound = false;
			podcast.audioCacheBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's pending runnable. */
	static final class AudioEventListener implements Runnable {
		private final Podcast12529 podcast;

		AudioEventListener(Podcast12529 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.pendingRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class PendingRunnable implements Runnable {
		private final Podcast12529 podcast;

		PendingRunnable(Podcast12529 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the progress dialog and shows the track-info dialog.
	 */
	static final class TrackInfoRunnable implements Runnable {
		private final Podcast12529 podcast;
		private final AudioItem track;
		private final StreamMetadata metadata;

		TrackInfoRunnable(Podcast12529 podcast, AudioItem track, StreamMetadata metadata) {
			this.podcast = podcast;
			this.track = track;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			applyTrackInfo(podcast, track, metadata);
			// The progress dialog is removed rather than dismissed, so the next lookup gets a
			// fresh dialog whose onPrepareDialog starts again.
			podcast.removeDialog(3);
			// Set before showDialog, because onPrepareDialog fills dialog 2 only while this flag
			// is set.
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastBadHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class StreamMetadataListener implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12529 podcast;
		private final AudioItem track;

		StreamMetadataListener(Podcast12529 podcast, AudioItem track) {
			this.podcast = podcast;
			this.track = track;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			deliverTrackMetadata(podcast, track, metadata);
		}

		@Override
		public void onMetadataFailed() {
			podcast.lastBadHtml = track.getUri();
			deliverTrackMetadata(podcast, track, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class TrackMetadataListener implements MetadataTaskListener<AudioItem> {
		private final Podcast12529 podcast;
		private final AudioItem track;

		TrackMetadataListener(Podcast12529 podcast, AudioItem track) {
			this.podcast = podcast;
			this.track = track;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			if (tags.title == null || tags.title.length() == 0)
				tags.title = track.getTitle();
			if (tags.description == null || tags.description.length() == 0)
				tags.description = track.getDescription();
			// The dialog then shows the tags' artist, album and year, not the playlist track's.
			deliverTrackMetadata(podcast, tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// Clears the task and the item here, because this path skips fetchTrackMetadata, which
			// does that for the other results.
			clearMetadataFetchTask(podcast);
			clearTrackInfoItem(podcast);
			podcast.handler.post(new TrackInfoErrorRunnable(podcast, track));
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
		private final Podcast12529 podcast;

		CacheLoadTask(Podcast12529 podcast) {
			this.podcast = podcast;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The background step does nothing; the task only defers onPostExecute to a later turn
			// of the main thread.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			podcast.metadataTask = null;
			// All three checks keep a lookup from starting twice: an item must be pending, no task
			// may be running, and no info dialog may be open.
			if (podcast.trackInfoItem != null && podcast.metadataFetchTask == null && !podcast.showingTrackInfo)
				podcast.showDialog(3);
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class TrackInfoErrorRunnable implements Runnable {
		private final Podcast12529 podcast;
		private final AudioItem track;

		TrackInfoErrorRunnable(Podcast12529 podcast, AudioItem track) {
			this.podcast = podcast;
			this.track = track;
		}

		@Override
		public void run() {
			new TrackInfoRunnable(podcast, track, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoTrackInfoRunnable implements Runnable {
		private final Podcast12529 podcast;

		NoTrackInfoRunnable(Podcast12529 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollRestoreRunnable implements Runnable {
		private final Podcast12529 podcast;
		private final ScrollView scrollView;

		ScrollRestoreRunnable(Podcast12529 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
			resetTrackInfoScrollY(podcast);
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12529 podcast;

		TrackInfoOkListener(Podcast12529 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			podcast.showingTrackInfo = false;
			podcast.removeDialog(2);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12529 podcast;

		TrackInfoCancelListener(Podcast12529 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
			podcast.removeDialog(2);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12529 podcast;

		TrackInfoProgressCancelListener(Podcast12529 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the task and clearing trackInfoItem keeps CacheLoadTask from reopening
			// the progress dialog.
			if (podcast.metadataFetchTask != null)
				podcast.metadataFetchTask.cancel(true);
			clearMetadataFetchTask(podcast);
			clearTrackInfoItem(podcast);
		}
	}
}
