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

/**
 * Screen for one episode of the current Podcast12536 playlist. It binds AudioService and
 * AudioCacheService and registers three broadcast receivers in onStart. It undoes all of this in
 * onStop, so service and cache references are null whenever the activity is stopped.
 */
public class Podcast12536_Episode extends SherlockActivity {

	private static ThemeHelper themeHelper = new ThemeHelper();

	Playlist playlist;
	/**
	 * -1 means the section has not been looked up yet; onCreate resolves it once.
	 */
	int sectionIndex = -1;
	private ImageView backgroundImage;

	/**
	 * -1 means no track is shown. The index is saved under "Track" and restored in onCreate.
	 */
	int currentTrack = -1;
	SeekBar seekBar;

	/**
	 * Looks the view up lazily because onStop clears seekBar. Callers then read the field
	 * directly.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	/**
	 * Static, so the value is shared by every instance of this screen.
	 */
	private static boolean downloadEnabled = true;
	private boolean shareEnabled = false;

	PlayMode playbackMode = PlayMode.STREAM;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * The cache's status wins unless it is NONE. Without a bound cache the given state is returned
	 * unchanged.
	 */
	final CacheStatus resolveState(String uri, CacheStatus state) {

		// Look up the cache status of the uri
		CacheStatus cacheState;
		if (audioCache != null)
			cacheState = audioCache.getStatus(uri);
		else
			cacheState = CacheStatus.NONE;

		// Fall back to the given state if the cache knows nothing about the uri
		return cacheState == CacheStatus.NONE ? state : cacheState;
	}

	/**
	 * Shows the item at the given index. It does nothing if there is no playlist or the index has
	 * no item. currentTrack is set before any view is filled, so getCurrentUri() below already
	 * refers to the new track.
	 */
	void showTrack(int track) {

		// Bail if no playlist
		if (playlist == null)
			return;

		// Bail if invalid track
		AudioItem item = playlist.getItem(track);
		if (item == null)
			return;

		// Save track
		currentTrack = track;

		// Get data for current episode
		String title = item.getTitle();
		String date = "";
		String relativeDate = "";
		String description = item.getDescription();

		// If we have a date, calculate a date string
		if (item.getDate() != null && item.getDate().length() > 0) {
			date = item.getDate();
			Date feedDate = DateParser.parse(date);
			Date currentDate = new Date();
			// If the date string cannot be parsed, the raw string is shown instead of a relative
			// span.
			if (feedDate != null)
				relativeDate = DateUtils.getRelativeTimeSpanString(
					feedDate.getTime(), currentDate.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				relativeDate = date;
		}

		// Set the values of each of our text views
		TextView text;
		text = (TextView) findViewById(R.id.title_text); if (text != null) text.setText(title);

		// Set the track display
		text = (TextView) findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {

			// Calculate the track count text
			String trackCount = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (text != null) {
				text.setText(trackCount);
				text.setVisibility(View.VISIBLE);
			}
		}
		else if (text != null) {
			text.setVisibility(View.GONE);
		}

		// Set the date display
		text = (TextView) findViewById(R.id.date_text); if (relativeDate != null && relativeDate.length() > 0) {
			if (text != null) {
				text.setText(relativeDate);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (text != null) text.setVisibility(View.GONE);
		}

		// Set the episode description
		text = (TextView) findViewById(R.id.description_text);
		if (text != null) {
			if (description != null)
				text.setText(description);
			else
				text.setText(getString(R.string.no_description));
		}

		// Set the artist display
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}

		// The cache status is set first. The saved position is then applied only if one exists.
		updateCacheState(item.getUri());

		// Restore cached progress
		restoreSavedProgress(item.getUri());

		// Set the duration
		if (item.getDuration() > 0) {
			// Item duration is in seconds and the seek bar works in milliseconds: 245 s gives a
			// max of 245000.
			setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
			if (getSeekBar() != null)
				seekBar.setMax(item.getDuration() * 1000);
		}

		// Update the goto menu item
		updateGotoMenuItem();

		// Update download menu
		updateDownloadMenus();

		// Update the buttons
		if (audioService != null) {
			// Without a bound service the buttons and status keep their previous state.
			updateButtons(audioService.isPlaying());

			// Mirrors the STATE_CHANGED handling in the audio service receiver, so both paths show
			// the same state.
			PlayerState state = audioService.getPlayerState();
			if (state == PlayerState.Playing) {
				syncPlaybackUi();
				startTicker();
				CacheStatus currentState = resolveState(getCurrentUri(), CacheStatus.PLAYING);
				setStatus(currentState);
			}
			else if (state == PlayerState.Paused) {
				stopTicker();
				setStatus(CacheStatus.PAUSED);
			}
			else if (state == PlayerState.Stopped) {
				// A stopped player resets the position display to 0:00 but still starts the
				// ticker.
				resetProgressUi();
				startTicker();
				setStatus(resolveState(getCurrentUri(), CacheStatus.STOPPED));
			}
			else if (state == PlayerState.Preparing) {
				startTicker();

				// If the item is cacheable and we don't have a cache file, it's "buffering" instead of playing
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					// A cacheable item with no cached file is still loading over the network, so
					// it reads "buffering".
					if (currentItem != null &&
						currentItem.isDownloadable() && (audioCache == null || !audioCache.hasFile(currentItem.getUri())))
						setStatusText(getString(R.string.buffering));
				}
			}
		}

		// Build the activity label
		String activityLabel = "Podcast" + " (" + UiHelper.getThemeName(this, sectionIndex) + ")";
	}

