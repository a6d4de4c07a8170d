/*
 * Shows one podcast playlist as a list screen and drives playback, downloads, ringtones and track
 * info for it through bound services, service intents and broadcasts. onStart binds AudioService
 * and AudioCacheService and registers four receivers; onStop saves, unbinds and unregisters them,
 * so each start sets these up and each stop tears them down. The playlist is either built at once
 * from resource arrays or, when expandable, requested from Podcast12526_PlaylistManager, whose
 * broadcasts hand it back. Track info runs as a chain: dialog 3 starts a metadata task, its
 * callback posts to the handler, and dialog 2 shows the result.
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

public class Podcast12526 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Keys in the activity's private preferences, written by saveListState; updateListAdapter
	 * reads STATE_LIST_INDEX and STATE_LIST_TOP back to restore the scroll position.
	 */
	private static final String STATE_PLAYER = "playerState";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_LIST_TOP = "listTop";
	
	/**
	 * Keys for the instance-state bundle, written in onSaveInstanceState and read in onCreate;
	 * they carry a track-info lookup still in progress and the last stream URI whose metadata
	 * failed.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * The track-info dialog's texts and scroll offset, saved so a recreated screen can fill dialog
	 * 2 again exactly as it was.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	/**
	 * Refresh-spinner and playlist flags and the track-title text, restored in onCreate so a
	 * recreated screen builds the same options menu and shows the same title.
	 */
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Key of the ListView's own saved state, which onRestoreInstanceState keeps and onResume
	 * applies once.
	 */
	private static final String STATE_LIST = "listState";

	/**
	 * Shared by every instance; supplies the action bar icon in onCreate.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Gates the download entries that onCreateContextMenu offers for remote tracks.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * -1 means not chosen yet; onCreate fills it from UiHelper.getThemeId only then, and the share
	 * texts use it for their fallback wording.
	 */
	int theme = -1;

	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;

	
	/**
	 * True from MetadataUpdateRunnable showing dialog 2 until its OK or cancel listener clears it;
	 * onPrepareDialog fills the dialog only while it is true, and onCreate uses it to pick the
	 * playlist max age.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * audioBound is set by AudioServiceConnection once connected; audioBinding covers the gap
	 * between bindService and that callback, so bindAudioService and playTrack do not bind twice
	 * and onStop unbinds in either state.
	 */
	boolean audioBound = false;
	private boolean audioBinding = false;
	AudioService audioService;
	private Podcast12526$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Feature flags kept at these values in this class: the ringtone, notification and alarm
	 * groups do nothing, row sharing is offered, and the share action is removed from the options
	 * menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	boolean unused = false;
	/**
	 * The same bound and binding pair for AudioCacheService, set by CacheServiceConnection and
	 * cleared in onStop.
	 */
	boolean cacheBound;
	private boolean cacheBinding;
	AudioCacheService audioCache;
	private Podcast12526$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12526$SetRingtoneReceiver setRingtoneReceiver;
	private Podcast12526$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it, such
	 * as MetadataUpdateRunnable, run there and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private String statusText;
	private int rotation = -1;
	private boolean retainingInstance;
	/**
	 * Added to list positions to get playlist indices; it keeps its default of 0 in this class, so
	 * positions and indices match one to one.
	 */
	private int listOffset;
	/**
	 * progressPending remembers a spinner request made before the refresh menu item exists, and
	 * onCreateOptionsMenu replays it; needRefreshAction decides whether the refresh item is kept
	 * at all.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * Set in onCreateOptionsMenu; null until the menu is built, or when the refresh item was
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * The screen's playlist, replaced whole by PlaylistManagerReceiver; it can be null while the
	 * manager is still loading, which most handlers check first.
	 */
	Playlist playlist;
	/**
	 * Set only by the cache receiver; CacheLoadTask clears it when it finishes and onStop cancels
	 * it.
	 */
	CacheLoadTask cacheTask;
	private boolean playlistExpandable;
	
	/**
	 * The track whose info is being fetched: set by context group 6 before dialog 3, cleared when
	 * the lookup ends or is cancelled, and saved across recreation so CacheLoadTask can resume it.
	 */
	AudioItem pendingItem;
	boolean needsSync;

	/**
	 * Redraws the rows when run; ProgressTickListener forwards each progressTimer tick to it.
	 */
	Runnable positionUpdater = new PositionUpdateRunnable(this);

	PlaylistListener playlistListener;
	
	private Parcelable listState;

	/**
	 * The lookup in flight; while non-null, CacheLoadTask does not start another, and onDestroy
	 * and the progress dialog's cancel listener cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * URI of the last stream whose metadata could not be read, compared by isNewHtml and kept
	 * across recreation.
	 */
	volatile String lastBadHtml;

	private ImageView backgroundImage;

	private View trackInfoView;

	/**
	 * Cached lookup of R.id.track_title; cleared in playTrack and onStop so setTrackTitle finds
	 * the view again.
	 */
	private TextView trackTitleView;

	TextView currentTimeView;

	/**
	 * Both connections are created once per activity and reused for every bind and unbind, since
	 * unbindService must get the same object bindService did.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	SeekBar seekBar;

	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTickListener(this));

	/**
	 * Builds "title (album, artist, date) description" and wraps it in R.string.listening_to.
	 * Artist and date follow album with ", "; with no album the parentheses start at artist or at
	 * the date. Example: title "T", album "A", a year and description "D" give "T (A, <short date>
	 * ) D". With a null item, or empty title and description, the result is an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.getTitle();
			String description = item.getUri();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							// DateParser.parse turns the year text into a Date whose millis
							// DateUtils formats as an abbreviated date; each of the three branches
							// uses the same call.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// The title is non-empty at this point, so the space before the trailing text is
				// always added.
				if (title.length() > 0) {
					title += " ";
				}
				title += description;
				trackText = title;
			} else if (description != null && description.length() > 0) {
				trackText = item.getUri();
			}
		}
		// listening_to is a format string that takes the track text; an empty result is returned
		// unwrapped so callers can test length() == 0 and pick their own fallback.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
	}

	/**
	 * Checks run in this order: external storage is mounted, there is a playlist, the playlist
	 * accepts the index, and item.getTrackType().isLiveStream() is false. Each failure shows its own toast. The work
	 * itself is done by SetRingtoneService, and its result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setSound(final int index, int type) {
		String state = Environment.getExternalStorageState();
		boolean writable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			writable = true;
		}
		if (writable) {
			if (playlist != null) {
				// isValidIndex guards getItem, so an out-of-range index ends in the "could not get
				// selected item" toast instead of a failure.
				final AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// Counted as mobile unless a TelephonyManager exists and reports
						// PHONE_TYPE_NONE; a device without a phone radio may still set
						// notification and alarm sounds, and only ringtones are refused with a
						// toast.
						boolean isMobile = !(tmgr != null && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (isMobile || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks Podcast12526_PlaylistManager to load the saved playlist file, passing maxAge as
	 * MAX_AGE_MILLISECS; onCreate passes 0 while track info is pending or showing and one day
	 * otherwise, onRestart one day. The answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent expandIntent = new Intent("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.action.LOAD", null, this, Podcast12526_PlaylistManager.class);
		expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12526_playlist.json");
		expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(expandIntent);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so the list
	 * keeps one adapter across playlist reloads. It then restores the scroll position stored by
	 * saveListState and, when needsSync is set and both playlist and service exist, may restart
	 * playback from track 0.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCache, R.layout.podcast_list_row_podcast12526));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// The cache becomes the adapter's listener only once bound;
					// CacheServiceConnection does the same when the binding completes after the
					// adapter was made.
					if (audioCache != null) {
						adapter.setPlaylistListener(audioCache);
					}
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
				final int listTop = prefs.getInt(STATE_LIST_TOP, 0);
				// Defaults of 0 put the first row at the top when nothing has been saved yet.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			if (needsSync && playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts from the first track when the service is still loading, or is paused on a
				// different playlist; needsSync is cleared either way, so one request leads to at
				// most one restart.
				if (audioService.isLoading() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				needsSync = false;
			}
		}
	}

	/**
	 * Ends a lookup: metadataTask and pendingItem are cleared first, so CacheLoadTask and
	 * onSaveInstanceState see no lookup running, and the dialog work is posted to the handler so
	 * it runs on the main thread whichever thread the callback used.
	 */
	void postMetadata(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new MetadataUpdateRunnable(this, item, metadata));
		}
	}

	/**
	 * Only when metadata is non-null and is not the same object as StreamMetadata.empty() does the
	 * title get metadata.getCurrentSong() after a blank line and the Shoutcast block get filled. Artist, album
	 * and year come from the item; onPrepareDialog hides the rows that are empty.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getCurrentSong().length() > 0) {
				// Example: title "Juz 1" and current song "X" give "Juz 1", two line separators,
				// then "X"; an empty current song leaves the title alone.
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getCurrentSong();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// A non-zero metadata.getStreamStatus() selects the "online" line; zero selects "offline".
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// These four come from the item in every case, so a stream's info still shows the artist,
		// album, year and description the playlist holds for it.
		trackInfoArtist = item.getArtist();
		trackInfoAlbum = item.getAlbum();
		trackInfoYear = item.getYear();
		trackInfoDescription = item.getDescription();
	}

	// Brings the given playlist in line with the one the audio service is playing, then hands it to the service
	void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.reset();
				// When the service already holds this screen's own playlist object, no index is
				// carried over; a service playing an unrelated playlist makes the sync stop here,
				// leaving the service untouched.
				if (!playingPlaylist.isSameInstance(playlist)) {
					if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playingTrackIndex = playingPlaylist.getCurrentIndex();
					// Index -1, or an item that differs from the service's current item, triggers
					// a lookup in newPlaylist. It searches first by item, then by item.getUri(); if
					// neither matches, the index stays -1.
					if (playingTrackIndex == -1 || !AudioItem.isSame(playingPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							playingTrackIndex = newPlaylist.indexOfItem(nowPlayingItem);
							if (playingTrackIndex == -1) {
								playingTrackIndex = newPlaylist.indexOfUri(nowPlayingItem.getUri());
							}
						} else {
							playingTrackIndex = -1;
						}
					}
					// An index still -1 after the lookup, or out of range, leaves newPlaylist's
					// current index as it was.
					if (newPlaylist.isValidIndex(playingTrackIndex)) {
						newPlaylist.setCurrentIndex(playingTrackIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Also reached when the service has no playlist at all; then newPlaylist is handed
			// over with neither index nor player state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/**
	 * True only for a non-empty URI whose cache file path exists on disk; false whenever the cache
	 * service is not bound.
	 */
	boolean isDownloaded(String uri) {
		return audioCache != null && uri != null && uri.length() > 0 && new File(audioCache.getFilePath(uri)).exists();
	}

	/**
	 * Applies the mode to the service and playlist where present and stores its name under
	 * REPEAT_MODE in the shared SoundBoardActivity preferences, which the repeat button in onClick
	 * reads back. A null or empty message shows no toast; otherwise one Toast object is kept in
	 * the field and reused, with its text replaced each time.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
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
	 * The message comes from the first source that yields text. First: the service's now-playing
	 * text (skipped when equal to no_track), followed by nowPlayingItem.getUri(). Otherwise:
	 * describeTrack for the playlist's current track. If still empty: listening_to with the text
	 * from UiHelper.getThemeName. The returned intent therefore never has empty text.
	 */
	private Intent createShareIntent() {
		String message = "";
		// isActive picks the source; a bound but inactive service falls through to the playlist,
		// as does no service at all.
		if (audioService != null && audioService.isActive()) {
			String nowPlayingText = audioService.getCurrentName();
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				if (!nowPlayingText.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlayingText);
				}
			}
			AudioItem nowPlayingItem = audioService.getCurrentItem();
			if (nowPlayingItem != null) {
				if (message.length() > 0) {
					message += " ";
				}
				message += nowPlayingItem.getUri();
			}
		} else {
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
			}
		}
		if (message.length() == 0) {
			String streamText = UiHelper.getThemeName(this, theme);
			message = getString(R.string.listening_to, streamText);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);

		return intent;
	}

	/**
	 * Null is never new. A value equal to lastBadHtml is not new, so onPrepareDialog posts
	 * StreamMetadata.empty() instead of fetching again.
	 */
	boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Requires a list adapter to be set, because getItem is called on it without a check. The
	 * playlist is given the index and handed to the service before the play intent starts.
	 * Playback resumes at the offset audioCache.getProgress returns, when that is 0 or more.
	 */
	void playTrack(int newTrackIndex) {
		// The playlist index is set before the adapter lookup and before the service receives the
		// playlist, so the service starts on the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(newTrackIndex);
		}

		AudioItem startItem = (AudioItem)getListAdapter().getItem(newTrackIndex);
		if (startItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", newTrackIndex);
			if (audioCache != null) {
				int startFrom = audioCache.getProgress(startItem.getUri());
				// Example: getProgress returning 42000 adds SEEK_TO 42000; 0 adds SEEK_TO 0, and a
				// negative value adds no seek at all.
				if (startFrom >= 0) {
					playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", startFrom);
				}
			}
			this.startService(playIntent);
			// Cleared so setTrackTitle looks the title view up again after playback starts.
			trackTitleView = null;
			// This bind uses the play intent itself; setting audioBinding keeps bindAudioService
			// from binding a second time before the connection calls back.
			if (!audioBound) {
				audioBinding = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Stores the text even when no title view is found, so onSaveInstanceState keeps it and
	 * onCreate shows it again.
	 */
	void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for the toasts; any other value throws
	 * IllegalArgumentException, and onContextItemSelected only ever passes the three constants.
	 */
	private String typeLabel(int type) {
		String typeLabel;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Builds an empty playlist with the fixed name, manual advance, the current shuffle mode and
	 * repeat off, parks it in Podcast12526_PlaylistManager, and asks the manager to fill it from
	 * the four resource arrays and save it to the JSON file afterwards. The spinner then shows
	 * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it. If the builder returns
	 * null, a toast is shown and the current playlist is shown again.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast12526_PlaylistManager.class);
		Playlist expansionPlaylist = new PlaylistBuilder(this).setName("Podcast12526/podcast_playlist_477679_495624_12526").setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setEpisodeClass("com.lanrera.murottal30juz.Podcast12526_Episode").build();
		if (expansionPlaylist != null) {
			Podcast12526_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12526_track_files);
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12526_track_titles);
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12526_track_descriptions);
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12526_track_types);
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12526_playlist.json");
			expandIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(expandIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Prefers the playlist's mode, then the bound service's, and falls back to SEQUENTIAL; the
	 * shuffle button, expandPlaylist and the playlist receiver all read it.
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
	 * Stores the first visible row and its pixel offset; e.g. row 12 scrolled 30 px up stores 12
	 * and -30, which setSelectionFromTop in updateListAdapter puts back exactly. The player state
	 * name and current index are added when a playlist exists. Called from onPause and before a
	 * refresh.
	 */
	private void saveListState() {
		int topRow = getListView().getFirstVisiblePosition();
		View topRowView = getListView().getChildAt(0);
		// With no rows laid out, the offset is 0.
		int topRowOffset = (topRowView == null ? 0 : topRowView.getTop());
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putInt(STATE_LIST_INDEX, topRow);
				prefsEdit.putInt(STATE_LIST_TOP, topRowOffset);
				if (playlist != null) {
					prefsEdit.putString(STATE_PLAYER, playlist.getPlayerState().name());
					prefsEdit.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				prefsEdit.commit();
			}
		}
	}

	/**
	 * True when the bound service's playlist isSamePlaylist as this one; it gates the service
	 * receiver, the prev and next buttons, and the shuffle hand-over.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before the options menu exists the request is only remembered in progressPending, and
	 * onCreateOptionsMenu replays it once refreshItem is set.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also drops a pending request, so a later menu build shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Parks the current playlist in the manager and asks it to write Podcast12526_playlist.json;
	 * called after a load and from onStop.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.action.SAVE", null, this, Podcast12526_PlaylistManager.class);
		saveIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12526_playlist.json");
		Podcast12526_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	/**
	 * Binds with the START action and a player type, doing nothing while bound or binding. The
	 * service arrives later in AudioServiceConnection, so audioService can still be null right
	 * after this returns.
	 */
	final void bindAudioService() {
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent bindIntent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hook runs before the default handling, which finishes the activity.
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play hands the playlist to the service and starts at
	 * its current index; prev and next go through the service only when it plays this playlist,
	 * and otherwise just move the playlist's index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Index 0 is sent when there is no playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					this.startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(skipIntent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(skipIntent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode currentShuffleMode = getShuffleMode();
				String message;
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
				// SEQUENTIAL.
				if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
					currentShuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					currentShuffleMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(currentShuffleMode);
				}
				// The service gets the playlist again only when it already plays it, so a service
				// on another playlist is not switched by this button.
				if (isPlayingPlaylist()) {
					audioService.setPlaylist(playlist);
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(message);
				toast.show();
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF; e.g. a stored
				// ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast. A stored name
				// that is no RepeatMode constant makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list position set in onCreateContextMenu and the group id picks the
	 * action; adding listOffset gives the playlist index. Groups 1 to 3 act only when their
	 * feature flag is on, and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent intent = null;
			final int playlistIndex = trackIndex + listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setSound(playlistIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(playlistIndex);
					if (infoItem != null) {
						infoItem.getTrackType().isLiveStream();
						pendingItem = infoItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
						// for pendingItem.
						showDialog(3);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(playlistIndex);
						if (currentItem != null) {
							String trackText = describeTrack(currentItem);
							if (trackText.length() == 0) {
								String streamText = UiHelper.getThemeName(this, theme);
								trackText = getString(R.string.listening_to, streamText);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem player = playlist.getItem(playlistIndex);
					if (player != null) {
						// With the cache bound the item is deleted directly; otherwise a DELETE
						// intent starts the cache service, and its DELETED broadcast reaches the
						// cache receiver either way.
						if (audioCache != null) {
							audioCache.deleteItem(player.getUri());
						} else {
							Intent cacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", player.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(playlistIndex);
					if (currentItem != null) {
						// Group 11 is download and play: the intent path sets AUTOPLAY true, which
						// makes the cache receiver start playback on DOWNLOADED; group 12 below is
						// the same with false. Live streams and non-downloadable items are
						// skipped.
						if (currentItem.isDownloadable() && !currentItem.getTrackType().isLiveStream()) {
							if (audioCache != null) {
								audioCache.download(currentItem.getUri(), false, true);
							} else {
								Intent cacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", currentItem.getUri());
								cacheIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(playlistIndex);
					if (currentItem != null) {
						if (currentItem.isDownloadable() && !currentItem.getTrackType().isLiveStream()) {
							if (audioCache != null) {
								audioCache.download(currentItem.getUri(), false, false);
							} else {
								Intent cacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", currentItem.getUri());
								cacheIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					if (audioCache != null) {
						AudioItem currentItem = playlist.getItem(playlistIndex);
						if (currentItem != null) {
							audioCache.cancelDownload(currentItem.getUri());
						}
					}
				}
				break;
			case 14:
				// Stream (14) and play (15) both start the track at this index through playTrack.
				playTrack(playlistIndex);
				break;
			case 15:
				playTrack(playlistIndex);
				break;
			case 16:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only on the row the service is playing from this
					// playlist; other rows are ignored.
					if (isPlaying && playlist.isCurrentIndex(playlistIndex)) {
						audioService.reset();
						audioService.setAutoStart(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaying && playlist.isCurrentIndex(playlistIndex)) {
						audioService.reset();
						audioService.setAutoStart(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(stopIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Rewind seeks the playing track to 0; for any other track it resets the
					// stored progress, so the next playTrack sends SEEK_TO 0. The rows are redrawn
					// only when something was rewound.
					boolean rewound = false;
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaying && playlist.isCurrentIndex(playlistIndex)) {
						audioService.reset();
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						rewound = true;
						if (audioCache != null) {
							audioCache.setProgress(playlist.getItemUri(playlistIndex), 0);
						}
					} else {
						if (audioCache != null) {
							audioCache.setProgress(playlist.getItemUri(playlistIndex), 0);
							rewound = true;
						}
					}
					if (rewound) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the list screen, restores the saved dialog and status state, and starts getting the
	 * playlist. While the manager is neither loading nor expanding, an expandable playlist is
	 * requested through it and a fixed one is built at once from the resource arrays; otherwise no
	 * new request is made and the spinner shows if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		if (theme == -1) {
			theme = UiHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getIconId(this, "list"));
			UiHelper.applyTheme(this, actionBar, theme);
		}

		ListView list = getListView();

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12526_background_image);
		}
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		boolean viewExists = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A saved pending lookup means track info was being fetched when the screen was
			// recreated; it makes the playlist load below use max age 0.
			if (pendingItem != null) viewExists = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		needsSync = false;
		if (!Podcast12526_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12526_track_types, R.array.Podcast12526_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0;
				// Example: no dialog showing and nothing pending passes DAY_IN_MILLIS, 86,400,000
				// ms; a showing or pending track info passes 0.
				if (!showingTrackInfo && !viewExists) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistBuilder(this).setName("Podcast12526/podcast_playlist_477679_495624_12526").setTrackResources(this, R.array.Podcast12526_track_files, R.array.Podcast12526_track_titles, R.array.Podcast12526_track_descriptions, R.array.Podcast12526_track_types).setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setEpisodeClass("com.lanrera.murottal30juz.Podcast12526_Episode").build();
				updateListAdapter(list);
			}
		} else {
			// A fresh start during a manager run still decides whether the refresh item appears; a
			// recreated screen keeps the flags restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12526_track_types, R.array.Podcast12526_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast12526_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.attachToLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		ThemeHelper.apply(this);
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Builds the per-track menu. Each entry uses the list position as its id and a group id that
	 * onContextItemSelected maps to an action. Download, stream, pause, stop, rewind and delete
	 * depend on the cache service being bound and on the track's cache status and play state;
	 * share and track info are added for any valid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Positions outside the playlist get no entries at all.
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCache != null) {
				// Downloadable remote tracks not yet cached take this branch; everything else,
				// such as cached or bundled tracks, takes the else branch.
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCache.hasFile(item.getUri())) {
					if (downloadEnabled) {
				            {
				            	CacheStatus status = audioCache.getStatus(item.getUri());
				            	
				            	// Download entries appear only when the status is none of QUEUED,
				            	// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also
				            	// left out while the track is STREAMING.
				            	boolean fieldEnabled = (audioCache != null && status != CacheStatus.QUEUED &&
										 status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
										 status != CacheStatus.PLAYING);
				            	
				            	if (fieldEnabled) {
					            	{
					            		if (audioCache.getStatus(item.getUri()) != CacheStatus.STREAMING) {
					            			menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
					            		}
					            		menu.add(12, info.position, 0, R.string.audio_context_menu_download);
					            	}
					            }
				            }
					}

		            {
		            	CacheStatus status = audioCache.getStatus(item.getUri());
		            	
		            	boolean fieldEnabled = (status == CacheStatus.DOWNLOADING);
		            	
		            	if (fieldEnabled) {
		            		menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
		            	}
		            }

		            {
		            	CacheStatus status = audioCache.getStatus(item.getUri());
		            	
		            	// Stream is offered unless the track is streaming, downloading, downloaded
		            	// or playing.
		            	boolean fieldEnabled = (audioCache != null && status != CacheStatus.STREAMING &&
										 status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
										 status != CacheStatus.PLAYING);
		            	
		            	if (fieldEnabled) {
		            		menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
		            	}
		            }
					
					// isPlaying here means the service holds this playlist with this row as
					// current; the service's own isPlaying then decides whether pause is offered.
					boolean isPlaying = ((this.audioService != null) && playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isPlaying && this.audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (isPlaying && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// Example: stored progress 30000 for a track that is not playing offers
						// rewind; 0 does not.
						int rewindOffset = audioCache.getProgress(item.getUri());
						if (rewindOffset > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean isPlaying = ((this.audioService != null) && playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					PlayerState playerState = playlist.getPlayerState();
	
					// Here the play state comes from the playlist's PlayerState; play is offered
					// unless this row is the one playing.
					if (!isPlaying || playerState != PlayerState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					if (isPlaying) {
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != PlayerState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int rewindOffset = audioCache.getProgress(item.getUri());
						if (rewindOffset > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
	
					if (item != null && audioCache.hasFile(item.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			// Track info, which onContextItemSelected handles as group 6.
			menu.add(6, info.position, 0, R.string.track_info_dialog_title);
		}
	}
	
	/**
	 * Dialog 0 is about, 2 is the track-info view and 3 the indeterminate progress shown while
	 * info loads. Dialog 2's view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its rows and scroll view.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).
				setOnCancelListener(new TrackInfoCancelListener(this)).create();
			break;
		case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new ProgressDialogCancelListener(this));
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share provider gets an intent built now, so its text reflects the track at the time
		// the menu is built.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		UiHelper.addCommonMenuItems(menuInflater, menu, true);
		
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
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

	/**
	 * Cancels a lookup in flight and drops the service reference and background drawables;
	 * unbinding and unregistering already happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();
		
		AudioService audio = audioService;

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
	
		pendingItem = null;
	
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens Podcast12526_Episode at the tapped index, handing the playlist over through
	 * Podcast12526_PlaylistManager; CLEAR_TOP clears screens above an episode screen already on
	 * the stack. ActivityHooks decides when the launch runs.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		final int windowActionPos = position + listOffset;

		if (windowActionPos >= 0) {
			Intent showPlaylist = new Intent(this, Podcast12526_Episode.class);
			
            showPlaylist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            showPlaylist.putExtra("TRACK_INDEX", windowActionPos);
            Podcast12526_PlaylistManager.setCurrentPlaylist(playlist);

            ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, showPlaylist));
		}

		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Refresh saves the scroll position first, so updateListAdapter returns to it when the
	 * expanded playlist arrives. Items left unhandled go to UiHelper.handleCommonMenuItem, then to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(Podcast12526.this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			intent = createShareIntent();
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			{
				ShuffleMode mode = ShuffleMode.SHUFFLE;
			}
			break;
		case R.id.shuffle_mode_off:
			{
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			}
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as handled only with a playlist; without one they fall through to
			// UiHelper and super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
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
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				// Needs the service to play this playlist and a current index;
				// onPrepareOptionsMenu uses the same test to show or hide this item.
				if (isPlaying && trackIndex != -1) {
					Intent showPlaylist = new Intent(this, Podcast12526_Episode.class);
					
		            showPlaylist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            
		            showPlaylist.putExtra("TRACK_INDEX", trackIndex);
		            Podcast12526_PlaylistManager.setCurrentPlaylist(playlist);
		            startActivity(showPlaylist);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		default:
			break;
		}
		if (handled || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
		// Runs on every trip to the background, so the scroll position stored in preferences is
		// always the latest.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 it fills the view from the track-info fields, hiding each heading, divider and
	 * text trio whose field is null or empty. For dialog 3 it starts the lookup for pendingItem:
	 * stream metadata for live streams, and tags from the bundled asset or the remote URI
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the no-title string instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View infoHeading = null;
				View infoText = null;
				infoHeading = trackInfoView.findViewById(R.id.artist_heading);
				infoText = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				infoHeading = trackInfoView.findViewById(R.id.album_heading);
				infoText = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				infoHeading = trackInfoView.findViewById(R.id.year_heading);
				infoText = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				infoText = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				infoHeading = trackInfoView.findViewById(R.id.description_heading);
				infoText = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text is laid out.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// A page equal to lastBadHtml is not fetched again; StreamMetadata.empty() is
					// posted directly.
					if (isNewHtml(item.getUri())) {
						pendingItem = item;
						MetadataCallback callback = new MetadataCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						metadataTask = task;
						task.execute(item.getUri());
					} else {
						postMetadata(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					InfoCallback callback = new InfoCallback(this, item);
					if (item.isLocalFile()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						metadataTask = task;
						try {
							String assetPath = item.getUri();
							String audioPlaylistFolder = playlist.getFolder();
							// A non-empty playlist folder prefixes the asset path; e.g. folder
							// "audio" and URI "001.mp3" open "audio/001.mp3".
							if (audioPlaylistFolder != null && !"".equals(audioPlaylistFolder)) {
								assetPath = audioPlaylistFolder + "/" + assetPath;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							task.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new InfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						metadataTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, NoTrackRunnable closes this dialog with an error toast.
				if (handler != null) {
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			// Shown only when the service plays this playlist and it has a current index.
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isPlaying && trackIndex != -1);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Returning to a stopped screen with an expandable playlist re-reads it by the manager's
		// last status: EXPANDED expands again, SAVED loads with a one-day max age, and any other
		// status leaves the playlist as it is.
		if (playlistExpandable) {
			ActivityHooks.onActivityRestart();
			PlaylistStatus status = Podcast12526_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it once and clears it.
		listState = savedInstanceState.getParcelable(STATE_LIST);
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
		// Marks that the activity is being kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the lookup, the dialog texts and the flags that onCreate and
	 * onRestoreInstanceState read back. pendingItem is written only when non-null, so a restored
	 * null means no lookup was running.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable(STATE_LIST, listState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The live scroll offset is read only while dialog 2 is showing; otherwise no offset is
		// saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the four receivers, each step skipped when already done,
	 * so a second onStart without onStop adds nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);
		
		UiHelper.updateActionBar(getSupportActionBar(), theme);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		// Guarded like bindAudioService so at most one cache bind is outstanding;
		// CacheServiceConnection completes it.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12526$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, iFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			iFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12526$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast12526$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, iFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.lanrera.murottal30juz.Podcast12526.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast12526$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds both services, detaches the cache from the
	 * adapter and unregisters every receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast12526_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding while still binding also drops a connection that has not called back yet; the
		// flags are cleared here because unbindService does not call onServiceDisconnected.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.setPlaylistListener(null);
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so the next onStart and setTrackTitle look them up afresh.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();

		ActivityHooks.onActivityStopped(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audio = audioService;
	}
	
	/**
	 * Keeps the bound AudioService in the screen's field and clears the pending bind.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12526 podcast;

		AudioServiceConnection(Podcast12526 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to AudioService.AudioServiceBinder; any other binder type would
			// throw ClassCastException.
			podcast.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			podcast.audioBound = true;
			podcast.audioBinding = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioService = null;
			podcast.audioBound = false;
			podcast.audioBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		private final Podcast12526 podcast;

		CacheServiceConnection(Podcast12526 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			podcast.audioCache = ((ServiceBinder) binder).getService();
			podcast.cacheBound = true;
			podcast.cacheBinding = false;
			// An adapter made before the binding gets the cache as listener now; updateListAdapter
			// covers adapters made afterwards.
			PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylistListener(podcast.audioCache);
			}
			podcast.audioCache.queueLoad("Podcast12526_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCache = null;
			podcast.cacheBound = false;
			podcast.cacheBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's position updater. */
	static final class ProgressTickListener implements Runnable {
		private final Podcast12526 podcast;

		ProgressTickListener(Podcast12526 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.positionUpdater.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class PositionUpdateRunnable implements Runnable {
		private final Podcast12526 podcast;

		PositionUpdateRunnable(Podcast12526 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the progress dialog and shows the track-info dialog.
	 */
	static final class MetadataUpdateRunnable implements Runnable {
		private final Podcast12526 podcast;
		private final AudioItem item;
		private final StreamMetadata metadata;

		MetadataUpdateRunnable(Podcast12526 podcast, AudioItem item, StreamMetadata metadata) {
			this.podcast = podcast;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			podcast.setTrackInfo(item, metadata);
			// removeDialog drops the progress dialog, so the next lookup creates it afresh.
			// showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the view
			// only when it is true.
			podcast.removeDialog(3);
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastBadHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12526 podcast;
		private final AudioItem item;

		MetadataCallback(Podcast12526 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			podcast.postMetadata(item, metadata);
		}

		@Override
		public void onMetadataFailed() {
			// Only the latest failure is kept; a failure for another stream replaces it.
			podcast.lastBadHtml = item.getUri();
			podcast.postMetadata(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class InfoCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12526 podcast;
		private final AudioItem item;

		InfoCallback(Podcast12526 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			// The tags object itself is shown once its blanks are filled from the playlist item;
			// e.g. tags with no title for an item titled "Juz 2" show "Juz 2".
			if (tags.title == null || tags.title.length() == 0) {
				tags.title = item.getTitle();
			}
			if (tags.description == null || tags.description.length() == 0) {
				tags.description = item.getDescription();
			}
			podcast.postMetadata(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// The lookup is cleared here because InfoErrorRunnable goes straight to
			// MetadataUpdateRunnable and skips postMetadata.
			podcast.metadataTask = null;
			podcast.pendingItem = null;
			podcast.handler.post(new InfoErrorRunnable(podcast, item));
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
		private final Podcast12526 podcast;

		CacheLoadTask(Podcast12526 podcast) {
			this.podcast = podcast;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			podcast.cacheTask = null;
			// Shows the progress dialog only for a lookup that was saved but is neither running
			// nor already shown, so a live lookup is not started twice.
			if (podcast.pendingItem != null && podcast.metadataTask == null && !podcast.showingTrackInfo) {
				podcast.showDialog(3);
			}
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class InfoErrorRunnable implements Runnable {
		private final Podcast12526 podcast;
		private final AudioItem item;

		InfoErrorRunnable(Podcast12526 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void run() {
			// Runs the update inline, since this runnable is already posted to the handler.
			new MetadataUpdateRunnable(podcast, item, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoTrackRunnable implements Runnable {
		private final Podcast12526 podcast;

		NoTrackRunnable(Podcast12526 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToBottomRunnable implements Runnable {
		private final Podcast12526 podcast;
		private final ScrollView scrollView;

		ScrollToBottomRunnable(Podcast12526 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
			// Reset after use, so a later showing of the dialog starts at the top.
			podcast.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12526 podcast;

		TrackInfoOkListener(Podcast12526 podcast) {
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
		private final Podcast12526 podcast;

		TrackInfoCancelListener(Podcast12526 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
			podcast.removeDialog(2);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class ProgressDialogCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12526 podcast;

		ProgressDialogCancelListener(Podcast12526 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (podcast.metadataTask != null) {
				podcast.metadataTask.cancel(true);
			}
			// Clearing pendingItem as well keeps onSaveInstanceState and CacheLoadTask from
			// reviving the cancelled lookup.
			podcast.metadataTask = null;
			podcast.pendingItem = null;
		}
	}
}
