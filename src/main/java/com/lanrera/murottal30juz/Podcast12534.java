/*
 * Runs the podcast's track-list screen. It gets a playlist, shows it through a PlaylistAdapter,
 * and drives playback, downloads, ringtones, sharing and a track-info dialog from buttons, menus
 * and context menus. onStart binds the AudioService and AudioCacheService and registers four
 * broadcast receivers; onStop saves the playlist, unbinds both services and unregisters the
 * receivers. An expandable playlist is loaded or rebuilt by the Podcast12534_PlaylistManager
 * service: the playlist is handed over through that class's static setPlaylist, and the answer
 * comes back as broadcasts that end in setupListAdapter. Playback commands go to the audio service
 * as startService intents, while its state is read from the bound instance.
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

/**
 * Activity listing the podcast's tracks, with playback, download, ringtone and
 * sharing options.
 */
public class Podcast12534 extends SherlockListActivity implements
		View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each one and onPrepareDialog fills
	 * it; any other id goes to the superclass.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_META_DATA_PROGRESS = 3;
	/**
	 * Context-menu group ids. onCreateContextMenu adds each item with one of these as its group
	 * and the row position as its item id, and onContextItemSelected switches on the group.
	 */
	private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_MENU_COPY_LINK = 4;
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_STREAM = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_REWIND = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

	/**
	 * Static, so it is shared by every instance of the screen. When false, the Download and
	 * Download-and-play items are left out of the context menu.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Supplies the action bar's list icon in onCreate.
	 */
	private static ThemeHelper titleLookup = new ThemeHelper();

	/**
	 * Created during construction on the main thread, so runnables posted here change dialogs on
	 * the main thread even when a metadata task reports from elsewhere.
	 */
	private final Handler handler = new Handler();
	PlaylistListener pendingPlaylistTask;
	/**
	 * Refreshed from the default play-mode preference in every onStart.
	 */
	private PlayMode sourceType = PlayMode.STREAM;
	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it from UiHelper. The share
	 * text also uses it for its theme-name fallback.
	 */
	int themeId = -1;
	private int lastRotation = -1;
	Playlist playlist;
	/**
	 * Added to a row position to get the playlist index, in the context menu and on row clicks.
	 * The menu stores the bare position, so both ends must add the same offset.
	 */
	private int listOffset;
	/**
	 * Kept so onSaveInstanceState can store the status line and onCreate can put it back.
	 */
	private String statusText;
	/**
	 * Whether the options menu keeps its Refresh item. It is set when the playlist is expandable
	 * and survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * A spinner requested before the options menu existed. onCreateOptionsMenu shows it once
	 * refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * The Refresh action, or null when the menu has none. Only while it is set can
	 * showRefreshProgress show the spinner at once.
	 */
	private MenuItem refreshItem;
	private Podcast12534$AudioServiceReceiver audioServiceReceiver;
	private Podcast12534$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12534$SetRingtoneReceiver ringtoneReceiver;
	private Podcast12534$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track resources call for a manager-built playlist. onRestart and onStop act on
	 * the manager only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by AudioServiceConnection and cleared on disconnect and in onDestroy. Every direct call
	 * is guarded by a null check or by isPlayingPlaylist.
	 */
	AudioService audioService;
	/**
	 * Looked up lazily by setStatusText. It is cleared in playTrack and onStop so the next use
	 * finds the view again.
	 */
	private TextView trackTitleView;
	/**
	 * Read and filled by the audio service receiver when a position broadcast arrives.
	 */
	TextView timeCurrentView;
	/**
	 * Found in onStart and dropped in onStop. The audio receiver moves it only while it is
	 * non-null.
	 */
	SeekBar seekBar;

	/**
	 * When set, the next setupListAdapter call with a bound service may start track 0 and then
	 * clears it. onCreate resets it to false.
	 */
	boolean autoPlayPending;
	/**
	 * Set while the cache service is bound. The context menu, downloads, progress and the
	 * adapter's listener all depend on it.
	 */
	AudioCacheService audioCacheService;
	/**
	 * With audioCacheBinding, this stops onStart from binding twice and tells onStop whether to
	 * unbind.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * A single toast reused for shuffle and repeat messages, so quick toggles replace the text
	 * instead of queuing toasts.
	 */
	private Toast statusToast = null;
	/**
	 * The list's scroll state, saved in onSaveInstanceState and read back in
	 * onRestoreInstanceState. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * The track whose info is being looked up; it is non-null while a lookup is pending. It is
	 * saved with the instance so a recreated screen can resume the lookup through CacheLoadTask.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Texts shown by the track-info dialog. onPrepareDialog hides any section whose text is null
	 * or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved scroll of the info text. ScrollToBottomRunnable applies it once and then resets it to
	 * 0.
	 */
	int trackInfoScrollY;
	boolean trackInfoReady = false;
	/**
	 * True from TrackInfoRunnable until the info dialog's OK or cancel. onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and its null state lets CacheLoadTask restart a lookup.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Replaced on each startCacheLoad and cancelled in onStop. The task clears this field itself
	 * when it finishes.
	 */
	CacheLoadTask cacheLoadTask;

	private ImageView backgroundImage;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean retainingConfig;

	// Last html fetched for live stream metadata.
	volatile String lastInfoHtml;
	/**
	 * These flags gate the context-menu actions: ringtone, notification and alarm in
	 * onContextItemSelected, Share in both menu methods, and the Share action in
	 * onCreateOptionsMenu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;

	/**
	 * A bind starts only when neither flag is set. onStop unbinds when either is set, so a bind
	 * still in progress is released too.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Shared by playTrack and startAudioService, so one unbindService in onStop covers a bind made
	 * from either.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(
			this);
	/**
	 * Stores the cache service, hands it to the adapter and queues this screen's cache file load.
	 */
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(
			this);
	/**
	 * Wraps a MetadataCallback, which runs expandRunnable to redraw the rows.
	 */
	private ProgressTimer callbackHolder = new ProgressTimer(
			new MetadataCallback(this));
	/**
	 * Redraws the rows by notifying the adapter.
	 */
	Runnable expandRunnable = new RefreshRunnable(this);

	/**
	 * Builds the share text for a track. It takes the title and adds album, artist and a formatted
	 * date in parentheses when any of them is present, then the URI, all wrapped in the
	 * listening_to string. Example: title "A", artist "B", no album or year gives "A (B) uri". A
	 * track with no title gives just its URI, and a null item, or one with neither title nor URI,
	 * wraps an empty description.
	 */
	private String getTrackDescription(AudioItem itemInfo) {
		String description;
		if (itemInfo != null) {
			String trackTitle = itemInfo.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = itemInfo.getAlbum();
				String artist = itemInfo.getArtist();
				String year = itemInfo.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty. Items are joined with ", " in the fixed order album, artist, date.
				if (hasAlbum || hasArtist || hasYear) {
					String trackMeta = trackTitle + " (";
					if (hasAlbum) {
						trackMeta += album;
						if (hasArtist) {
							trackMeta += ", " + artist;
						}
						if (hasYear) {
							// The year string is parsed by DateParser and shown as an abbreviated
							// date, not as the raw text.
							trackMeta += ", "
									+ DateUtils.formatDateTime(
											this,
											DateParser.parse(year).getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						trackMeta += artist;
						if (hasYear) {
							trackMeta += ", "
									+ DateUtils.formatDateTime(
											this,
											DateParser.parse(year).getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						trackMeta += DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_ABBREV_ALL
										| DateUtils.FORMAT_SHOW_DATE);
					}
					trackTitle = trackMeta + ")";
				}
				// The title was checked non-empty above, so in practice a space always separates
				// it from the URI.
				description = (trackTitle.length() > 0 ? trackTitle + " "
						: trackTitle) + itemInfo.getUri();
			} else {
				String uri = itemInfo.getUri();
				if (uri != null && uri.length() > 0) {
					description = itemInfo.getUri();
				} else {
					description = "";
				}
			}
		} else {
			description = "";
		}
		String msg = getString(R.string.listening_to, description);
		return msg;
	}

	/**
	 * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. Checks run
	 * in order, and each failure ends in a toast: external storage must be mounted, a playlist
	 * must exist, the index must be valid, the track must not be a live stream, and a plain
	 * ringtone needs a phone.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Ensure we have access to the ringtone (external storage).
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem itemInfo = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (itemInfo != null) {
					// Can't get live streams.
					boolean isLiveStream = itemInfo.getTrackType().isLiveStream();
					if (isLiveStream) {
						String noLiveStreamMsg = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, noLiveStreamMsg,
								Toast.LENGTH_LONG).show();
					} else {
						// Ringtones can't be set on a device without a phone.
						TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone; only
						// PHONE_TYPE_NONE blocks. Even then, only the ringtone type is refused, so
						// notification and alarm sounds still go through.
						boolean hasPhone = tm == null
								|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

						boolean cannotCopyFile = !hasPhone
								&& ringtoneType == RingtoneManager.TYPE_RINGTONE;
						if (cannotCopyFile) {
							String noMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, noMsg, Toast.LENGTH_LONG)
									.show();
						} else {
							// Let the SetRingtoneService set the track as
							// ringtone.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							// The item, the playlist's folder and the ringtone type all travel as
							// extras. The service's reply comes back as a broadcast to
							// SetRingtoneReceiver.
							intent.putExtra(
									"com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM",
									itemInfo);
							intent.putExtra(
									"com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					String error = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			} else {
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		} else {
			String noExternalMsg = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, noExternalMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, with maxAgeMillis passed
	 * as the MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is shown or restored. The
	 * answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Load the playlist from the cached copy in internal storage.
		Intent intent = new Intent(
				"com.lanrera.murottal30juz.Podcast12534.PlaylistManager.action.LOAD",
				null, this, Podcast12534_PlaylistManager.class);
		intent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME",
				"Podcast12534_playlist.json");
		intent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the PlaylistAdapter on the first call. Later calls point the existing adapter at the
	 * current playlist and, if bound, the cache service. It then restores the saved list position
	 * and may start auto-play. Callers are onCreate for a fixed playlist, the playlist-manager
	 * receiver after a load or expansion, and expandPlaylist on failure. A null list view skips
	 * everything, auto-play included.
	 */
	void setupListAdapter(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Podcast12534.this, playlist,
						audioCacheService, R.layout.podcast_list_row_podcast12534));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setPlaylistListener(audioCacheService);
					}
				}
			}
			// Restore pref for last listIndex and top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Written by savePlaybackState in onPause and before a refresh. The defaults of 0
				// put the first row at the top.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Start the first track if auto-play is pending and the service
			// isn't already playing this playlist.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Track 0 plays only when the service is stopped, or is paused on another
				// playlist; a paused run of this playlist stays paused. The flag is cleared either
				// way, so auto-play fires at most once.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Clears the lookup state, then posts TrackInfoRunnable so the dialogs change on the main
	 * thread. Clearing trackInfoItem here stops CacheLoadTask from starting the same lookup again.
	 */
	void showTrackInfo(AudioItem itemInfo, StreamMetadata state) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {

			handler.post(new TrackInfoRunnable(this, itemInfo, state));

		}
	}

	/**
	 * Fills the dialog's text fields from a track and optional stream metadata. With real
	 * metadata, the current song goes below the title after a blank line, and the server section
	 * lists status, listeners, peak, maximum and bitrate, one per line. With null or
	 * StreamMetadata.empty(), the title is the track's own and the server section is emptied, so
	 * onPrepareDialog hides it.
	 */
	void fillTrackInfo(AudioItem itemInfo, StreamMetadata metadata) {
		// The empty-metadata check compares references with !=, not equals. A current song of
		// length 0 leaves the title alone.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getCurrentSong().length() > 0) {
				trackInfoTitle = itemInfo.getTitle() + lineSeparator
						+ lineSeparator + metadata.getCurrentSong();
			} else {
				trackInfoTitle = itemInfo.getTitle();
			}
			// A stream status other than 0 reads as online. Current and unique listeners share one
			// line.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = itemInfo.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked on every call, so their sections stay hidden. The
		// description always comes from the item given.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = itemInfo.getDescription();
	}

	/**
	 * Applies a repeat mode to the bound service and the playlist, and saves its name under
	 * REPEAT_MODE in the SoundBoardActivity preferences file. The repeat indicator reads that
	 * entry to pick the next mode. statusText is shown in the shared toast when non-empty; the
	 * options menu passes null for no toast.
	 */
	private void setRepeatMode(RepeatMode newMode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				// commit writes synchronously, so the next tap on the repeat indicator reads the
				// new value.
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			if (statusText != null && statusText.length() > 0) {
				if (statusToast == null) {
					statusToast = Toast.makeText(Podcast12534.this, "",
							Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(statusText);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound and the file path it gives for the URI exists on
	 * disk. A null or empty URI, or an unbound service, gives false.
	 */
	boolean isDownloaded(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for a non-null string that differs from lastInfoHtml. onPrepareDialog passes a stream
	 * URI, and MetadataTaskCallback stores the URI of a failed fetch in that field, so that stream
	 * is not fetched again.
	 */
	boolean isNewHtml(String html) {
		return html != null && !html.equals(lastInfoHtml);
	}

	/**
	 * Makes whichTrack current and hands the playlist to the bound service. It then starts the
	 * service's play action with that index, adding SEEK_TO when the cache service has a saved
	 * position of 0 or more. If the adapter has no item there, or the service is not bound, only
	 * the playlist index changes.
	 */
	void playTrack(int whichTrack) {
		if (playlist != null) {
			playlist.setCurrentIndex(whichTrack);
		}
		// The item is read from the adapter by the same index that is sent to the service as a
		// track index.
		AudioItem item = (AudioItem) getListAdapter().getItem(whichTrack);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
					whichTrack);
			if (audioCacheService != null) {
				int position = audioCacheService.getProgress(item.getUri());

				// A negative value means no saved position, so no SEEK_TO is sent.
				if (position >= 0) {
					serviceIntent.putExtra(
							"com.lanrera.murottal30juz.extra.SEEK_TO", position);
				}
			}
			startService(serviceIntent);
			// Dropped so the next setStatusText looks the title view up again.
			trackTitleView = null;
			// Binds with the play intent only when no bind is held. The shared connection fills
			// audioService when it completes.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection,
						BIND_AUTO_CREATE);
			}
		}
	}

	// Synchronizes a newly loaded playlist with the one the service plays.
	void syncServicePlaylist(Playlist newPlaylist) {
		// Works only with a bound service and a non-null new playlist. When the service already
		// holds this screen's own playlist instance, only the player state is copied. When the
		// service plays another playlist, the method returns and nothing is handed over. Otherwise
		// the service's current track is carried into the new playlist. Then the new playlist goes
		// to the service and the service is reset.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.reset();
				if (!current.isSameInstance(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						// A different playlist in the service is left in place and not replaced.
						return;
					}
					int trackIndex = current.getCurrentIndex();
					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise that item is searched in the new playlist, first as
					// an item and then by URI. Example: index 3 now holding another track, with
					// the current item found at 5 in the new list, gives 5.
					if (trackIndex == -1
							|| !AudioItem.isSame(current.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem itemInfo = audioService.getCurrentItem();
						if (itemInfo != null) {
							trackIndex = newPlaylist.indexOfItem(itemInfo);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(itemInfo
										.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's player state, so rows show playing or
				// paused at once.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// When the service had no playlist, the new one is handed over with no index or state
			// carried across.
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/**
	 * Kept in the field so it survives recreation through the instance state. The view is looked
	 * up lazily and may be missing from the layout.
	 */
	void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only those constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager service. A
	 * playlist with this screen's name, manual advance, the current shuffle mode, repeat off and
	 * no track resources is handed over through the static setPlaylist. The EXPAND intent carries
	 * the resource ids and the file to save to afterwards. The spinner shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.lanrera.murottal30juz.Podcast12534.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast12534_PlaylistManager.class);
		Playlist tempPlaylist = new PlaylistBuilder(Podcast12534.this)
				.setName("Podcast12534/podcast_playlist_477679_495624_12534")
				.setAdvanceMode(AdvanceMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setEpisodeClass("com.lanrera.murottal30juz.Podcast12534_Episode")
				.build();
		if (tempPlaylist != null) {
			// The playlist goes to the manager through its static field, not the intent, so it
			// must be set before startService.
			Podcast12534_PlaylistManager.setPlaylist(tempPlaylist);
			intent.putExtra(
					"com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast12534_track_files);
			intent.putExtra(
					"com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast12534_track_titles);
			intent.putExtra(
					"com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12534_track_descriptions);
			intent.putExtra(
					"com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12534_track_types);
			intent.putExtra(
					"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME",
					"Podcast12534_playlist.json");
			intent.putExtra(
					"com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null, the list is set up with whatever playlist the screen
			// already has.
			String errorMsg = getString(R.string.unable_to_expand_playlist);
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			setupListAdapter(getListView());
		}
	}

	/**
	 * The shuffle mode comes from the playlist, else from the bound service, else SEQUENTIAL. The
	 * local starts as null, so the first branch always runs.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Writes to this activity's private preferences. It stores the first visible row and its pixel
	 * offset, which setupListAdapter restores. With a playlist, it also stores the player state's
	 * name and the current track index.
	 */
	private void savePlaybackState() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// Before the list has any child views, the offset is saved as 0.
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}

	}

	/**
	 * True only when the service is bound, a playlist exists, and the service's playlist counts as
	 * the same one. The audio receiver ignores everything otherwise, and the Previous and Next
	 * buttons move the local playlist instead.
	 */
	final boolean isPlayingPlaylist() {
		// Check to see if we're playing the same playlist
		boolean playingPlaylist = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return playingPlaylist;
	}

	/**
	 * Builds a plain-text ACTION_SEND intent. While the service is active, the text is
	 * listening_to with the current name, unless that is the no_track placeholder, followed by the
	 * current item's URI. Otherwise the playlist's current track is described by
	 * getTrackDescription. An empty result is replaced by the theme name.
	 */
	private Intent createShareIntent() {
		String description = "";
		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getCurrentName();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, trackTitle);
			}
			AudioItem itemInfo = audioService.getCurrentItem();
			if (itemInfo != null) {
				if (description.length() > 0) {
					description += " ";
				}
				description += itemInfo.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Used only when the service is inactive and the playlist has a current index other
			// than -1.
			description = getTrackDescription(playlist.getCurrentItem());
		}
		if (description.length() == 0) {
			description = UiHelper.getThemeName(this, themeId);
			description = getString(R.string.listening_to, description);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, description);
		return intent;
	}

	/**
	 * Puts the indeterminate spinner into the Refresh action when the menu item exists. Before the
	 * options menu is created, it sets progressPending instead, which onCreateOptionsMenu applies
	 * and which survives recreation.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears progressPending, so a menu created later does not show a stale spinner. onStop
	 * calls it too.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Each call makes a new task and overwrites the previous reference, and onStop cancels the
	 * current one. The task does no background work: its completion on the main thread may reopen
	 * a pending track-info lookup.
	 */
	void startCacheLoad() {
		cacheLoadTask = new CacheLoadTask(this);
		if (cacheLoadTask != null) {
			cacheLoadTask.execute(new Void[0]);
		}
	}

	/**
	 * Asks the playlist manager to save the playlist to its file. The playlist is handed over
	 * through the manager's static setter, not the intent. The PLAYLIST_SAVED reply matches no
	 * receiver branch.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.lanrera.murottal30juz.Podcast12534.PlaylistManager.action.SAVE",
				null, this, Podcast12534_PlaylistManager.class);
		intent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME",
				"Podcast12534_playlist.json");
		Podcast12534_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	final void startAudioService() {
		// At most one bind at a time: AudioServiceConnection clears serviceBinding, and onStop
		// resets both flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.lanrera.murottal30juz.audio.action.START", null,
					this, AudioService.class);
			// The START action and player type 2 go out in the bind intent only. The service is
			// bound, not started, here.
			serviceIntent.putExtra(
					"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// ActivityHooks is told before the superclass handles Back.
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators. Play, Pause and Stop
	 * act only with a bound service. Previous and Next go to the service when it plays this
	 * playlist; otherwise they only move the playlist's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			switch (id) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Play resends the playlist's current index, or 0 when there is no playlist.
					// The service is given the playlist, possibly null, and reset first.
					int curTrack = playlist != null ? playlist.getCurrentIndex()
							: 0;
					serviceIntent.putExtra(
							"com.lanrera.murottal30juz.extra.TRACK_INDEX",
							curTrack);
					serviceIntent.putExtra(
							"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case R.id.prev:
				// With no playlist at all, Previous and Next only show a toast.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast12534.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast12534.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;

			case R.id.indicator_shuffle_box:
				String msg = null;
				ShuffleMode shuffleMode;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode becomes
				// SEQUENTIAL. With no playlist, only the toast changes.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				// The new mode is stored on the playlist and then handed to the service only when
				// it plays this playlist. The service is not reset here.
				if (playlist != null) {
					playlist.setShuffleMode(shuffleMode);
				}
				if (isPlayingPlaylist()) {
					audioService.setPlaylist(playlist);
				}
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				statusToast.setText(msg);
				statusToast.show();
				break;

			case R.id.indicator_repeat_box:
				// The current mode is read from preferences, not from the playlist, and steps OFF
				// to ONE_TRACK to ALL_TRACKS and back to OFF. A stored name that is no RepeatMode
				// constant makes valueOf throw IllegalArgumentException.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
						"com.lanrera.murottal30juz.SoundBoardActivity",
						MODE_PRIVATE).getString("REPEAT_MODE",
						RepeatMode.OFF.name()));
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
				break;
			}
		}
	}

	/**
	 * Dispatches a chosen context item by its group id. The item id is the row position, so adding
	 * listOffset gives the playlist index. Every known group reports handled even when a guard
	 * skips the action. Unknown groups and an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int id = item.getGroupId();
			// Example: row 4 with an offset of 0 gives track index 4.
			int trackIndex = itemId + listOffset;
			AudioItem itemInfo = null;
			switch (id) {
			case AUDIO_CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_COPY_LINK:
				// Share sends getTrackDescription's text with ACTION_SEND. The theme-name fallback
				// is used only when that text is empty.
				if (shareEnabled) {
					Intent copyIntent = null;
					if (playlist != null) {
						itemInfo = playlist.getItem(trackIndex);
						if (itemInfo != null) {
							String description = getTrackDescription(itemInfo);
							if (description.length() == 0) {
								description = UiHelper.getThemeName(this,
										themeId);
								description = getString(
										R.string.listening_to, description);
							}
							copyIntent = new Intent(Intent.ACTION_SEND);
							copyIntent.setType("text/plain");
							copyIntent.putExtra(Intent.EXTRA_TEXT, description);

						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (copyIntent != null) {
						startActivity(copyIntent);
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setRingtone(trackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled) {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					itemInfo = playlist.getItem(trackIndex);
					if (itemInfo != null) {
						itemInfo.getTrackType().isLiveStream();
						// Must be set before showDialog, because onPrepareDialog reads it to pick
						// and start the lookup.
						trackInfoItem = itemInfo;
						// The progress dialog starts the metadata lookup.
						showDialog(DIALOG_GET_TRACK_META_DATA_PROGRESS);
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					itemInfo = playlist.getItem(trackIndex);
					if (itemInfo != null && itemInfo.isDownloadable()
							&& !itemInfo.getTrackType().isLiveStream()) {
						String fromPath = itemInfo.getUri();
						// With the cache service bound, the download is requested directly, and
						// the last argument is true here but false for plain Download. Otherwise a
						// DOWNLOAD intent starts the service, with AUTOPLAY true. The cache
						// receiver later plays the track on DOWNLOADED or ALREADY_IN_CACHE if it
						// is in the playlist.
						if (audioCacheService != null) {
							audioCacheService
									.download(fromPath, false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.lanrera.murottal30juz.extra.FROM_URI",
									fromPath);
							// Live streams and non-downloadable tracks never reach this point,
							// because of the check above.
							downloadIntent.putExtra(
									"com.lanrera.murottal30juz.extra.AUTOPLAY",
									true);
							startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;
			case AUDIO_CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					itemInfo = playlist.getItem(trackIndex);
					if (itemInfo != null && itemInfo.isDownloadable()
							&& !itemInfo.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							String fromPath = itemInfo.getUri();
							audioCacheService
									.download(fromPath, false, false);
						} else {
							String fromPath = itemInfo.getUri();
							Intent downloadIntent = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.lanrera.murottal30juz.extra.FROM_URI",
									fromPath);
							downloadIntent.putExtra(
									"com.lanrera.murottal30juz.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancel works only through a bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					itemInfo = playlist.getItem(trackIndex);
					if (itemInfo != null) {
						String fromPath = itemInfo.getUri();
						audioCacheService.cancelDownload(fromPath);
					}
				}
				handled = true;
				break;

			// Stream and Play both go through playTrack, which resumes from the cache's saved
			// position when there is one.
			case AUDIO_CONTEXT_MENU_STREAM:
				playTrack(trackIndex);
				handled = true;
				break;
			case AUDIO_CONTEXT_MENU_PLAY:
				playTrack(trackIndex);
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_PAUSE:
				if (audioService != null) {
					// Pause and Stop apply only to the service's current track in this playlist.
					// isPlayingPlaylist is tested first, so playlist is non-null when
					// isCurrentIndex runs.
					boolean playingPlaylist = isPlayingPlaylist()
							&& playlist.isCurrentIndex(trackIndex);
					if (playingPlaylist) {
						audioService.reset();
						audioService.setAutoStart(true);
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_STOP:
				if (audioService != null) {
					boolean playingPlaylist = isPlayingPlaylist()
							&& playlist.isCurrentIndex(trackIndex);
					if (playingPlaylist) {
						audioService.reset();
						audioService.setAutoStart(true);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_REWIND:
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = isPlayingPlaylist()
							&& playlist.isCurrentIndex(trackIndex);
					boolean rewound = false;
					// For the track now playing, the service seeks to 0 and the cache's saved
					// position is cleared. Any other track only has its saved position cleared.
					// The rows are redrawn only when one of these happened.
					if (playingPlaylist) {
						audioService.reset();
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(trackIndex), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						// Clearing the saved position stops playTrack from sending a SEEK_TO for
						// this track.
						audioCacheService.setProgress(
								playlist.getItemUri(trackIndex), 0);
						rewound = true;
					}
					if (rewound) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_DELETE:
				if (playlist != null) {
					itemInfo = playlist.getItem(trackIndex);
					if (itemInfo != null) {
						String fromPath = itemInfo.getUri();
						// The bound cache service deletes directly. Otherwise a DELETE intent
						// starts it with the track's URI.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(fromPath);
						} else {
							Intent downloadIntent = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.lanrera.murottal30juz.extra.FROM_URI",
									fromPath);
							startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the layout, theme, action bar and background, restores the track-info and status
	 * fields from icicle, then gets a playlist. If the manager service is already loading or
	 * expanding, the screen waits for its broadcast. Otherwise an expandable playlist is loaded
	 * from the saved file, and a fixed one is built from resources and shown at once. Services and
	 * receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.audio_list);
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false,
					titleLookup.getIconId(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		ListView lv = getListView();
		registerForContextMenu(lv);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast12534_background_image);
		}
		// Semi-transparent frosting over the background image.
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB: alpha 0x7F is 127 of 255, about half opacity, over grey 0x333333.
			frosting.setBackgroundColor(0x7F333333);
		}
		boolean restoringTrackInfo = false;
		if (icicle != null) {
			// A visible info dialog or a pending lookup item both count as restoring track info.
			// Either forces a load with a maximum age of 0.
			restoringTrackInfo = this.showingTrackInfo = icicle
					.getBoolean("ShowingTrackInfo");
			lastInfoHtml = icicle.getString("LastBad7Html");
			trackInfoItem = icicle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			// Restored so the spinner shows once the options menu is created.
			progressPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		// Auto-play never carries over from a previous instance.
		autoPlayPending = false;
		// Build the playlist unless the manager is already loading or
		// expanding it.
		if (!Podcast12534_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast12534_track_types,
					R.array.Podcast12534_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached copy up to 24 hours old is accepted unless track
				// info is being shown or restored.
				long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L
						: 0L;

				// The list stays empty until the manager answers with PLAYLIST_LOADED, or with
				// PLAYLIST_NOT_LOADED, which leads to an expansion.
				loadPlaylist(maxAge);
			} else {

				// A fixed playlist is built synchronously with its track resources, so the adapter
				// is set right away and no manager broadcast follows.
				playlist = new PlaylistBuilder(Podcast12534.this)
						.setName("Podcast12534/podcast_playlist_477679_495624_12534")
						.setTrackResources(this, R.array.Podcast12534_track_files,
								R.array.Podcast12534_track_titles,
								R.array.Podcast12534_track_descriptions,
								R.array.Podcast12534_track_types)
						.setAdvanceMode(AdvanceMode.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setEpisodeClass("com.lanrera.murottal30juz.Podcast12534_Episode")
						.build();
				setupListAdapter(lv);
			}
		} else {
			// On recreation these flags already came from icicle; only a fresh start recomputes
			// them.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast12534_track_types,
						R.array.Podcast12534_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only for an expansion in progress, not for a load.
			if (Podcast12534_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.attachToLayout(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds a row's menu from the track's cache and playback state. Item ids are row positions,
	 * so onContextItemSelected adds listOffset again. An invalid index or no playlist adds
	 * nothing. Without a bound cache service, only Share, when enabled, and Track info appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header title comes from this track, and every item below is keyed to info.position.
		int trackIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// This lets us tweak the options depending on what type of audio was
			// selected.
			AudioItem itemInfo = playlist.getItem(trackIndex);

			if (itemInfo != null) {
				String title = itemInfo.getTitle();
				menu.setHeaderTitle(title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// First branch: a downloadable remote track not yet in the cache. The else branch
				// covers cached files, bundled local files and non-downloadable tracks.
				if (itemInfo != null && itemInfo.isDownloadable()
						&& !itemInfo.isLocalFile()
						&& !audioCacheService.hasFile(itemInfo.getUri())) {
					if (showDownloadOptions) {
						String fromUri = itemInfo.getUri();
						boolean downloadable = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService
									.getStatus(fromUri);
							// Download is offered unless the track is queued, downloading,
							// downloaded or playing. Example: STREAMING passes this check, but the
							// next test hides Download-and-play, so only Download appears.
							downloadable = status != CacheStatus.QUEUED
									&& status != CacheStatus.DOWNLOADING
									&& status != CacheStatus.DOWNLOADED
									&& status != CacheStatus.PLAYING;
						}
						if (downloadable) {
							// Show download menu items.
							CacheStatus status = audioCacheService
									.getStatus(itemInfo.getUri());
							if (status != CacheStatus.STREAMING) {
								menu.add(
										AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY,
										info.position,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(AUDIO_CONTEXT_MENU_DOWNLOAD,
									info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					String fromUri = itemInfo.getUri();
					// Cancel appears only while the status is DOWNLOADING.
					boolean cancelable = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService
								.getStatus(fromUri);
						if (status == CacheStatus.DOWNLOADING) {
							cancelable = true;
						}
					}
					if (cancelable) {
						menu.add(AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD,
								info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					boolean streamable = false;
					fromUri = itemInfo.getUri();
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService
								.getStatus(fromUri);
						// Stream is offered unless the track is streaming, downloading, downloaded
						// or playing.
						streamable = status != CacheStatus.STREAMING
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;
					}
					if (streamable) {
						// Show stream menu.
						menu.add(AUDIO_CONTEXT_MENU_STREAM, info.position,
								0, R.string.audio_context_menu_stream);
					}

					// Show Pause, Stop or Rewind menu if one would work on
					// this item.
					boolean playingPlaylist = (audioService != null && playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex));
					// Pause needs the service playing. Stop needs it playing or paused, and Rewind
					// then also needs a position above 0. Any other row gets Rewind when the cache
					// holds a saved position above 0.
					if (playingPlaylist && audioService.isPlaying()) {
						menu.add(AUDIO_CONTEXT_MENU_PAUSE, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (playingPlaylist
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						menu.add(AUDIO_CONTEXT_MENU_STOP, info.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(AUDIO_CONTEXT_MENU_REWIND, info.position,
									0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(itemInfo
							.getUri()) > 0) {
						menu.add(AUDIO_CONTEXT_MENU_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					// Show Play, Pause or Stop menu if one would work on this
					// item.
					boolean playingPlaylist = (audioService != null && playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex));
					// The player state is read from the playlist, not the service. Play is shown
					// unless this row is the one playing.
					PlayerState state = playlist.getPlayerState();
					boolean isPlaying = playingPlaylist
							&& state == PlayerState.Playing;
					if (!isPlaying) {
						menu.add(AUDIO_CONTEXT_MENU_PLAY, info.position, 0,
								R.string.audio_context_menu_play);
					}
					if (playingPlaylist) {
						// Pause appears for Playing or Preparing; Stop appears for any state
						// except Stopped.
						boolean needPause = state == PlayerState.Playing
								|| state == PlayerState.Preparing;

						if (needPause) {
							menu.add(AUDIO_CONTEXT_MENU_PAUSE, info.position,
									0, R.string.audio_context_menu_pause);
						}
						if (state != PlayerState.Stopped) {
							menu.add(AUDIO_CONTEXT_MENU_STOP, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(AUDIO_CONTEXT_MENU_REWIND, info.position,
									0, R.string.audio_context_menu_rewind);
						}
					} else {
						// Show rewind menu.
						if (audioCacheService.getProgress(itemInfo
								.getUri()) > 0) {
							menu.add(AUDIO_CONTEXT_MENU_REWIND, info.position,
									0, R.string.audio_context_menu_rewind);
						}
					}
					// Allow deletion of item if it's cached locally.
					if (itemInfo != null
							&& audioCacheService.hasFile(itemInfo.getUri())) {
						// Delete appears only when the cache holds a file for the track.
						menu.add(AUDIO_CONTEXT_MENU_DELETE, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share and Track info are added for every valid row, after the cache-dependent items.
			if (shareEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_COPY_LINK, info.position, 0,
						R.string.audio_context_menu_share);
			}
			// Track info, which onContextItemSelected handles as AUDIO_CONTEXT_MENU_TRACK_INFO.
			menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, info.position, 0,
					R.string.track_info_dialog_title);
		}
	}

	/**
	 * Creates each dialog once until removeDialog drops it; onPrepareDialog runs on every showing.
	 * The track-info dialog inflates a fresh view, kept in trackInfoView, and both OK and cancel
	 * remove it. The progress dialog is indeterminate, and cancelling it abandons the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.createAboutDialog(this);
			break;

		case DIALOG_TRACK_INFO:
			// Held in a field so onPrepareDialog and onSaveInstanceState can reach its text and
			// scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			AlertDialog aboutDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
			dialog = aboutDialog;
			break;

		// Creating this dialog starts nothing. The lookup starts in onPrepareDialog each time the
		// dialog is shown.
		case DIALOG_GET_TRACK_META_DATA_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			String msg = getString(R.string.getting_track_info);
			progressDialog.setMessage(msg);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu and removes what this screen does not use. Share is kept only with
	 * shareMenuEnabled, and its provider then gets a share intent built now, so later track
	 * changes do not update it. Refresh is kept only with needRefreshAction, and a spinner
	 * requested earlier is shown on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater m = getSupportMenuInflater();
		m.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider sap = (ShareActionProvider) shareItem
						.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					sap.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		UiHelper.addCommonMenuItems(m, menu, true);
		// refreshItem must be found before showRefreshProgress runs, or the request would just be
		// deferred again.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();
		AudioService service = audioService;
		// Cancels any running lookup and drops the pending item, so nothing reports into a
		// destroyed screen. The services were already unbound in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Only the reference is dropped here; the binding ended in onStop.
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the Podcast12534_Episode screen for the tapped track with CLEAR_TOP. The intent
	 * carries only the index, so the playlist is handed over through the manager's static setter.
	 * ActivityHooks runs the launch when ready.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = listOffset + position;
		// A negative index opens nothing, but the superclass is still called.
		if (trackIndex >= 0) {
			Intent intent = new Intent(this, Podcast12534_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast12534_PlaylistManager.setPlaylist(playlist);
			ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles this screen's menu items. Anything not handled goes to the common menu handler and
	 * then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;

		case R.id.refresh:
			// Saves the list position first, so the adapter rebuilt after expansion returns to the
			// same spot.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		}

		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}

		// The repeat items need a playlist and show no toast. Without a playlist they fall through
		// to the common handler.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// The current-track screen opens only when the service holds this playlist and it
				// has a current index. onPrepareOptionsMenu uses the same rule to show the item.
				if (playingPlaylist && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast12534_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast12534_PlaylistManager.setPlaylist(playlist);
					startActivity(intent);
				} else {
					String msg = getString(R.string.no_current_track);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				String msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		return handled || UiHelper.handleCommonMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();

		// Saves the list position and player state on every pause, so the next setupListAdapter
		// restores them.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Fills a dialog each time it is shown. In the track-info dialog, each of artist, album, year,
	 * server and description shows its heading, divider and text only when non-empty, and is
	 * hidden otherwise. For the progress dialog, this starts the lookup that suits trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless showingTrackInfo is set; TrackInfoRunnable sets it before
			// calling showDialog.
			if (!showingTrackInfo) {
				return;
			}
			if (trackInfoView != null) {
				TextView title = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					// A null or empty title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistLabel = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView
						.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						ScrollView p = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (p != null) {
							// Posted so the scroll runs after the current layout pass, when the
							// text has its height.
							p.post(new ScrollToBottomRunnable(this, p));
						}
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_META_DATA_PROGRESS) {
			// --- try to get meta data from track in background ---
			AudioItem itemInfo = trackInfoItem;
			if (itemInfo != null) {
				// A live stream is fetched by MetadataFetchTask only when its URI differs from
				// lastInfoHtml; otherwise its info shows at once with empty metadata. Other tracks
				// read their tags, from the bundled asset when local, or by URI otherwise.
				if (itemInfo.getTrackType().isLiveStream()) {
					// This is a live stream.
					if (isNewHtml(itemInfo.getUri())) {
						// The pending item is reassigned so it stays saved with the instance while
						// the fetch runs.
						trackInfoItem = itemInfo;
						MetadataTaskCallback taskCallback = new MetadataTaskCallback(
								this, itemInfo);
						MetadataFetchTask fetchTask = new MetadataFetchTask(
								taskCallback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { itemInfo.getUri() });
					} else {
						showTrackInfo(itemInfo, StreamMetadata.empty());
					}
				} else {
					// Not a live stream.
					trackInfoItem = itemInfo;
					LocalMetadataTaskCallback taskCallback = new LocalMetadataTaskCallback(
							this, itemInfo);
					if (itemInfo.isLocalFile()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								taskCallback);
						trackInfoTask = assetInfoTask;
						try {
							String filename = itemInfo.getUri();
							String folder = playlist.getFolder();
							// The asset path is the folder, a slash and the URI when the folder is
							// non-empty. Example: folder "audio" with URI "t1.mp3" opens
							// "audio/t1.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets()
									.openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// info shows what the playlist knows, through TrackInfoErrorRunnable.
							e.printStackTrace();
							// Show message: unable to open asset.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this,
										itemInfo));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
								taskCallback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask
								.execute(new String[] { itemInfo.getUri() });
					}
				}
			} else {
				// With no pending item, NoItemRunnable closes the progress dialog and shows a
				// toast.
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Jump to current track.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		// Go-to-current is visible only when the service is bound, holds this playlist, and the
		// playlist has a current index.
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				item.setVisible(!playingPlaylist || currentTrack == -1 ? false
						: true);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the screen resyncs with the manager: EXPANDED rebuilds again
		// and SAVED reloads the file. Any other status does nothing.
		if (playlistExpandable) {
			ActivityHooks.onActivityRestart();
			// Check playlist manager for active playlist.
			PlaylistStatus status = Podcast12534_PlaylistManager
					.getStatus(Podcast12534.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		// Kept until onResume, which runs after this and applies it to the list once.
		listState = icicle.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so a later resume does not jump the list back.
		if (listState != null) {
			ListView lv = getListView();
			lv.onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Cleared again in the next onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Stores what onCreate and onRestoreInstanceState read back under the same keys. That covers
	 * list state, the pending lookup item, the last failed stream, the info dialog flag and
	 * scroll, the info texts, the spinner and refresh flags, expandability, and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Stored only while a lookup is pending. onCreate treats its presence as a track-info
		// restore.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View tv = trackInfoView.findViewById(R.id.scrollview);
			if (tv != null) {
				// The scroll is written only while the dialog shows and its scroll view exists;
				// otherwise onCreate reads the default of 0.
				trackInfoScrollY = tv.getScrollY();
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
	 * Binds both services and registers four receivers. Each step is guarded, so a repeated start
	 * does not bind or register twice. onStop undoes all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Grab desired play mode from preferences.
		sourceType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds the audio service without starting it. playTrack and the cache receiver start it
		// when playback begins.
		startAudioService();
		// Bind to the cache service if not already bound.
		if (!audioCacheBound && !audioCacheBinding) {
			// The cache connection fills audioCacheService, hands it to the adapter, and queues
			// this screen's cache file. Its LOADED broadcast reaches the receiver registered just
			// below.
			audioCacheBinding = true;
			Intent intent = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
		}
		// Make sure we have a receiver for updates from the AudioCacheService.
		if (audioCacheReceiver == null) {
			// Every action the cache receiver tests is listed here; an action left out would never
			// reach it.
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12534$AudioCacheServiceReceiver(
					Podcast12534.this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Listen to broadcasts from the audio service.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12534$AudioServiceReceiver(
					Podcast12534.this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Listen for ringtone change broadcasts from the SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12534$SetRingtoneReceiver(
					Podcast12534.this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Listen to broadcasts from the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12534.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast12534$PlaylistManagerReceiver(
					Podcast12534.this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save playlist to disk.
		if (playlistExpandable) {
			// No save starts while the manager is already saving or expanding.
			boolean busy = Podcast12534_PlaylistManager
					.isSavingOrExpanding(this);
			if (!busy) {
				savePlaylist();
			}
		}
		// Cancels the pending cache-load task, so its completion cannot open a dialog on a stopped
		// screen.
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		// Either flag means a bind was requested, so an unfinished bind is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The adapter stops listening to the cache service before that service is unbound below.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setPlaylistListener(null);
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		// All four receivers are unregistered and nulled, so the next onStart registers fresh
		// ones.
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Stop listening to AudioService broadcasts.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Stop listening for ringtone set broadcasts from SetRingtoneService.
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Stop listening to playlist manager broadcasts.
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so they are looked up again after the next onStart.
		trackTitleView = null;
		seekBar = null;
		// Clears both the spinner and any deferred request.
		hideRefreshProgress();
		ActivityHooks.onActivityStopped(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12534 activity;

		AudioServiceConnection(Podcast12534 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to AudioService's own binder type to reach the service instance.
			activity.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			// Clearing serviceBinding here lets later startAudioService calls see the bind as
			// done.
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
	static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast12534 activity;

		AudioCacheConnection(Podcast12534 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder to reach the cache service instance.
			activity.audioCacheService = ((ServiceBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			// If the adapter does not exist yet, setupListAdapter passes the service in when it
			// creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylistListener(activity.audioCacheService);
			}
			activity.audioCacheService.queueLoad("Podcast12534_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
			activity.audioCacheBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's expand runnable. */
	static final class MetadataCallback implements Runnable {
		private final Podcast12534 activity;

		MetadataCallback(Podcast12534 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Each tick redraws the rows through the screen's shared runnable.
			activity.expandRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class RefreshRunnable implements Runnable {
		private final Podcast12534 activity;

		RefreshRunnable(Podcast12534 activity) {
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

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the progress dialog and shows the track-info dialog.
	 */
	static final class TrackInfoRunnable implements Runnable {
		private final Podcast12534 activity;
		private final AudioItem itemInfo;
		private final StreamMetadata metadata;

		TrackInfoRunnable(Podcast12534 activity, AudioItem itemInfo, StreamMetadata metadata) {
			this.activity = activity;
			this.itemInfo = itemInfo;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			// The fields are filled before showDialog, because onPrepareDialog reads them. The
			// progress dialog is removed, not dismissed, so the next lookup gets a new one.
			activity.fillTrackInfo(itemInfo, metadata);
			activity.removeDialog(DIALOG_GET_TRACK_META_DATA_PROGRESS);
			// Must be set before showDialog, or onPrepareDialog returns without filling the
			// dialog.
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastInfoHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataTaskCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12534 activity;
		private final AudioItem itemInfo;

		MetadataTaskCallback(Podcast12534 activity, AudioItem itemInfo) {
			this.activity = activity;
			this.itemInfo = itemInfo;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			activity.showTrackInfo(itemInfo, metadata);
		}

		@Override
		public void onMetadataFailed() {
			activity.lastInfoHtml = itemInfo.getUri();
			activity.showTrackInfo(itemInfo, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class LocalMetadataTaskCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12534 activity;
		private final AudioItem itemInfo;

		LocalMetadataTaskCallback(Podcast12534 activity, AudioItem itemInfo) {
			this.activity = activity;
			this.itemInfo = itemInfo;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			// The tag object's title is replaced in place when empty, so the dialog always has the
			// playlist title as a fallback.
			if (tags.title == null || tags.title.length() == 0) {
				tags.title = itemInfo.getTitle();
			}
			// The description always comes from the playlist track, replacing any tagged one.
			tags.description = itemInfo.getDescription();
			activity.showTrackInfo(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// The lookup state is cleared before posting, so CacheLoadTask cannot restart it.
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.handler.post(new TrackInfoErrorRunnable(activity, itemInfo));
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class TrackInfoErrorRunnable implements Runnable {
		private final Podcast12534 activity;
		private final AudioItem itemInfo;

		TrackInfoErrorRunnable(Podcast12534 activity, AudioItem itemInfo) {
			this.activity = activity;
			this.itemInfo = itemInfo;
		}

		@Override
		public void run() {
			// Runs TrackInfoRunnable directly, not posted again, since this runnable already runs
			// from the handler.
			new TrackInfoRunnable(activity, itemInfo, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoItemRunnable implements Runnable {
		private final Podcast12534 activity;

		NoItemRunnable(Podcast12534 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GET_TRACK_META_DATA_PROGRESS);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToBottomRunnable implements Runnable {
		private final Podcast12534 activity;
		private final ScrollView scrollView;

		ScrollToBottomRunnable(Podcast12534 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
			// Reset after use, so the next showing starts at the top.
			activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12534 activity;

		TrackInfoOkListener(Podcast12534 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Removing the dialog, not just dismissing it, makes onCreateDialog inflate a fresh
			// view next time.
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12534 activity;

		TrackInfoCancelListener(Podcast12534 activity) {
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
		private final Podcast12534 activity;

		ProgressCancelListener(Podcast12534 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) may interrupt the task's thread. Both fields are cleared, so
			// CacheLoadTask does not reopen the lookup.
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
			}
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track-info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12534 activity;

		CacheLoadTask(Podcast12534 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No background work is done; the task exists only to run onPostExecute on the main
			// thread.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.cacheLoadTask = null;
			// The lookup restarts only when an item is pending, no task is running, and the info
			// dialog is not showing. onCreate brings about that state after recreation.
			if (activity.trackInfoItem != null && activity.trackInfoTask == null && !activity.showingTrackInfo) {
				activity.showDialog(DIALOG_GET_TRACK_META_DATA_PROGRESS);
			}
		}
	}
}
