/*
 * Shows one episode of a podcast playlist and controls its playback and download. In onStart the
 * screen takes the shared playlist, shows the chosen track, binds to the audio service and the
 * audio cache service, and registers three receivers that push player, download and cache events
 * back into its fields and views. onStop saves the cache file, unbinds both services, unregisters
 * the receivers and drops the views it had looked up. playlist and trackIndex pick the shown
 * track, and many methods compare the service's playlist and track with them before acting.
 * Downloads go through the bound cache or, when it is not bound, through intents to the cache
 * service.
 */
package com.lanrera.murottal30juz;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast12524_Episode extends SherlockActivity {

	/**
	 * Read only in this class; it gates the download entries in both the context menu and the
	 * options menu.
	 */
	private static boolean menuEnabled = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * audioService and audioCache stay null until the matching connection's onServiceConnected
	 * runs, and become null again after onStop or a disconnect, so uses check them first.
	 */
	AudioService audioService;
	AudioCacheService audioCache;
	boolean serviceBound;
	/**
	 * The binding flags mark a bind that was requested but has not connected yet. They keep
	 * onStart from binding twice and let onStop unbind even a pending bind.
	 */
	private boolean serviceBinding;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	ProgressBar downloadProgress;
	private ImageView backgroundImage;
	Playlist playlist;
	/**
	 * -1 means no theme id has been looked up yet; onCreate then asks UiHelper for it.
	 */
	int titleResId = -1;
	/**
	 * -1 means no track is shown; showTrack changes it only to an index the playlist has an item
	 * for.
	 */
	int trackIndex = -1;
	boolean cacheLoaded;
	private boolean shareEnabled = false;
	/**
	 * The mode used by the play button and the Play context entry; onStart reloads it from the
	 * preferences each time.
	 */
	PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * The handler is created with the activity on the main thread, so the status reset posted by
	 * the cache receiver runs on the UI thread.
	 */
	final Handler handler = new Handler();
	TextView currentTimeText;
	SeekBar seekBar;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayClickListener playClick = new PlayClickListener(this);
	private PauseClickListener pauseClick = new PauseClickListener(this);
	private TextView totalTimeText;
	private TextView statusText;
	private Podcast12524_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12524_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12524_Episode$AudioCacheServiceReceiver cacheReceiver;

	// Restores the saved position of the given file from the cache.
	final void restoreProgress(String file) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(file);
			// Only a saved position above 0 is applied, so a track with no saved position keeps
			// what the seek bar already shows.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	// Retrieves the SeekBar and saves it in the seekBar field, if not already
	// retrieved.
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Returns the playback progress of the current file in the SeekBar.
	private int getSeekPosition() {
		// Returns 0 when the seek bar view is missing. The value is the start position sent with
		// PLAY.
		int seekPos = 0;
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}
		return seekPos;
	}

	// Updates the status of the track using the audioCache, if it is loaded.
	final void updateStatusFromCache(String file) {
		if (audioCache != null) {
			setStatusText(audioCache.getStatus(file));
		}
	}

	// The currently selected audio file (not necessarily playing, just for the
	// current playlist track)
	final String getCurrentFile() {
		// Returns "" when no playlist or track is loaded. isCurrentFile rejects empty names, so
		// this result never counts as the current file.
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				result = item.getUri();
			}
		}
		return result;
	}

	// Converts the CacheStatus enumeration value to a user-friendly status
	void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty label; every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	// Returns whether we can download the audio file associated with the URI.
	private boolean canDownload(String file) {
		boolean canDo = false;
		// Download is offered only while the cache is bound and the file is not queued,
		// downloading, downloaded or playing. Any other status, NONE included, allows it.
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(file);
			if (status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING) {
				canDo = true;
			}
		}
		return canDo;
	}

	// Returns the queued or downloading status of the specified file.
	private boolean isQueuedOrDownloading(String file) {
		boolean queued = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(file);
			if (status == CacheStatus.QUEUED
					|| status == CacheStatus.DOWNLOADING) {
				queued = true;
			}
		}
		return queued;
	}

	// Returns whether the given file is the file of the current track.
	final boolean isCurrentFile(String file) {
		// A null or empty name never matches, so a broadcast without a file is ignored even when
		// no track is shown.
		return (file != null && file.length() > 0) && file.equals(getCurrentFile());
	}

	// Pauses playback
	final void pausePlayback() {
		if (audioService != null && isServicePlayingTrack()) {
			// PAUSED is written to the cache for the shown file before the PAUSE intent is sent to
			// the service.
			if (audioCache != null) {
				audioCache.setItemStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent(
					"com.lanrera.murottal30juz.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(intent);
		}

	}

	// Displays a status on the screen
	final void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	// Resets the seek bar and current time label to 0.
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Enables or disables the menu items used to download the file.
	final void updateMenuItems() {
		// forceRefresh is set only when some item's visibility actually changes, so the menu is
		// rebuilt only when needed.
		boolean forceRefresh = false;
		if (audioCache != null && playlist != null) {
			// If this is an audio file, and it needs to be downloaded, show it
			// in the menu.
			String file = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			// isAudio is true for a downloadable item not yet in the cache; it gates both the
			// download item and the cancel item.
			boolean isAudio = item != null && item.isDownloadable()
					&& (!audioCache.hasFile(file));
			if (downloadItem != null) {
				boolean oldValue = downloadItem.isVisible();
				boolean newValue = isAudio && canDownload(file);
				if (oldValue != newValue) {
					downloadItem.setVisible(newValue);
					forceRefresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldValue = cancelDownloadItem.isVisible();
				// Cancel is shown only while the cache reports DOWNLOADING for the file.
				boolean newValue = isAudio && (audioCache != null)
						&& (audioCache.getStatus(file) == CacheStatus.DOWNLOADING);
				if (oldValue != newValue) {
					cancelDownloadItem.setVisible(newValue);
					forceRefresh = true;
				}

			}
			if (deleteItem != null) {
				boolean oldValue = deleteItem.isVisible();
				// Delete needs the file to be in the cache, the reverse of the hasFile test in
				// isAudio.
				boolean newValue = item != null && item.isDownloadable() && audioCache.hasFile(getCurrentFile());
				if (oldValue != newValue) {
					deleteItem.setVisible(newValue);
					forceRefresh = true;
				}
			}
		} else {
			// Without a cache or a playlist, hide all download menu items.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				forceRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				forceRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				forceRefresh = true;
			}
		}

		// If the menu items have changed, refresh the menu.
		if (forceRefresh) {
			// Invalidating makes the framework prepare the menu again, so onPrepareOptionsMenu
			// runs and sets the items once more.
			invalidateOptionsMenu();
		}
	}

	// Assigns the audio time.
	final void setCurrentTime(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	// Setup the SeekBar to the appropriate position
	final void setupProgressBar() {
		// The seek bar is looked up again on every call, not only when the field is null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			AudioItem item = null;
			// The shown track counts as current only when the service holds the same playlist at
			// the same index.
			boolean isCurrentTrack = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.getTrackIndex() == trackIndex);
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalSeconds = audioService.getDuration();
				if (totalSeconds > 0) {
					setTotalTime(TimeFormatter.formatMillis(totalSeconds));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// While playing, SeekUpdater reruns this method after 1000 ms and each run
					// posts the next one. The result is a once-a-second update that stops once the
					// service is not playing or the track is no longer current.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				} 
				if (audioCache != null && item != null) {
					// Without a prepared player on this track, the position saved in the cache is
					// shown instead.
					int playedSeconds = audioCache.getProgress(item.getUri());
					if (playedSeconds > 0) {
						seekBar.setProgress(playedSeconds);
						setCurrentTime(TimeFormatter.formatMillis(playedSeconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener is set on each call; it acts only on moves made by the user.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			boolean isServicePlayingTrack = audioService.isPlaying() && isCurrentTrack;
			setPlayPauseVisible(isServicePlayingTrack);
		}
	}

	// Update timer on seekbar
	Runnable seekUpdater = new SeekUpdater(this);
	private ServiceConnection serviceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	private ProgressTimer progressSpinner = new ProgressTimer(
			new SpinnerCallback(this));

	// Stops the progress timer and shows the current time.
	final void showPlayingIndicator() {
		if (progressSpinner != null && currentTimeText != null) {
			// Stopping the timer also makes the time visible again, because the spinner tick may
			// have left it hidden.
			progressSpinner.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Starts the progress timer.
	final void showPausedIndicator() {
		if (progressSpinner != null) {
			// The timer runs SpinnerCallback, which toggles the current time's visibility on each
			// tick, so the time blinks while paused.
			progressSpinner.start();
		}
	}

	private boolean isServicePlayingTrack() {
		// True when the service holds this playlist at the shown index, whatever the player state;
		// callers check isPlaying or isPaused themselves.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == trackIndex;
	}

	private boolean isPlayingCurrentItem() {
		// Checks only the playlist, so it is also true while the service is on a different track
		// of it.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Starts playback using the specified playback mode
	private void startPlayback(PlayMode mode) {
		// Nothing happens when no playlist is loaded or the index is not valid for it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this playlist and is reset with auto start before the PLAY
				// intent, so TRACK_INDEX in that intent refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isLiveStream()) {
					Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					// The start position comes from the seek bar and is also saved as the file's
					// progress.
					int seekPos = getSeekPosition();
					intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPos);
					if (audioCache != null) {
						audioCache.setProgress(item.getUri(), seekPos);
					}
					setStatusText(CacheStatus.PLAYING);
					startAndBindService(intent);
				} else if (item.isLiveStream()) {
					// Nothing to do for this item.
				} else if (item.isDownloadable()) {
					if (audioCache != null) {
						// A cached file plays from disk. The status says STREAMING only when the
						// service is already streaming this same file.
						if (audioCache.hasFile(item.getUri())) {
							Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class);
							intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
									trackIndex);
							intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPos);
							audioCache.setProgress(item.getUri(), seekPos);
							if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().getUri())
									&& audioService.isStreaming()) {
								setStatusText(CacheStatus.STREAMING);
							} else {
								setStatusText(CacheStatus.PLAYING);
							}
							startAndBindService(intent);
						} else if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class);
							intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
									trackIndex);
							intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekPosition();
							intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPos);
							audioCache.setProgress(item.getUri(), seekPos);
							if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().getUri())
									&& audioService.isPlayingLocalFile()) {
								setStatusText(CacheStatus.PLAYING);
							} else {
								setStatusText(CacheStatus.STREAMING);
							}
							startAndBindService(intent);
						} else if (canDownload(item.getUri())) {
							String uri = item.getUri();
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isStorageWritable()) {
									// The seek position is saved before the download starts, so
									// the cache holds it for this file.
									audioCache.setProgress(item.getUri(), getSeekPosition());
									boolean started = audioCache.download(uri,
											false, true);
									if (!started) {
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// Starts the audio service and binds to it if it is not already bound.
	void startAndBindService(Intent intent) {
		// startService runs before the bind. When the service is already bound, the seek bar is
		// refreshed here; otherwise onServiceConnected does it.
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupProgressBar();
		}
	}

	// Updates whether the Go To Current Track menu item should be visible or not.
	final void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean oldVisible = gotoTrackItem.isVisible();
			// Visible only when the service plays from this playlist and the playlist's current
			// index is a track other than the one shown, so the user can jump back to it.
			boolean visible = audioService != null
					&& trackIndex != -1
					&& isPlayingCurrentItem()
					&& (playlist != null && playlist.getCurrentIndex() != trackIndex);

			if (oldVisible != visible) {
				gotoTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}

	// Adds a menu item to the specified ContextMenu, if it does not already exist.
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		// Skips ids already in the menu, so no entry appears twice.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, resId);
		}
	}

	// Changes the Play and Pause buttons.
	void setPlayPauseVisible(boolean showPause) {
		if (playButton == null) {
		playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// The whole buttons area acts as the visible button: pause while playing, play
			// otherwise.
			buttonsView.setOnClickListener(showPause ? pauseClick : playClick);
		}
		if (playButton != null) {
		playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// ActivityHooks receives the back press first; the screen then always finishes.
		ActivityHooks.onActivityBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		// Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem.
		switch (item.getItemId()) {
		case 13: // Cancel download
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFile());
			}
			break;
		case 14: // Stream
			startPlayback(PlayMode.STREAM);
			break;
		case 15: // Play
			startPlayback(playbackMode);
			break;
		case 16: // Pause
			if (isServicePlayingTrack()) {
				pausePlayback();
			}
			break;
		case 17: // Stop
			if (isPlayingCurrentItem()) {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			break;
		case 18: // Rewind
			if (isPlayingCurrentItem()) {
				// Rewind seeks to 0 and zeroes the saved progress of the playlist's current item.
				// The seek bar is reset only when the service is on the shown track.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCache.setProgress(audioItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isServicePlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case 11: // Download and play
			// With the cache bound, download is called directly; otherwise the request goes to the
			// cache service as a DOWNLOAD intent with FROM_URI and AUTOPLAY.
			if (audioCache != null) {
				audioCache.download(getCurrentFile(), false, true);
			} else {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY",
						true);
				startService(intent);
			}
			break;
		case 12: // Download
			if (audioCache != null) {
				audioCache.download(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 19: // Delete
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12524);
		TextView statusLabel = (TextView)findViewById(R.id.status_text);
		if (statusLabel != null) {
			try {
				// If ColorParser rejects the color, the label keeps the color from the layout.
				statusLabel.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
				// Do nothing, leave color the same as in the layout.
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
		registerForContextMenu(buttonsView);
		}
		if (this.titleResId == -1) {
			titleResId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12524");
		}

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, true, themeHelper.getIconId(this, "list"));
			// Use the podcast title if there is one, otherwise the app name.
			if (this.titleResId >= 0) {
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this,
						titleResId));
			} else {
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, this
					.getResources(), R.drawable.podcast12524_background_image);
		}
		View view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(0x7f333333);
		}
		// Restore the track shown before the activity was recreated.
		if (savedInstanceState != null) {
			// The index comes from onSaveInstanceState; Bundle.getInt gives 0 for a missing key.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12524_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		ActivityHooks.onActivityCreated(this);
		// The hardware volume keys then change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// The menu takes one of two shapes. An uncached downloadable track gets download,
				// cancel, stream, pause and stop choices; anything else gets play, pause and stop
				// choices.
				if (item != null && item.isDownloadable()
						&& !audioCache.hasFile(getCurrentFile())) {
					if (menuEnabled && canDownload(getCurrentFile())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13,
								R.string.audio_context_menu_cancel_download);
					}
					boolean canPlay = false;
					String filename = getCurrentFile();
					if (audioCache != null) {
						CacheStatus status = audioCache.getStatus(filename);
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						if (status != CacheStatus.STREAMING
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING
								&& status != CacheStatus.PAUSED) {
							canPlay = true;
						}
					}
					if (canPlay) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}
					if (isServicePlayingTrack()
							&& audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}
					if (isServicePlayingTrack()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						// Play is offered unless the service holds this track and is playing it.
						if (!isServicePlayingTrack()
								|| !audioService.isPlaying()) {
							addMenuItem(menu, 15,
									R.string.audio_context_menu_play);
						}
						if (isServicePlayingTrack()
								&& audioService.isPlaying()) {
							addMenuItem(menu, 16,
									R.string.audio_context_menu_pause);
						}
						if (isServicePlayingTrack()
								&& (audioService.isPlaying() || audioService
										.isPaused())) {
							addMenuItem(menu, 17,
									R.string.audio_context_menu_stop);
						}
					} else { // Do not display Stop and Pause if nothing is
								// playing.
						if (!isServicePlayingTrack()
								|| !audioService.isPlaying()) {
							addMenuItem(menu, 15,
									R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind is offered only when the seek bar is past 0; seekBar is null after onStop
				// clears it, until it is looked up again.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
					}
				}
				// Delete is added in either shape whenever the file is cached.
				if (audioCache.hasFile(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog id 0 is the about dialog.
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

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references let updateMenuItems and onPrepareOptionsMenu change visibility; they
		// stay null until the menu is created.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share text is the title, then artist, album and date in parentheses,
					// then a space and the URI. Missing parts drop out together with their commas:
					// for a title T with only album A, the text is "T (A) " followed by the URI.
					String params = "";
					String titleString = this.getTitle().toString();
					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(trackIndex);
						if (audioItem != null) {
							titleString = audioItem.getTitle();
							String artist = audioItem.getArtist(), album = audioItem
									.getAlbum(), date = audioItem.getDate();
							boolean hasArtist = artist != null
									&& artist.length() > 0;
							boolean hasAlbum = album != null
									&& album.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							if (hasArtist || hasAlbum || hasDate) {
								titleString += " (";
								if (hasArtist) {
									titleString += artist;
									if (hasAlbum) {
										titleString += ", " + album;
									}
									if (hasDate) {
										// A date that DateParser cannot read is left out of the
										// text.
										Date dt = DateParser.parse(date);
										if (dt != null) {
											titleString += ", "
													+ android.text.format.DateUtils
															.formatDateTime(
																			this,
																			dt.getTime(),
																			android.text.format.DateUtils.FORMAT_SHOW_DATE
																					| android.text.format.DateUtils.FORMAT_ABBREV_ALL);

										}
									}
								} else if (hasAlbum) {
									titleString += album;
									if (hasDate) {
										Date dt = DateParser.parse(date);
										if (dt != null) {
											titleString += ", "
													+ android.text.format.DateUtils
															.formatDateTime(
																			this,
																			dt.getTime(),
																			android.text.format.DateUtils.FORMAT_SHOW_DATE
																					| android.text.format.DateUtils.FORMAT_ABBREV_ALL);

										}
									}
								} else if (hasDate) {
									Date dt = DateParser
											.parse(date);
									if (dt != null) {
										titleString += android.text.format.DateUtils
												.formatDateTime(
														this,
														dt.getTime(),
														android.text.format.DateUtils.FORMAT_SHOW_DATE
																| android.text.format.DateUtils.FORMAT_ABBREV_ALL);

									}
								}

								titleString += ")";
							}
							titleString += " ";
							titleString += audioItem.getUri();
							params = titleString;
						}
					} else {
						// With no playlist, the activity title alone is shared.
						params = titleString;
					}
					Intent myShareIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					myShareIntent.setType("text/plain");
					myShareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							getString(R.string.listening_to, params));
					provider.setShareIntent(myShareIntent);
				}
			}
		} else {
			// With sharing off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}
		UiHelper.addCommonMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		if (progressSpinner != null) {
			progressSpinner.stop();
		}
		super.onDestroy();
		// After super.onDestroy, both drawables are cleared and the field dropped, so the screen
		// no longer refers to the background image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast12524_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only when the manager returns one; a null result keeps the
			// current playlist.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 means the intent named no track, so the shown track stays.
			if (newTrack != -1) {
				showTrack(newTrack);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (isPlayingCurrentItem()) {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			break;

		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		case R.id.download:
			if (audioCache != null) {
				audioCache.download(getCurrentFile(), false, false);
			} else {
				intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFile());
			}
			break;

		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentFile());
			} else {
				intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFile());
				startService(intent);
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index; -1 means no track is current, which is
				// reported with a toast.
				int newTrack = playlist.getCurrentIndex();
				if (newTrack != -1) {
					showTrack(newTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isPlayingCurrentItem()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCache.setProgress(audioItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isServicePlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		default:
			// Ids not handled here go to UiHelper's common items first, then to the superclass.
			handled = UiHelper.handleCommonMenuItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
			break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	// Prepare the dialog box
	{
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Go To Current Track is visible when the service holds this playlist and the
				// playlist's current index is set and differs from the shown track.
				gotoTrackItem.setVisible(isCurrent && currentTrack != -1
						&& currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (menuEnabled && audioCache != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isAudio = item != null && item.isDownloadable()
					&& (!audioCache.hasFile(file));
			if (downloadItem != null) {
				downloadItem.setVisible(isAudio && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				// Here cancel is shown for both QUEUED and DOWNLOADING.
				cancelDownloadItem.setVisible(isAudio
						&& isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				boolean hasFile = item != null && item.isDownloadable()
						&& audioCache.hasFile(getCurrentFile());
				deleteItem.setVisible(hasFile);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object data = super.onRetainNonConfigurationInstance();
		return data;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the key "Track", which onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);
		if (playlist == null) {
			playlist = Podcast12524_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12524_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// An index already set wins over the intent's TRACK_INDEX, so returning to the screen
			// keeps the track that was last shown.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// The START intent carries player type 2, the same as the PLAY intents, and the bind
			// creates the service if needed.
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding) {
			this.cacheServiceBinding = true;
			Intent intent = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when null, and onStop sets them back to null, so each start
		// registers one receiver of each kind.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12524_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12524_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				this.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast12524_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				this.registerReceiver(cacheReceiver, filter);
			}
		}
		// setupProgressBar does nothing until the audio service is bound; the connection calls it
		// again once connected.
		setupProgressBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioCache != null) {
			// The cache is saved to this screen's cache file before unbinding, through the bound
			// service or, when it is not bound, through a SAVE_CACHE intent.
			audioCache.startSave("Podcast12524_cache.dat");
		} else {
			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE",
					null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME",
					"Podcast12524_cache.dat");
			startService(intent);
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
			// Clearing the field makes later receiver and listener calls see no service.
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			this.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			this.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The views are dropped so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
		ActivityHooks.onActivityStopped(this);
	}
	
	void showTrack(int idx) {
		// Only an index with a playlist item changes the screen. trackIndex is set first because
		// getCurrentFile and the status and menu updates below read it.
		if (playlist != null) {
			AudioItem item = playlist.getItem(idx);
			if (item != null) {
				trackIndex = idx;
				String fileTitle = item.getTitle();
				String description = item.getDescription();
				String dateText = "";
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date date = com.lanrera.murottal30juz.DateParser
							.parse(item.getDate());
					Date currentDate = new Date();
					if (date != null) {

						// The date is shown relative to now, with minutes as the smallest unit, so
						// a date three hours ago gives an abbreviated hours-ago text. A date
						// DateParser cannot read is shown as its raw text.
						dateText = android.text.format.DateUtils
								.getRelativeTimeSpanString(date.getTime(),
										currentDate.getTime(),
										android.text.format.DateUtils.MINUTE_IN_MILLIS,
										android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
												| android.text.format.DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					} else {
						dateText = item.getDate();
					}
				}
				TextView title = (TextView) findViewById(R.id.title_text);
				if (title != null) {
					title.setText(fileTitle);
				}
				TextView track = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Track numbers are shown from 1: index 0 in a playlist of 12 fills x_of_y
					// with 1 and 12.
					String trackNum = getString(R.string.x_of_y,
							trackIndex + 1, playlist.size());
					if (track != null) {
						track.setText(trackNum);
						track.setVisibility(View.VISIBLE);
					}
				} else {
					if (track != null) {
						track.setVisibility(View.GONE);
					}
				}
				TextView date = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (date != null) {
						date.setText(dateText);
						date.setVisibility(View.VISIBLE);
					}
				} else {

					if (date != null) {
						date.setVisibility(View.GONE);
					}
				}
				TextView descLabel = (TextView) findViewById(R.id.description_text);
				if (descLabel != null) {
					if (description == null) {
						descLabel.setText(getString(R.string.no_description));
					} else {
						descLabel.setText(description);
					}
				}
				String artistString = "";
				TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artistString.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistString);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Update the status from the audio cache.
				updateStatusFromCache(item.getUri());
				if (item.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(
							item.getDuration()));
					if (getSeekBar() != null) {
						// Item durations are in seconds and the bar in milliseconds, so a
						// 240-second item sets a max of 240000.
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				// The saved position is restored after the max is set, because SeekBar clamps
				// progress to its max.
				restoreProgress(item.getUri());

				updateGotoTrackItem();

				// Update the visibility of menu items
				updateMenuItems();
				// With a bound service, the buttons and status follow its present state, the same
				// way the audio service receiver handles a state change.
				if (audioService != null) {
					setPlayPauseVisible(audioService.isPlaying());
					PlayerState state = audioService.getPlayerState();
					if (state == PlayerState.Playing) {
						setupProgressBar();
						showPlayingIndicator();
						setStatusText(resolveStatus(getCurrentFile(),
								CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						showPausedIndicator();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						showPlayingIndicator();
						setStatusText(resolveStatus(getCurrentFile(),
								CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						showPlayingIndicator();

						if (playlist != null) {
							// Show the buffering message while an uncached
							// file is being prepared.
							AudioItem currentTrack = playlist.getItem(trackIndex);
							if (currentTrack != null && currentTrack.isDownloadable()) {
								if (audioCache == null
										|| (audioCache != null && !audioCache
												.hasFile(currentTrack.getUri()))) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
				}
				String analyticsString = "Podcast (" + UiHelper.getThemeName(this, titleResId) + ")";
			}
		}
	}

	// Returns the CacheStatus value of the current track using the given
	// default if the audioCache is null or there is no status for the track in
	// the audioCache.
	final CacheStatus resolveStatus(String file, CacheStatus defaultStatus) {
		// NONE from the cache, or having no cache at all, gives the default. For example, with
		// PLAYING as the default, a downloaded file gives DOWNLOADED, while a file the cache
		// reports as NONE gives PLAYING.
		CacheStatus newStatus = CacheStatus.NONE;
		if (audioCache != null) {
			newStatus = audioCache.getStatus(file);
		}
		if (newStatus == CacheStatus.NONE) {
			newStatus = defaultStatus;
		}
		return newStatus;
	}

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * seek bar and buttons in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12524_Episode episode;

		AudioServiceConnection(Podcast12524_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to AudioServiceBinder. Once the service is stored,
			// setupProgressBar has a service to read.
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.serviceBound = true;
			episode.serviceBinding = false;
			episode.setupProgressBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.serviceBound = false;
			episode.serviceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for this screen's cache
	 * file, and shows the track's cache status.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast12524_Episode episode;

		AudioCacheServiceConnection(Podcast12524_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((ServiceBinder) binder).getService();
			episode.cacheServiceBound = true;
			episode.cacheServiceBinding = false;
			// This queues a load of the screen's cache file; the LOADED broadcast for that name
			// later refreshes the menu items through the cache receiver.
			episode.audioCache.queueLoad("Podcast12524_cache.dat");
			if (episode.playlist != null && episode.trackIndex != -1) {
				episode.updateStatusFromCache(episode.getCurrentFile());
			}
			episode.updateMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.cacheServiceBound = false;
			episode.cacheServiceBinding = false;
		}
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12524_Episode episode;

		PlayClickListener(Podcast12524_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playbackMode);
		}
	}

	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12524_Episode episode;

		PauseClickListener(Podcast12524_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	/**
	 * A move of the seek bar by the user: the service seeks there when it is on this track, and
	 * the position is kept as the track's saved position, where a later play starts.
	 */
	static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12524_Episode episode;

		SeekBarListener(Podcast12524_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only moves made by the user act here; setProgress calls from this screen arrive with
			// fromUser false, so they neither seek nor save.
			if (fromUser) {
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.isServicePlayingTrack()) {
					// The service seeks only when it holds this playlist at the shown track;
					// otherwise the position is only saved for the next play.
					episode.audioService.seekTo(progress);
				}
				if (episode.audioCache != null) {
					episode.audioCache.setProgress(episode.getCurrentFile(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class SeekUpdater implements Runnable {
		private final Podcast12524_Episode episode;

		SeekUpdater(Podcast12524_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Each run calls setupProgressBar, which posts this task again after 1000 ms while the
			// track still plays.
			episode.setupProgressBar();
		}
	}

	/** The progress timer's tick: blinks the current time while the track is paused. */
	static final class SpinnerCallback implements Runnable {
		private final Podcast12524_Episode episode;

		SpinnerCallback(Podcast12524_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// currentTimeText stays null until setCurrentTime first looks it up, and then the tick
			// does nothing.
			if (episode.currentTimeText != null) {
				episode.currentTimeText.setVisibility(
						episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Replaces the "deleted" label with the track's cache status. */
	static final class StatusResetTask implements Runnable {
		private final Podcast12524_Episode episode;

		StatusResetTask(Podcast12524_Episode$AudioCacheServiceReceiver receiver) {
			// The screen is taken from the cache receiver that posts this task.
			this.episode = receiver.episode;
		}

		@Override
		public void run() {
			// Runs 4500 ms after the delete event and updates the track shown at that moment.
			episode.updateStatusFromCache(episode.getCurrentFile());
		}
	}
}
