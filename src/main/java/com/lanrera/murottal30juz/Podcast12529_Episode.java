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
 * Screen for one episode of the playlist. It binds to the audio and cache services and listens for
 * their broadcasts between onStart and onStop. currentTrack is the index of the episode on screen,
 * which need not be the one the player is on.
 */
public class Podcast12529_Episode extends SherlockActivity {

	/**
	 * The only dialog id handled by onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 0;

	/** Handles a connection to the audio service */
	private ServiceConnection audioConnection;

	/** Handles a connection to the audio cache service */
	private ServiceConnection cacheConnection;

	/** Handles a receiver for changes to the audio state */
	private Podcast12529_Episode$AudioServiceReceiver audioServiceReceiver;

	/** Handles a receiver for changes to cached audio items */
	private Podcast12529_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	/** Handles a receiver for the file downloader service */
	private Podcast12529_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	/** The audio cache service */
	AudioCacheService audioCacheService;

	/** Indicates if the audio service is bound to this activity */
	boolean audioBound;

	/** Indicates the audio service is binding to this activity */
	private boolean audioBinding;

	/** An audio service to play the media */
	AudioService audioService;

	/** Indicates if the audio cache service is bound to this activity */
	boolean cacheBound;

	/** Indicates if the audio cache service is binding to this activity */
	private boolean cacheBinding;

	/** The index of the current track */
	int currentTrack;

	/** The playlist */
	Playlist playlist;

	boolean pendingFlag;

	/** The seek bar */
	SeekBar seekBar;

	/** The current time text label */
	TextView currentTimeText;

	/** The total time text label */
	private TextView totalTimeText;

	/** Indicates if the activity should be preset to stream or download */
	PlayMode playMode;

	/** Handles scheduled work */
	final Handler handler = new Handler();

	/** The progress timer to update the seek bar */
	private ProgressTimer progressTimer;

	/** The status label for the current audio item */
	private TextView statusText;

	/** The goto current track menu item */
	private MenuItem gotoCurrentTrackItem;

	/** The download button on the action bar */
	private MenuItem downloadItem;

	/** The cancel download button on the action bar */
	private MenuItem cancelDownloadItem;

	/** The delete button on the action bar */
	private MenuItem deleteItem;

	/** The download progress bar */
	ProgressBar downloadProgress;

	/** The background image */
	private ImageView backgroundImage;
	
	/** The index of the podcast title, -1 if not yet retrieved */
	int titleIndex = -1;

	/** The play button */
	private ImageButton playButton;

	/** The play button click listener */
	private PlayClickListener playClickListener;

	/** The pause button */
	private ImageButton pauseButton;

	/** The pause button click listener */
	private PauseClickListener pauseClickListener;

	/** The play/pause buttons */
	private View buttonsView;

	/** The helper that provides the action bar icons */
	private static ThemeHelper actionBarHelper = new ThemeHelper();

	private boolean showShare = false;

	/** Indicates if the download options are offered */
	private static boolean downloadEnabled = true;

	/**
	 * Retrieves the seek bar, looking it up if needed
	 * @return seek bar
	 */
	final SeekBar getSeekBar() {
		// Looked up lazily because onStop clears the field. After a non-null result, callers read
		// seekBar directly.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's status for url. Falls back to defaultStatus when the service is
	 * unbound or reports NONE; for example, a file still DOWNLOADING keeps that label instead of
	 * the PLAYING default.
	 */
	final CacheStatus resolveStatus(String url, CacheStatus defaultStatus) {

		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);
		}

