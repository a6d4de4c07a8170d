/*
 * Drives the podcast episode list screen: it builds or loads the playlist, shows it in a list, and
 * controls playback, downloads and track info through bound services and broadcasts. onStart binds
 * the player and cache services through PlayerConnection and CacheConnection and registers four
 * receivers; onStop undoes each of these, saves the list position and, for expandable playlists,
 * the playlist. A playlist is either built at once from string-array resources or obtained
 * asynchronously from the playlist manager service, whose replies reach the playlist receiver.
 * Track info runs through a progress dialog, a background metadata task and a posted runnable that
 * opens the info dialog.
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
import java.util.Date;

public class Podcast12521 extends SherlockListActivity implements
		View.OnClickListener {
	/** Play mode read from the preferences */
	private PlayMode playbackSource = PlayMode.STREAM;
	/** Current playlist */
	Playlist playlist;
	/** Current toast object */
	private Toast toast = null;

	/** True if these player controls are bound to the AudioService */
	boolean serviceBound = false;
	/** True while a bind to the AudioService is pending */
	private boolean bindingRequested = false;
	/** Bound player service */
	AudioService audioService;

	// Player config
	/** Default value for ringtone menu option */
	private boolean ringtoneEnabled = false;
	/** Default value for notification menu option */
	private boolean notificationEnabled = false;
	/** Default value for alarm menu option */
	private boolean alarmEnabled = false;
	/** Default value for share menu option */
	private boolean shareEnabled = true;
	/** Default value for share intent option */
	private boolean shareMenuEnabled = false;

	// Cache management (downloading of files)
	/** True to show the download menu options for each track */
	private static boolean cacheMenuEnabled = true;
	/** True if the cache service is bound */
	boolean audioCacheBound;
	/** True if we are waiting to bind to the cache service */
	private boolean audioCacheBinding;
	/** Reference to the audio cache service */
	AudioCacheService audioCacheService;
	/** Listener for audio cache service events */
	private Podcast12521$AudioCacheServiceReceiver audioCacheReceiver;
	/** Listener for audio service events */
	private Podcast12521$AudioServiceReceiver audioServiceReceiver;
	/** Set ringtone broadcast message listener */
	private Podcast12521$SetRingtoneReceiver ringtoneReceiver;
	/** Playlist manager broadcast message listener */
	private Podcast12521$PlaylistManagerReceiver playlistReceiver;

	/** Title shown in the track info dialog */
	String trackTitle;
	/** Album shown in the track info dialog */
	String trackAlbum;
	/** Artist shown in the track info dialog */
	String trackArtist;
	/** Year shown in the track info dialog */
	String trackYear;
	/** Stream status shown in the track info dialog */
	String trackShoutcast;
	/** Description shown in the track info dialog */
	String trackDescription;
	/** Copy of AudioItem for current track info */
	AudioItem trackInfoItem;
	/** Current background task being done */
	MetadataTask currentTask;
	/** Last value checked by hasNewHtml */
	volatile String lastHtml;
	/** Async task to get track info */
	TrackInfoTask trackInfoTask;
	/** Scroll position of the track info dialog */
	int scrollY;
	/** Listener handed to the list adapter */
	PlaylistListener playlistListener;

	// Fields for track info dialog
	/** Track info dialog box */
	private View trackInfoView;
	/** SeekBar to update periodically when playing */
	SeekBar seekBar;
	/** TextView for current track time */
	TextView currentTimeView;

	/** Option menu item for refresh action */
	private MenuItem refreshItem;
	/** True to start progress indicator when refresh button is ready */
	private boolean startProgressWhenReady;
	/** True if need refresh action flag was saved */
	private boolean needRefreshAction;

	/** Main title view */
	private TextView titleView;
	/** The current status message text */
	private String statusText;

	/** List state for rotation */
	private Parcelable listState;
	/** Offset of list positions into the playlist */
	private int listOffset;

	/** The resource ID of the theme being used */
	int themeId = -1;
	/** True if the list must be resynced with the player service */
	boolean needsPlaylistUpdate;
	boolean updatePending = false;

	/** Standard Android handler */
	private final Handler handler = new Handler();

	/**
	 * Shared by every instance of the screen; onCreate asks it for the action bar's list icon.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Wraps ServiceCallback, whose run only forwards to updateRunnable, so each tick redraws the
	 * rows.
	 */
	private ProgressTimer serviceCallbackHolder = new ProgressTimer(
			new ServiceCallback(this));
	/**
	 * Shared with ServiceCallback; each run calls notifyDataSetChanged on the adapter when one is
	 * set.
	 */
	Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Builds the "listening to" text for a track.
	 * 
	 * @param item
	 *            the track
	 */
	private String buildTrackLabel(AudioItem item) {
		// Produces "title (album, artist, date) uri" inside the listening_to string, or "". Parts that
		// are missing are dropped along with their separators. For example, title "T", album "A"
		// and no artist or year give "T (A) " followed by the URI.
		String text = "";
		// A null item skips all formatting and yields an empty string; callers then fall back to
		// the theme name.
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text = text + " (";
					if (hasAlbum) {
						text = text + album;
						if (hasArtist)
							text = text + ", " + artist;
						if (hasYear) {
							// The year string goes through DateParser, and the resulting Date is
							// shown as an abbreviated date in the device's date format.
							Date date = DateParser.parse(year);
							text = text
									+ ", "
									+ DateUtils.formatDateTime(this, date
											.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						text = text + artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							text = text
									+ ", "
									+ DateUtils.formatDateTime(this, date
											.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						text = text
								+ DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}
					text = text + ")";
				}
				if (text.length() > 0)
					text = text + " ";
				text = text + item.getUri();
			} else {
				// With no title, the label is the URI alone, and a null URI becomes "". A null
				// item also leaves "", which is returned unwrapped.
				text = item.getUri();
				if (text == null || text.length() == 0)
					text = "";
				else
					text = item.getUri();
			}
		}
		// Only a non-empty label is wrapped in the listening_to format string, so an empty result
		// stays empty.
		if (text.length() > 0)
			text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Checks external storage, the playlist, the item at position, that the item is not a live
	 * stream and, for ringtones only, that the device has phone service, showing a toast for the
	 * first check that fails. When every check passes it sends the item, the playlist folder and
	 * the ringtone type to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver. The
	 * type must be one of the three RingtoneManager types, because getRingtoneTypeLabel throws for
	 * any other value.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		} else {
			// An out-of-range position gives a null item, which leads to the could-not-get-item
			// toast rather than an exception.
			AudioItem item = playlist.isValidIndex(position) ? playlist
					.getItem(position) : null;
			if (item == null) {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				if (item.getTrackType().isLiveStream()) {
					Toast
							.makeText(
									this,
									this.getString(
											R.string.unable_to_set_live_stream,
											getRingtoneTypeLabel(ringtoneType)),
									Toast.LENGTH_LONG).show();
				} else {
					boolean needPhoneService = true;
					// With no TelephonyManager the device counts as having phone service, so the
					// ringtone check passes.
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					if (tm != null) {
						needPhoneService = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
					}
					// Notification and alarm sounds are allowed on devices without phone service;
					// only TYPE_RINGTONE is refused there.
					if (!needPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent
								.putExtra(
										"com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM",
										item);
						intent
								.putExtra(
										"com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER",
										playlist.getFolder());
						intent
								.putExtra(
										"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE",
										ringtoneType);
						startService(intent);
					}
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, with maxAge in milliseconds as
	 * the oldest file it should accept; the result comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to the playlist receiver. onCreate passes 86400000, which is 24 hours,
	 * normally and 0 while track info is being restored.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.lanrera.murottal30juz.Podcast12521.PlaylistManager.action.LOAD", null,
				this, Podcast12521_PlaylistManager.class);
		intent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME",
				"Podcast12521_playlist.json");
		intent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	void setupList(final ListView lv) {
		if (lv != null) {
			// The first call creates the adapter, with the cache service if it is already bound;
			// later calls only swap the playlist into the existing adapter and give it the cache
			// service as listener once it is bound, so the adapter survives playlist reloads.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						audioCacheService, R.layout.podcast_list_row_podcast12521));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
					if (audioCacheService != null)
						playlistAdapter.setPlaylistListener(audioCacheService);
				}
			}
			// Restore position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// The values are the ones savePlaylistState wrote in onPause or before a refresh;
				// when nothing is saved the list goes to row 0 with offset 0.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// If we need update and audio service is available
			// then resync with the playlist
			if (needsPlaylistUpdate && playlist != null && audioService != null) {
				boolean isPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				// The player counts as free when it is stopped, or paused on a different playlist.
				// For example, a player paused on this playlist keeps its place, while one paused
				// on another playlist is switched to track 0 here.
				boolean isActive = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
				if (isActive) {
					playTrack(0);
				}
				// The flag is cleared even when no playback was started, so one request triggers
				// at most one resync.
				needsPlaylistUpdate = false;
			}
		}
	}

	/**
	 * Called by the metadata callbacks; posting ShowTrackInfoRunnable moves the dialog work onto
	 * the thread that created the handler, the one that built the activity.
	 */
	void postTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clear task regardless
		currentTask = null;
		// Clearing trackInfoItem stops TrackInfoTask and a saved instance state from restarting a
		// lookup that has already finished.
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new ShowTrackInfoRunnable(this, item, metadata));
		}
	}

	/** Fills the track info dialog fields from a track and its stream metadata. */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by identity, so only that shared instance counts as
		// having no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// With a current song the title becomes the track title, two line separators and the
			// song, for example title "T" and song "S" give "T", a blank line, then "S".
			if (metadata.getCurrentSong().length() > 0) {
				trackTitle = item.getTitle() + newline + newline
						+ metadata.getCurrentSong();
			} else {
				trackTitle = item.getTitle();
			}
			// The stream block has five lines: online or offline depending on whether the status
			// is non-zero, current and unique listeners, peak listeners, maximum listeners, and
			// bitrate.
			trackShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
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
			trackTitle = item.getTitle();
			trackShoutcast = "";
		}
		// Artist, album and year come from the item; onPrepareDialog hides the rows that are empty.
		trackArtist = item.getArtist();
		trackAlbum = item.getAlbum();
		trackYear = item.getYear();
		trackDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the player and to the screen's playlist, stores its name under
	 * REPEAT_MODE in the SoundBoardActivity preferences that the repeat button reads back, and
	 * shows the message, if there is one, in the shared toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences settings = getSharedPreferences(
				"com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast object is kept and its text replaced, so repeated taps reuse it
				// instead of creating a new toast each time.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/** True if the given file has been downloaded to the cache */
	boolean isCached(String uri) {
		// A track counts as cached only while the cache service is bound and a file exists at the
		// path it returns for the URI; a null or empty URI is never cached.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * lastHtml holds the URI of the last stream whose metadata fetch failed, set by
	 * MetadataCallback and kept across recreation; a URI equal to it, or null, is not new, and
	 * such a stream is not fetched again.
	 */
	boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastHtml));
	}

	void playTrack(final int index) {
		// The playlist's current index moves even if nothing plays, for example while the player
		// is not bound yet.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item is fetched from the adapter at the same index, so the index is used both as a
		// playlist index and as an adapter position; the adapter must already be set by setupList.
		final AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(
					"com.lanrera.murottal30juz.extra.TRACK_INDEX",
					index);
			if (audioCacheService != null) {
				// A non-negative progress saved by the cache service for this URI is passed as
				// SEEK_TO so playback resumes from it; a negative value adds no extra.
				int seekTo = audioCacheService.getProgress(item.getUri());
				if (seekTo >= 0) {
					intent.putExtra(
							"com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Dropping titleView makes setTitleText look the view up again on its next call.
			titleView = null;
			// The play intent also serves as the bind intent when no bind exists; bindingRequested
			// marks the bind as pending, so bindAudioService does not bind again and onStop still
			// unbinds it.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * statusText keeps the text even when the view cannot be found, so onSaveInstanceState stores
	 * it and onCreate shows it again.
	 */
	void setTitleText(String text) {
		statusText = text;
		if (titleView != null) {
			titleView.setText(text);
		} else {
			titleView = (TextView) findViewById(R.id.track_title);
			if (titleView != null) {
				titleView.setText(text);
			}
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		String ringtoneTypeLabel;
		// Maps the three RingtoneManager types to their labels; any other value throws
		// IllegalArgumentException before a label is read.
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeLabel = getString(R.string.alarm_sound);
			break;
		}
		return ringtoneTypeLabel;
	}

	/**
	 * Starts expanding the playlist resources in the playlist manager service.
	 */
	final void expandPlaylist() {
		// The request names the playlist's four string-array resources and asks the manager to
		// save the result to the same JSON file that loadPlaylist reads, so the next load finds
		// the expanded list.
		Intent intent = new Intent(
				"com.lanrera.murottal30juz.Podcast12521.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast12521_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).setName(
				"Podcast12521/podcast_playlist_477679_495624_12521")
				.setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(getPlaybackOrder())
				.setRepeatMode(RepeatMode.OFF).setEpisodeClass(
						"com.lanrera.murottal30juz.Podcast12521_Episode").build();
		// If the builder returns nothing, the list is still set up with the screen's existing
		// playlist, which may be null.
		if (newPlaylist == null) {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView lv = getListView();
			setupList(lv);
		} else {
			// The empty playlist becomes the manager's current playlist before the EXPAND request
			// starts; PLAYLIST_EXPANDED or ERROR later reaches the playlist receiver.
			Podcast12521_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent
					.putExtra(
							"com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID",
							R.array.Podcast12521_track_files);
			intent
					.putExtra(
							"com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Podcast12521_track_titles);
			intent
					.putExtra(
							"com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Podcast12521_track_descriptions);
			intent
					.putExtra(
							"com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Podcast12521_track_types);
			intent.putExtra(
					"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME",
					"Podcast12521_playlist.json");
			intent
					.putExtra(
							"com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(intent);
			// The spinner starts now, or once onCreateOptionsMenu runs if the refresh item does
			// not exist yet, through startProgressWhenReady.
			this.showRefreshProgress();
		}
	}

	/**
	 * The screen's playlist decides first, then the bound player, and SEQUENTIAL is used when
	 * neither exists.
	 */
	final ShuffleMode getPlaybackOrder() {
		ShuffleMode shuffleModeNew = null;
		if (shuffleModeNew == null) {
			if (playlist != null)
				shuffleModeNew = playlist.getShuffleMode();
			else if (audioService != null)
				shuffleModeNew = audioService.getShuffleMode();
			else
				shuffleModeNew = ShuffleMode.SEQUENTIAL;
		}
		return shuffleModeNew;
	}

	/**
	 * Stores the first visible row and its pixel offset from the top of the list, plus the player
	 * state and current track when a playlist exists. For example, row 12 scrolled 30 pixels up
	 * stores listIndex 12 and listTop -30, which setupList passes back to setSelectionFromTop.
	 */
	private void savePlaylistState() {
		// Save position
		Podcast12521 thisActivity = this;
		int listIndex = thisActivity.getListView()
				.getFirstVisiblePosition();
		View firstChild = thisActivity.getListView()
				.getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int top = (firstChild == null) ? 0 : firstChild.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before the pause or
				// refresh continues.
				editor.commit();
			}
		}
	}

	/**
	 * True only while a player is bound, a playlist is loaded and the player holds an equivalent
	 * playlist; the receivers, the prev, next and shuffle buttons and several menus use it to
	 * decide whether to talk to the player.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Keep a reference to our playback service connection. */
	private ServiceConnection playerConnection = new PlayerConnection(this);

	/** Keep a reference to our cache service connection. */
	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Binds to the audio service unless already bound or binding.
	 */
	final void bindAudioService() {
		// Both flags are checked so a bind that is already done, or pending from playTrack or an
		// earlier call, is not repeated; PlayerConnection and onStop reset them.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent(
					"com.lanrera.murottal30juz.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(
					"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
					2);
			bindService(intent, playerConnection, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hook runs before the default handling, which finishes the screen.
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play restarts the bound player on this screen's playlist at its current index, 0
				// when there is no playlist; with no player bound the tap does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					Intent intent = new Intent(audioService
							.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(
							"com.lanrera.murottal30juz.extra.TRACK_INDEX",
							index);
					intent.putExtra(
							"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
							2);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService
							.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService
							.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// With the player on this playlist the step goes to the service; otherwise only
				// the screen's playlist index moves and the rows are redrawn, without starting
				// playback.
				boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
				if (isPlayingCurrentPlaylist) {
					Intent intent = new Intent(audioService
							.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Next mirrors prev, using a MANUAL advance reason when only the screen's playlist
				// moves.
				boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
				if (isPlayingCurrentPlaylist) {
					Intent intent = new Intent(audioService
							.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Shuffle toggles from getPlaybackOrder, so any mode other than SEQUENTIAL turns
				// shuffle off; the player's copy changes only when it holds this playlist.
				String message;
				ShuffleMode shuffleMode = getPlaybackOrder();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null)
					playlist.setShuffleMode(shuffleMode);
				if (isPlayingCurrentPlaylist())
					audioService.getPlaylist().setShuffleMode(shuffleMode);
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast.setText(message);
				toast.show();
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// stored preference rather than the playlist; a missing preference counts as OFF,
				// and a stored name unknown to RepeatMode makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
						"com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode,
							getString(R.string.repeat_is_off));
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
		int itemId = item.getItemId();
		// Items are added with the list row as their item id, and listOffset turns the row into a
		// playlist index, for example row 3 with offset 0 is track 3.
		if (itemId != -1) {
			int position = itemId + listOffset;
			// The group id selects the action; unknown groups go to the superclass, while known
			// groups return true even when their action did nothing.
			switch (item.getGroupId()) {
			case CONTEXT_MENU_SETRINGTONE_ID:
				if (ringtoneEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_SETNOTIFICATION_ID:
				if (notificationEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_SETALARM_ID:
				if (alarmEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			case CONTEXT_MENU_SHARE_ID: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					} else {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						} else {
							// An item with neither title nor URI gives an empty label, which is
							// replaced by listening_to with the theme's name.
							String text = buildTrackLabel(audioItem);
							if (text.length() == 0) {
								String title = UiHelper.getThemeName(this, themeId);
								text = getString(R.string.listening_to, title);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
					}
					if (intent != null)
						this.startActivity(intent);
				}
			}
				break;
			case CONTEXT_MENU_TRACKINFO_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// The item is stored before showDialog because onPrepareDialog for the
						// progress dialog reads trackInfoItem to choose and start the lookup.
						trackInfoItem = audioItem;
						showDialog(DIALOG_FETCHING_TRACK_INFO);
					}
				}
			}
				break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getTrackType().isLiveStream()) {
						// With the cache service bound the call is made directly; otherwise an
						// intent starts the service with the URI and AUTOPLAY true, and a later
						// DOWNLOADED or ALREADY_IN_CACHE broadcast for a URI in this playlist
						// makes the cache receiver play it.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							// Download file
							Intent intentDld = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intentDld.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
									audioItem.getUri());
							intentDld.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
							startService(intentDld);
						}
					}
				}
			}
				break;
			case CONTEXT_MENU_DOWNLOAD_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getTrackType().isLiveStream()) {
						// Same as download-and-play, except that autoplay is false, so the
						// finished download is not played.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							// Download file
							Intent intentDld = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intentDld.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
									audioItem.getUri());
							intentDld.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
							startService(intentDld);
						}
					}
				}
			}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD_ID: {
				// Cancelling needs the bound service; without it the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
			}
				break;
			case CONTEXT_MENU_STREAM_ID:
				playTrack(position);
				break;
			case CONTEXT_MENU_PLAY_ID:
				playTrack(position);
				break;
			case CONTEXT_MENU_PAUSE_ID: {
				// Pause and stop act only when the player holds this playlist and the row is its
				// current track; the player is reset with auto start before the intent is sent.
				boolean isActive = audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (isActive) {
					audioService.reset();
					audioService.setAutoStart(true);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
				break;
			case CONTEXT_MENU_STOP_ID: {
				boolean isActive = audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (isActive) {
					audioService.reset();
					audioService.setAutoStart(true);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
				break;
			case CONTEXT_MENU_REWIND_ID: {
				// Rewinding the current track seeks the player to 0 and clears its saved progress;
				// for any other track only the cache service's saved progress is zeroed, which
				// playTrack would otherwise pass as SEEK_TO. The rows are redrawn only when one of
				// these happened.
				boolean shouldUpdateList = false;
				if (audioService != null && playlist != null) {
					boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isActive) {
						audioService.reset();
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						shouldUpdateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						shouldUpdateList = true;
					}
				}
				if (shouldUpdateList) {
					// Get the adapter for the list
					BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				}
			}
				break;
			case CONTEXT_MENU_DELETE_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// A DELETED broadcast for a URI in this playlist is turned into a toast by
						// the cache receiver.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							// Delete file
							Intent intentDel = new Intent(
									"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intentDel.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
									audioItem.getUri());
							startService(intentDel);
						}
					}
				}
			}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// -1 marks the theme as not read yet, so UiHelper supplies it on the first creation.
		if (themeId == -1)
			themeId = UiHelper.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false,
					(themeHelper.getIconId(this, "list")));
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		ListView lv = getListView();
		registerForContextMenu(lv);

		// The drawables loaded here are released in onDestroy.
		backgroundImage = (ImageView) this
				.findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader
					.loadImage(
							backgroundImage,
							getResources(),
							R.drawable.podcast12521_background_image);
		}
		View frosting = this.findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7F333333);

		// needsUpdate is true when track info was being fetched or shown before recreation; it
		// makes the saved playlist load with a maximum age of 0 instead of a day.
		boolean needsUpdate;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending lookup item counts as needing an update even when the info dialog itself
			// was not showing.
			needsUpdate = trackInfoItem != null ? true : showingTrackInfo;

			// Get values separately in case not all are there
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				this.setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needsUpdate = false;
		}

		needsPlaylistUpdate = false;
		// While the manager is still loading or expanding, no new request is made and the playlist
		// arrives later through the receiver registered in onStart; after recreation the
		// expandable flags come from the saved state instead of the resources.
		if (Podcast12521_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Podcast12521_track_types,
								R.array.Podcast12521_track_files);
			}
			if (Podcast12521_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// Read playlist
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Podcast12521_track_types,
							R.array.Podcast12521_track_files);
			// An expandable playlist loads asynchronously and gets the refresh action; a fixed one
			// is built from the resources at once and shown immediately.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo
						&& !needsUpdate ? 86400000L : 0L);
			} else {
				playlist = (new PlaylistBuilder(this))
						.setName(
								"Podcast12521/podcast_playlist_477679_495624_12521")
						.setTrackResources(this,
								R.array.Podcast12521_track_files,
								R.array.Podcast12521_track_titles,
								R.array.Podcast12521_track_descriptions,
								R.array.Podcast12521_track_types)
						.setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(getPlaybackOrder())
						.setRepeatMode(RepeatMode.OFF).setEpisodeClass(
								"com.lanrera.murottal30juz.Podcast12521_Episode")
						.build();
				setupList(lv);
			}
		}

		// While this screen is shown, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHooks.attachToLayout(this, ll);
		ThemeHelper.apply(this);

		// Remember initial rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	private int lastRotation = -1;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Items are added only for a valid playlist index; other rows get no header and no items
		// of their own.
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Without the cache service bound, only share and track info are offered.
			if (audioCacheService != null) {
				// The first branch covers downloadable remote tracks that the cache does not hold;
				// the else branch covers local files, tracks that cannot be downloaded and tracks
				// already cached.
				if (item != null
						&& item.isDownloadable()
						&& !item.isLocalFile()
						&& !audioCacheService.hasFile(item
								.getUri())) {
					if (cacheMenuEnabled) {
						// Download items need cacheMenuEnabled and a status other than QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also hidden
						// while the track streams.
						if (this.checkShowDownloadMenuItem(item.getUri())) {
							if (audioCacheService.getStatus(item
									.getUri()) != CacheStatus.STREAMING) {
								menu
										.add(
												CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID,
												info.position,
												0,
												R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD_ID,
									info.position,
									0,
									R.string.audio_context_menu_download);
						}
					}
					if (this.checkShowCancelDownloadMenuItem(item.getUri())) {
						menu
								.add(
										CONTEXT_MENU_CANCEL_DOWNLOAD_ID,
										info.position,
										0,
										R.string.audio_context_menu_cancel_download);
					}
					if (this.checkShowStreamMenuItem(item.getUri())) {
						menu.add(CONTEXT_MENU_STREAM_ID, info.position,
								0,
								R.string.audio_context_menu_stream);
					}
					// isActive means the player holds this playlist and this row is its current
					// track; the ternary yields the same boolean.
					boolean isActive = this.audioService != null
							&& playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position) ? true : false;
					if (isActive && audioService.isPlaying()) {
						menu
								.add(
										CONTEXT_MENU_PAUSE_ID,
										info.position,
										0,
										R.string.audio_context_menu_pause);
					}
					if (isActive
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						menu.add(CONTEXT_MENU_STOP_ID, info.position,
								0,
								R.string.audio_context_menu_stop);
						if (this.audioService != null && audioService.getPosition() > 0) {
							menu
									.add(
											CONTEXT_MENU_REWIND_ID,
											info.position,
											0,
											R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(CONTEXT_MENU_REWIND_ID, info.position,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isActive = this.audioService != null
							&& playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position) ? true : false;
					// Here the state comes from the screen's playlist, not the player, so
					// Preparing already offers pause while Stopped offers no stop.
					PlayerState playerState = playlist.getPlayerState();
					if (!isActive || playerState != PlayerState.Playing) {
						menu
								.add(
										CONTEXT_MENU_PLAY_ID,
										info.position,
										0,
										R.string.audio_context_menu_play);
					}
					if (isActive) {
						if (playerState == PlayerState.Playing ||
								playerState == PlayerState.Preparing)
							menu
									.add(
											CONTEXT_MENU_PAUSE_ID,
											info.position,
											0,
											R.string.audio_context_menu_pause);
						if (playerState != PlayerState.Stopped) {
							menu
									.add(
											CONTEXT_MENU_STOP_ID,
											info.position,
											0,
											R.string.audio_context_menu_stop);
						}
						if (this.audioService != null &&
								audioService.getPosition() > 0) {
							menu
									.add(
											CONTEXT_MENU_REWIND_ID,
											info.position,
											0,
											R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0)
						menu.add(CONTEXT_MENU_REWIND_ID,
								info.position,
								0,
								R.string.audio_context_menu_rewind);
					// Delete appears only for files the cache service holds.
					if (item != null && audioCacheService.hasFile(item.getUri())) {
						menu.add(CONTEXT_MENU_DELETE_ID, info.position,
								0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Item ids carry the list row, not the playlist index; onContextItemSelected adds
			// listOffset again.
			if (shareEnabled)
				menu.add(CONTEXT_MENU_SHARE_ID, info.position,
						0,
						R.string.audio_context_menu_share);
			// Track info, which onContextItemSelected handles as group 6.
			menu.add(CONTEXT_MENU_TRACKINFO_ID, info.position, 0, R.string.track_info_dialog_title);
		}
	}

	/**
	 * False whenever the cache service is unbound, so no download item is offered then.
	 */
	private boolean checkShowDownloadMenuItem(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			result = status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING;
		}
		return result;
	}

	/**
	 * Cancel is offered only while DOWNLOADING; a QUEUED track gets no cancel item.
	 */
	private boolean checkShowCancelDownloadMenuItem(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			result = status == CacheStatus.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Stream is offered in the same states as download, except that a QUEUED track can stream and
	 * a STREAMING one cannot.
	 */
	private boolean checkShowStreamMenuItem(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			result = status != CacheStatus.STREAMING
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING;
		}
		return result;
	}

	// Context menu group IDs
	private static final int CONTEXT_MENU_SETRINGTONE_ID = 1;
	/**
	 * These are used as menu group ids, which onContextItemSelected switches on; each added item's
	 * own id carries its list row.
	 */
	private static final int CONTEXT_MENU_SETNOTIFICATION_ID = 2;
	private static final int CONTEXT_MENU_SETALARM_ID = 3;
	private static final int CONTEXT_MENU_SHARE_ID = 4;
	private static final int CONTEXT_MENU_TRACKINFO_ID = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int CONTEXT_MENU_STREAM_ID = 14;
	private static final int CONTEXT_MENU_PLAY_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_ID = 16;
	private static final int CONTEXT_MENU_STOP_ID = 17;
	private static final int CONTEXT_MENU_REWIND_ID = 18;
	private static final int CONTEXT_MENU_DELETE_ID = 19;

	// Dialog IDs
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Both track dialogs are removed after use rather than dismissed, so each showing runs
	 * onCreateDialog again.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.createAboutDialog(this);
			break;

		case DIALOG_TRACK_INFO: {
			LayoutInflater factory = LayoutInflater.from(this);
			// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach the
			// dialog's views.
			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title)
					.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok,
					new TrackInfoOkListener(this)).setOnCancelListener(
					new TrackInfoCancelListener(this));
			dialog = builder.create();
		}
			break;

		case DIALOG_FETCHING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup through
			// FetchTrackInfoCancelListener.
			progressDialog
					.setOnCancelListener(new FetchTrackInfoCancelListener(this));
			dialog = progressDialog;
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

		// With shareMenuEnabled the share action gets its intent once, when the menu is built;
		// otherwise the share item is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					provider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		UiHelper.addCommonMenuItems(inflater, menu, true);
		// The refresh item is kept for showRefreshProgress, and a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// With refreshItem cleared, showRefreshProgress only records the request in
			// startProgressWhenReady.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/** Called when you destroy the activity. */
	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();
		AudioService player = audioService;
		// A running metadata task is cancelled and the pending item dropped, so no callback opens
		// a dialog after destruction.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// The background image's drawables are released along with the view reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list row plus listOffset gives the playlist index; the playlist is made the
		// manager's current playlist before the episode screen is launched through
		// ActivityHooks.runWhenReady.
		int index = position + listOffset;
		if (index >= 0) {
			// Go to the episode screen
			Intent intent = new Intent(this, Podcast12521_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast12521_PlaylistManager.setCurrentPlaylist(playlist);
			Runnable runnable = new EpisodeLaunchRunnable(this, intent);
			ActivityHooks.runWhenReady(this, runnable);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		ShuffleMode shuffleMode;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService
						.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.preferences:
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			break;
		// Refresh saves the scroll position first, so setupList can restore it on the rebuilt
		// list.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		// Both shuffle items are marked unhandled, so UiHelper or the superclass receives them.
		case R.id.shuffle_mode_on:
			shuffleMode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		// Repeat items need a playlist; without one they fall through to the common handlers.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track: {
			boolean isCurrentPlaylist = playlist != null && audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			// Unless the player holds this playlist and it has a current track, track stays -1 and
			// a toast is shown instead of the episode screen.
			int track = isCurrentPlaylist ? playlist.getCurrentIndex() : -1;
			if (!isCurrentPlaylist || track == -1) {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			} else {
				// Go to the episode screen
				Intent intent = new Intent(this, Podcast12521_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", track);
				Podcast12521_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			}
		}
			break;
		default:
			handled = false;
			break;
		}
		// Unhandled items go to UiHelper's common items first, then to the superclass.
		if (!handled) {
			handled = UiHelper.handleCommonMenuItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
		// The list position is saved on every pause so that setupList can restore it later.
		savePlaylistState();
		// retainingConfig is set by onRetainNonConfigurationInstance and cleared again here on
		// each pause.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The title and five optional rows are filled only while showingTrackInfo is true;
			// each row's heading, line and text are shown with a non-empty value and hidden
			// otherwise, and a missing title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackTitle != null && trackTitle.length() > 0)
						titleTextView.setText(trackTitle);
					else
						titleTextView
								.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptHeading != null)
						descriptHeading.setVisibility(View.VISIBLE);
					if (descriptLine != null)
						descriptLine.setVisibility(View.VISIBLE);
					if (descriptTextView != null) {
						descriptTextView.setText(trackDescription);
						descriptTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; it applies the scrollY
							// restored from saved state, which TrackInfoScrollRunnable then resets
							// to 0.
							scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptHeading != null)
						descriptHeading.setVisibility(View.GONE);
					if (descriptLine != null)
						descriptLine.setVisibility(View.GONE);
					if (descriptTextView != null)
						descriptTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_FETCHING_TRACK_INFO) {
			// Live streams fetch stream metadata, bundled files are read from the assets, and
			// other tracks are read remotely; each path ends in postTrackInfo or an error runnable
			// posted to the handler.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				boolean isRemote = item.getTrackType().isLiveStream();
				if (isRemote) {
					boolean gotNew = false;
					// A stream whose last fetch failed is not retried, and its info is shown at
					// once with empty metadata.
					if (this.hasNewHtml(item.getUri())) {
						gotNew = true;
						trackInfoItem = item;
						MetadataCallback callback = new MetadataCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						currentTask = task;
						task.execute(item.getUri());
					}
					if (!gotNew) {
						postTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isLocalFile()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try {
							String assetFile = item.getUri();
							// Bundled files live under the playlist's folder in the assets, for
							// example folder "a" and URI "b.mp3" open "a/b.mp3"; a null or empty
							// folder uses the URI alone.
							String assetFolder = playlist.getFolder();
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFile = assetFolder + "/" + assetFile;
							}
							AssetFileDescriptor afd = this.getAssets()
									.openFd(assetFile);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						currentTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to look up, the progress dialog is closed and a toast shown.
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = (MenuItem) menu
				.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			// The go-to-current-track item is visible only when the player holds this playlist and
			// it has a current track.
			boolean isCurrentPlaylist = playlist != null && audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			int track = isCurrentPlaylist ? playlist.getCurrentIndex() : -1;
			menuItem
					.setVisible(isCurrentPlaylist && track != -1 ? true : false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on restart: an EXPANDED status expands again and SAVED
		// reloads; any other status does nothing.
		if (playlistExpandable) {
			ActivityHooks.onActivityRestart();
			PlaylistStatus status = Podcast12521_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist unless it is older than a day
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The list state read here is applied in onResume.
		super.onRestoreInstanceState(savedInstanceState);
		// Restore the state of the list
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			// The saved list state is applied once and dropped, so later resumes keep the current
			// scroll.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onActivityResumed(this);
	}

	private boolean retainingConfig;

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the state of the list
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// The pending lookup item is saved only while set; onCreate treats its presence as a
		// lookup to resume.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// lastHtml is saved under LastBad7Html so that a failed stream stays skipped after
		// recreation.
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The info text's scroll offset is saved only while the dialog shows;
				// TrackInfoScrollRunnable restores it.
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState
				.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Called when you activate the activity, starting it if needed */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		// The player is bound on every start and unbound in onStop, so the screen holds the
		// service only between the two.
		bindAudioService();

		// The cache bind starts once per start; CacheConnection then queues this screen's cache
		// file, whose LOADED broadcast restarts a pending track info lookup.
		if (!audioCacheBound && !audioCacheBinding) {
			// Bind to the audio cache service
			audioCacheBinding = true;
			Intent intent = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so registrations stay paired with starts and stops.
		if (audioCacheReceiver == null) {
			// Register for download messages
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter
					.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction(
					"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter
					.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction(
					"com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter
					.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12521$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			// Register for track start messages
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter
					.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter
					.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter
					.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12521$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register for ringtone set messages
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12521$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register for playlist broadcast messages
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
					.addAction("com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter
					.addAction("com.lanrera.murottal30juz.Podcast12521.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast12521$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Podcast12521_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// A cancelled AsyncTask skips onPostExecute, so the task cannot show a dialog on the
		// stopped screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// A bind that is still pending is unbound too; both flags are cleared here because an
		// explicit unbind does not call onServiceDisconnected.
		if (serviceBound || bindingRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		// Detach the list adapter's listener
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setPlaylistListener(null);
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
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
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped; setTitleText and onStart look them up again.
		titleView = null;
		seekBar = null;
		this.hideRefreshProgress();
		ActivityHooks.onActivityStopped(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}

	private Intent createShareIntent() {
		String text = "";
		// While the player is active, the text names its current track and URI, for example title
		// "T" and URI "u" give listening_to with "T", a space, then "u"; otherwise the screen's
		// current track label is used.
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getCurrentName();
			// The no_track placeholder is not announced as a title.
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
				text = this.getString(R.string.listening_to, title);
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (text.length() > 0)
					text += " ";
				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = this.buildTrackLabel(playlist.getCurrentItem());
		}
		// When both sources are empty, the theme's name fills listening_to, so the shared text is
		// never blank.
		if (text.length() == 0) {
			String title = UiHelper.getThemeName(this, themeId);
			text = this.getString(R.string.listening_to, title);
		}
		Intent result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, text);
		return result;
	}

	private void showRefreshProgress() {
		// Without the refresh item yet, the request is kept in startProgressWhenReady, which
		// onCreateOptionsMenu acts on and the saved state preserves.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// The pending request is cleared too, so a later menu build does not start the spinner
		// again.
		startProgressWhenReady = false;
	}

	final void savePlaylist() {
		// Launch save playlist operation
		Intent intent = new Intent(
				"com.lanrera.murottal30juz.Podcast12521.PlaylistManager.action.SAVE", null,
				this, Podcast12521_PlaylistManager.class);
		intent.putExtra(
				"com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME",
				"Podcast12521_playlist.json");
		// The manager saves its current playlist, so this screen's playlist is made current before
		// the SAVE request starts.
		Podcast12521_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the player service, carrying over the
	 * current track when the service was playing an equivalent playlist.
	 */
	void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.reset();
				// When the player holds a playlist that is not the screen's own instance, the new
				// one is handed over only if it is equivalent; otherwise the method returns and
				// the player keeps its playlist.
				if (!current.isSameInstance(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The current track is carried over: the player's index when its item still
					// matches, otherwise the player's current item located in the new playlist by
					// item and then by URI, for example a track that moved to index 4 is found
					// there by URI.
					int track = current.getCurrentIndex();
					if (track == -1
							|| !AudioItem.isSame(current.getItem(track),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							track = newPlaylist.indexOfItem(item);
							if (track == -1) {
								track = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							track = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				// The shuffle mode is copied only when the service already had a playlist.
				newPlaylist.setShuffleMode(audioService.getShuffleMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/** Starts the task that reads the track info file. */
	void startTrackInfoTask() {
		// The task's onPostExecute clears this field and may show the progress dialog for a
		// pending lookup.
		trackInfoTask = new TrackInfoTask(this);
		if (trackInfoTask != null) {
			trackInfoTask.execute();
		}
	}

	/** Shows the current play time. */
	void setCurrentTimeText(String text) {
		// The view is looked up on first use; a layout without time_current leaves it null and the
		// text is skipped.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/** True if the playlist resources must be expanded */
	private boolean playlistExpandable = false;

	/** True while the track info dialog is shown */
	boolean showingTrackInfo;
	private ImageView backgroundImage;

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class PlayerConnection implements ServiceConnection {
		private final Podcast12521 activity;

		PlayerConnection(Podcast12521 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			// Setting both flags together tells bindAudioService and onStop that the bind has
			// finished.
			activity.serviceBound = true;
			activity.bindingRequested = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect both flags are cleared, so the next bindAudioService binds
			// afresh.
			activity.audioService = null;
			activity.serviceBound = false;
			activity.bindingRequested = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheConnection implements ServiceConnection {
		private final Podcast12521 activity;

		CacheConnection(Podcast12521 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = ((ServiceBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			// If the adapter does not exist yet, setupList gives it the service when it creates
			// the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.setPlaylistListener(activity.audioCacheService);
			activity.audioCacheService.queueLoad("Podcast12521_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
			activity.audioCacheBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's update runnable. */
	static final class ServiceCallback implements Runnable {
		private final Podcast12521 activity;

		ServiceCallback(Podcast12521 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.updateRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class UpdateRunnable implements Runnable {
		private final Podcast12521 activity;

		UpdateRunnable(Podcast12521 activity) {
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
	static final class ShowTrackInfoRunnable implements Runnable {
		private final Podcast12521 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		ShowTrackInfoRunnable(Podcast12521 activity, AudioItem item, StreamMetadata metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.setTrackInfo(item, metadata);
			// The progress dialog is removed, not only dismissed, so the next lookup gets a new
			// one.
			activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
			// showingTrackInfo must be set before showDialog, since onPrepareDialog fills the
			// fields only when it is true.
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12521 activity;
		private final AudioItem item;

		MetadataCallback(Podcast12521 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			activity.postTrackInfo(item, metadata);
		}

		@Override
		public void onMetadataFailed() {
			// Remembering the URI makes hasNewHtml false for it, so the next request shows the
			// info without fetching again.
			activity.lastHtml = item.getUri();
			activity.postTrackInfo(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class TrackInfoCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12521 activity;
		private final AudioItem item;

		TrackInfoCallback(Podcast12521 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			// The tags are filled in place from the playlist item, for example tags without a
			// title take the item's title.
			if (tags.title == null || tags.title.length() == 0)
				tags.title = item.getTitle();
			if (tags.description == null || tags.description.length() == 0)
				tags.description = item.getDescription();
			activity.postTrackInfo(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// Clearing these first lets a new lookup start while the error info is shown.
			activity.currentTask = null;
			activity.trackInfoItem = null;
			activity.handler.post(new TrackInfoErrorRunnable(activity, item));
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class TrackInfoTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12521 activity;

		TrackInfoTask(Podcast12521 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// There is no background work; the task only defers the check below to onPostExecute
			// on the main thread.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.trackInfoTask = null;
			// The progress dialog opens only for a lookup that is pending, not already running and
			// not already shown.
			if (activity.trackInfoItem != null && activity.currentTask == null && !activity.showingTrackInfo)
				activity.showDialog(DIALOG_FETCHING_TRACK_INFO);
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class TrackInfoErrorRunnable implements Runnable {
		private final Podcast12521 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(Podcast12521 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Runs inline on the handler's thread and shows the item with empty metadata.
			new ShowTrackInfoRunnable(activity, item, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoTrackInfoRunnable implements Runnable {
		private final Podcast12521 activity;

		NoTrackInfoRunnable(Podcast12521 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_FETCHING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track info text at its saved scroll position, the top unless one was restored. */
	static final class TrackInfoScrollRunnable implements Runnable {
		private final Podcast12521 activity;
		private final ScrollView scroller;

		TrackInfoScrollRunnable(Podcast12521 activity, ScrollView scroller) {
			this.activity = activity;
			this.scroller = scroller;
		}

		@Override
		public void run() {
			scroller.scrollTo(0, activity.scrollY);
			// scrollY is reset so that a later showing starts at the top.
			activity.scrollY = 0;
		}
	}

	/**
	 * The track info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12521 activity;

		TrackInfoOkListener(Podcast12521 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The flag is cleared before removal so that onSaveInstanceState no longer marks the
			// dialog as shown.
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The track info dialog was cancelled: it is dropped, as its OK button does. */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12521 activity;

		TrackInfoCancelListener(Podcast12521 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
			activity.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class FetchTrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12521 activity;

		FetchTrackInfoCancelListener(Podcast12521 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.currentTask != null)
				activity.currentTask.cancel(true);
			// The item is cleared so that onSaveInstanceState and TrackInfoTask do not restart the
			// lookup.
			activity.currentTask = null;
			activity.trackInfoItem = null;
		}
	}
}
