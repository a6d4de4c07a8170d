/*
 * Shows one track of the Podcast12534 playlist: title, position in the list, date, description,
 * seek bar and times, a status line and play/pause buttons. An options menu and a context menu on
 * the play controls offer download, cancel, delete, stream, pause, stop and rewind. In onStart the
 * screen takes the playlist from Podcast12534_PlaylistManager, loads the track, binds AudioService
 * and AudioCacheService and registers three broadcast receivers. onStop saves the cache file,
 * unbinds both services, unregisters the receivers and drops cached views, so the service fields
 * are null outside that window and most code checks them. currentTrack is the index that
 * getCurrentUri, the receivers and the menus read; loadTrack sets it and redraws the track.
 * Commands go out as service intents or direct service calls and come back as broadcasts that the
 * receivers turn into calls here.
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

public class Podcast12534_Episode extends SherlockActivity {

	/**
	 * Gates the download and download-and-play items in both the context and options menus.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Supplies the action bar icon id in onCreate.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Set by AudioCacheServiceConnection while bound and cleared in onStop or on disconnect.
	 * Download, delete and save fall back to AudioCacheService intents while it is null.
	 */
	AudioCacheService audioCache;
	Playlist playlist;

	private TextView totalTimeText;
	
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Package-visible so the receivers can look the bar up lazily and show or hide it.
	 */
	ProgressBar downloadProgress;

	/**
	 * Progress and max are in milliseconds; loadTrack sets max from the item duration in seconds
	 * times 1000, and updateSeekBar sets it from the service's duration.
	 */
	SeekBar seekBar;
	TextView currentTimeText;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private TextView statusText;
	
	private ImageView backgroundImage;
	
	private Podcast12534_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12534_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12534_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * The byte argument is not read by the listener.
	 */
	private PlayClickListener playClick = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClick= new PauseClickListener(this, (byte) 0);
	
	AudioService audioService;
	
	/**
	 * serviceBinding is set when bindService is called and cleared on connect; onStart checks both
	 * flags so it never binds twice, and onStop unbinds if either is set.
	 */
	boolean serviceBound;
	private boolean serviceBinding;
	
	/**
	 * The same pair of flags as the audio service, for the cache service connection.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	
	/**
	 * Stays -1 until onCreate looks up the theme id; a value of 0 or more gives the action bar the
	 * theme name as title.
	 */
	int podcastId = -1;
	
	/**
	 * -1 means no track is loaded; the value is saved under "Track" and restored in onCreate.
	 */
	int currentTrack = -1;
		
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of filling its share intent.
	 */
	private boolean hasShareProvider = false;
	
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode. The play button and
	 * context item 15 start playback in this mode.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	
	/**
	 * Created with the activity on the main thread, so posted runnables touch views on that
	 * thread; used for the delayed status reset after a delete.
	 */
	final Handler uiHandler = new Handler();

	/**
	 * Posted on the seek bar one second ahead by updateSeekBar while playing; each run calls
	 * updateSeekBar again, which keeps the once-a-second updates going until playback stops.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * Blinks the current-time text through ProgressTimerCallback between startTimer and stopTimer.
	 */
	private ProgressTimer blinkController = new ProgressTimer(
			new ProgressTimerCallback(this));

	/**
	 * Cached after the first lookup; onStop clears the field, so the view is looked up again after
	 * a restart.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Falls back to the given status when the cache knows none for the path.
	final CacheStatus resolveStatus(String path, CacheStatus defaultIfNone) {
		// Example: with the cache unbound the status stays NONE and defaultIfNone, say PLAYING, is
		// returned; if the cache reports DOWNLOADED, that value is returned instead.
		CacheStatus status = CacheStatus.NONE;
		if (audioCache != null) {
			status = audioCache.getStatus(path);
		}
		if (status == CacheStatus.NONE) {
			status = defaultIfNone;
		}
		return status;
	}

	/**
	 * Makes track the current one and redraws every track field, the cache status, seek bar, menus
	 * and play state for it. If the playlist has no item at that index, currentTrack and the
	 * screen stay as they were.
	 */
	void loadTrack(int track) {
		if (Podcast12534_Episode.this.playlist != null) {
			AudioItem currentTrackItem = Podcast12534_Episode.this.playlist.getItem(track);
			if (currentTrackItem != null) {
				Podcast12534_Episode.this.currentTrack = track;
				String trackTitle = currentTrackItem.getTitle();
				String trackDescription = currentTrackItem.getDescription();
				String trackDate = "";
				if (currentTrackItem.getDate() != null
						&& currentTrackItem.getDate().length() > 0) {
					// A parsed date is shown relative to now with minute resolution and
					// abbreviated units; a date the parser cannot read is shown as the raw string.
					Date d = DateParser.parse(currentTrackItem.getDate());
					Date now = new Date();
					if (d != null) {
						trackDate = DateUtils.getRelativeTimeSpanString(
								d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						trackDate = currentTrackItem.getDate();
					}
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackTitle);
				}
				TextView numberView = (TextView) findViewById(R.id.track_text);
				if (Podcast12534_Episode.this.currentTrack != -1
						&& Podcast12534_Episode.this.playlist != null) {
					// The number is one-based: currentTrack 0 in a 12-item playlist passes 1 and
					// 12 to x_of_y.
					String txt = getString(R.string.x_of_y,
							Podcast12534_Episode.this.currentTrack + 1,
							Podcast12534_Episode.this.playlist.size());
					if (numberView != null) {
						numberView.setText(txt);
						numberView.setVisibility(View.VISIBLE);
					}
				} else {
					if (numberView != null) {
						numberView.setVisibility(View.GONE);
					}
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (trackDate != null && trackDate.length() > 0) {
					if (dateView != null) {
						dateView.setText(trackDate);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				TextView bodyView = (TextView) findViewById(R.id.description_text);
				if (bodyView != null) {
					if (trackDescription != null) {
						bodyView.setText(trackDescription);
					} else {
						bodyView.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeadView = (TextView) findViewById(R.id.artist_heading);
				View artistHeadLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeadView != null) {
						artistHeadView.setVisibility(View.VISIBLE);
					}
					if (artistHeadLine != null) {
						artistHeadLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadView != null) {
						artistHeadView.setVisibility(View.GONE);
					}
					if (artistHeadLine != null) {
						artistHeadLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				// The status label is taken from the cache before the seek bar and menus are
				// updated.
				updateCacheStatus(currentTrackItem.getUri());
				// Duration is in seconds while the bar works in milliseconds, so 95 s gives max
				// 95000. A duration of 0 leaves the previous max and total text in place.
				if (currentTrackItem.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(currentTrackItem
							.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(currentTrackItem.getDuration() * 1000);
					}
				}
				// Runs after the max is set, because the seek bar clamps progress to its max and a
				// saved position above an old max would be cut.
				restoreProgress(currentTrackItem.getUri());
				updateGotoItem();
				updateMenuItems();
				// These are the same branches as AudioServiceReceiver's STATE_CHANGED, run on the
				// service's present state so the screen matches the player without waiting for a
				// broadcast.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());
					PlayerState s = audioService.getPlayerState();
					if (s == PlayerState.Playing) {
						updateSeekBar();
						startTimer();
						showStatus(resolveStatus(getCurrentUri(),
								CacheStatus.PLAYING));
					} else if (s == PlayerState.Paused) {
						stopTimer();
						showStatus(CacheStatus.PAUSED);
					} else if (s == PlayerState.Stopped) {
						resetProgress();
						startTimer();
						showStatus(resolveStatus(getCurrentUri(),
								CacheStatus.STOPPED));
					} else if (s == PlayerState.Preparing) {
						startTimer();
						if (Podcast12534_Episode.this.playlist != null) {
							AudioItem currentItem = Podcast12534_Episode.this.playlist
									.getItem(Podcast12534_Episode.this.currentTrack);
							if (currentItem != null) {
								if (currentItem.isDownloadable()) {
									if (audioCache == null
											|| !audioCache
													.hasFile(currentItem.getUri())) {
										showStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
				String playlistName = "Podcast ("
						+ UiHelper.getThemeName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * Starting as well as binding keeps the service running after onStop unbinds it. When already
	 * bound, no new connection callback arrives, so the seek bar is refreshed here instead.
	 */
	void startAndBindService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	// Adds the item unless the menu already holds one with this id.
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(ContextMenu.NONE, id, ContextMenu.NONE, titleId);
		}
	}

	void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the line; every other status shows its own label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Chooses how to play the current track. A local file plays at once. A downloadable item
	 * already in the cache plays from the cache. Otherwise STREAM mode streams the item, and any
	 * other mode starts a download if the cache status allows one. Nothing happens for an invalid
	 * index, an unavailable item, or a non-local item that is not downloadable.
	 */
	private void startPlayback(PlayMode m) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			// The bound service is given this playlist and reset before the PLAY intent goes out,
			// so the intent's TRACK_INDEX refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
			}
			AudioItem currentItem = playlist.getItem(currentTrack);
			if (currentItem != null) {
				if (currentItem.isLocalFile() || currentItem.isLocalFile()) {
					Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
							currentTrack);
					i.putExtra(
							"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
							2);
					// The bar's position in milliseconds is both sent as SEEK_TO and saved as the
					// track's cache progress. For example, a bar at 30000 starts playback 30 s in.
					int resumePosition = getSeekPosition();
					i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", resumePosition);
					if (audioCache != null) {
						audioCache.setProgress(currentItem.getUri(), resumePosition);
					}
					showStatus(CacheStatus.PLAYING);
					startAndBindService(i);
				} else {
					if (!currentItem.isUnavailable()) {
						if (currentItem.isDownloadable()) {
							if (audioCache != null) {
								if (audioCache.hasFile(currentItem.getUri())) {
									Intent i = new Intent(
											"com.lanrera.murottal30juz.audio.action.PLAY",
											null, getApplicationContext(),
											AudioService.class);
									i.putExtra(
											"com.lanrera.murottal30juz.extra.TRACK_INDEX",
											currentTrack);
									i.putExtra(
											"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
											2);
									int resumePosition = getSeekPosition();
									i.putExtra(
											"com.lanrera.murottal30juz.extra.SEEK_TO",
											resumePosition);
									audioCache.setProgress(
											currentItem.getUri(),
											resumePosition);
									// Keeps the STREAMING label when the service is already
									// streaming this same file from the network rather than from
									// the cache.
									if (audioService != null
											&& isCurrentFile(audioService
													.getCurrentItem().getUri())
											&& audioService.isStreaming()) {
										showStatus(CacheStatus.STREAMING);
									} else {
										showStatus(CacheStatus.PLAYING);
									}
									startAndBindService(i);
								} else {
									if (m == PlayMode.STREAM) {
										Intent i = new Intent(
												"com.lanrera.murottal30juz.audio.action.PLAY",
												null, getApplicationContext(),
												AudioService.class);
										i.putExtra(
												"com.lanrera.murottal30juz.extra.TRACK_INDEX",
												currentTrack);
										i.putExtra(
												"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
												2);
										int resumePosition = getSeekPosition();
										i.putExtra(
												"com.lanrera.murottal30juz.extra.SEEK_TO",
												resumePosition);
										audioCache.setProgress(
												currentItem.getUri(),
												resumePosition);
										// The reverse case: if the service is already playing this
										// file locally, PLAYING is shown rather than STREAMING.
										if (audioService != null
												&& isCurrentFile(audioService
														.getCurrentItem()
														.getUri())
												&& audioService
														.isPlayingLocalFile()) {
											showStatus(CacheStatus.PLAYING);
										} else {
											showStatus(CacheStatus.STREAMING);
										}
										startAndBindService(i);
									} else if (canDownload(currentItem.getUri())) {
										String path = currentItem.getUri();
										if (path != null && path.length() > 0) {
											if (StorageUtils
													.isStorageWritable()) {
												// The bar's position is saved before the download
												// starts, so the stored progress matches what the
												// user sees.
												audioCache.setProgress(
														currentItem.getUri(),
														getSeekPosition());
												// download returns false when it could not start,
												// and the user is told by a toast.
												if (!audioCache.download(path,
														false, true)) {
													Toast.makeText(
															this,
															R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG)
															.show();
												}
											} else {
												Toast.makeText(
														this,
														R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG)
														.show();
											}
										}
									}
								}
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_access_cache,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play or pause is visible. A click on the surrounding buttons area goes to
	 * pause while playing and to play otherwise.
	 */
	void updatePlayButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Returns false with no bound cache. Example: NONE or ERROR gives true; QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING gives false.
	 */
	private boolean canDownload(String path) {
		if (audioCache != null) {
			switch (audioCache.getStatus(path)) {
			case QUEUED:
			case DOWNLOADING:
			case DOWNLOADED:
			case PLAYING: {
				return false;
			}
			default: {
				return true;
			}
			}
		}
		return false;
	}

	/**
	 * True when the service is on this screen's playlist, whatever track of it is playing;
	 * isCurrentTrackPlaying also requires the same track index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only for QUEUED or DOWNLOADING; an unbound cache counts as NONE, giving false.
	 */
	private boolean isDownloadPending(String path) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCache != null) {
			status = audioCache.getStatus(path);
		}
		switch (status) {
		case QUEUED:
		case DOWNLOADING: {
			return true;
		}
		}
		return false;
	}

	private boolean isCurrentTrackPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * An empty path never matches, even though getCurrentUri returns "" when no track is loaded.
	 */
	final boolean isCurrentFile(String path) {
		return path != null && path.length() > 0
				&& path.equals(getCurrentUri());
	}

	/**
	 * Acts only when the service is on this exact track. PAUSED is written to the cache before the
	 * PAUSE intent is sent, so a reload shows PAUSED.
	 */
	final void pausePlayback() {
		if (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack) {
			if (audioCache != null) {
				audioCache.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	final void showStatusText(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	final void updateCacheStatus(String path) {
		if (audioCache != null) {
			showStatus(audioCache.getStatus(path));
		}
	}

	/**
	 * Returns "" with no playlist or no item at currentTrack; callers that check for an empty URI
	 * therefore never match it.
	 */
	final String getCurrentUri() {
		String path = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				path = item.getUri();
			}
		}
		return path;
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the bar where it is.
	 */
	final void restoreProgress(String path) {
		if (audioCache != null) {
			int resumePosition = audioCache.getProgress(path);
			if (resumePosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(resumePosition);
					setCurrentTimeText(TimeFormatter
							.formatMillis(resumePosition));
				}
			}
		}
	}

	/**
	 * The item shows when the service plays this playlist but the playlist's current index differs
	 * from the shown track. For example, current 3 with screen on 5 is visible, and current 3 with
	 * screen on 3 is hidden. The menu is invalidated only when the visibility actually changes.
	 */
	final void updateGotoItem() {
		if (goToCurrentItem != null) {
			boolean oldState = goToCurrentItem.isVisible();
			boolean canSeek = audioService != null && currentTrack != -1
					&& isCurrentTrackActive()
					&& (playlist == null || playlist.getCurrentIndex() != currentTrack);
			boolean newState = ((playlist != null) && (audioService != null) && canSeek);
			if (oldState != newState) {
				goToCurrentItem.setVisible(newState);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String duration) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(duration);
		}
	}

	/**
	 * Toggles only the items whose visibility changes and invalidates the menu once at the end.
	 * Cancel shows only while the status is DOWNLOADING, whereas onPrepareOptionsMenu recomputes
	 * it with isDownloadPending, which also counts QUEUED.
	 */
	final void updateMenuItems() {
		boolean changeMade = false;
		if (audioCache != null && playlist != null) {
			String path = getCurrentUri();
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean canDownload = currentItem != null
					&& currentItem.isDownloadable()
					&& !audioCache.hasFile(path);
			if (downloadItem != null) {
				boolean oldVisibility = downloadItem.isVisible();
				boolean visible = canDownload && canDownload(path);
				if (oldVisibility != visible) {
					downloadItem.setVisible(visible);
					changeMade = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisibility = cancelDownloadItem.isVisible();
				boolean visible = canDownload
						&& (audioCache != null && audioCache.getStatus(path) == CacheStatus.DOWNLOADING);
				if (oldVisibility != visible) {
					cancelDownloadItem.setVisible(visible);
					changeMade = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisibility = deleteItem.isVisible();
				boolean visible = currentItem != null && currentItem.isDownloadable()
						&& audioCache.hasFile(getCurrentUri());
				if (oldVisibility != visible) {
					deleteItem.setVisible(visible);
					changeMade = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changeMade = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changeMade = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changeMade = true;
			}
		}
		if (changeMade) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Looks the seek bar up on every call and does nothing while no service is bound. When the
	 * service is prepared on this screen's track, the max, position and total time come from the
	 * service. Otherwise the track's saved cache progress is shown.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrent = playlist != null
					&& playlist.isSamePlaylist(audioService
							.getPlaylist())
					&& audioService.getTrackIndex() == currentTrack;
			if (audioService.isPrepared() && isCurrent) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int d = audioService.getDuration();
				if (d > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(d));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// While playing, the update runs again one second later through
					// progressUpdater.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (Podcast12534_Episode.this.playlist != null) {
					currentItem = Podcast12534_Episode.this.playlist.getItem(currentTrack);
				}
				if (audioCache != null && currentItem != null) {
					int position = audioCache.getProgress(currentItem.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter
								.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
			// Pause shows only if the service is playing and it is on this screen's track.
			updatePlayButtons(!audioService.isPlaying() || isCurrent == false ? false
					: true);
		}
	}

	final void stopTimer() {
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up by setCurrentTimeText. It makes the
	 * time visible so the blinking starts from a shown state.
	 */
	final void startTimer() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		finish();
	}

	/**
	 * Ids 11 to 19 are the ones added in onCreateContextMenu: download and play, download, cancel,
	 * stream, play in the preferred mode, pause, stop, rewind and delete. With the cache unbound,
	 * download and delete go to AudioCacheService as start intents instead.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 11: {
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			} else {
				Intent i = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentUri());
				i.putExtra(
						"com.lanrera.murottal30juz.extra.AUTOPLAY",
						true);
				startService(i);
			}
		}
			break;
		case 12: {
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent i = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentUri());
				i.putExtra(
						"com.lanrera.murottal30juz.extra.AUTOPLAY",
						false);
				startService(i);
			}
		}
			break;
		case 13:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		case 14:
			startPlayback(PlayMode.STREAM);
			break;
		case 15:
			startPlayback(playMode);
			break;
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;
		case 17:
			if (isCurrentTrackActive()) {
				startService(new Intent(
						"com.lanrera.murottal30juz.audio.action.STOP",
						null, getApplicationContext(),
						AudioService.class));
			}
			break;
		case 18:
			if (isCurrentTrackActive()) {
				// Clears the saved progress of the playlist's current item, which is the one the
				// service plays. The bar is reset only when this screen shows that same track.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setProgress(currentItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		case 19: {
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			} else {
				Intent i = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentUri());
				startService(i);
			}
		}
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.podcast_episode_podcast12534);
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			try {
				// If the color cannot be parsed, the status text keeps its default color.
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) { }
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
		if (podcastId == -1) {
			podcastId = UiHelper
					.getThemeId(this, "com.lanrera.murottal30juz.Podcast12534");
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			UiHelper.setupActionBar(ab, true, themeHelper.getIconId(this, "list"));
			if (podcastId >= 0) {
				UiHelper.setActionBarTitle(ab,
						UiHelper.getThemeName(this, podcastId));
			} else {
				UiHelper.setActionBarTitle(ab, getString(R.string.app_name));
			}
		}
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader
					.loadImage(backgroundImage, getResources(),
							R.drawable.podcast12534_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(2134061875);
		}
		// A restored track is loaded here only if a playlist is already set; otherwise onStart
		// loads it, since currentTrack is no longer -1.
		if (bundle != null) {
			currentTrack = bundle.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12534_PlaylistManager.getPlaylist();
				loadTrack(track);
			}
		}
		ActivityHooks.onActivityCreated(this);
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds the menu from the cache and player state. With the cache unbound or no playlist, the
	 * menu holds only its header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrack);
				boolean canDownload = currentItem != null
						&& currentItem.isDownloadable()
						&& !audioCache.hasFile(getCurrentUri());
				// When the track is not downloadable or is already cached, play, pause and stop
				// are offered according to the player state.
				if (!canDownload) {
					if (audioService != null) {
						if (!isCurrentTrackPlaying()
								|| !audioService.isPlaying()) {
							addMenuItem(menu, 15,
									R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16,
									R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying()
								&& (audioService.isPlaying() || audioService
										.isPaused())) {
							addMenuItem(menu, 17,
									R.string.audio_context_menu_stop);
						}
					} else {
						// With no service, isCurrentTrackPlaying is false, so play is always
						// offered and audioService is never dereferenced.
						if (!isCurrentTrackPlaying()
								|| !audioService.isPlaying()) {
							addMenuItem(menu, 15,
									R.string.audio_context_menu_play);
						}
					}
				} else {
					if (downloadEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu,
								11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}
					if (isDownloadPending(getCurrentUri())) {
						addMenuItem(menu,
								13,
								R.string.audio_context_menu_cancel_download);
					}
					CacheStatus currentStatus = CacheStatus.NONE;
					String uri = getCurrentUri();
					if (audioCache != null) {
						currentStatus = audioCache.getStatus(uri);
					}
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded, playing or paused; for example, NONE, QUEUED or ERROR allow it.
					boolean enableStream = currentStatus != CacheStatus.STREAMING
							&& currentStatus != CacheStatus.DOWNLOADING
							&& currentStatus != CacheStatus.DOWNLOADED
							&& currentStatus != CacheStatus.PLAYING
							&& currentStatus != CacheStatus.PAUSED;
					if (enableStream) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}
					// isCurrentTrackPlaying is false when audioService is null, which keeps the
					// isPlaying and isPaused calls from running then.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}
				// Rewind appears only once the bar is past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18,
							R.string.audio_context_menu_rewind);
				}
				if (audioCache.hasFile(getCurrentUri())) {
					addMenuItem(menu, 19,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}
			
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog id 0 is the about dialog; other ids go to the superclass.
		case 0: {
			dialog = DialogFactory.createAboutDialog(this);
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These items are kept so that updateMenuItems and updateGotoItem can toggle them later
		// without a menu reference.
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (hasShareProvider) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					String trackUrl = "";
					String podcastTitle = getTitle().toString();
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(currentTrack);
						if (trackItem != null) {
							String trackTitle = trackItem.getTitle();
							String trackArtist = trackItem.getArtist();
							String trackAlbum = trackItem.getAlbum();
							String trackDate = trackItem.getDate();
							boolean hasArtist = trackArtist != null
									&& trackArtist.length() > 0;
							boolean hasAlbum = trackAlbum != null
									&& trackAlbum.length() > 0;
							boolean hasDate = trackDate != null
									&& trackDate.length() > 0;
							// Builds "Title (Artist, Album, date) <uri>", leaving out missing
							// parts. For example, with an artist and a parsed date but no album,
							// it gives "Title (Artist, date) <uri>"; with only a date, "Title
							// (date) <uri>". A date the parser cannot read is left out.
							if (hasArtist || hasAlbum || hasDate) {
								trackTitle = new StringBuilder().append(
										trackTitle).append(" (").toString();
								if (hasArtist) {
									trackTitle = new StringBuilder()
											.append(trackTitle)
											.append(trackArtist).toString();
									if (hasAlbum) {
										trackTitle = new StringBuilder()
												.append(trackTitle)
												.append(", ")
												.append(trackAlbum).toString();
									}
									if (hasDate) {
										Date d = DateParser.parse(trackDate);
										if (d != null) {
											trackTitle = new StringBuilder()
													.append(trackTitle)
													.append(", ")
													.append(DateUtils
															.formatDateTime(
																	this,
																	d.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL))
													.toString();
										}
									}
								} else if (hasAlbum) {
									trackTitle = new StringBuilder()
											.append(trackTitle)
											.append(trackAlbum).toString();
									if (hasDate) {
										Date d = DateParser.parse(trackDate);
										if (d != null) {
											trackTitle = new StringBuilder()
													.append(trackTitle)
													.append(", ")
													.append(DateUtils
															.formatDateTime(
																	this,
																	d.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL))
													.toString();
										}
									}
								}
								if (hasDate && !hasArtist && !hasAlbum) {
									Date d = DateParser.parse(trackDate);
									if (d != null) {
										trackTitle = new StringBuilder()
												.append(trackTitle)
												.append(DateUtils
														.formatDateTime(
																this,
																d.getTime(),
																DateUtils.FORMAT_SHOW_DATE
																		| DateUtils.FORMAT_ABBREV_ALL))
												.toString();
									}
								}
								trackTitle = new StringBuilder()
										.append(trackTitle).append(")")
										.toString();
							}
							trackTitle = new StringBuilder().append(trackTitle)
									.append(" ").toString();
							trackTitle = new StringBuilder().append(trackTitle)
									.append(trackItem.getUri()).toString();
							trackUrl = trackTitle;
						}
					} else {
						// With no playlist, the activity title is shared instead of a track.
						trackUrl = podcastTitle;
					}
					Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT",
							getString(R.string.listening_to, trackUrl));
					shareProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		UiHelper.addCommonMenuItems(menuInflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		stopTimer();
		super.onDestroy();
		// Drops the background view's drawables and the field itself, so the loaded image is no
		// longer held by this activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Handles a new intent for a running screen: it adopts the manager's current playlist when
	 * there is one and loads TRACK_INDEX, while -1 keeps the track shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist p = Podcast12534_PlaylistManager.getPlaylist();
			if (p != null) {
				playlist = p;
			}
			int track = intent.getIntExtra(
					"TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));
			result = true;
			break;
		}
		case R.id.download: {
			if (audioCache != null) {
				// Download from the options menu never autoplays, unlike context item 11.
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent i = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentUri());
				i.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY",
						false);
				startService(i);
			}
			result = true;
			break;
		}
		case R.id.cancel_download: {
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			result = true;
			break;
		}
		case R.id.goto_current_track: {
			if (playlist != null) {
				// The playlist's current index is the track being played; -1 means none, and the
				// user gets a toast.
				int track = playlist.getCurrentIndex();
				if (track != -1) {
					loadTrack(track);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		}
		case R.id.rewind: {
			if (isCurrentTrackActive()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setProgress(currentItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			result = true;
			break;
		}
		case R.id.stop: {
			if (isCurrentTrackActive()) {
				startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			result = true;
			break;
		}
		case R.id.delete: {
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			} else {
				Intent i = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentUri());
				startService(i);
			}
			result = true;
			break;
		}
		default: {
			if (UiHelper.handleCommonMenuItem(this, item)) {
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
		}
		}
		return result;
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item is recomputed here: same playlist, current index 2 and shown track 4 make
		// it visible; index -1 or 4 hide it.
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(samePlaylist
						&& currentIndex != -1
						&& currentIndex != currentTrack);
			} else {
				goToCurrentItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCache != null && playlist != null) {
			String path = getCurrentUri();
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean canDownload = currentItem != null
					&& currentItem.isDownloadable()
					&& !audioCache.hasFile(path);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(path));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload
						&& isDownloadPending(path));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable()
						&& audioCache.hasFile(getCurrentUri()));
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
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Stores -1 when no track is loaded, which onCreate then restores unchanged.
		bundle.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);

		if (playlist == null) {
			playlist = Podcast12534_PlaylistManager.getPlaylist();
			playlist = Podcast12534_PlaylistManager.getPlaylist();
			Playlist pl = playlist;
		}
		// A track kept across stop and start is reloaded; otherwise the launching intent's
		// TRACK_INDEX is used, and -1 loads nothing.
		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra(
							"TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}
		playMode = PodcastPreferences
				.getDefaultPlayMode(this);
		// The binding flag blocks a second bind while one is pending. The START intent carries
		// PLAYER_TYPE 2, the same type the PLAY intents use and AudioServiceReceiver accepts.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.lanrera.murottal30juz.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE",
					2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent i = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.START", null,
					getApplicationContext(),
					AudioCacheService.class);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so every start registers once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Podcast12534_Episode$AudioServiceReceiver(
					this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new Podcast12534_Episode$FileDownloaderReceiver(
					this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new Podcast12534_Episode$AudioCacheServiceReceiver(
					this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		// Does nothing until the service connects; AudioServiceConnection calls it again at that
		// point.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioCache != null) {
			// Saves to the same file name that AudioCacheServiceConnection queues for loading on
			// connect.
			audioCache.startSave("Podcast12534_cache.dat");
		} else {
			Intent i = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(),
					AudioCacheService.class);
			i.putExtra(
					"com.lanrera.murottal30juz.extra.FILENAME",
					"Podcast12534_cache.dat");
			startService(i);
		}
		// Unbinds even while a bind is still pending, then clears the flags and field so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These views are looked up again after a restart.
		statusText = null;
		seekBar = null;
		ActivityHooks.onActivityStopped(this);
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12534_Episode episode;

		PlayClickListener(Podcast12534_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playMode);
		}
	}

	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12534_Episode episode;

		PauseClickListener(Podcast12534_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * seek bar, times and buttons in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12534_Episode episode;

		AudioServiceConnection(Podcast12534_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Casts the binder to AudioService.AudioServiceBinder, which this screen expects
			// AudioService to return.
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.serviceBound = true;
			episode.serviceBinding = false;
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.serviceBound = false;
			episode.serviceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for Podcast12534_cache.dat,
	 * whose LOADED broadcast the cache receiver waits for, and shows the track's cache status.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast12534_Episode episode;

		AudioCacheServiceConnection(Podcast12534_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((ServiceBinder) binder).getService();
			episode.cacheServiceBound = true;
			episode.cacheServiceBinding = false;
			episode.audioCache.queueLoad("Podcast12534_cache.dat");
			if (episode.playlist != null && episode.currentTrack != -1) {
				episode.updateCacheStatus(episode.getCurrentUri());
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

	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class ProgressUpdater implements Runnable {
		private final Podcast12534_Episode episode;

		ProgressUpdater(Podcast12534_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.updateSeekBar();
		}
	}

	/** The loading indicator's tick: blinks the current time while a track loads. */
	static final class ProgressTimerCallback implements Runnable {
		private final Podcast12534_Episode episode;

		ProgressTimerCallback(Podcast12534_Episode episode) {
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

	/**
	 * A move of the seek bar by the user: the playing track seeks there, and the position is kept
	 * as the track's saved position, where a later play starts.
	 */
	static final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12534_Episode episode;

		SeekBarChangeListener(Podcast12534_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
				// Seeks whenever the service is on this playlist, even on another track of it, and
				// always saves the position under this screen's track.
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

	/** Replaces the "deleted" label with the track's cache status. */
	static final class StatusResetRunnable implements Runnable {
		private final Podcast12534_Episode$AudioCacheServiceReceiver receiver;

		StatusResetRunnable(Podcast12534_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// Runs after a delay, so it shows the status of whatever track is current by then,
			// which may differ from the deleted one.
			receiver.episode.updateCacheStatus(receiver.episode.getCurrentUri());
		}
	}
}
