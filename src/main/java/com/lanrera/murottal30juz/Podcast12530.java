/*
 * Shows a podcast's tracks in a list and drives playback, downloads, ringtone setting and track
 * info from it. The screen binds AudioService and AudioCacheService and registers four broadcast
 * receivers in onStart, and undoes all of that in onStop. The playlist is either built directly
 * from the track resource arrays or loaded and expanded by Podcast12530_PlaylistManager, whose
 * broadcasts hand it back through PlaylistManagerReceiver. Each context menu option carries the
 * row position as its item id and a group id that onContextItemSelected switches on. Track info
 * runs from the progress dialog's onPrepareDialog through a metadata task to
 * ShowTrackInfoRunnable, and its fields are saved across recreation.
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

public class Podcast12530 extends SherlockListActivity implements
		View.OnClickListener {
	/**
	 * Episode class given as a name to PlaylistBuilder.setEpisodeClass in both places where a
	 * playlist is built.
	 */
	private static final String EPISODE_CLASS_NAME = "com.lanrera.murottal30juz.Podcast12530_Episode";

	/**
	 * The playlist manager uses this one file name for every LOAD, SAVE and EXPAND request from
	 * this screen.
	 */
	private static final String SAVED_FILENAME = "Podcast12530_playlist.json";

	/**
	 * Name given to every playlist this screen builds, whether directly or as the shell for
	 * expanding.
	 */
	private static final String STREAM_PATH = "Podcast12530/podcast_playlist_477679_495624_12530";

	/**
	 * Milliseconds in a day: 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int. It is sent as
	 * the playlist manager's MAX_AGE_MILLISECS on a normal load.
	 */
	private static final int ONE_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Dialog ids are matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onCreateContextMenu adds each option to its group, and
	 * onContextItemSelected switches on the group to act.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;

	private static final int NOTIFICATION_MENU_GROUP = 2;

	private static final int ALARM_MENU_GROUP = 3;

	private static final int SHARE_MENU_GROUP = 4;

	private static final int INFO_MENU_GROUP = 6;

	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;

	private static final int DOWNLOAD_MENU_GROUP = 12;

	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;

	private static final int STREAM_MENU_GROUP = 14;

	private static final int PLAY_MENU_GROUP = 15;

	private static final int PAUSE_MENU_GROUP = 16;

	private static final int STOP_MENU_GROUP = 17;

	private static final int REWIND_MENU_GROUP = 18;

	private static final int DELETE_MENU_GROUP = 19;

	/**
	 * When true, onCreateOptionsMenu keeps the refresh item and captures it. When false, the item
	 * is removed. It is saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the track resources must be expanded by the playlist manager. It decides whether
	 * onRestart reloads and whether onStop saves.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Static, so it applies to every instance of this screen. It gates the download options in the
	 * context menu.
	 */
	private static boolean downloadMenuEnabled = true;

	/**
	 * -1 means the theme has not been looked up yet, and onCreate fills it from
	 * UiHelper.getThemeId.
	 */
	int themeId = -1;

	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * A single toast is reused and its text replaced, so quick shuffle or repeat taps update one
	 * toast instead of queuing many.
	 */
	private Toast toast = null;
	
	private ServiceConnection serviceConnection = new AudioServiceConnection(
			this);

	/**
	 * Null until AudioServiceConnection connects, and again after disconnect or onDestroy. Every
	 * use checks it first.
	 */
	AudioService audioService;

	/**
	 * serviceBinding is true from bindService until the connection callback. Together with
	 * serviceBound it stops a second bind and tells onStop that unbindService is needed.
	 */
	boolean serviceBound = false;

	private boolean serviceBinding = false;

	private ServiceConnection audioCacheConnection = new AudioCacheConnection(
			this);

	/**
	 * Null until AudioCacheConnection connects. Download, delete and rewind fall back to intents
	 * or skip their step without it.
	 */
	AudioCacheService audioCacheService;

	/**
	 * These flags play the same role for the cache service as serviceBound and serviceBinding do
	 * for the audio service.
	 */
	boolean audioCacheBound = false;

	private boolean audioCacheBinding = false;

	/**
	 * Receivers are created and registered in onStart, then unregistered and set to null in
	 * onStop. Null means not registered.
	 */
	private Podcast12530$AudioCacheServiceReceiver audioCacheReceiver;

	private Podcast12530$AudioServiceReceiver audioServiceReceiver;

	private Podcast12530$SetRingtoneReceiver ringtoneReceiver;

	private Podcast12530$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These flags gate the ringtone, notification and alarm options in onContextItemSelected. Only
	 * share starts enabled.
	 */
	private boolean ringtoneMenuEnabled = false;

	private boolean notificationMenuEnabled = false;

	private boolean alarmMenuEnabled = false;

	private boolean shareMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action item.
	 */
	private boolean shareActionEnabled = false;

	boolean hasRecentTrack = false;

	private final Handler handler = new Handler();
	
	/**
	 * The display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * The list's playlist, which the receivers, the adapter and the audio service share. It is
	 * null until built or loaded.
	 */
	Playlist playlist;

	/**
	 * Added to list row positions to get playlist indexes, both for list clicks and in the context
	 * menu.
	 */
	private int listOffset;

	PlaylistListener playlistObserver;

	/**
	 * The last text given to showStatusText. It is saved as StatusText and shown again in
	 * onCreate.
	 */
	private String statusText;

	/**
	 * Looked up lazily. It is cleared after playTrack and in onStop so the next use finds the view
	 * again.
	 */
	private TextView trackTitleView;
	
	/**
	 * Set by the audio service receiver on first use.
	 */
	TextView timeCurrentView;
	
	/**
	 * Set in onStart and cleared in onStop. The audio service receiver moves it only while it is
	 * set.
	 */
	SeekBar seekBar;

	private ImageView backgroundImage;

	/**
	 * When true, bindListAdapter starts track 0 if the service is stopped or paused on another
	 * playlist, then clears the flag. onCreate sets it false.
	 */
	boolean pendingScrollToCurrent;

	/**
	 * Records that refresh progress was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it once it does. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	private MenuItem refreshMenuItem;

	/**
	 * The list's scroll state from onRestoreInstanceState. onResume applies it once and then
	 * clears it.
	 */
	private Parcelable listState;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The track whose info lookup is pending. It is saved as GettingTrackInfo so a recreated
	 * screen can resume the lookup through CacheLoadTask, and it is cleared when the info is
	 * shown, fails or is cancelled.
	 */
	AudioItem pendingInfoItem;

	/**
	 * Text for the track-info dialog. applyTrackInfo fills these fields, onPrepareDialog reads
	 * them, and onSaveInstanceState saves them.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The info dialog's scroll offset to restore. ScrollToTopRunnable sets it back to 0 after use.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track-info dialog is up. onPrepareDialog fills the dialog only when it is
	 * set.
	 */
	boolean showingTrackInfo;

	/**
	 * The running metadata task, or null. The info callbacks clear it, and it is cancelled in
	 * onDestroy and when the progress dialog is cancelled.
	 */
	MetadataTask infoTask;
	/**
	 * The uri of the live stream whose metadata fetch last failed. isNewHtml compares against it
	 * so the same stream is not fetched again. It is saved as LastBad7Html.
	 */
	volatile String lastHtml;

	/**
	 * Timer whose tick redraws the rows through refreshRunnable.
	 */
	private ProgressTimer metadataLoader = new ProgressTimer(
			new TrackProgressListener(this));

	/**
	 * Set when the cache file loads, and cleared by its own onPostExecute or cancelled in onStop.
	 */
	CacheLoadTask loadTask;

	Runnable refreshRunnable = new RefreshRunnable(this);

	/**
	 * Builds the share and now-playing text. With getTitle() non-empty, the result is getTitle() followed by a
	 * parenthesised list of the non-empty getAlbum(), getArtist() and formatted date, then getUri(). For example,
	 * getTitle()="A", getArtist()="B", getUri()="u" gives "A (B) u". When getTitle() is empty only getUri() is used, or "" if that
	 * is empty too. A null track gives "". A non-empty result is wrapped in R.string.listening_to.
	 */
	private String formatTrackTitle(AudioItem track) {
		String title = "";
		if (track != null) {
			title = track.getTitle();
			if (title != null && title.length() > 0) {
				String album = track.getAlbum();
				String artist = track.getArtist();
				String date = track.getDate();

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					// Album, artist and date are joined with ", " in that order, each only when
					// non-empty. For example, album "X" and artist "Y" with no date give "T (X,
					// Y)".
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						// The date text is parsed by DateParser and shown as a short date with an
						// abbreviated month.
						if (hasDate) {
							title += ", "
									+ DateUtils.formatDateTime(
											this,
											DateParser.parse(date)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							title += ", "
									+ DateUtils.formatDateTime(
											this,
											DateParser.parse(date)
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasDate) {
						title += DateUtils
								.formatDateTime(
										this,
										DateParser.parse(date)
												.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_MONTH);
					}

					title += ")";
				}
				// The title is always non-empty here because getTitle() was non-empty, so a space always
				// separates it from getUri().
				if (title.length() > 0) {
					title += " ";
				}
				title += track.getUri();
			} else {
				// Without a title only the uri is used. A null or empty uri gives "", so no
				// listening_to wrapping is applied.
				title = track.getUri();
				if (title != null && title.length() > 0) {
					title = track.getUri();
				} else {
					title = "";
				}
			}
		}

		// Only non-empty text is wrapped in R.string.listening_to. Callers treat an empty result
		// as the signal to fall back to the theme name.
		String nowListening = title.length() > 0 ? getString(R.string.listening_to,
				title) : title;

		return nowListening;
	}

	/**
	 * The checks run in this order: external storage mounted, playlist present, index valid, and
	 * track not flagged by getTrackType().isLiveStream(). Each failure shows its own toast. On success the work goes to
	 * SetRingtoneService, and its result arrives through SetRingtoneReceiver.
	 */
	private void setRingtone(int menuPosition, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(menuPosition)) {
					track = playlist.getItem(menuPosition);
				}
				if (track != null) {
					if (track.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// isPhone is false only when a TelephonyManager exists and reports
						// PHONE_TYPE_NONE. With no manager, the device counts as a phone.
						boolean isPhone = manager != null
								&& manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false
								: true;

						// Only TYPE_RINGTONE needs a phone. Notification and alarm sounds are set
						// on any device.
						if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM",
									track);
							// The playlist folder is sent along so the service can resolve the
							// item's uri against it.
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load SAVED_FILENAME, passing maxAgeMillis as MAX_AGE_MILLISECS.
	 * onCreate passes ONE_DAY, or 0 while track info is showing or pending, and onRestart passes
	 * ONE_DAY. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.action.LOAD",
				null, this, Podcast12530_PlaylistManager.class);
		loadIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", SAVED_FILENAME);
		loadIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * On the first call it creates the PlaylistAdapter for the current playlist and cache service.
	 * On later calls it points the existing adapter at the new playlist. Either way it then
	 * restores the scroll position that saveListPosition stored.
	 */
	void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this, playlist,
						audioCacheService, R.layout.podcast_list_row_podcast12530);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);

					// The cache service may not be bound yet. AudioCacheConnection hands it to the
					// adapter when it connects.
					if (audioCacheService != null) {
						adapter.setPlaylistListener(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// listIndex and listTop default to 0, so a first run shows the top of the list.
				getListView().setSelectionFromTop(index, top);
			}

			if (pendingScrollToCurrent && playlist != null
					&& audioService != null) {
				boolean isOurPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Track 0 starts only if the service is stopped, or paused on a different
				// playlist. A pause on this playlist is left alone.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isOurPlaylist)) {
					playTrack(0);
				}
				pendingScrollToCurrent = false;
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts. Any other type throws
	 * IllegalArgumentException, and this screen passes only these three.
	 */
	private String getRingtoneTypeLabel(int type) {
		String ringtoneType = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneType = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneType;
	}

	/**
	 * Clears infoTask and pendingInfoItem first, so the lookup counts as finished and
	 * CacheLoadTask will not restart it. It then posts ShowTrackInfoRunnable to the handler so the
	 * dialogs change on the main thread.
	 */
	private void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new ShowTrackInfoRunnable(this, item, metadata));
		}
	}

	// Fills the track info fields from the item and, for live streams, its stream metadata.
	void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The value returned by StreamMetadata.empty() is compared by reference and treated the same
		// as null. Only other metadata adds the status and listener lines.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// With a current song, the title becomes the item title, a blank line, then the song.
			// For example, "Radio" and "Song" give "Radio", an empty line and "Song".
			if (metadata.getCurrentSong().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getCurrentSong();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Any non-zero getStreamStatus() counts as online. The status is followed by current
			// and unique listeners, peak, maximum and bitrate, each on its own line.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year come from the item; playlist items carry none, so onPrepareDialog
		// hides those rows for stream info.
		trackInfoArtist = item.getArtist();
		trackInfoAlbum = item.getAlbum();
		trackInfoYear = item.getYear();
		trackInfoDescription = item.getDescription();
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and the file at the cache's
	 * path for that uri exists on disk.
	 */
	boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the playlist to the audio service, keeping the service's current track where possible.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// A service with no playlist has no track to carry over, so it simply receives
			// newPlaylist below.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service holds another instance than this screen's playlist, the
				// service's current track is carried into newPlaylist. If the playlists differ
				// altogether, the method returns before setPlaylist and reset, and the service
				// keeps its own playlist.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it is valid and still points at
					// its current item. Otherwise the item is looked up in newPlaylist by
					// identity, then by uri. A result of -1 leaves newPlaylist's index as it was.
					if (trackIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOfItem(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service had a playlist, including when
				// that playlist is the same instance.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name as REPEAT_MODE, which
	 * onClick reads back to cycle the mode. Finally it shows toastMessage on the shared toast when
	 * that text is non-empty. The options menu passes null, so it shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// The preferences file is named after SoundBoardActivity, and onClick reads the repeat
		// mode from the same file.
		SharedPreferences prefs = getSharedPreferences(
				"com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String repeatMode = mode.name();
				editor.putString("REPEAT_MODE", repeatMode);
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * True for any non-null value that differs from lastHtml, and false for null. While lastHtml
	 * is null, every non-null uri counts as new, so the first lookup of each stream fetches.
	 */
	private boolean isNewHtml(String html) {
		boolean isNewReport = false;
		if (html != null && !html.equals(lastHtml)) {
			isNewReport = true;
		}
		return isNewReport;
	}

	/**
	 * Sets the playlist index, hands the playlist to the service and starts playback at index. It
	 * resumes from the cache's saved progress for the track when that is 0 or more. Nothing starts
	 * when the service is unbound or the row has no item.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the list adapter, so index is used as an adapter position there and
		// as a playlist index above.
		AudioItem item = (AudioItem) getListAdapter().getItem(
				index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int seekTo = audioCacheService
						.getProgress(item.getUri());
				// Only a progress of 0 or more is sent as SEEK_TO. Other values start the track
				// without a seek position.
				if (seekTo >= 0) {
					intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO",
							seekTo);
				}
			}
			startService(intent);
			trackTitleView = null;
			// Binding through the play intent marks serviceBinding, so bindAudioService will not
			// bind a second time.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * The text is kept in statusText even when the view is missing, so it can be saved and shown
	 * again after recreation.
	 */
	void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds an empty playlist shell with the same settings as the direct build in onCreate and
	 * makes it the manager's current playlist. It then starts EXPAND with the four track resource
	 * arrays, SAVED_FILENAME and SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED,
	 * or as ERROR with ERROR_EXPANDING, and both hide the progress shown here.
	 */
	final void expandPlaylist() {
		final Intent expandIntent = new Intent("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast12530_PlaylistManager.class);

		final Playlist savedPlaylist = new PlaylistBuilder(this).setName(
				STREAM_PATH).setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(
				getPlaybackOrder()).setRepeatMode(RepeatMode.OFF).setEpisodeClass(
				EPISODE_CLASS_NAME).build();

		if (savedPlaylist != null) {
			Podcast12530_PlaylistManager.setCurrentPlaylist(savedPlaylist);

			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast12530_track_files);
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast12530_track_titles);
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12530_track_descriptions);
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12530_track_types);
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME",
					SAVED_FILENAME);
			expandIntent.putExtra(
					"com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandIntent);

			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * Takes the shuffle mode from the playlist, otherwise from the bound service, otherwise uses
	 * SEQUENTIAL.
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
	 * Stores the first visible row and its top offset in pixels, which bindListAdapter restores
	 * through setSelectionFromTop, plus the player state name and current index. For example, the
	 * third row scrolled 12 px above the top is saved as listIndex 2 and listTop -12.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();

		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					PlayerState state = playlist.getPlayerState();
					editor.putString("playerState", state
							.name());

					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service's playlist is the
	 * same playlist. The transport buttons, the audio service receiver and several menu checks
	 * depend on this test.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean isOurPlaylist = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return isOurPlaylist;
	}

	/**
	 * Uses the service's text and item when audioService.isActive() is true. Otherwise it uses the
	 * playlist's current track. As a last resort it uses listening_to with UiHelper.getThemeName(this,
	 * themeId), so the share text is never left empty.
	 */
	private Intent buildShareIntent() {
		String nowListening = "";

		if (audioService != null && audioService.isActive()) {
			String title = audioService.getCurrentName();
			// A name equal to no_track is skipped, so the idle name never shows up in shared text.
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				nowListening = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				// The uri is appended after a space, or used alone when there was no usable name.
				if (nowListening.length() > 0) {
					nowListening += " ";
				}
				nowListening += item.getUri();
			}
		} else if (playlist != null) {
			int currentPosition = playlist.getCurrentIndex();
			if (currentPosition != -1) {
				nowListening = formatTrackTitle(playlist
						.getCurrentItem());
			}
		}
		if (nowListening.length() == 0) {
			nowListening = getString(R.string.listening_to, UiHelper
					.getThemeName(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
		return shareIntent;
	}

	/**
	 * Swaps the refresh item's view for an indeterminate progress view. If the item does not exist
	 * yet, it records the request in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any pending request, so a menu created later starts without the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Places this screen's playlist in the manager's current-playlist slot before starting SAVE
	 * for SAVED_FILENAME.
	 */
	final void savePlaylist() {
		final Intent saveIntent = new Intent("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.action.SAVE",
				null, this, Podcast12530_PlaylistManager.class);
		saveIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", SAVED_FILENAME);

		Podcast12530_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Binds only when no bind is held or pending. audioService stays null until
	 * AudioServiceConnection connects, so callers check it before use.
	 */
	final void bindAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null,
					this, AudioService.class);
			// The same player type value goes with every play intent that names a type.
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play points the service at this playlist and starts it at the playlist's current
			// index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(
							"com.lanrera.murottal30juz.extra.TRACK_INDEX",
							position);
					intent.putExtra(
							"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
							2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist. Otherwise
				// they move this playlist's own index and redraw the rows, so the choice shows
				// before playing.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				String toastMessage;
				ShuffleMode order = getPlaybackOrder();
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL. The service gets the playlist again only when it holds the same one.
				switch (order) {
				case SEQUENTIAL:
					order = ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
					break;
				default:
					order = ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
					break;
				}
				if (playlist != null) {
					playlist.setShuffleMode(order);
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						audioService.setPlaylist(playlist);
					}
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(toastMessage);
				toast.show();
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				// valueOf throws for a stored name that is not a RepeatMode constant, and a
				// missing value reads as OFF.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(
						"com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (mode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the adapter row, and listOffset turns it into a playlist index. An id of -1
	 * or an unknown group falls through to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int menuPosition = item.getItemId();
		if (menuPosition != -1) {
			handled = true;

			menuPosition += listOffset;

			switch (item.getGroupId()) {
			case RINGTONE_MENU_GROUP:
				if (ringtoneMenuEnabled) {
					setRingtone(menuPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_MENU_GROUP:
				if (notificationMenuEnabled) {
					setRingtone(menuPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_MENU_GROUP:
				if (alarmMenuEnabled) {
					setRingtone(menuPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			case SHARE_MENU_GROUP:
				if (shareMenuEnabled) {
					Intent intent = null;
					// A track with no title or uri still gets share text through the theme-name
					// fallback.
					if (playlist != null) {
						AudioItem track = playlist
								.getItem(menuPosition);
						if (track != null) {
							String nowListening = formatTrackTitle(track);
							if (nowListening.length() == 0) {
								nowListening = getString(
										R.string.listening_to,
										UiHelper.getThemeName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowListening);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case INFO_MENU_GROUP:
				if (playlist != null) {
					AudioItem track = playlist
							.getItem(menuPosition);
					if (track != null) {
						track.getTrackType().isLiveStream();
						// pendingInfoItem must be set before showDialog, because onPrepareDialog
						// for the progress dialog reads it to start the lookup.
						pendingInfoItem = track;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Only for tracks where isDownloadable() is true and getTrackType().isLiveStream() is false. With the cache bound, the
			// request goes straight to it. Otherwise a DOWNLOAD intent starts the service.
			// AUTOPLAY true makes AudioCacheServiceReceiver start playback once the file is there.
			case DOWNLOAD_AND_PLAY_MENU_GROUP:
				if (playlist != null) {
					AudioItem track = playlist
							.getItem(menuPosition);
					if (track != null && track.isDownloadable()) {
						if (!track.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.getUri(),
										false, true);
							} else {
								Intent downloadIntent = new Intent(
										"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.lanrera.murottal30juz.extra.FROM_URI", track.getUri());
								downloadIntent.putExtra(
										"com.lanrera.murottal30juz.extra.AUTOPLAY", true);

								startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Same checks as download-and-play, but with AUTOPLAY false, so the finished download
			// does not start playback.
			case DOWNLOAD_MENU_GROUP:
				if (playlist != null) {
					AudioItem track = playlist
							.getItem(menuPosition);
					if (track != null && track.isDownloadable()) {
						if (!track.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.getUri(),
										false, false);
							} else {
								Intent downloadIntent = new Intent(
										"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.lanrera.murottal30juz.extra.FROM_URI", track.getUri());
								downloadIntent.putExtra(
										"com.lanrera.murottal30juz.extra.AUTOPLAY",
										false);

								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_MENU_GROUP:
				// Cancelling needs the bound cache, and without it this option does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist
							.getItem(menuPosition);
					if (track != null) {
						audioCacheService.cancelDownload(track.getUri());
					}
				}
				break;
			// Streaming and playing both go through playTrack, which resumes from any saved cache
			// progress.
			case STREAM_MENU_GROUP:

				playTrack(menuPosition);
				break;
			case PLAY_MENU_GROUP:

				playTrack(menuPosition);
				break;
			case PAUSE_MENU_GROUP: {

				// Pause and stop act only when the service is playing this playlist and
				// isCurrentIndex(menuPosition) holds for the chosen row. Otherwise nothing happens.
				boolean isOurPlaylist = false;
				if (audioService != null && playlist != null) {
					isOurPlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					isOurPlaylist = isOurPlaylist
							&& playlist.isCurrentIndex(menuPosition);
				}
				if (isOurPlaylist) {
					audioService.reset();
					audioService.setAutoStart(true);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			}
				break;
			case STOP_MENU_GROUP: {

				boolean isOurPlaylist = false;
				if (audioService != null && playlist != null) {
					isOurPlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					isOurPlaylist = isOurPlaylist
							&& playlist.isCurrentIndex(menuPosition);
				}
				if (isOurPlaylist) {
					audioService.reset();
					audioService.setAutoStart(true);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
				break;
			// For the service's current track, the player seeks to 0 and the cache progress is set
			// to 0. For any other row only the cache progress is set to 0, which happens only with
			// the cache bound. The next playTrack then sends SEEK_TO 0. The rows are redrawn only
			// when something was rewound.
			case REWIND_MENU_GROUP: {
				if (audioService != null && playlist != null) {
					boolean rewound = false;

					boolean isOurPlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					isOurPlaylist = isOurPlaylist
							&& playlist.isCurrentIndex(menuPosition);
					if (isOurPlaylist) {
						audioService.reset();
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						rewound = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(menuPosition), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getItemUri(menuPosition), 0);
							rewound = true;
						}
					}
					if (rewound) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			case DELETE_MENU_GROUP:
				// Deletion goes to the bound cache directly, otherwise through a DELETE intent.
				// The cache receiver shows a toast on a DELETED broadcast for a uri in this
				// playlist.
				if (playlist != null) {
					AudioItem track = playlist
							.getItem(menuPosition);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(track.getUri());
						} else {
							Intent deleteIntent = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.lanrera.murottal30juz.extra.FROM_URI", track.getUri());

							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the layout, theme and background, and restores the track-info and refresh state. It
	 * then gets a playlist in one of three ways: building it directly when the tracks are not
	 * expandable, asking the manager to load it, or waiting for a manager job that is already
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getIconId(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast12530_background_image);
		}

		View dimmer = findViewById(R.id.background_frosting);
		if (dimmer != null) {
			dimmer.setBackgroundColor(0x7F333333);
		}

		// Records whether a track-info lookup was pending before recreation, so the load below can
		// ask for max age 0.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady", false);

			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction", false);

			playlistIsExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable", false);
		}
		pendingScrollToCurrent = false;

		// A load or expand already running in the manager will broadcast its playlist, so a new
		// request is started only when none is running.
		if (!Podcast12530_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Podcast12530_track_types,
					R.array.Podcast12530_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;

				// For example, a plain start loads with max age 86,400,000 ms, while a recreation
				// with the info dialog open or pending loads with 0.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY
						: 0);
			} else {
				playlist = new PlaylistBuilder(this).setName(
						STREAM_PATH).setTrackResources(this,
						R.array.Podcast12530_track_files,
						R.array.Podcast12530_track_titles,
						R.array.Podcast12530_track_descriptions,
						R.array.Podcast12530_track_types).setAdvanceMode(
						AdvanceMode.MANUAL).setShuffleMode(
						getPlaybackOrder()).setRepeatMode(RepeatMode.OFF).setEpisodeClass(
						EPISODE_CLASS_NAME).build();

				bindListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Podcast12530_track_types,
						R.array.Podcast12530_track_files);

				needRefreshAction = playlistIsExpandable;
			}

			// A running expand shows its spinner, which becomes visible once the menu exists.
			if (Podcast12530_PlaylistManager
					.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks
				.attachToLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

		ThemeHelper.apply(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds the options for one row. Each option's id is info.position without listOffset, which
	 * onContextItemSelected adds back. Share and info are always added for a valid row, while play
	 * and download options also need the cache service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int position = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// Counts as downloaded when there is no track, isDownloadable() is false, isLocalFile() is true, or the
				// cache reports the uri. In the else branch, track is therefore never null.
				final boolean alreadyDownloaded = track == null
						|| !track.isDownloadable()
						|| track.isLocalFile()
						|| audioCacheService.hasFile(track.getUri());
				// Play is offered unless this row is the service's current track and the playlist
				// state is Playing. Pause needs Playing or Preparing, stop needs any state except
				// Stopped, and rewind needs a service position above 0.
				if (alreadyDownloaded) {
					boolean isOurPlaylist = audioService != null
							&& playlist.isSamePlaylist(audioService
									.getPlaylist());
					isOurPlaylist = isOurPlaylist
							&& playlist.isCurrentIndex(position);

					final PlayerState state = playlist.getPlayerState();
					if (!isOurPlaylist || state != PlayerState.Playing) {
						menu.add(PLAY_MENU_GROUP, info.position, 0,
								R.string.audio_context_menu_play);
					}
					if (isOurPlaylist) {
						if (state == PlayerState.Playing
								|| state == PlayerState.Preparing) {
							menu.add(PAUSE_MENU_GROUP, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != PlayerState.Stopped) {
							menu.add(STOP_MENU_GROUP, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_MENU_GROUP, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int seekTo = audioCacheService
								.getProgress(track.getUri());
						if (seekTo > 0) {
							menu.add(REWIND_MENU_GROUP, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					if (track != null
							&& audioCacheService
									.hasFile(track.getUri())) {
						menu.add(DELETE_MENU_GROUP, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				} else {
					// Download options appear only when the cache status is none of QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is also hidden while
					// the track is STREAMING.
					if (downloadMenuEnabled) {
						CacheStatus status = audioCacheService.getStatus(track
								.getUri());
						boolean downloadable = status != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;
						if (downloadable) {
							status = audioCacheService.getStatus(track
									.getUri());
							if (status != CacheStatus.STREAMING) {
								menu
										.add(
												DOWNLOAD_AND_PLAY_MENU_GROUP,
												info.position,
												0,
												R.string.audio_context_menu_download_and_play);
							}
							menu
									.add(DOWNLOAD_MENU_GROUP, info.position,
											0,
											R.string.audio_context_menu_download);
						}
					}

					boolean downloading = false;
					if (track != null) {
						final CacheStatus status = audioCacheService.getStatus(track
								.getUri());
						downloading = status == CacheStatus.DOWNLOADING;
					}
					// Cancel appears only while the cache reports DOWNLOADING for this uri.
					if (downloading) {
						menu
								.add(CANCEL_DOWNLOAD_MENU_GROUP,
										info.position,
										0,
										R.string.audio_context_menu_cancel_download);
					}

					if (track != null) {
						CacheStatus status = audioCacheService.getStatus(track
								.getUri());
						// Stream appears unless the track is already streaming, downloading,
						// downloaded or playing.
						boolean streamable = status != CacheStatus.STREAMING
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;
						if (streamable) {
							menu.add(STREAM_MENU_GROUP, info.position, 0,
									R.string.audio_context_menu_stream);
						}
					}

					boolean isOurPlaylist = audioService != null
							&& playlist.isSamePlaylist(audioService
									.getPlaylist());
					isOurPlaylist = isOurPlaylist
							&& playlist.isCurrentIndex(position);

					// Here the service's own isPlaying() and isPaused() flags decide pause and stop, instead of
					// the playlist's PlayerState used above.
					if (isOurPlaylist && audioService.isPlaying()) {
						menu.add(PAUSE_MENU_GROUP, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (isOurPlaylist
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						menu.add(STOP_MENU_GROUP, info.position, 0,
								R.string.audio_context_menu_stop);

						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(REWIND_MENU_GROUP, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int seekTo = audioCacheService
								.getProgress(track.getUri());
						if (seekTo > 0) {
							menu.add(REWIND_MENU_GROUP, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				}
			}

			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_GROUP, info.position, 0,
						R.string.audio_context_menu_share);
			}
			// Track info, which onContextItemSelected handles as INFO_MENU_GROUP.
			menu.add(INFO_MENU_GROUP, info.position, 0, R.string.track_info_dialog_title);
		}

	}

	/**
	 * Dialogs are created once per id and reused until removeDialog. The track-info view is kept
	 * in trackInfoView for onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// A new view is inflated each time the dialog is created, so onPrepareDialog always
			// fills the current one.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
		}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new GettingInfoCancelListener(this));
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With shareActionEnabled false, the share item is removed and sharing stays in the
		// context menu only.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		UiHelper.addCommonMenuItems(inflater, menu, true);

		// refreshMenuItem is captured here, so a spinner requested earlier through
		// startProgressWhenReady can be shown now.
		if (needRefreshAction) {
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

	/**
	 * Cancels any metadata lookup, clears the pending item so it cannot restart, and drops the
	 * service reference and the background drawables. Unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();

		AudioService service = audioService;

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the row's track. The playlist is handed over through the
	 * manager's current-playlist slot, and CLEAR_TOP clears anything above an episode screen
	 * already in the task.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		int trackIndex = position + listOffset;
		// A negative index from a negative offset opens nothing.
		if (trackIndex >= 0) {

			Intent intent = new Intent(this,
					Podcast12530_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);

			Podcast12530_PlaylistManager
					.setCurrentPlaylist(playlist);
			ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(
					this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Repeat items count as handled only with a playlist present. Shuffle items leave handled
		// false, so they fall through to UiHelper.handleCommonMenuItem and super.
		switch (item.getItemId()) {
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				startService(new Intent(audioService
						.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.preferences:
			handled = true;
			startActivity(new Intent(this, PodcastPreferences.class));
			break;

		// The scroll position is saved first, so bindListAdapter restores it once the expanded
		// playlist arrives.
		case R.id.refresh:
			handled = true;

			saveListPosition();
			expandPlaylist();
			break;

		case R.id.share:
			handled = true;
			startActivity(buildShareIntent());
			break;

		case R.id.shuffle_mode_on: {
			ShuffleMode mode = ShuffleMode.SHUFFLE;
		}
			break;
		case R.id.shuffle_mode_off: {
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				final RepeatMode mode = RepeatMode.OFF;
				setRepeatMode(mode, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				final RepeatMode mode = RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				final RepeatMode mode = RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
			}
			break;

		// The episode screen opens at the current index only while the service plays this
		// playlist. onPrepareOptionsMenu hides this item under the same test.
		case R.id.goto_current_track: {
			handled = true;
			boolean isOurPlaylist = false;
			int currentIndex = -1;
			if (playlist != null && audioService != null) {
				isOurPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
			}
			if (isOurPlaylist && currentIndex != -1) {
				Intent intent = new Intent(this,
						Podcast12530_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentIndex);

				Podcast12530_PlaylistManager
						.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
		}
			break;
		}
		if (!handled) {
			handled = UiHelper.handleCommonMenuItem(this, item)
					|| super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, sets the title and shows each optional row with its heading and divider
	 * only when that text is non-empty. For the progress dialog, starts the metadata lookup for
	 * pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The dialog is filled only while showingTrackInfo is set, which ShowTrackInfoRunnable
			// sets before showDialog.
			if (showingTrackInfo) {
				if (trackInfoView != null) {

					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							// A null or empty title shows the track_has_no_title text instead of a
							// blank line.
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView descView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descHeading != null) {
							descHeading.setVisibility(View.VISIBLE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.VISIBLE);
						}
						if (descView != null) {
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);

							// The scroll is posted, so it runs after the dialog's layout and
							// restores trackInfoScrollY, or the top.
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView
										.post(new ScrollToTopRunnable(this, scrollView));
							}
						}
					} else {
						if (descHeading != null) {
							descHeading.setVisibility(View.GONE);
						}
						if (descLine != null) {
							descLine.setVisibility(View.GONE);
						}
						if (descView != null) {
							descView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = pendingInfoItem;
			if (item != null) {

				// Items with getTrackType().isLiveStream() fetch stream metadata, unless getUri() equals lastHtml. In that
				// case the info is shown at once with StreamMetadata.empty().
				if (item.getTrackType().isLiveStream()) {
					if (isNewHtml(item.getUri())) {
						String seedHtml = item.getUri();

						// The item stays pending while the task runs. showTrackInfo clears it on
						// success, and the failure callback clears it through lastHtml and
						// showTrackInfo.
						pendingInfoItem = item;

						MetadataCallback callback = new MetadataCallback(
								this, item);

						MetadataFetchTask fetchTask = new MetadataFetchTask(
								callback);
						infoTask = fetchTask;
						fetchTask.execute(seedHtml);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}

				} else {
					pendingInfoItem = item;

					TaskCallback callback = new TaskCallback(this, item);
					// Bundled tracks are opened from the app's assets, and all others are fetched
					// by uri.
					if (item.isLocalFile()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;

						try {

							String path = item.getUri();
							String basePath = playlist.getFolder();
							// Prefixes the playlist folder when there is one. For example, folder
							// "dir" and getUri()="x.mp3" open "dir/x.mp3" from assets.
							if (basePath != null && !"".equals(basePath)) {
								path = basePath + "/" + path;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(afd);
						} catch (IOException ioException) {
							ioException.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;

						remoteTask.execute(item.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * Shows the current-track item only when the service plays this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isOurPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = isOurPlaylist && currentIndex != -1;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An expandable playlist is refreshed when the screen returns from stopped. EXPANDED status
	 * expands again, SAVED loads with a day's max age, and any other status leaves the playlist as
	 * it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			ActivityHooks.onActivityRestart();
			PlaylistStatus status = Podcast12530_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The list scroll state saved by onSaveInstanceState is applied once after recreation.
	 */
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
		retainingInstance = true;
		Object instance = super.onRetainNonConfigurationInstance();
		return instance;
	}

	/**
	 * Saves the list scroll, the pending lookup item, the failed stream uri, the track-info text
	 * and scroll, the refresh flags and the status text. onCreate and onRestoreInstanceState read
	 * the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the info dialog shows. Otherwise it is
		// not saved and restores as 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the four receivers. onStop undoes each of
	 * these, so receivers and bindings exist only while the screen is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onActivityStarted(this);

		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		// The cache connection queues this screen's cache file once bound, and its LOADED
		// broadcast reaches the receiver registered below.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent bindIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(bindIntent, audioCacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, so a repeated onStart without
		// onStop registers nothing twice.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new Podcast12530$AudioCacheServiceReceiver(this);

			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter
					.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast12530$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Podcast12530$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanrera.murottal30juz.Podcast12530.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Podcast12530$PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache load task, unbinds both services, detaches the cache from the adapter,
	 * unregisters the receivers and drops the view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable
				&& !Podcast12530_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinds even while a bind is still pending, since bindService was already called for it.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter stops listening to the cache before the cache is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setPlaylistListener(null);
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		ActivityHooks.onActivityStopped(this);
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService service = audioService;
	}

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12530 activity;

		AudioServiceConnection(Podcast12530 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to AudioService.AudioServiceBinder to reach the service, which
			// fills the screen's audioService field.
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
	static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast12530 activity;

		AudioCacheConnection(Podcast12530 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = ((ServiceBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			// The adapter may not exist yet, in which case bindListAdapter hands the cache to it
			// later.
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylistListener(activity.audioCacheService);
			}
			activity.audioCacheService.queueLoad("Podcast12530_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
			activity.audioCacheBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's refresh runnable. */
	static final class TrackProgressListener implements Runnable {
		private final Podcast12530 activity;

		TrackProgressListener(Podcast12530 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.refreshRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class RefreshRunnable implements Runnable {
		private final Podcast12530 activity;

		RefreshRunnable(Podcast12530 activity) {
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
	static final class ShowTrackInfoRunnable implements Runnable {
		private final Podcast12530 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		ShowTrackInfoRunnable(Podcast12530 activity, AudioItem item, StreamMetadata metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			// The fields are filled before showDialog, because onPrepareDialog reads them when the
			// dialog is shown.
			activity.applyTrackInfo(item, metadata);
			// removeDialog discards the progress dialog, so the next lookup creates it again.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12530 activity;
		private final AudioItem item;

		MetadataCallback(Podcast12530 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			activity.showTrackInfo(item, metadata);
		}

		@Override
		public void onMetadataFailed() {
			activity.lastHtml = item.getUri();
			activity.showTrackInfo(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class TaskCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12530 activity;
		private final AudioItem item;

		TaskCallback(Podcast12530 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			// Tags without a title take the item's title, while the description always comes from
			// the item, replacing any tagged one.
			if (tags.title == null || tags.title.length() == 0) {
				tags.title = item.getTitle();
			}
			tags.description = item.getDescription();
			activity.showTrackInfo(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// Clears the lookup state before posting, so CacheLoadTask will not restart a failed
			// lookup.
			activity.infoTask = null;
			activity.pendingInfoItem = null;
			activity.handler.post(new TrackInfoErrorRunnable(activity, item));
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
		private final Podcast12530 activity;

		CacheLoadTask(Podcast12530 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No work is done off the main thread, and the task serves only to run onPostExecute
			// after the cache load.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.loadTask = null;
			// Resumes only when a lookup was pending, none is running and the info dialog is not
			// up. This happens after recreation has restored GettingTrackInfo.
			if (activity.pendingInfoItem != null && activity.infoTask == null && !activity.showingTrackInfo) {
				activity.showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class TrackInfoErrorRunnable implements Runnable {
		private final Podcast12530 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(Podcast12530 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			new ShowTrackInfoRunnable(activity, item, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoTrackInfoRunnable implements Runnable {
		private final Podcast12530 activity;

		NoTrackInfoRunnable(Podcast12530 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToTopRunnable implements Runnable {
		private final Podcast12530 activity;
		private final ScrollView scrollView;

		ScrollToTopRunnable(Podcast12530 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// The saved offset is used once and then reset, so the next dialog opens at the top.
			scrollView.scrollTo(0, activity.trackInfoScrollY);
			activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12530 activity;

		TrackInfoOkListener(Podcast12530 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12530 activity;

		TrackInfoCancelListener(Podcast12530 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class GettingInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12530 activity;

		GettingInfoCancelListener(Podcast12530 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The task is cancelled with interruption allowed, and the pending item is cleared so
			// CacheLoadTask will not restart the lookup.
			if (activity.infoTask != null) {
				activity.infoTask.cancel(true);
			}
			activity.infoTask = null;
			activity.pendingInfoItem = null;
		}
	}
}