	/**
	 * Looks up the status view lazily because onStop clears the field.
	 */
	void setStatus(CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY show an empty status line rather than a label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	final void updateCacheState(String uri) {
		if (audioCache != null)
			setStatus(audioCache.getStatus(uri));
	}

	final void restoreSavedProgress(String uri) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(uri);
			// A saved progress of 0 leaves the seek bar where it is.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Starting the service before binding keeps it running after this activity unbinds in onStop.
	 */
	void startAndBindService(Intent intent) {

		// Start service
		startService(intent);

		// Bind to the service so we can interact with it
		if (!serviceBound) {
			// Set before bindService so onStart does not bind a second time while the first bind
			// is pending.
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Update the player state info
		else {
			// Already bound, so no new connection callback will arrive. The UI is synced here
			// instead.
			syncPlaybackUi();
		}
	}

	/**
	 * Skips ids already in the menu, so no item appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleString) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleString);
	}

	/**
	 * Used by the cache receiver to reset the status text after a delay.
	 */
	final Handler handler = new Handler();

	final void setStatusText(String status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(status);
	}

	private int getSeekPosition() {
		int seekPosition = getSeekBar() != null ? seekBar.getProgress() : 0;
		return seekPosition;
	}

	/**
	 * Play and pause are never visible together. A tap on the whole button row does whichever one
	 * is currently shown.
	 */
	void updateButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);

		// If we have the buttons layout, set the default click handler
		if (buttonsLayout != null) {

			// If playing, button click should be "pause"
			if (isPlaying)
				buttonsLayout.setOnClickListener(pauseClickListener);

			// Otherwise button click should be "play"
			else
				buttonsLayout.setOnClickListener(playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	boolean cacheBound;
	boolean cacheFlag;
	private boolean cacheBinding;
	AudioService audioService;

	/**
	 * Returns false when no cache is bound. Items already queued, downloading, downloaded or
	 * playing cannot be downloaded again.
	 */
	private boolean canDownload(String uri) {
		if (audioCache != null) {
			CacheStatus state = audioCache.getStatus(uri);
			boolean canDownload = state != CacheStatus.QUEUED &&
				state != CacheStatus.DOWNLOADING &&
				state != CacheStatus.DOWNLOADED &&
				state != CacheStatus.PLAYING;
			return canDownload;
		}
		return false;
	}

	/**
	 * Compares playlists only, not the track index. isCurrentTrackActive also requires the service
	 * to be on the shown track.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns true while a download is waiting or running. Returns false without a cache.
	 */
	private boolean isQueued(String uri) {
		if (audioCache != null) {
			CacheStatus state = audioCache.getStatus(uri);
			boolean isQueued = state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING;
			return isQueued;
		}
		return false;
	}

	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.getTrackIndex() == currentTrack;
	}

	boolean serviceBound;

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids 11 to 19 must match the ids added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 11: // Download and play
			// With no bound cache, the request goes to AudioCacheService as an intent instead.
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, true);
			else {
				Intent newIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				newIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				newIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
				startService(newIntent);
			}
			return true;

		case 12: // Download
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, false);
			else {
				Intent newIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				newIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				newIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(newIntent);
			}
			return true;