		// use a default status if there is no status
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Loads a new track
	 * @param trackIndex the track to load
	 */
	void loadTrack(int trackIndex) {

		// verify the playlist
		if (playlist != null) {

			// retrieve the audio item
			AudioItem audioItem = playlist.getItem(trackIndex);

			// verify the track
			if (audioItem != null) {
				// currentTrack only changes when the index names an item. An unknown index leaves
				// the whole screen as it was.
				currentTrack = trackIndex;
				// retrieve the current fields
				String title = audioItem.getTitle();
				String description = audioItem.getDescription();
				String dateText = "";

				// A missing or empty date leaves dateText empty, which hides the date row below. A
				// date DateParser cannot read is shown exactly as given.
				if ((audioItem.getDate() != null) && (audioItem.getDate().length() > 0)) {
					Date pubDate = DateParser.parse(audioItem.getDate());
					Date currentDate = new Date();
					if (pubDate != null) {
						// Relative to now, with a minimum resolution of one minute (60000 ms). For
						// example, an item published three hours ago gets a relative phrase for
						// three hours instead of a full date.
						java.lang.CharSequence dateSpan = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
								currentDate.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateText = dateSpan.toString();
					} else {
						dateText = audioItem.getDate();
					}
				}

				// set the title
				TextView titleTV = (TextView) findViewById(R.id.title_text);
				if (titleTV != null) {
					titleTV.setText(title);
				}

				// set the track text
				TextView trackTV = (TextView) findViewById(R.id.track_text);
				// Shown one-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
				if ((currentTrack != -1) && (playlist != null)) {
					String trackText = getString(R.string.x_of_y, currentTrack+1, playlist.size());

					if (trackTV != null) {
						trackTV.setText(trackText);
						trackTV.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTV != null) {
						trackTV.setVisibility(View.GONE);
					}
				}

				// display the date
				TextView dateTV = (TextView) findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0)) {

					if (dateTV != null) {
						dateTV.setText(dateText);
						dateTV.setVisibility(View.VISIBLE);
					} 
				} else {
					if (dateTV != null) {
						dateTV.setVisibility(View.GONE);
					}
				}

				// set the description
				TextView descTV = (TextView) findViewById(R.id.description_text);
				if (descTV != null) {
					if (description != null) {
						descTV.setText(description);
					} else {
						// Only a null description gets the no_description text; an empty one is
						// shown as empty.
						descTV.setText(getString(R.string.no_description));
					}
				}

				// the artist
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTV = (TextView) findViewById(R.id.artist_text);
				String artist = "";

				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTV != null) {
						artistTV.setText(artist);
						artistTV.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistTV != null) {
						artistTV.setVisibility(View.GONE);
					}
				}

				// populate the current status
				updateCacheStatus(audioItem.getUri());

				// retrieve the progress
				restoreCachedProgress(audioItem.getUri());

				// set the total time from the item's duration
				{
					// The item duration is in seconds while the seek bar counts milliseconds, so
					// 125 s gives a max of 125000. The product fits in an int only up to 2147483
					// s. A zero or negative duration leaves the total time and max unchanged.
					int duration = audioItem.getDuration();
					if (duration > 0) {
						setTotalTimeText(TimeFormatter.formatSeconds(duration));

						if (getSeekBar() != null) {
							seekBar.setMax(duration * 1000);
						}
					}
				}

				// update the goto current track menu item
				updateMenuVisibility();

				// update the download button
				updateDownloadMenu();

				// update the display based on the player state
				if (audioService != null) {

					// show the pause button if audio is playing
					updatePlayButtons(audioService.isPlaying());

					// This mirrors the STATE_CHANGED handling in the audio service receiver; keep
					// the two in step.
					PlayerState state = audioService.getPlayerState();

					if (state == PlayerState.Playing) {
						updateSeekBar();

						startTimer();

						// show the playing status unless the file has another status
						updateStatus(resolveStatus(getCurrentUrl(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						stopTimer();
						updateStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						startTimer();

						// show the stopped status unless the file has another status
						updateStatus(resolveStatus(getCurrentUrl(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {						
						startTimer();

						if (playlist != null) {
							AudioItem nextItem = playlist.getItem(currentTrack);
							if ((nextItem != null) && nextItem.isDownloadable()) {
								// show buffering unless the file is already cached
								if ((audioCacheService == null) || (!audioCacheService.hasFile(nextItem.getUri()))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				String screenName = "Podcast (" + UiHelper.getThemeName(this, titleIndex) + ")";
			}
		}
	}

	/** Adds an item to the context menu unless it is already there */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		// Skips ids already in the menu, so each option appears at most once.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * Updates the status of the current download
	 * @param status the download status
	 */
	void updateStatus(CacheStatus status) {
		// Looked up again after onStop has cleared the field.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY show a blank label rather than text.
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}


	/**
	 * Uses the current play mode to start playback for a file
	 * @param defaultPlayMode the play mode to use if the file is not cached
	 */
	void startPlayback(PlayMode defaultPlayMode) {

		// Does nothing for an index the playlist does not hold.
		if ((playlist != null) && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				// The service gets this playlist and is reset before any PLAY intent, so
				// TRACK_INDEX is read against this playlist.
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				// Local and bundled files always play directly, whatever the play mode.
				if (item.isLocalFile() || item.isLocalFile()) {
					Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, 
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
					// Player type 2 is the only type the audio service receiver accepts in
					// STATE_CHANGED; keep both sides the same.
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

					// store the current progress
					int progress = getSeekProgress();
					playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.getUri(), progress);
					}

					updateStatus(CacheStatus.PLAYING);

					startAudioIntent(playIntent);
					return;
				} else if (item.isUnavailable()) {
					return;

				} else if (item.isDownloadable()) {

					if (audioCacheService != null) {

						// play the file if it is completely downloaded
						if (audioCacheService.hasFile(item.getUri())) {
							Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, 
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

							// store the current progress
							int progress = getSeekProgress();
							playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
							audioCacheService.setProgress(item.getUri(), progress);

							if ((audioService != null) && (isCurrentTrack(audioService.getCurrentItem().getUri())) && 
									audioService.isActive()) {
								updateStatus(CacheStatus.PLAYING);
							} else {
								updateStatus(CacheStatus.PLAYING);
							}

							startAudioIntent(playIntent);
							return;
						}

						// stream the file if streaming is requested
						if (defaultPlayMode == PlayMode.STREAM) {

							Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, 
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

							// store the current progress
							int progress = getSeekProgress();
							playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
							audioCacheService.setProgress(item.getUri(), progress);

							// STREAMING is shown until the service reports the stream as buffered
							// for this same track.
							if ((audioService != null) && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPrepared()) {
								updateStatus(CacheStatus.PLAYING);
							} else {
								updateStatus(CacheStatus.STREAMING);
							}

							startAudioIntent(playIntent);
							return;

						} else if (canDownload(item.getUri())){
							// try downloading the file now
							String uri = item.getUri();

							if ((uri != null) && (uri.length() > 0)) {

								// try to start the download
								if (StorageUtils.isStorageWritable()) {
									// Progress is stored before the download so later playback can
									// resume from here.
									int progress = getSeekProgress();
									audioCacheService.setProgress(item.getUri(), progress);

									// The third argument matches the one the Download and Play
									// option passes, while plain Download passes false.
									if (!audioCacheService.download(uri, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, 
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, 
											Toast.LENGTH_LONG).show();
								}

								return;
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, 
								Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		}
	}

	/**
	 * Sets the visibility of the play/pause buttons
	 * @param showPause indicates if the pause button should be displayed
	 */
	void updatePlayButtons(boolean showPause) {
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
			// Tapping the whole buttons area acts like the visible button: pause while playing,
			// play otherwise.
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Indicates if a download can be started
	 * @return true if a download can be started
	 */
	private boolean canDownload(String uri) {
		// Without a cache service nothing may be downloaded. Any status other than QUEUED,
		// DOWNLOADING, DOWNLOADED or PLAYING allows a new download, including CANCELLED and ERROR.
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) &&
					(status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
		}

		return false;
	}

	/**
	 * Indicates if the audio service is playing this activity's playlist
	 * @return true if the audio service is playing this activity's playlist
	 */
	private boolean isPlayingCurrentTrack() {
		// Compares playlists only. Unlike isCurrentTrackPlaying, this is true even when the player
		// is on another track of the same playlist.
		return (audioService != null) && (playlist != null) && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Indicates if a download is queued or currently downloading
	 * @param uri the stream uri of the cached file
	 * @return true if a download is queued or currently downloading
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
		}

		return false;
	}

	/**
	 * Indicates if the audio service is currently on the current track
	 * @return true if the audio service is currently on the current track
	 */
	private boolean isCurrentTrackPlaying() {
		// Also requires the player's track index to equal currentTrack.
		return (audioService != null) && (playlist != null) && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.getTrackIndex() == currentTrack);
	}

	/**
	 * Indicates if an audio item is the current track
	 * @param uri the uri of the file
	 * @return true if an audio item is the current track
	 */
	final boolean isCurrentTrack(String uri) {
		// An empty uri never matches. This way the "" that getCurrentUrl returns with no current
		// item cannot count as the current track.
		if (uri != null) {
			if ((uri.length() > 0) && uri.equals(getCurrentUrl())) {
				return true;
			} 
		}

		return false;
	}

	/**
	 * Pauses the current track if the audio service is on it
	 */
	final void pausePlayback() {
		// Does nothing unless the player is on this playlist and on the track shown. The cache
		// status is set to PAUSED before the service is told to pause.
		if ((audioService != null) && (playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist()))) {
			if (audioService.getTrackIndex() == currentTrack) {
				// set the cache status to paused
				if (audioCacheService != null) {
					audioCacheService.setItemStatus(getCurrentUrl(), CacheStatus.PAUSED);
				}	

				// pause the current track
				Intent pauseIntent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, 
						getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}

			return;
		}
	}

	/**
	 * Starts the audio intent and binds to the audio service if needed
	 * @param audioIntent the audio intent
	 */
	void startAudioIntent(Intent audioIntent) {

		// start playback in the service
		startService(audioIntent);

		// bind to the audio service if it is not already bound
		if (!audioBound) {
			// startService runs first so the service keeps running after onStop unbinds.
			// audioBinding marks the bind as pending so onStart does not bind a second time.
			audioBinding = true;

			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Already bound, so the seek bar is refreshed from the service right away.
			updateSeekBar();
		}
	}

	/**
	 * Updates the status text
	 * @param status the text to display for the status
	 */
	final void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Retrieves the current seek bar progress
	 */
	private int getSeekProgress() {
		// Returns 0 without a seek bar; that 0 is then stored and sent as the start position.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Updates the current cache service status for an item
	 * @param uri the uri for the item
	 */
	final void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			updateStatus(audioCacheService.getStatus(uri));
		}
	}


	/**
	 * Retrieves the current url
	 */
	final String getCurrentUrl() {
		// Returns "" rather than null when there is no playlist or no item at currentTrack, so
		// callers may call equals and length on the result.
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				return item.getUri();
			}
		}
		return "";
	}

	/**
	 * Restores the stored progress
	 */
	final void restoreCachedProgress(String uri) {
		// Only positive stored progress is applied. Zero or missing progress leaves the bar where
		// it was; callers that need a reset use resetProgress.
		if (audioCacheService != null) {
			// retrieve the progress
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {

				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}				
		}
	}

	/**
	 * Toggles the goto current track menu item
	 */
	final void updateMenuVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean isShowing = gotoCurrentTrackItem.isVisible();
			// Shown only when the player is on this playlist and the playlist's current index
			// differs from the track on screen. The menu is invalidated only when the visibility
			// actually flips.
			boolean shouldShow = (audioService != null) && 
					(currentTrack != -1) && 
					isPlayingCurrentTrack() && 
					(!(playlist != null) || (playlist.getCurrentIndex() != currentTrack));
			if (isShowing != shouldShow) {
				gotoCurrentTrackItem.setVisible(shouldShow);
				invalidateOptionsMenu();
			}
		}
	}

	/** Sets the total time */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Updates the visibility of the download, cancel download and delete menu items and
	 * redraws the options menu if any of them changed
	 */
	final void updateDownloadMenu() {

		if ((audioCacheService != null) && (playlist != null)) {
			// redraw the options menu if the download option changes between visible and not visible
			boolean changed = false;

			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrack);

			// visible means the item can be cached and has no complete file yet. Each option below
			// adds its own status check.
			boolean visible = ((item != null) && item.isDownloadable() && !audioCacheService.hasFile(url));
			if (downloadItem != null) {
				boolean isShowing = downloadItem.isVisible();
				boolean shouldShow = (visible && canDownload(url));
				// The menu is invalidated once at the end, and only if some item changed.
				if (isShowing != shouldShow) {
					downloadItem.setVisible(shouldShow);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isShowing = cancelDownloadItem.isVisible();
				boolean shouldShow = visible && isQueuedOrDownloading(url);

				if (isShowing != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean isShowing = deleteItem.isVisible();
				boolean shouldShow = audioCacheService.hasFile(getCurrentUrl());

				if (isShowing != shouldShow) {
					deleteItem.setVisible(shouldShow);
					changed = true;
				}
			}

			// redraw the options menu if the download options change
			if (changed) {
				invalidateOptionsMenu();
			}
		} else {

			// redraw the options menu if the download option changes between visible and not visible
			boolean changed = false;

			// With no cache service or no playlist, every download option is hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}

			if (changed) {
				invalidateOptionsMenu();
			}
		}
	}

	/** Sets the current time */
	final void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/** Resets the progress bar and current time label */
	final void resetProgress() {
		// Clears only the display; the progress stored in the cache service is untouched.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/** Updates the seek bar and time labels from the audio service or the cached progress */
	final void updateSeekBar() {
		// Looked up on every call because onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService != null) {
				boolean isCurrentTrackPlaying = (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						(audioService.getTrackIndex() == currentTrack);

				// Service values are used only when the service is prepared and on this exact
				// track; otherwise the bar shows the stored progress for the viewed track.
				// getDuration is in milliseconds here and replaces the max set by loadTrack.
				if (audioService.isPrepared() && isCurrentTrackPlaying) {
					seekBar.setMax(audioService.getDuration());
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime > 0) {
						setTotalTimeText(TimeFormatter.formatMillis(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// progressUpdater is scheduled 1000 ms out, and only while audio is
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// display the stored progress if the current track is not on the player
					AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(currentTrack);
					}

					if ((audioCacheService != null) && (item != null)) {
						int progress = audioCacheService.getProgress(item.getUri());
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.formatMillis(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}

				// A new listener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekListener(this));

				// The pause button is shown only while the service plays this exact track.
				updatePlayButtons(audioService.isPlaying() && isCurrentTrackPlaying);
			}
		}

	}

	final void stopTimer() {
		if (progressTimer != null) {
			progressTimer.stop();
		}
	}

	final void startTimer() {
		// The timer starts only after currentTimeText has been looked up by setCurrentTimeText;
		// before that the call does nothing.
		if ((progressTimer != null) && (currentTimeText != null)) {
			progressTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * currentTrack -1 means no episode loaded yet. playMode stays STREAM until onStart reads the
	 * preference.
	 */
	public Podcast12529_Episode() {
		audioCacheReceiver = null;
		seekBar = null;
		currentTimeText = null;
		totalTimeText = null;
		currentTrack = -1;
		audioConnection = new AudioServiceConnection(this);
		cacheConnection = new CacheServiceConnection(this);
		audioServiceReceiver = null;
		audioCacheService = null;
		audioBound = false;
		audioBinding = false;
		audioService = null;
		cacheBound = false;
		cacheBinding = false;
		playMode = PlayMode.STREAM;
		progressTimer = new ProgressTimer(new TimerCallback(this));
		statusText = null;
		gotoCurrentTrackItem = null;
		downloadItem = null;
		cancelDownloadItem = null;
		deleteItem = null;
		playButton = null;
		playClickListener = new PlayClickListener(this, (byte)0);
		pauseButton = null;
		pauseClickListener = new PauseClickListener(this, (byte)0);
		buttonsView = null;
	}

	/** Provides work to run in the handler thread */
	Runnable progressUpdater = new ProgressRunnable(this);

	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);

		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// These ids match the ones added in onCreateContextMenu; change both together.
		switch (item.getItemId()) {

		case 17: {	// Stop
			if (isPlayingCurrentTrack()) {
				Intent streamIntent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
				startService(streamIntent);
			}
			return true;
		}

		case 14: {	// Stream 
			startPlayback(PlayMode.STREAM);
			return true;
		}

		case 15: {	// Play
			startPlayback(playMode);
			return true;
		}

		case 16: {	// Pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		}

		case 11: {	// Download and Play
			// With a bound cache service the download starts directly. Otherwise the request goes
			// as an intent, and startService creates the cache service if it is not running.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false, true);
			} else {
				// hand the download to the cache service
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
				startService(intent);
			}
			return true;
		}

		case 12: {	// Download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false, false);
			} else {
				// hand the download to the cache service
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}

		case 13: {	// Cancel Download
			// Cancelling has no effect unless the cache service is bound.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		}

		case 18: {	// Rewind
			if (isPlayingCurrentTrack()) {
				// seek to 0
				audioService.seekTo(0);

				// update the stored progress
				if ((audioCacheService != null) && (playlist != null)) {
					// The stored progress is reset for the playlist's current item, the one the
					// player holds, even when another track is shown. The seek bar is cleared only
					// when the shown track is the playing one.
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.getUri(), 0);
					}
				}

				// update the seek bar
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		}

		case 19: {	// Delete
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUrl());
			} else {
				// hand the deletion to the cache service
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		}
		}

		return super.onContextItemSelected(item);
	}

	/** Facilitates loading and restoring the activity */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// load the view
		setContentView(R.layout.podcast_episode_podcast12529);

		// set the status text color
		TextView statusTV = (TextView) findViewById(R.id.status_text);
		if (statusTV != null) {
			// An unparsable color leaves the text color from the layout.
			try {
				statusTV.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e){}
		}

		// set the play button click listener
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open the playback
			// options.
			registerForContextMenu(playButton);
		}

		// set the pause button click listener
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

		// retrieve the podcast title index
		if (titleIndex == -1) {
			titleIndex = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12529");
		}

		// set up the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, true, actionBarHelper.getIconId(this, "list"));

			if (titleIndex >= 0) {
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, titleIndex));
			} else {
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12529_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		if (savedInstanceState != null) {
			// The restored index is loaded by onStart once the playlist has been fetched.
			currentTrack = savedInstanceState.getInt("Track");

			// load the track if the track index was loaded
			if ((playlist != null) && (currentTrack != -1)) {
				loadTrack(currentTrack);
			}
		}

		// if the track was not loaded by a saved instance state, check the intent
		if ((playlist != null) && (currentTrack == -1)) {

			Intent intent = getIntent();
			if (intent != null) {

				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12529_PlaylistManager.getCurrentPlaylist();

				loadTrack(trackIndex);
			}
		}

		ActivityHooks.onActivityCreated(this);

		// set the volume control
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Called when a context menu is displayed
	 * @param menu the menu that will display the options
	 * @param v the selected view
	 * @param menuInfo the context menu info
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		// set the header
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both a cache service and a playlist, the menu has only its header.
		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(currentTrack);
			// Download, cancel and stream options are offered only for cacheable items without a
			// complete file; other items get play, pause and stop instead.
			if ((item != null) && item.isDownloadable() && !audioCacheService.hasFile(getCurrentUrl())) {
				if (downloadEnabled && canDownload(getCurrentUrl())) {
					// download and play
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

					// download
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				// cancel download
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// offer streaming unless the file is already streaming, downloading or playing
				String url = getCurrentUrl();
				boolean canStream = true;
				if (audioCacheService != null) {

					CacheStatus status = audioCacheService.getStatus(url);
					// Streaming is not offered while the file is streaming, downloading,
					// downloaded, playing or paused.
					if ((status == CacheStatus.STREAMING) || (status == CacheStatus.DOWNLOADING) || 
							(status == CacheStatus.DOWNLOADED) || (status == CacheStatus.PLAYING) || 
							(status == CacheStatus.PAUSED)) {

						canStream = false;
					}
				}

				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null){
				// play the current track 
				if ((!isCurrentTrackPlaying() || !audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// play the current track 
				if ((!isCurrentTrackPlaying() || !audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}

			// rewind to the beginning
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.hasFile(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Creates a dialog to display
	 * @param id the dialog to create
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch(id) {
		case DIALOG_ABOUT:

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

		// inflate the main menu
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// save the goto current track option
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		// save the download option
		downloadItem = menu.findItem(R.id.download);

		// save the cancel download
		cancelDownloadItem = menu.findItem(R.id.cancel_download);

		// save the delete option
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = 
						(ShareActionProvider) shareItem.getActionProvider();
				if(actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");

					// initialize the share text on the share button
					String title = "";

					String defaultTitle = this.getTitle().toString();

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(currentTrack);
						if (audioItem != null) {
							String audioTitle = audioItem.getTitle();
							String artist = audioItem.getArtist();
							String album = audioItem.getAlbum();
							String date = audioItem.getDate();

							// add the artist and album
							boolean hasArtist = ((artist != null) && (artist.length() > 0));
							boolean hasAlbum = ((album != null) && (album.length() > 0));
							boolean hasDate = ((date != null) && (date.length() > 0));

							// For title "T", artist "A", album "B" and no date, the text becomes
							// "T (A, B) " followed by the item uri, which is then passed to
							// listening_to.
							if (hasArtist || hasAlbum || hasDate) {
								audioTitle += " (";

								if (hasArtist){
									audioTitle += artist;

									if (hasAlbum) {
										audioTitle += ", " + album;
									}

									if (hasDate) {
										Date pubDate = DateParser.parse(date);
										if (pubDate != null) {
											audioTitle += ", " +
													DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasAlbum) {
									audioTitle += album;

									if (hasDate) {
										Date pubDate = DateParser.parse(date);
										if (pubDate != null) {
											audioTitle += ", " +
													DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}

								if (!hasArtist && !hasAlbum && hasDate) {
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) {
										audioTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								audioTitle += ")";
							}

							audioTitle += " ";

							audioTitle += audioItem.getUri();

							title = audioTitle;
						}

					} else {
						// With no playlist, the activity title is shared instead.
						title = defaultTitle;
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					String shareText = getString(R.string.listening_to, title);
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					actionProvider.setShareIntent(intent);
				}
			}
		} else {
			// remove the share menu item
			menu.removeItem(R.id.share);
		}

		// Shared menu items are added after the episode menu.
		UiHelper.addCommonMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		stopTimer();

		super.onDestroy();

		// Detaching the drawables stops the view from holding the background image once the
		// activity is destroyed.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// replace the intent that originally started this activity
			setIntent(intent);

			// use the current playlist if there is one
			Playlist pl = Podcast12529_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only when the manager has one. An intent without
			// TRACK_INDEX leaves the shown track as it is.
			if (pl != null) {

				playlist = pl;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Called when an option menu options is selected
	 * @param item the menu item that was selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;

		switch (item.getItemId()) {

		case R.id.stop: {
			// send the message to the audio service
			if (isPlayingCurrentTrack()) {
				// Stop
				Intent streamIntent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
				startService(streamIntent);
			}
			return true;
		}

		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}

		case R.id.download: {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false, false);
			} else {
				// hand the download to the cache service
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}

		case R.id.cancel_download: {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		}

		case R.id.goto_current_track: {
			if (playlist != null) {

				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		}

		case R.id.rewind: {
			if (isPlayingCurrentTrack()) {
				// seek to 0
				audioService.seekTo(0);

				// update the stored progress
				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.getUri(), 0);
					}
				}

				// update the seek bar
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		}

		case R.id.delete: {
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUrl());
			} else {
				// hand the deletion to the cache service
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		}

		default: {

			// let the shared menu handling try the item first
			if (selected = UiHelper.handleCommonMenuItem(this, item)) {
				return true;
			}

			if ((selected = super.onOptionsItemSelected(item)) == true) {
				return true;
			}
		}
		}

		return selected;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Called when the options menu is about to be displayed
	 * @param menu the menu to modify before it is displayed
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// populate the goto current track visibility
		if (gotoCurrentTrackItem != null) {
			// Visible only when the player is on this playlist, the playlist has a current track,
			// and that track is not the one shown.
			if ((playlist != null) && (audioService != null)) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentActiveTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(
						playlistsMatch &&
						(currentActiveTrack != -1) &&
						(currentActiveTrack != currentTrack));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// All download options are hidden when downloads are off or when the cache service or
		// playlist is missing.
		if (!downloadEnabled || (audioCacheService == null) || (playlist == null)) {

			// hide the download options
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {

			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrack);
			boolean visible = ((item != null) && item.isDownloadable() && !audioCacheService.hasFile(url));
			if (downloadItem != null) {
				downloadItem.setVisible(visible && canDownload(url));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(url));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasFile(getCurrentUrl()));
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
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onActivityStarted(this);

		// handle first time initializations
		if (playlist == null) {
			// Fetched only while no playlist is set; later starts keep the one set here or by
			// onNewIntent.
			playlist = Podcast12529_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12529_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {

			// reload the track if one was already set
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {

				// if the track was not loaded in the restored instance, check the intent
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// retrieve the play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are checked so a bind still pending from startAudioIntent or an earlier start
		// is not repeated. onStop clears both.
		if (!audioBound && !audioBinding) {
			audioBinding = true;

			// connect to the audio service
			Intent audioServiceIntent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, getApplicationContext(), 
					AudioService.class);

			// attach the player type
			audioServiceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

			// The START intent carries the same player type 2 as the PLAY intents.
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;

			// connect to the audio cache service
			Intent audioCacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			bindService(audioCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// connect an audio service receiver
		if (audioServiceReceiver == null) {

			// create an intent filter
			final IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			// create a new receiver
			audioServiceReceiver = new Podcast12529_Episode$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				// Receivers registered here are unregistered in onStop, so broadcasts reach this
				// screen only while it is started.
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// connect a download progress receiver
		if (fileDownloaderReceiver == null) {

			// create an intent filter
			final IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			// create a new receiver
			fileDownloaderReceiver = new Podcast12529_Episode$FileDownloaderReceiver(this);

			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// connect an audio cache service receiver
		if (audioCacheReceiver == null) {

			// create an intent filter
			final IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			// create a new receiver
			audioCacheReceiver = new Podcast12529_Episode$AudioCacheServiceReceiver(this);

			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Refreshes from whatever service is already bound. Before the audio service binds,
		// updateSeekBar leaves the bar unchanged.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the cache
		if (audioCacheService != null) {
			// This file name must match the one AudioCacheServiceReceiver checks on LOADED.
			audioCacheService.startSave("Podcast12529_cache.dat");
		} else {
			// hand the save to the cache service
			Intent intent = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME",
					"Podcast12529_cache.dat");
			startService(intent);
		}

		// unbind the audio service
		if (audioBound || audioBinding) {
			// Both flags are cleared so the next onStart binds again. Nulling the reference makes
			// the null checks elsewhere treat the service as unavailable.
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		// unbind the audio cache service
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// disconnect the audio service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// disconnect the download progress receiver
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// disconnect the audio cache service receiver
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next lookups fetch the views again.
		statusText = null;
		seekBar = null;

		ActivityHooks.onActivityStopped(this);
	}

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * controls in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12529_Episode episode;

		AudioServiceConnection(Podcast12529_Episode episode) {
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
	 * Keeps the bound AudioCacheService in the screen's field, asks it for this podcast's cache
	 * file, and shows the track's cache status and download options.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		private final Podcast12529_Episode episode;

		CacheServiceConnection(Podcast12529_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCacheService = ((ServiceBinder) binder).getService();
			episode.cacheBound = true;
			episode.cacheBinding = false;
			episode.audioCacheService.queueLoad("Podcast12529_cache.dat");
			if ((episode.playlist != null) && (episode.currentTrack != -1)) {
				episode.updateCacheStatus(episode.getCurrentUrl());
			}
			episode.updateDownloadMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCacheService = null;
			episode.cacheBound = false;
			episode.cacheBinding = false;
		}
	}

	/** The progress timer's tick: moves the seek bar and time with the player on this track. */
	static final class TimerCallback implements Runnable {
		private final Podcast12529_Episode episode;

		TimerCallback(Podcast12529_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.isCurrentTrackPlaying() && episode.audioService.isPlaying() && (episode.getSeekBar() != null)) {
				int position = episode.audioService.getPosition();
				episode.seekBar.setProgress(position);
				episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
			}
		}
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12529_Episode episode;

		PlayClickListener(Podcast12529_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playMode);
		}
	}

	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12529_Episode episode;

		PauseClickListener(Podcast12529_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class ProgressRunnable implements Runnable {
		private final Podcast12529_Episode episode;

		ProgressRunnable(Podcast12529_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.updateSeekBar();
		}
	}

	/**
	 * A move of the seek bar by the user: the playing track seeks there, and the position is kept
	 * as the track's saved position, where a later play starts.
	 */
	static final class SeekListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12529_Episode episode;

		SeekListener(Podcast12529_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
				if (episode.isCurrentTrackPlaying()) {
					episode.audioService.seekTo(progress);
				}
				if (episode.audioCacheService != null) {
					episode.audioCacheService.setProgress(episode.getCurrentUrl(), progress);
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
}
