package com.lanrera.murottal30juz;

import android.app.Dialog;
import android.content.ComponentName;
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
 * This activity displays a single podcast episode.
 */
public class Podcast12526_Episode extends SherlockActivity {

	/** The background image for the activity. */
	private ImageView backgroundImage;
	
	/** A reference to the audio service. */
	AudioService audioService;
	
	/** A reference to the audio cache service. */
	AudioCacheService audioCache;
	
	/** A reference to the current playlist. */
	Playlist playlist;
	
	/** The total running time of the current media item. */
	private TextView totalTimeText;
	
	/** The current playback position within the current media item. */
	TextView currentTimeText;
	
	/** The status message text. */
	private TextView statusText;
	
	/** The play button. */
	private ImageButton playButton;
	
	/** The pause button. */
	private ImageButton pauseButton;
	
	/**
	 * The containing view for the play and pause buttons.
	 * Receives long click events (for the context menu).
	 */
	private View buttonsView;

	/**
	 * The index of the current title. We use this to 
	 * obtain the title text.
	 */
	int titleIndex = -1;
	
	/**
	 * This flag holds the bound state of the audio service.
	 */
	boolean audioBound;
	
	/**
	 * This flag holds the binding (activating) state of the
	 * audio service. It is used by the activity lifecycle methods
	 * to determine whether it should start binding to the audio 
	 * service, or not.
	 */
	private boolean audioBinding;
	
	/**
	 * This flag holds the bound state of the audio cache
	 * service.
	 */
	boolean cacheBound;
	
	/**
	 * This flag holds the binding state (activating) of the
	 * audio cache service. It is used by the activity life
	 * cycle methods to determine whether it should start binding
	 * to the audio cache service, or not.
	 */
	private boolean cacheBinding;
	
	boolean largeMode;
	
	/** The index of the current track in the playlist. */
	int currentTrack = -1;
	
	/** 
	 * This flag determines whether or not the share menu item
	 * is shown.
	 */
	private boolean  shareMenuEnabled = false;
	
	/**
	 * This flag determines whether or not the download menu options
	 * are offered.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * The play mode. This determines whether to use download-and-play
	 * or streaming. This value is set in the activity's onStart method
	 * from the podcast preferences.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	
	/** The seek bar. */
	SeekBar seekBar;
	
	/** The progress bar to show when the file is downloading. */
	ProgressBar downloadProgress;
	
	/** Handler for running tasks on the UI thread. */
	final Handler handler = new Handler();

	/** The play click listener. */
	private PlayClickListener playClickListener = new PlayClickListener(this);
	
	/** The pause click listener. */
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	
	/**
	 * The audio service connection. This is used to connect (bind) to the 
	 * audio service.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	/**
	 * The cache service connection. This is used to connect (bind) to the 
	 * cache service.
	 */
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

	/**
	 * A reference to the "Go to the current playing track" menu item on the
	 * activity's options menu. This can be set to visible or invisible
	 * depending on whether the user is browsing the currently active
	 * playlist (and not the current track) or not.
	 */
	private MenuItem gotoCurrentTrackItem;

	/** A reference to the "Download" menu item on the activity's options menu. */
	private MenuItem downloadItem;
	
	/** A reference to the "Cancel download" menu item on the activity's options menu. */
	private MenuItem cancelDownloadItem;
	
	/** A reference to the "Delete" menu item on the activity's options menu. */
	private MenuItem deleteItem;
	
	/** The progress timer. */
	private ProgressTimer progressIndicator = new ProgressTimer(new ProgressIndicatorListener(this));
	
	/** The task for updating the progress bar position during playback. */
	Runnable positionUpdater = new PositionUpdater(this);
	
	/** The theme helper is used to look up theme values. */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * This broadcast receiver receives state change notifications from 
	 * the audio service. This allows the UI to update itself as needed
	 * based on the current state of the audio service.
	 */
	private Podcast12526_Episode$AudioServiceReceiver audioServiceReceiver;