		case 13: // Cancel download
			// There is no intent fallback here; without a bound cache nothing happens.
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			return true;

		case 14: // Stream
			startPlayback(PlayMode.STREAM);
			return true;

		case 15: // Play
			startPlayback(playbackMode);
			return true;

		case 16: // Pause
			// Only pauses when the service is on this playlist and on the shown track.
			if (isCurrentTrackActive()) pausePlayback();
			return true;

		case 17: // Stop
			if (isCurrentTrackPlaying()) {
				Intent newIntent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
					getApplicationContext(), AudioService.class);
				startService(newIntent);
			}
			return true;

		case 18: // Rewind
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					// Clears the saved progress of the playlist's current item, which may differ
					// from the shown track.
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCache.setProgress(currentItem.getUri(), 0);
				}
				// The on-screen position is reset only when the shown track is the one the service
				// has.
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case 19: // Delete
			if (audioCache != null)
				audioCache.deleteItem(getCurrentUri());
			else {
				Intent newIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				newIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(newIntent);
			}
			return true;

		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Gets a value indicating whether the given uri matches the current track uri.
	 * 
	 * @param uri The uri to check against the current track uri.
	 * @return True if the current uri and the current track uri match; false,
	 *         otherwise.
	 */
	final boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection(this);

	/**
	 * Shows or hides the "go to current track" menu item.
	 */
	final void updateGotoMenuItem() {
		// The item is shown only while the service plays this playlist and its current index
		// differs from the shown track.
		if (goToTrackItem != null) {

			// Show the "go to track" option if not on the current track
			boolean wereItemsVisible = goToTrackItem.isVisible();
			boolean itemsVisible =
				this.audioService != null && currentTrack != -1 && isCurrentTrackPlaying() &&
					(playlist == null || playlist.getCurrentIndex() != currentTrack);
			// The menu is invalidated only when visibility actually changes.
			if (wereItemsVisible != itemsVisible) {
				goToTrackItem.setVisible(itemsVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Collects every visibility change and then invalidates the options menu at most once.
	 */
	final void updateDownloadMenus() {
		boolean changed = false;

		// Update the download menu items
		if (audioCache != null && playlist != null) {

			// Get the current uri and track item
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);

			// Download options only apply if the current track is cacheable and doesn't have a cache file
			boolean canDownload =
				item != null && item.isDownloadable() && !audioCache.hasFile(uri);

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				// Requires both a cacheable item without a file and a cache status that allows a
				// new download.
				boolean shouldBeVisible = canDownload && canDownload(uri);
				if (wasVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = canDownload &&
					audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (wasVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCache.hasFile(getCurrentUri());
				if (wasVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed)
			invalidateOptionsMenu();
	}

	final void setCurrentTimeText(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	private EpisodePlayClickListener playClickListener = new EpisodePlayClickListener(this);

	private EpisodePauseClickListener pauseClickListener = new EpisodePauseClickListener(this);

	/**
	 * @return the uri
	 */
	final String getCurrentUri() {
		// Returns "" when there is no playlist or no item at the current index.
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Plays the audio
	 * 
	 * @param playMode The playback mode to be used.
	 */
	private void startPlayback(PlayMode playMode) {

		// Make sure the current item is playable
		if (playlist != null && playlist.isValidIndex(currentTrack)) {

			// Hand the current playlist to the audio service
			if (audioService != null) {
				// The service receives this playlist before any PLAY intent, so TRACK_INDEX is
				// read against it.
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
			}

			// Get the track
			AudioItem item = playlist.getItem(currentTrack);
			// An item that is neither local nor live and either needs a cache file or is not
			// cacheable falls through with no action.
			if (item != null) {

				// These items are played by the service directly
				if (item.isLocalFile() || item.isLiveStream()) {

					// Play the item
					Intent newIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					newIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
					// Player type 2 is the value the audio service receiver requires before it
					// follows a state change.
					newIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

					// Get seek position
					int seekPosition = getSeekPosition();
					// The seek bar position in milliseconds becomes the start point. It is also
					// stored as the cache progress.
					newIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);

					// Initialize the audio cache progress
					if (audioCache != null)
						audioCache.setProgress(item.getUri(), seekPosition);

					setStatus(CacheStatus.PLAYING);

					// Start and bind to service
					startAndBindService(newIntent);
				}

				// A cacheable item is either streamed or downloaded first
				else if (!item.isUnavailable() && item.isDownloadable()) {

					// Cache service can't be null for us to queue up an item
					if (audioCache != null) {

						// If we have a cache file, just play it
						if (audioCache.hasFile(item.getUri())) {

							// Use the audio service to play the file directly
							Intent newIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							newIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
							newIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

							// Start from the seek bar position
							int seekPosition = getSeekPosition();
							newIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);

							// Initialize the audio cache progress
							audioCache.setProgress(item.getUri(), seekPosition);

							// Update the status
							if (audioService != null &&
									isCurrentTrack(audioService.getCurrentItem().getUri()) &&
									audioService.isStreaming()) {
								// A cached file still reads STREAMING if the service is already
								// streaming this same track.
								setStatus(CacheStatus.STREAMING);
							}
							else {
								setStatus(CacheStatus.PLAYING);
							}

							// Start and bind to service
							startAndBindService(newIntent);
						}

						else {
							// Stream tracks that aren't cached
							if (playMode == PlayMode.STREAM) {

								// Play the item
								Intent newIntent =
									new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								newIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
								newIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

								// Start from the seek bar position
								int seekPosition = getSeekPosition();
								newIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);

								// Initialize the audio cache progress
								audioCache.setProgress(item.getUri(), seekPosition);

								// Update the status
								if (audioService != null &&
										isCurrentTrack(audioService.getCurrentItem().getUri()) &&
										audioService.isPlayingLocalFile()) {
									// If the service is already playing a cached file of this
									// track, the status reads PLAYING, not STREAMING.
									setStatus(CacheStatus.PLAYING);
								}
								else {
									setStatus(CacheStatus.STREAMING);
								}

								// Start and bind to service
								startAndBindService(newIntent);
							}
							// Otherwise, download the uncached item
							else if (canDownload(item.getUri())) {
								// Downloading needs a non-empty uri and external storage. The seek
								// position is saved first so autoplay after the download starts
								// from it.
								String itemUri = item.getUri();
								if (itemUri != null && itemUri.length() > 0) {
									// Make sure we have external storage
									if (StorageUtils.isStorageWritable()) {

										// Initialize the audio cache progress
										audioCache.setProgress(item.getUri(), getSeekPosition());
										// Start download using the audio cache service
										if (!audioCache.download(itemUri, false, true)) {
											Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}

					// Show error
					else {
						// Cacheable items cannot be streamed or downloaded without a bound cache.
						Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * The PAUSED status is written to the cache before the service is asked to pause.
	 */
	final void pausePlayback() {
		// Pause
		if (audioService != null && playlist != null && isCurrentTrackActive()) {

			// Remember the paused state in the cache
			if (audioCache != null)
				audioCache.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);

			Intent newIntent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(newIntent);
		}
	}

	private Podcast12536_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	AudioCacheService audioCache;
	private Podcast12536_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	Runnable progressUpdater = new EpisodeProgressUpdater(this);

	/**
	 * Resets the on-screen position to zero and 0:00 without touching the service or the cache.
	 */
	final void resetProgressUi() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again, since onStop clears the field. Does nothing without a
	 * bound service.
	 */
	final void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrent = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.getTrackIndex() == currentTrack;
			// Service values are in milliseconds and are used only when the service is prepared on
			// the shown track.
			if (audioService.isPrepared() && isCurrent) {
				seekBar.setMax(audioService.getDuration());

				// Also update the time display.
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				else
					setTotalTimeText("0:00");

				// The first position update is posted one second after the UI is synced.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				// When the service is not on this track, the position comes from the cache's saved
				// progress.
				AudioItem currentItem = playlist != null ? playlist.getItem(currentTrack) : null;
				if (audioCache != null && currentItem != null) {
					int progress = audioCache.getProgress(currentItem.getUri());
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// A new listener is attached on every sync.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));

			// Buttons show the playing state only when the service is playing the shown track.
			updateButtons(audioService.isPlaying() && isCurrent);
		}
	}

	private ProgressTimer ticker = new ProgressTimer(new EpisodeTimerListener(this));

	final void stopTicker() {
		if (ticker != null) ticker.stop();
	}

	/**
	 * Does nothing until setCurrentTimeText has looked up the time view once.
	 */
	final void startTicker() {
		if (ticker == null || currentTimeText == null)
			return;
		ticker.start();

		currentTimeText.setVisibility(View.VISIBLE);
	}

	private ServiceConnection serviceConnection = new EpisodeAudioServiceConnection(this);

	private Podcast12536_Episode$AudioServiceReceiver audioServiceReceiver;

	private boolean serviceBinding;

	@Override
	public void onBackPressed() {
		// Notify activity back press
		ActivityHooks.onActivityBackPressed(this);
		// The screen always closes on back, after the hook runs.
		finish();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load content view
		setContentView(R.layout.podcast_episode_podcast12536);

		// Set color on status text
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// An unparsable color leaves the text at its layout color.
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException e) {
			}
		}

		// Configure play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the button row opens the playback context menu.
			registerForContextMenu(playButton);
		}

		// Configure pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Register context menu
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
			registerForContextMenu(buttonsLayout);

		if (sectionIndex == -1)
			sectionIndex = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12536");

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, true, themeHelper.getIconId(this, "list"));

			// Set the action bar title
			if (sectionIndex >= 0)
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, sectionIndex));
			else
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12536_background_image);

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7F333333);

		// Restore current track
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when "Track" is absent. onStart shows whichever index ends
			// up here.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1)
				showTrack(currentTrack);
		}

		// Otherwise use the intent only if the playlist isn't null
		if (playlist != null && currentTrack == -1) {
			// Use the parameters set in the intent.
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12536_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// Notify activity create
		ActivityHooks.onActivityCreated(this);

		// Make sure to control audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// If the cache or playlist is missing below, only the header is set; rewind and delete are
		// skipped as well.
		if (menu == null)
			return;

		// Create our context menu
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Can't do much here without our cache service
		if (audioCache == null || playlist == null)
			return;

		// Show download menu item only if current track is cacheable and
		// doesn't have a cache file
		AudioItem item = playlist.getItem(currentTrack);
		// Download and stream options apply only to cacheable items that have no cached file yet.
		if (item != null && item.isDownloadable() &&
			!audioCache.hasFile(getCurrentUri())) {
			if (Podcast12536_Episode.downloadEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueued(getCurrentUri()))
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

			String uri = getCurrentUri();
			CacheStatus status;
			boolean isReadyForPlayback = false;
			if (audioCache != null) {

				// Stream is offered only when the cache reports none of the busy or finished
				// states below.
				status = audioCache.getStatus(uri);

				// Streaming, downloading, downloaded, playing or paused items are not offered for streaming
				if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING ||
					status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING ||
						status == CacheStatus.PAUSED) {
					isReadyForPlayback = false;
				}
				else {
					isReadyForPlayback = true;
				}
			}
			if (isReadyForPlayback)
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);

			// Determine whether we show the pause and stop menu items
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			// Stop is offered while the shown track is either playing or paused.
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}

		// Otherwise show the regular play command
		else if (audioService != null) {
			if (!isCurrentTrackActive() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
			// audioService is null here, so isCurrentTrackActive() is false and Play is always
			// added.
			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		}

		// Make sure rewind is visible if not at beginning
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

		// The saved file can be deleted
		if (audioCache.hasFile(getCurrentUri()))
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		// Dialog id 0 is built by DialogFactory. Other ids go to the superclass.
		case 0:
			return DialogFactory.createAboutDialog(this);
		}
		return super.onCreateDialog(dialogId);
	}

	/**
	 * Creates the options menu.
	 * 
	 * @param menu The menu to be created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Setup the goto current track menu item
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// Initialize the share menu item
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					String shareSubject = "";
					String shareSubjectDefault = getTitle().toString();

					// Build the subject of the share
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							// Build the subject title
							String title = item.getTitle();
							String artist = item.getArtist();
							boolean hasArtist = artist != null && artist.length() > 0;
							String album = item.getAlbum();
							boolean hasAlbum = album != null && album.length() > 0;
							String date = item.getDate();
							boolean hasDate = date != null && date.length() > 0;
							// The share subject is the title, then any artist, album or date in
							// parentheses, then the item uri.
							if (hasArtist || hasAlbum || hasDate) {
								title += " (";
								if (hasArtist) {
									title += artist;
									if (hasAlbum) title += ", " + album;
									if (hasDate) {
										Date feedDate = DateParser.parse(date);
										if (feedDate != null)
											title += ", " +
												DateUtils.formatDateTime(this,
													feedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasAlbum) {
									title += album;
									if (hasDate) {
										Date feedDate = DateParser.parse(date);
										if (feedDate != null)
											title += ", " +
												DateUtils.formatDateTime(this,
													feedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								if (hasDate) {
									Date feedDate = DateParser.parse(date);
									if (feedDate != null)
										title += DateUtils.formatDateTime(this,
											feedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								title += ")";
							}
							shareSubject = title + " ";
							shareSubject += item.getUri();
						}
					}
					else {
						shareSubject = shareSubjectDefault;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			// When sharing is off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}

		// Let the shared helper set up the rest of the menu
		UiHelper.addCommonMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		// Notify activity destroy
		ActivityHooks.onActivityDestroyed(this);

		stopTicker();

		super.onDestroy();

		// Clean up static image bitmap
		if (backgroundImage != null) {
			// Dropping both drawables releases the loaded background bitmap held by the view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// Grab our playlist in case it has changed
			Playlist currentPlaylist = Podcast12536_PlaylistManager.getCurrentPlaylist();
			// The previous playlist is kept if the manager has none.
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			// Use the parameters set in the intent.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			// An intent without TRACK_INDEX leaves the shown track unchanged.
			if (trackIndex != -1) showTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to true so handled items are not passed on to the menu system.
		boolean result = true; // True if we don't want the menu system to handle the event.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null) {
				int i = playlist.getCurrentIndex();
				// -1 means the playlist has no current track.
				if (i != -1) showTrack(i);
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.download: // Download
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, false);
			else {
				Intent newIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				newIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				newIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(newIntent);
			}
			break;

		case R.id.cancel_download: // Cancel download
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			break;

		case R.id.delete: // Delete
			if (audioCache != null)
				audioCache.deleteItem(getCurrentUri());
			else {
				Intent newIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				newIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(newIntent);
			}
			break;

		case R.id.stop: // Stop
			if (isCurrentTrackPlaying()) {
				Intent newIntent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
					getApplicationContext(), AudioService.class);
				startService(newIntent);
			}
			break;

		case R.id.rewind: // Rewind
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCache.setProgress(currentItem.getUri(), 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case R.id.preferences: // Preferences
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		default:
			if (UiHelper.handleCommonMenuItem(this, item))
				result = true;
			else {
				result = super.onOptionsItemSelected(item);
			}

			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Notify activity pause
		ActivityHooks.onActivityPaused(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Show/hide goto track option if not current track
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				// Shown only when the service plays this playlist and its current index is a
				// different track.
				goToTrackItem.setVisible(isPlaying && current != -1 && current != currentTrack);
			}
			else {
				goToTrackItem.setVisible(false);
			}
		}

		// Configure the download menus
		if (downloadEnabled && audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean canDownload = item != null && item.isDownloadable() && !audioCache.hasFile(uri);

			if (downloadItem != null)
				downloadItem.setVisible(canDownload && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isQueued(uri));
			if (deleteItem != null)
				deleteItem.setVisible(audioCache.hasFile(getCurrentUri()));
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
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
		// Notify activity resume
		ActivityHooks.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate reads this "Track" value back.
		super.onSaveInstanceState(outState);

		// Save the current track
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Notify activity start
		ActivityHooks.onActivityStarted(this);

		// Bind to the current playlist
		if (playlist == null) {
			// The playlist is fetched here rather than in onCreate, so each start can pick up a
			// new current playlist.
			playlist = Podcast12536_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12536_PlaylistManager.getCurrentPlaylist();
		}

		// Show the track if we have a playlist
		if (playlist != null) {
			// A restored or previously shown track takes precedence over the intent's TRACK_INDEX.
			if (currentTrack != -1) {
				showTrack(currentTrack);
			}
			// Only use the intent if we don't have a track
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1) showTrack(trackIndex);
				}
			}
		}

		// Grab our default playback mode
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the service if it isn't already bound
		if (!serviceBound && !serviceBinding) {
			// The binding flags are cleared in onStop, so each start binds at most once.
			serviceBinding = true;
			Intent newIntent = new Intent("com.lanrera.murottal30juz.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			// Player type 2 matches the type this screen sends with PLAY and checks for in
			// STATE_CHANGED.
			newIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(newIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind cache service if it isn't already bound
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent newIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			bindService(newIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver for broadcasts from the service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12536_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Register receiver for broadcasts from the file downloading service
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12536_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}

		// Register receiver for broadcasts from the audio cache
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12536_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}

		// Runs last, so the views reflect the service once everything is registered.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save cache
		if (audioCache != null) {
			// This file name is the one the cache receiver checks for on LOADED.
			audioCache.startSave("Podcast12536_cache.dat");
		}
		else {
			Intent newIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null,
				getApplicationContext(), AudioCacheService.class);
			newIntent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12536_cache.dat");
			startService(newIntent);
		}

		// Unbind from the service
		if (serviceBound || serviceBinding) {
			// Clearing the references stops later calls from using an unbound service.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}

		// Unregister broadcast receiver for the audio service
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister broadcast receiver for the file downloading service
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Unregister broadcast receiver for the audio cache
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next start looks up fresh views.
		statusText = null;
		seekBar = null;

		// Notify activity stop
		ActivityHooks.onActivityStopped(this);
	}

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * controls in line with the player.
	 */
	static final class EpisodeAudioServiceConnection implements ServiceConnection {
		private final Podcast12536_Episode episode;

		EpisodeAudioServiceConnection(Podcast12536_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.serviceBound = true;
			episode.serviceBinding = false;
			episode.syncPlaybackUi();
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
	 * file and shows the track's cache status.
	 */
	static final class EpisodeCacheServiceConnection implements ServiceConnection {
		private final Podcast12536_Episode episode;

		EpisodeCacheServiceConnection(Podcast12536_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((ServiceBinder) binder).getService();
			episode.cacheBound = true;
			episode.cacheBinding = false;
			episode.audioCache.queueLoad("Podcast12536_cache.dat");
			if (episode.playlist != null && episode.currentTrack != -1)
				episode.updateCacheState(episode.getCurrentUri());
			episode.updateDownloadMenus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.cacheBound = false;
			episode.cacheBinding = false;
		}
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class EpisodePlayClickListener implements View.OnClickListener {
		private final Podcast12536_Episode episode;

		EpisodePlayClickListener(Podcast12536_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playbackMode);
		}
	}

	/** The pause button. */
	static final class EpisodePauseClickListener implements View.OnClickListener {
		private final Podcast12536_Episode episode;

		EpisodePauseClickListener(Podcast12536_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	/**
	 * A move of the seek bar by the user: the playing track seeks there, and the position is kept
	 * as the track's saved position, where a later play starts.
	 */
	static final class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12536_Episode episode;

		EpisodeSeekBarListener(Podcast12536_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
				if (episode.isCurrentTrackActive())
					episode.audioService.seekTo(progress);
				if (episode.audioCache != null)
					episode.audioCache.setProgress(episode.getCurrentUri(), progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/** The ticker's tick: blinks the current time. */
	static final class EpisodeTimerListener implements Runnable {
		private final Podcast12536_Episode episode;

		EpisodeTimerListener(Podcast12536_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.currentTimeText != null)
				episode.currentTimeText.setVisibility(
					episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class EpisodeProgressUpdater implements Runnable {
		private final Podcast12536_Episode episode;

		EpisodeProgressUpdater(Podcast12536_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.syncPlaybackUi();
		}
	}

	/** Replaces the "deleted" label with the track's cache status. */
	static final class EpisodeStatusResetRunnable implements Runnable {
		private final Podcast12536_Episode$AudioCacheServiceReceiver receiver;

		EpisodeStatusResetRunnable(Podcast12536_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			receiver.episode.updateCacheState(receiver.episode.getCurrentUri());
		}
	}
}