	/**
	 * This broadcast receiver receives notifications from the
	 * file downloader. This allows us to track download progress
	 * and any errors that might have occurred during download.
	 */
	private Podcast12526_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * This broadcast receiver receives notifications from the cache
	 * service.
	 */
	private Podcast12526_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Gets the seek bar.
	 *
	 * @return the seek bar
	 */
	final SeekBar getSeekBar() {
		// Looked up lazily because onStop clears the field; later calls reuse the cached view
		// until the next stop.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Resolve status.
	 *
	 * @param uri the uri
	 * @param defaultStatus the default status
	 * @return the cache status
	 */
	final CacheStatus resolveStatus(final String uri, final CacheStatus defaultStatus) {

		// Falls back to defaultStatus both when the cache service is not bound and when it reports
		// NONE for the URI. For example, an unbound cache with default PLAYING gives PLAYING; a
		// cache reporting DOWNLOADED gives DOWNLOADED.
		CacheStatus cacheStatus;
		if (audioCache != null) {
			cacheStatus = audioCache.getStatus(uri);
		} else {
			cacheStatus = CacheStatus.NONE;
		}
		return cacheStatus == CacheStatus.NONE ? defaultStatus : cacheStatus;
	}
	
	/**
	 * Shows the track at the given index. Updates the UI with the
	 * current track details.
	 *
	 * @param index the index
	 */
	void showTrack(int index) {
		
		// Get the play list.
		if (playlist == null) {
			
			// We don't have a current play list.
			return;
		}
		// An index outside the playlist leaves currentTrack and the whole screen unchanged.
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			// No item.
			return;
		}
		// Set before the UI is filled in, because getCurrentUri, the menu updates and the
		// player-state checks below all read currentTrack.
		currentTrack = index;

		String title = item.getTitle();
		String description = item.getDescription();
		String date = "";
		// A date that DateParser cannot read is shown as the raw string rather than hidden. A
		// parsed date is shown relative to now, in abbreviated form.
		if (item.getDate() != null && item.getDate().length() > 0) {
			
			Date parsedDate = DateParser.parse(item.getDate());
			Date now = new Date();
			if (parsedDate != null) {
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.getDate();
			}
		}
		
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// The playlist index is zero-based but shown one-based: index 0 of a 12-item list
			// passes 1 and 12 to the format.
			String trackTitle = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackTitle);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null) {
				descriptionText.setText(description);
			} else {
				// A null description shows the placeholder text, but an empty one is shown as
				// blank.
				descriptionText.setText(getString(R.string.no_description));
			}
		}
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		String artistName = "";
		// Artist name.
		if (artistName.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistName);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		// Set the player status.
		updateStatusFor(item.getUri());
		
		// Set the cached progress position.
		updateProgressFor(item.getUri());
		
		// Set the running time for the episode.
		if (item.getDuration() > 0) {
			// Only positive durations replace the total time and the seek bar range, so a zero
			// duration keeps whatever the previous track left.
			setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
			if (getSeekBar() != null) {
				// The running time is in seconds, the seek bar in milliseconds.
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		
		// Update the menu items, if necessary.
		updateGotoItem();
		
		// Update the download menu items, if necessary.
		updateDownloadMenuItems();
		
		// Without a bound audio service the buttons and status keep their last state; the
		// connection callback is responsible for refreshing them once bound.
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			
			PlayerState playerState = audioService.getPlayerState();
			if (playerState == PlayerState.Playing) {
				updateSeekBar();
				hideProgressIndicator();
				setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
			} else if (playerState == PlayerState.Paused) {
				showProgressIndicator();
				setStatusText(CacheStatus.PAUSED);
			} else if (playerState == PlayerState.Stopped) {
				resetProgress();
				hideProgressIndicator();
				setStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
			} else if (playerState == PlayerState.Preparing) {
				hideProgressIndicator();
				if (playlist != null) {
					AudioItem loadingItem = playlist.getItem(this.currentTrack);
					// Shows "buffering" only for a remote item that has no cached file. If the
					// cache is not bound, the item is treated as uncached.
					if (loadingItem != null && loadingItem.isRemote() && 
							(audioCache == null || !audioCache.hasFile(loadingItem.getUri()))) {
						// The audio service is buffering the stream.
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("Podcast (");
		builder.append(UiHelper.getThemeName(this, titleIndex));
		builder.append(")");
		
		final String screenName = builder.toString();
	}

	/**
	 * Starts the audio service.
	 *
	 * @param intent the playback action to be serviced
	 */
	void startAudioService(Intent intent) {
		// Starting the service before binding keeps it running after this activity unbinds in
		// onStop.
		startService(intent);
		// Set before binding so onStart does not bind a second time while the connection is
		// pending. If the service is already bound, no new connection callback will fire, so the
		// seek bar is refreshed here instead.
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Adds the menu item if it doesn't already exist in the given menu.
	 *
	 * @param menu the menu
	 * @param itemId the item id
	 * @param stringId the string id
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		
		// Skips ids already in the menu, so repeated add calls never produce duplicate entries.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}
	
	/**
	 * Sets the status text to the text of the given status.
	 *
	 * @param status the status
	 */
	void setStatusText(CacheStatus status) {
		
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
		
			// STOPPED and READY clear the status line rather than showing a label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Start playback using the given play mode.
	 *
	 * @param mode the play mode
	 */
	private void startPlayback(PlayMode mode) {
		
		// Nothing happens without a playlist or with currentTrack outside it.
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		// The service is given this playlist and reset before any PLAY intent, so the track index
		// in the intent refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
		}
		AudioItem item = playlist.getItem(currentTrack);
		if (item == null) {
			return;
		}

		// Local files and resources always play at once from the seek bar position. The same
		// position is stored in the cache so it survives if playback is interrupted.
		if (item.isLocalFile() || item.isLocalFile()) {

			Intent playService = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			
			playService.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
			playService.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			int startPosition = getSeekProgress();
			playService.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", startPosition);
			if (audioCache != null) {
				audioCache.setProgress(item.getUri(), startPosition);
			}
			setStatusText(CacheStatus.PLAYING);
			startAudioService(playService);

			
			return;
		} else if (item.isLiveStream()) {
			// No action necessary.
			return;
		} else if (item.isRemote()) {

			if (audioCache != null) {
				// A remote item that is already cached plays from the cache whatever the play mode
				// is.
				if (audioCache.hasFile(item.getUri())) {

					Intent playService = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					
					playService.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
					playService.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					int startPosition = getSeekProgress();
					playService.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", startPosition);
					audioCache.setProgress(item.getUri(), startPosition);
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
						setStatusText(CacheStatus.STREAMING);
					} else {
						setStatusText(CacheStatus.PLAYING);
					}
					startAudioService(playService);
					return;
				}
				
				// In stream mode the item is played from its URI without being downloaded first.
				if (mode == PlayMode.STREAM) {
					
					Intent playService = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					
					playService.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
					playService.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					int startPosition = getSeekProgress();
					playService.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", startPosition);
					audioCache.setProgress(item.getUri(), startPosition);
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())  && audioService.isPlayingLocalFile()) {
						setStatusText(CacheStatus.PLAYING);
					} else {
						setStatusText(CacheStatus.STREAMING);
					}
					startAudioService(playService);
				} else if (canDownload(item.getUri())) {

					String uri = item.getUri();
					if (uri != null && uri.length() > 0) {

						if (StorageUtils.isStorageWritable()) {

							audioCache.setProgress(item.getUri(), getSeekProgress());
							boolean started = audioCache.download(uri, false, true);
							
							if (!started) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				// Remote items need the cache service for every path, so an unbound cache only
				// produces an error toast.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Updates the play/pause button visibility state.
	 * If nothing is playing, then we should show the play button.
	 * If something is playing, then we should show the pause button.
	 */
	void updatePlayButtons(boolean isPlaying) {
		
		// The views are looked up on first use, so this works whether or not onCreate has already
		// found them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// The buttons container acts as one toggle: while playing, a click pauses; otherwise
			// it plays.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Checks whether an audio item can be downloaded based on the status returned by the cache.
	 * 
	 * @param uri The URI of the audio item to be downloaded.
	 * @return True if the item can be downloaded.
	 */
	private boolean canDownload(String uri) {

		// Offers a download unless the item is queued, downloading, downloaded or playing. An
		// unbound cache always returns false.
		if (audioCache != null) {
			CacheStatus cacheStatus = audioCache.getStatus(uri);
			if (cacheStatus != CacheStatus.QUEUED && 
					cacheStatus != CacheStatus.DOWNLOADING && 
					cacheStatus != CacheStatus.DOWNLOADED && 
					cacheStatus != CacheStatus.PLAYING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether or not the audio service is playing this play list.
	 * 
	 * @return true, if the audio service is playing this play list
	 */
	private boolean isServicePlayingPlaylist() {
		// True only when the service has this playlist; the track the service is on is not
		// checked.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks whether an item is queued or downloading, based on the return status from
	 * the cache, so we can know whether or not we should offer to cancel.
	 * 
	 * @param uri The URI of the audio item to be downloaded.
	 * @return True if the item is queued or downloading.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		
		// Returns false when the cache is not bound, so no cancel option is offered.
		if (audioCache != null) {
			CacheStatus cacheStatus = audioCache.getStatus(uri);
			if (cacheStatus == CacheStatus.QUEUED || 
					cacheStatus == CacheStatus.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This activity (control) is only in the playing state if the audio service
	 * is playing this play list and if the service's current track index is equal
	 * to the current activity's track index.
	 *
	 * @return true, if is current track active
	 */
	private boolean isCurrentTrackActive() {
		// Requires the same playlist and the same track index, so browsing another episode of the
		// playing playlist returns false.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * Checks whether the given file is the current episode's file.
	 *
	 * @param uri the uri
	 * @return true, if is current file
	 */
	final boolean isCurrentFile(String uri) {
		// Null and empty URIs never match, even though getCurrentUri returns "" when there is no
		// playlist.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	/**
	 * Pauses the current episode's playback.
	 */
	final void pausePlayback() {

		// Pauses only when the service is on this exact track, so pausing from a different episode
		// screen is a no-op. The cache is marked PAUSED before the PAUSE intent is sent.
		boolean servicePlayingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean active = servicePlayingPlaylist && audioService.getTrackIndex() == currentTrack;
		if (active) {
			
			if (audioCache != null) {
				audioCache.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			
			Intent pauseService = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseService);
		}
	}
	
	/**
	 * Sets the status message.
	 *
	 * @param message the message
	 */
	final void setStatusMessage(String message) {

		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Gets the seek progress.
	 *
	 * @return the seek progress
	 */
	private int getSeekProgress() {
		// Returns the position in milliseconds, or 0 when the layout has no seek bar.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Updates the status-message for the given file id.
	 */
	final void updateStatusFor(String fileId) {
		
		// The status is left untouched while the cache is not bound.
		if (audioCache != null) {

			CacheStatus cacheStatus = audioCache.getStatus(fileId);
			setStatusText(cacheStatus);
		}
	}

	/**
	 * Gets the current URI.
	 *
	 * @return the current URI
	 */
	final String getCurrentUri() {
		
		// Returns "" when there is no playlist, so comparisons with broadcast URIs fail instead of
		// matching.
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}
	
	/**
	 * Sets the progress to the stored progress for the given item.
	 *
	 * @param fileId the file id
	 */
	final void updateProgressFor(String fileId) {
		
		if (audioCache != null) {

			// Only a positive stored progress moves the seek bar; 0 leaves the current position as
			// it is.
			int progress = audioCache.getProgress(fileId);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Show or hide the menu item for navigating to the currently playing
	 * track.
	 */
	final void updateGotoItem() {

		if (gotoCurrentTrackItem != null) {

			boolean showMenuItem = gotoCurrentTrackItem.isVisible();
			// Shown only while the service plays this playlist and its current index is a
			// different track from the one displayed.
			boolean shouldShow = audioService != null && currentTrack != -1 && isServicePlayingPlaylist() &&
					(playlist == null || playlist.getCurrentIndex() != currentTrack);
			Playlist currentPlaylist = playlist;
			AudioService service = audioService;
			// The menu is invalidated only on an actual change, to avoid redrawing it on every
			// call.
			if (showMenuItem != shouldShow) {
				gotoCurrentTrackItem.setVisible(shouldShow);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Sets the total playback time (the running time of the episode).
	 *
	 * @param value the time to set
	 */
	private void setTotalTime(String value) {

		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(value);
		}
	}

	/**
	 * Show or hide the download, cancel download and delete menu items.
	 */
	final void updateDownloadMenuItems() {

		// The changes are collected so the options menu is invalidated at most once per call.
		boolean invalidate = false;
		
		if (audioCache != null && playlist != null) {

			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			// Only remote items without a cached file are candidates for the download-related
			// items.
			boolean canDownload = item != null && item.isRemote() && !audioCache.hasFile(currentUri);
			
			if (downloadItem != null) {
				boolean showDownload = downloadItem.isVisible();
				boolean download = canDownload && canDownload(currentUri);
				if (showDownload != download) {
					downloadItem.setVisible(download);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean showCancel = cancelDownloadItem.isVisible();
				boolean cancel = canDownload && isQueuedOrDownloading(currentUri);
				if (showCancel != cancel) {
					cancelDownloadItem.setVisible(cancel);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean showDelete = deleteItem.isVisible();
				boolean delete = audioCache.hasFile(getCurrentUri());
				if (showDelete != delete) {
					deleteItem.setVisible(delete);
					invalidate = true;
				}
			}
		} else {

			// Without a bound cache or a playlist, all three download items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Sets the position within an episode (current playback position).
	 *
	 * @param value the time to set
	 */
	final void setCurrentTime(String value) {
		
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(value);
		}
	}

	/**
	 * Resets the progress visual indicator to zero (beginning of track).
	 */
	final void resetProgress() {
		
		// The seek bar is reset to 0 ms together with the "0:00" label, so the two never disagree.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Updates the SeekBar max and position (progress) indicator.
	 */
	final void updateSeekBar() {

		// Looked up again on every call because onStop clears the field and the view may have been
		// recreated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			boolean servicePlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			// The live position is shown only when the service has this playlist on this track and
			// its player is prepared. In every other case the position stored in the cache is
			// shown.
			boolean controlBonded = servicePlayingPlaylist && (audioService.getTrackIndex() == currentTrack);

			if (audioService.isPrepared() && controlBonded) {
				
				// Duration and position are in milliseconds here, unlike the seconds-based
				// AudioItem duration used in showTrack.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
		        int duration = audioService.getDuration();
		        if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
		        } else {
					setTotalTime("0:00");
		        }
		        // The first position update is posted after 1000 ms, only while playing.
		        if (audioService.isPlaying()) {
		        	// Start updating the seek bar to show the current playback position.
			        seekBar.postDelayed(positionUpdater, 1000);
		        }
			} else {
				// Show the stored progress of the current item.
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(currentTrack);
				}
				if (audioCache != null && currentItem != null) {
					int position = audioCache.getProgress(currentItem.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is reattached on every call because the seek bar reference may be a
			// freshly found view.
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

			// The pause button shows only when the service is playing this very track.
			updatePlayButtons(audioService.isPlaying() && controlBonded ? true : false);
		}
	}

	/**
	 * Show (and start) the progress indicator.
	 */
	final void showProgressIndicator() {

		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}
	
	/**
	 * Hide the progress indicator.
	 */
	final void hideProgressIndicator() {

		// Does nothing until the current-time view has been looked up. Once it has, the time text
		// is made visible again after the timer stops.
		if (progressIndicator != null && currentTimeText != null) {
			progressIndicator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		finish();
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled = true;
		// These ids are the ones added in onCreateContextMenu.
		switch (item.getItemId()) {
			case 11:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, true);
				} else {
					// Without a bound cache the request goes to the cache service by intent, with
					// AUTOPLAY matching the chosen item.
					Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;
			case 12:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case 13:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;
			case 19:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUri());
				} else {
					Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			case 14:
				// Explicit stream always streams; the plain play item uses the mode read from
				// preferences in onStart.
				startPlayback(PlayMode.STREAM);
				break;
			case 15:
				startPlayback(playerMode);
				break;
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			case 17:
				if (isServicePlayingPlaylist()) {
					Intent stopService = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopService);
				}
				break;
			case 18:
				if (isServicePlayingPlaylist()) {
					// Rewind acts on the service's current item. The seek bar is zeroed only when
					// that item is the one on screen.
					audioService.seekTo(0);

					if (audioCache != null && playlist != null) {
						AudioItem lastItem = playlist.getCurrentItem();
						if (lastItem != null) {
							audioCache.setProgress(lastItem.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
		}
		
		return handled;
	
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast12526);
		
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			// An unparsable colour is ignored and the layout's own text colour stays.
			try {
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (titleIndex == -1) {
			titleIndex = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12526");
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			UiHelper.setupActionBar(actionBar, true,
					themeHelper.getIconId(this, "list"));

			// Get the podcast name.
			if (titleIndex >= 0) {
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, titleIndex));
			} else {
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12526_background_image);
		}
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}
		
		if (savedInstanceState != null) {
			// Restores the index written under "Track" by onSaveInstanceState; onStart shows it
			// once the playlist is loaded.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}
		
		if (playlist != null && currentTrack == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				// A missing TRACK_INDEX extra gives -1, which showTrack ignores because no item is
				// found.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12526_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		ActivityHooks.onActivityCreated(this);
		
		// The hardware volume keys then adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Every entry below needs both the cache and the playlist, so none are added while the
			// cache is unbound.
			if (audioCache != null && playlist != null) {

				AudioItem item = playlist.getItem(currentTrack);
				// Remote items without a cached file get download and stream choices. All other
				// items get play, pause and stop.
				if (item != null && item.isRemote() && !audioCache.hasFile(getCurrentUri())) {
					
					if (downloadEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String uri = getCurrentUri();
					boolean canStream = false;
					if (audioCache != null) {
						
						CacheStatus cacheStatus = audioCache.getStatus(uri);
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused.
						if (cacheStatus != CacheStatus.STREAMING &&
								cacheStatus != CacheStatus.DOWNLOADING &&
								cacheStatus != CacheStatus.DOWNLOADED &&
								cacheStatus != CacheStatus.PLAYING &&
								cacheStatus != CacheStatus.PAUSED) {
							
							canStream = true;
						}
					}

					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
					
				} else if (audioService != null){

					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {

					// isCurrentTrackActive is false while audioService is null, so the check
					// short-circuits and play is always offered here.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind is offered only when the seek bar is past 0 ms.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (audioCache.hasFile(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
			case 0:
				// Dialog id 0 is built by DialogFactory; other ids go to the default handling.
				dialog = DialogFactory.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references are kept so updateGotoItem, updateDownloadMenuItems and
		// onPrepareOptionsMenu can toggle visibility later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing disabled, the share item is removed from the inflated menu entirely.
		if (shareMenuEnabled) {

			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				
				ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
	
					String subject = "";
	
					String title = getTitle().toString();
					
					if (playlist != null) {
	
						AudioItem currentItem = playlist.getItem(currentTrack);
						if (currentItem != null) {
	
							String trackTitle = currentItem.getTitle();
							String trackArtist = currentItem.getArtist();
	
							String trackAlbum = currentItem.getAlbum();
	
							String trackDate = currentItem.getDate();
	
							boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
							boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
							boolean hasDate = trackDate != null && trackDate.length() > 0;
	
							// The title gains a parenthesised suffix only when artist, album or
							// date is present. The media URI is then appended after a space.
							if (hasArtist || hasAlbum || hasDate) {
								trackTitle += " (";
	
								if (hasArtist) {
									trackTitle += trackArtist;
									if (hasAlbum) {
										trackTitle += ", " + trackAlbum;
									}
									if (hasDate) {
										Date date = DateParser.parse(trackDate);
										if (date != null) {
											trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasAlbum) {
									trackTitle += trackAlbum;
									if (hasDate) {
										Date date = DateParser.parse(trackDate);
										if (date != null) {
											trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
	
								if (!hasArtist && !hasAlbum && hasDate) {
									Date date = DateParser.parse(trackDate);
									if (date != null) {
										trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								
								trackTitle += ")";
							}
	
							String trackMediaUrl = currentItem.getUri();
							subject = trackTitle + " " + trackMediaUrl;
						}
					} else {
						// Without a playlist the activity title is shared instead.
						subject = title;
					}
	
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
					shareProvider.setShareIntent(sendIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		UiHelper.addCommonMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		if (progressIndicator != null) {
			progressIndicator.stop();
		}
		super.onDestroy();
		
		// The drawables are released so the background bitmap is not held by a destroyed view.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {
			
			// Replacing the stored intent lets a later onStart read this TRACK_INDEX instead of
			// the original one.
			setIntent(intent);
			
			Playlist currentList = Podcast12526_PlaylistManager.getCurrentPlaylist();
			// The existing playlist is kept if the manager has none.
			if (currentList != null) {
				playlist = currentList;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, false);
				} else {
					Intent intent;
					intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUri());
				} else {
					Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					// A current index of -1 means the playlist has no playing track.
					if (trackIndex != -1) {
						showTrack(trackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rewind:
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem lastItem = playlist.getCurrentItem();
						if (lastItem != null) {
							audioCache.setProgress(lastItem.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
					Intent stopService = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopService);
				}
				break;
			case R.id.preferences:
				Intent playSettings = new Intent(this, PodcastPreferences.class);
				startActivity(playSettings);
				break;
			default:
				// Unhandled ids go to the common menu helper first, then to the superclass.
				if (!UiHelper.handleCommonMenuItem(this, item)) {
					if (!super.onOptionsItemSelected(item)) {
						handled = false;
					}
				}
				break;
		}
		
		return handled;
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onPause()
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentTrackItem != null) {
			
			// Recomputed each time the menu is shown, so the item reflects the service state at
			// that moment.
			if (playlist != null && audioService != null) {

				boolean servicePlayingGoal = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				boolean shouldShow = servicePlayingGoal && trackIndex != -1 && trackIndex != currentTrack;
				gotoCurrentTrackItem.setVisible(shouldShow);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// downloadEnabled is static, so it applies to every instance of this screen.
		if (downloadEnabled && audioCache != null && playlist != null) {

			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean canDownload = item != null && item.isRemote() && !audioCache.hasFile(currentUri);
			
			if (downloadItem != null) {
				boolean showDownload = canDownload && canDownload(currentUri);
				downloadItem.setVisible(showDownload);
			}
			if (cancelDownloadItem != null) {
				boolean showCancel = canDownload && isQueuedOrDownloading(currentUri);
				cancelDownloadItem.setVisible(showCancel);
			}
			if (deleteItem != null) {
				boolean showDelete = audioCache.hasFile(getCurrentUri());
				deleteItem.setVisible(showDelete);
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

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onActivityResumed(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate under the same key.
		outState.putInt("Track", currentTrack);
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onActivityStarted(this);
		// The playlist is taken from the playlist manager only when none is held yet.
		if (playlist == null) {
			playlist = Podcast12526_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12526_PlaylistManager.getCurrentPlaylist();
			Playlist currentList = playlist;
		}

		if (playlist != null) {
			// A track restored from saved state takes precedence over the intent's TRACK_INDEX.
			if (currentTrack != -1) {
				showTrack(currentTrack);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start so changes made in PodcastPreferences apply when the user returns.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The bound and binding flags keep repeated starts from binding twice while a connection
		// is still pending.
		if (!audioBound && !audioBinding) {

			audioBinding = true;
			Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {

			cacheBinding = true;
			bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class),
							cacheConnection, BIND_AUTO_CREATE);
		}
		
		// The receivers are registered here and unregistered in onStop; the null checks prevent
		// double registration.
		if (audioServiceReceiver == null) {

			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12526_Episode$AudioServiceReceiver(this); 
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12526_Episode$FileDownloaderReceiver(this); 
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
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
			audioCacheReceiver = new Podcast12526_Episode$AudioCacheServiceReceiver(this); 
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// This does nothing until the audio service is bound, since updateSeekBar requires
		// audioService.
		updateSeekBar();
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		
		// The cache is saved under the same file name that the LOADED broadcast is matched
		// against. An unbound cache is reached by intent instead.
		if (audioCache != null) {
			audioCache.startSave("Podcast12526_cache.dat");
		} else {
			Intent serviceIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(),
					AudioCacheService.class);
			serviceIntent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12526_cache.dat");
			startService(serviceIntent);
		}

		// Clearing the flags lets the next onStart bind again.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// These cached views are dropped so the next start looks them up afresh.
		statusText = null;
		seekBar = null;
		
		ActivityHooks.onActivityStopped(this);
	}
	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * seek bar and buttons in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12526_Episode episode;

		AudioServiceConnection(Podcast12526_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.audioBound = true;
			episode.audioBinding = false;
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.audioBound = false;
			episode.audioBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for this screen's cache
	 * file, and shows the track's cache status.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast12526_Episode episode;

		AudioCacheServiceConnection(Podcast12526_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((ServiceBinder) binder).getService();
			episode.cacheBound = true;
			episode.cacheBinding = false;
			episode.audioCache.queueLoad("Podcast12526_cache.dat");
			if (episode.playlist != null && episode.currentTrack != -1) {
				episode.updateStatusFor(episode.getCurrentUri());
			}
			episode.updateDownloadMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.cacheBound = false;
			episode.cacheBinding = false;
		}
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12526_Episode episode;

		PlayClickListener(Podcast12526_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playerMode);
		}
	}

	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12526_Episode episode;

		PauseClickListener(Podcast12526_Episode episode) {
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
	static final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12526_Episode episode;

		SeekBarChangeListener(Podcast12526_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.isCurrentTrackActive()) {
					episode.audioService.seekTo(progress);
				}
				if (episode.audioCache != null) {
					episode.audioCache.setProgress(episode.getCurrentUri(), progress);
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
	static final class PositionUpdater implements Runnable {
		private final Podcast12526_Episode episode;

		PositionUpdater(Podcast12526_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.updateSeekBar();
		}
	}

	/** The progress indicator's tick: blinks the current time. */
	static final class ProgressIndicatorListener implements Runnable {
		private final Podcast12526_Episode episode;

		ProgressIndicatorListener(Podcast12526_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.currentTimeText != null) {
				episode.currentTimeText.setVisibility(
						episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Replaces the "deleted" label with the track's cache status. */
	static final class StatusClearTask implements Runnable {
		private final Podcast12526_Episode episode;

		StatusClearTask(Podcast12526_Episode$AudioCacheServiceReceiver receiver) {
			this.episode = receiver.episode;
		}

		@Override
		public void run() {
			episode.updateStatusFor(episode.getCurrentUri());
		}
	}
}
