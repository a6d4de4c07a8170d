/*
 * Shows one episode of this podcast's playlist, with play and pause buttons, a seek bar, a status
 * line and menus to download, cancel or delete the cached file. onStart takes the current
 * playlist, shows the saved or requested track, binds the player and cache services and registers
 * three receivers. onStop saves the cache file, unbinds and unregisters, so the service fields are
 * null outside that span. trackIndex is shared with the receivers, which compare broadcast URLs
 * with getCurrentFileUrl. Playback goes to the player as startService intents with TRACK_INDEX,
 * PLAYER_TYPE 2 and SEEK_TO.
 */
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

public class Podcast12517_Episode extends SherlockActivity {
	/**
	 * The bound player, set by AudioConnection and cleared in onStop or on disconnect; it is null
	 * while unbound.
	 */
	AudioService audioService;
	/**
	 * Bound turns true once connected, while the binding flag marks a bindService call still
	 * waiting. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a pending bind is also released.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;
	Playlist playlist;
	/**
	 * Index of the shown track, -1 when none. showTrack changes it only when the playlist has an
	 * item there, and it is saved under "Track" across recreation.
	 */
	int trackIndex = -1;
	/**
	 * Stays -1 until onCreate looks it up. A negative result makes the action bar show the app
	 * name instead of the podcast name.
	 */
	int podcastId = -1;
	TextView timeCurrentText;
	private TextView timeTotalText;

	AudioCacheService audioCacheService;
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * True while the user drags the seek bar, as set by SeekListener.
	 */
	boolean seeking;
	SeekBar seekBar;
	private TextView statusText;
	/**
	 * Found lazily by this screen and by both download receivers, which all share this field.
	 */
	ProgressBar downloadProgress;
	/**
	 * With sharing off, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private static ThemeHelper helper = new ThemeHelper();

	/**
	 * When false, the download entries are left out of the context menu and onPrepareOptionsMenu
	 * hides the cache items.
	 */
	private static boolean downloadEnabled = true;

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * onStart replaces this with the user's default play mode. The play button and context entry
	 * 15 use it, while entry 14 forces STREAM.
	 */
	PlayMode preferredMode = PlayMode.STREAM;

	private Podcast12517_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12517_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12517_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Created with the activity, so its posts run on the main thread. AudioCacheServiceReceiver
	 * uses it for the delayed status reset.
	 */
	final Handler handler = new Handler();

	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(
			this);

	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(
			this);
	/**
	 * Drives TimerCallback, which blinks the current time while a track prepares. startTimer and
	 * stopTimer switch it on and off.
	 */
	private ProgressTimer bufferingIndicator = new ProgressTimer(
			new TimerCallback(this));
	/**
	 * Posted on the seek bar one second after each updateSeekBar while playing. It calls
	 * updateSeekBar, which posts it again, so updates continue until playback stops.
	 */
	Runnable positionUpdater = new PositionRunnable(this);

	/**
	 * Looks the seek bar up only on first use; callers read the field afterwards.
	 */
	final SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}

		return this.seekBar;
	}

	/**
	 * Prefers the cache's own status for the URL over the caller's default. Example: a downloaded
	 * track that starts playing shows DOWNLOADED. A track the cache reports as NONE, or any track
	 * while the cache is unbound, shows defaultStatus.
	 */
	final CacheStatus resolveStatus(String fileUrl, CacheStatus defaultStatus) {
		CacheStatus result = CacheStatus.NONE;

		if (this.audioCacheService != null) {
			result = this.audioCacheService.getStatus(fileUrl);
		}

		if (result == CacheStatus.NONE) {
			result = defaultStatus;
		}

		return result;
	}

	/**
	 * Fills the screen for the track at the index and brings status, seek bar, buttons and menus
	 * up to date. With no playlist, or no item at the index, the screen stays unchanged.
	 */
	final void showTrack(int trackIndex) {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(trackIndex);

			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.getTitle();
				String description = item.getDescription();
				String shortDate = "";
				String ago;

				// A parseable date is shown relative to now at minute resolution, abbreviated. An
				// unparseable date is shown as its raw string, and an empty one hides the date
				// view.
				if ((item.getDate() != null) && (item.getDate().length() > 0)) {
					Date date = DateParser.parse(item.getDate());
					Date today = new Date();

					if (date != null) {
						ago = DateUtils.getRelativeTimeSpanString(date.getTime(),
								today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
						shortDate = ago;
					} else {
						shortDate = item.getDate();
					}
				}

				String artist = "";
				TextView titleText = ((TextView) findViewById(R.id.title_text));

				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = ((TextView) findViewById(R.id.track_text));

				// The counter is one-based: index 4 in a 10-item playlist passes 5 and 10 to the
				// x_of_y string.
				if ((this.trackIndex != -1) && (this.playlist != null)) {
					String trackDetail = getString(
							R.string.x_of_y,
							new Object[] { Integer.valueOf(this.trackIndex + 1),
									Integer.valueOf(this.playlist.size()) });

					if (trackText != null) {
						trackText.setText(trackDetail);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);

				if ((shortDate != null) && (shortDate.length() > 0)) {
					if (dateText != null) {
						dateText.setText(shortDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);

				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				// artist is set to "" above, so the artist heading, line and text are hidden here.
				if (artist.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The cache supplies the track's status and saved position. Both steps are skipped
				// while the cache is unbound.
				updateStatusFor(item.getUri());
				updateProgressFor(item.getUri());

				// Item durations are in seconds, while the seek bar counts milliseconds: 300 s
				// gives a maximum of 300000. A duration of 0 or less leaves the total time and
				// maximum as they were.
				if (item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));

					if (getSeekBar() != null) {
						this.seekBar.setMax(1000 * item.getDuration());
					}
				}

				updateGotoMenu();
				updateDownloadMenu();

				// Repeats AudioServiceReceiver's state handling, so a newly shown track matches
				// the player's state without waiting for a broadcast.
				if (this.audioService != null) {
					updatePlayPauseButtons(this.audioService.isPlaying());
					PlayerState state = this.audioService.getPlayerState();

					if (state == PlayerState.Playing) {
						updateSeekBar();
						stopTimer();
						showStatus(resolveStatus(getCurrentFileUrl(),
								CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						stopTimer();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						stopTimer();
						showStatus(resolveStatus(getCurrentFileUrl(),
								CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						startTimer();

						if (this.playlist != null) {
							AudioItem playingItem = this.playlist
									.getItem(this.trackIndex);

							if ((playingItem != null)
									&& (playingItem.isRemote())
									&& ((this.audioCacheService == null) || (!this.audioCacheService
											.hasFile(playingItem.getUri())))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

				}

				String playlistText = "Podcast ("
						+ UiHelper.getThemeName(this, this.podcastId) + ")";
			}
		}
	}

	/**
	 * Starts the service, then binds if not yet bound. The binding flag lets onStop release a bind
	 * that has not connected yet. When already bound, no connect callback will come, so the seek
	 * bar is refreshed here instead.
	 */
	void startAudioService(Intent intent) {
		startService(intent);

		if (!this.audioServiceBound) {
			this.audioServiceBinding = true;
			bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so the same action never appears
	 * twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int label) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, label);
		}
	}

	/**
	 * STOPPED and READY show an empty status line; every other status shows its label.
	 */
	final void showStatus(CacheStatus status) {
		if (this.statusText == null) {
			this.statusText = ((TextView) findViewById(R.id.status_text));
		}

		if (this.statusText != null) {
			if ((status == CacheStatus.STOPPED)
					|| (status == CacheStatus.READY)) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Resets the player onto this playlist with auto-start, then chooses how to play the shown
	 * track. Local files play from the seek bar's position. Remote items need the bound cache: a
	 * cached file plays, STREAM mode streams, and otherwise a download starts if canDownload
	 * allows it, with the same arguments as entry 11. Live streams start nothing here, and an
	 * invalid index does nothing.
	 */
	private void playTrack(PlayMode mode) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(this.trackIndex))) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.reset();
				this.audioService.setAutoStart(true);
			}

			AudioItem item = this.playlist.getItem(this.trackIndex);

			if (item != null) {
				if ((item.isLocalFile()) || (item.isLocalFile())) {
					Intent intent = new Intent(
							"com.lanrera.murottal30juz.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX",
							this.trackIndex);
					intent.putExtra(
							"com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					// The seek bar position in milliseconds is used as the start point and is also
					// stored as the track's saved position in the cache.
					int seekTo = getSeekPosition();
					intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);

					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(item.getUri(), seekTo);
					}

					showStatus(CacheStatus.PLAYING);
					startAudioService(intent);
				} else if (!item.isLiveStream()) {
					if (item.isRemote()) {
						if (this.audioCacheService != null) {
							if (this.audioCacheService.hasFile(item.getUri())) {
								Intent intent = new Intent(
										"com.lanrera.murottal30juz.audio.action.PLAY",
										null, getApplicationContext(),
										AudioService.class);
								intent.putExtra(
										"com.lanrera.murottal30juz.extra.TRACK_INDEX",
										this.trackIndex);
								intent.putExtra(
										"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
										2);
								int seekTo = getSeekPosition();
								intent.putExtra(
										"com.lanrera.murottal30juz.extra.SEEK_TO",
										seekTo);
								this.audioCacheService.setProgress(
										item.getUri(), seekTo);

								// If the player is already streaming this file, the status keeps
								// the STREAMING label; otherwise the cached copy is labelled
								// PLAYING.
								if ((this.audioService != null)
										&& (isCurrentFile(this.audioService.getCurrentItem()
												.getUri()))
										&& (this.audioService.isStreaming())) {
									showStatus(CacheStatus.STREAMING);
								} else {
									showStatus(CacheStatus.PLAYING);
								}

								startAudioService(intent);
							} else if (mode == PlayMode.STREAM) {
								Intent intent = new Intent(
										"com.lanrera.murottal30juz.audio.action.PLAY",
										null, getApplicationContext(),
										AudioService.class);
								intent.putExtra(
										"com.lanrera.murottal30juz.extra.TRACK_INDEX",
										this.trackIndex);
								intent.putExtra(
										"com.lanrera.murottal30juz.extra.PLAYER_TYPE",
										2);
								int seekTo = getSeekPosition();
								intent.putExtra(
										"com.lanrera.murottal30juz.extra.SEEK_TO",
										seekTo);
								this.audioCacheService.setProgress(
										item.getUri(), seekTo);

								// The mirror case: if the player is already playing this file from
								// local storage, the label is PLAYING; otherwise it is STREAMING.
								if ((this.audioService != null)
										&& (isCurrentFile(this.audioService.getCurrentItem()
												.getUri()))
										&& (this.audioService.isPlayingLocalFile())) {
									showStatus(CacheStatus.PLAYING);
								} else {
									showStatus(CacheStatus.STREAMING);
								}

								startAudioService(intent);
							} else if (canDownload(item.getUri())) {
								String itemUri = item.getUri();

								if ((itemUri != null) && (itemUri.length() > 0)) {
									// The download needs writable external storage; without it
									// only a toast appears. The bar's position is stored before
									// the download starts, as in the other branches.
									if (StorageUtils.isStorageWritable()) {
										this.audioCacheService.setProgress(
												item.getUri(),
												getSeekPosition());

										if (!this.audioCacheService.download(
												itemUri, false, true)) {
											Toast.makeText(
													this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(
												this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * true shows pause, hides play and points clicks on the whole button area at the pause
	 * listener; false does the reverse.
	 */
	void updatePlayPauseButtons(boolean playButtonVisible) {
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}

		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView
					.setOnClickListener(playButtonVisible ? this.pauseClickListener
							: this.playClickListener);
		}

		if (this.playButton != null) {
			this.playButton
					.setVisibility(playButtonVisible ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null) {
			this.pauseButton
					.setVisibility(playButtonVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False while the cache is unbound or the track is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
	 * A PAUSED or NONE track, for example, can be downloaded.
	 */
	private boolean canDownload(String fileUrl) {
		boolean result = false;

		if (this.audioCacheService != null) {
			CacheStatus status = this.audioCacheService.getStatus(fileUrl);

			if ((status != CacheStatus.QUEUED)
					&& (status != CacheStatus.DOWNLOADING)
					&& (status != CacheStatus.DOWNLOADED)
					&& (status != CacheStatus.PLAYING)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * True when the player holds this screen's playlist, whichever track it is on.
	 */
	private boolean isPlayingPlaylistTrack() {
		return (this.audioService != null)
				&& (this.playlist != null)
				&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Counts both waiting and running downloads, and decides whether a cancel entry is offered.
	 */
	private boolean isQueued(String fileUrl) {
		boolean result = false;

		if (this.audioCacheService != null) {
			CacheStatus status = this.audioCacheService.getStatus(fileUrl);

			if ((status == CacheStatus.QUEUED)
					|| (status == CacheStatus.DOWNLOADING)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Stricter than isPlayingPlaylistTrack: the player's track index must also equal the shown
	 * index.
	 */
	private boolean isCurrentTrackActive() {
		return (this.audioService != null) && (this.playlist != null)
				&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
				&& (this.audioService.getTrackIndex() == this.trackIndex);
	}

	/**
	 * A null or empty URL never matches, so a broadcast without a file cannot match the ""
	 * returned when no track is shown.
	 */
	final boolean isCurrentFile(String fileUrl) {
		return (fileUrl != null) && (fileUrl.length() > 0)
				&& (fileUrl.equals(getCurrentFileUrl()));
	}

	/**
	 * Acts only when the player is on the shown track. The cache records PAUSED before the PAUSE
	 * intent is sent.
	 */
	final void pausePlayback() {
		if ((this.audioService != null) && (this.playlist != null)
				&& (isCurrentTrackActive())) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setItemStatus(getCurrentFileUrl(),
						CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent(
					"com.lanrera.murottal30juz.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	final void setStatusMessage(String message) {
		if (this.statusText == null) {
			this.statusText = ((TextView) findViewById(R.id.status_text));
		}

		if (this.statusText != null) {
			this.statusText.setText(message);
		}
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		int result = 0;

		if (getSeekBar() != null) {
			result = this.seekBar.getProgress();
		}

		return result;
	}

	/**
	 * Does nothing while the cache is unbound, so the current status text stays.
	 */
	final void updateStatusFor(String fileUrl) {
		if (this.audioCacheService != null) {
			CacheStatus status = this.audioCacheService.getStatus(fileUrl);
			showStatus(status);
		}
	}

	/**
	 * Returns "" without a playlist or without an item at trackIndex.
	 */
	final String getCurrentFileUrl() {
		AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Only a positive saved position moves the bar, so a 0 leaves whatever the bar already shows.
	 */
	final void updateProgressFor(String fileUrl) {
		if (this.audioCacheService != null) {
			int savedPosition = this.audioCacheService.getProgress(fileUrl);

			if ((savedPosition > 0) && (getSeekBar() != null)) {
				this.seekBar.setProgress(savedPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
			}
		}
	}

	/**
	 * The go-to item is visible when the player holds this playlist but the playlist's current
	 * index differs from the shown track. The menu is invalidated only when visibility flips, so
	 * repeated broadcasts do not rebuild it.
	 */
	final void updateGotoMenu() {
		if (this.gotoCurrentTrackItem != null) {
			boolean visible = this.gotoCurrentTrackItem.isVisible();
			boolean currentVisible = (this.audioService != null)
					&& (this.trackIndex != -1) && (isPlayingPlaylistTrack())
					&& ((this.playlist == null)
							|| (this.playlist.getCurrentIndex() != this.trackIndex));

			if (visible != currentVisible) {
				this.gotoCurrentTrackItem.setVisible(currentVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.timeTotalText == null) {
			this.timeTotalText = ((TextView) findViewById(R.id.time_total));
		}

		if (this.timeTotalText != null) {
			this.timeTotalText.setText(text);
		}
	}

	/**
	 * Recomputes the three cache items and invalidates the menu once, only if any of them changed.
	 * Without a cache or playlist, all three hide. Download needs a remote, uncached track that
	 * canDownload allows, cancel needs the cache to report DOWNLOADING, and delete needs a remote
	 * track whose file is cached. A remote track mid-download shows cancel but not download.
	 */
	final void updateDownloadMenu() {
		boolean changed = false;

		if ((this.audioCacheService == null) || (this.playlist == null)) {
			if ((this.downloadItem != null) && (this.downloadItem.isVisible())) {
				this.downloadItem.setVisible(false);
				changed = true;
			}

			if ((this.cancelDownloadItem != null)
					&& (this.cancelDownloadItem.isVisible())) {
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if ((this.deleteItem != null) && (this.deleteItem.isVisible())) {
				this.deleteItem.setVisible(false);
				changed = true;
			}
		} else {
			String fileUrl = getCurrentFileUrl();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean itemDownloadable = (item != null) && (item.isRemote())
					&& (!this.audioCacheService.hasFile(fileUrl));

			if (this.downloadItem != null) {
				boolean visible = this.downloadItem.isVisible();
				boolean shouldBeVisible = (itemDownloadable)
						&& (canDownload(fileUrl));

				if (visible != shouldBeVisible) {
					this.downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}

			if (this.cancelDownloadItem != null) {
				boolean visible = this.cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (itemDownloadable)
						&& (this.audioCacheService != null)
						&& (this.audioCacheService.getStatus(fileUrl) == CacheStatus.DOWNLOADING);

				if (visible != shouldBeVisible) {
					this.cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}

			if (this.deleteItem != null) {
				boolean visible = this.deleteItem.isVisible();
				boolean shouldBeVisible = (item != null) && (item.isRemote())
						&& (this.audioCacheService.hasFile(getCurrentFileUrl()));

				if (visible != shouldBeVisible) {
					this.deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		}

		if (changed) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String text) {
		if (this.timeCurrentText == null) {
			this.timeCurrentText = ((TextView) findViewById(R.id.time_current));
		}

		if (this.timeCurrentText != null) {
			this.timeCurrentText.setText(text);
		}
	}

	/**
	 * Puts the bar at 0 and the time text at 0:00.
	 */
	final void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up anew on each call and does nothing while the player is unbound. When
	 * the player is prepared on the shown track, the bar and both time texts follow it, and the
	 * updater is posted while playing. Otherwise the bar shows the track's saved cache position,
	 * or 0. Either way SeekListener is reattached and the buttons follow whether the shown track
	 * is playing.
	 */
	final void updateSeekBar() {
		this.seekBar = ((SeekBar) findViewById(R.id.seekbar));

		if ((this.seekBar != null) && (this.audioService != null)) {
			boolean correctTrack = ((this.playlist != null) && (this.playlist
					.isSamePlaylist(this.audioService.getPlaylist())))
					&& (this.audioService.getTrackIndex() == this.trackIndex);

			if ((this.audioService.isPrepared()) && (correctTrack)) {
				this.seekBar.setMax(this.audioService.getDuration());
				int currentPosition = this.audioService.getPosition();

				// A position of 0 or less shows 0:00.
				if (currentPosition > 0) {
					this.seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalDuration = this.audioService.getDuration();

				if (totalDuration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(totalDuration));
				} else {
					setTotalTimeText("0:00");
				}

				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.positionUpdater, 1000L);
				}
			} else {
				AudioItem item = this.playlist != null ? this.playlist
						.getItem(this.trackIndex) : null;

				if ((this.audioCacheService != null) && (item != null)) {
					int savedPosition = this.audioCacheService.getProgress(item
							.getUri());

					if (savedPosition > 0) {
						this.seekBar.setProgress(savedPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}

			this.seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			updatePlayPauseButtons(this.audioService.isPlaying() && correctTrack);
		}
	}

	/**
	 * The blink may have left the time hidden, so stopping always makes it visible again.
	 */
	final void stopTimer() {
		if (this.bufferingIndicator != null) {
			this.bufferingIndicator.stop();
		}
		if (this.timeCurrentText != null) {
			this.timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The blink starts only after the current-time view has been looked up, which
	 * setCurrentTimeText does on first use.
	 */
	final void startTimer() {
		if ((this.bufferingIndicator != null) && (this.timeCurrentText != null)) {
			this.bufferingIndicator.start();
			this.timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		finish();
	}

	/**
	 * Handles the ids that onCreateContextMenu adds: 14 stream, 15 play in the preferred mode, 16
	 * pause, 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel, 19 delete. Other
	 * ids go to the superclass, and its answer is returned.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case 14: {
			playTrack(PlayMode.STREAM);
			break;
		}
		case 15: {
			playTrack(this.preferredMode);
			break;
		}
		case 16: {
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		}
		case 17: {
			if (isPlayingPlaylistTrack()) {
				Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				// Stop is sent whenever the player holds this playlist, even when it is on another
				// track.
				startService(intent);
			}
			break;
		}
		case 18: {
			if (isPlayingPlaylistTrack()) {
				// Rewind seeks the player to 0 and zeroes the saved position of the playlist's
				// current item. The bar resets only when that item is also the shown one.
				this.audioService.seekTo(0);
				if (this.audioCacheService != null) {
					if (this.playlist != null) {
						AudioItem nowPlayingItem = this.playlist.getCurrentItem();

						if (nowPlayingItem != null) {
							this.audioCacheService.setProgress(
									nowPlayingItem.getUri(), 0);
						}
					}
				}
				if ((getSeekBar() != null) && (isCurrentTrackActive())) {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		}
		// With the cache unbound, the request goes as an intent that starts the cache service with
		// AUTOPLAY true. The cache receiver starts playback when a finished-download broadcast
		// carries that extra.
		case 11: {
			if (this.audioCacheService != null) {
				this.audioCacheService.download(getCurrentFileUrl(), false,
						true);
			} else {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFileUrl());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		}
		case 12:
			if (this.audioCacheService != null) {
				this.audioCacheService.download(getCurrentFileUrl(), false,
						false);
			} else {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFileUrl());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY",
						false);
				startService(intent);
			}
			break;
		// Cancelling needs the bound cache; while it is unbound, this entry does nothing.
		case 13:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			break;
		case 19:
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteItem(getCurrentFileUrl());
			} else {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFileUrl());
				startService(intent);
			}
			break;
		default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Sets up the layout, buttons, action bar and background. Views found here are kept in the
	 * same fields that the lazy lookups fill.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12517);

		TextView statusTextView = (TextView) findViewById(R.id.status_text);

		if (statusTextView != null) {
			// An unparseable color is ignored, and the layout's own color stays.
			try {
				statusTextView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException localIllegalArgumentException) {
			}
		}

		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}

		// Each button reacts to clicks and opens the context menu on long press. The button area
		// only gets the context menu here; its click listener comes from updatePlayPauseButtons.
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			registerForContextMenu(this.buttonsView);
		}

		if (this.podcastId == -1) {
			this.podcastId = UiHelper.getThemeId(this,
					"com.lanrera.murottal30juz.Podcast12517");
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, true, helper.getIconId(this, "list"));

			if (this.podcastId >= 0) {
				UiHelper.setActionBarTitle(actionBar,
						UiHelper.getThemeName(this, this.podcastId));
			} else {
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}

		this.backgroundImage = ((ImageView) findViewById(R.id.background_image));

		if (this.backgroundImage != null) {
			ImageLoader.loadImage(this.backgroundImage, getResources(),
					R.drawable.podcast12517_background_image);
		}

		View hideThroughView = findViewById(R.id.background_frosting);

		if (hideThroughView != null) {
			hideThroughView.setBackgroundColor(2134061875);
		}

		// The saved index is restored here, and onStart shows it through showTrack once a playlist
		// is present.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");

			if ((this.playlist != null) && (this.trackIndex != -1)) {
				showTrack(this.trackIndex);
			}
		}

		if ((this.playlist != null) && (this.trackIndex == -1)) {
			Intent intent = getIntent();

			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast12517_PlaylistManager
						.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		ActivityHooks.onActivityCreated(this);
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The menu is built only while the cache is bound and a playlist is present. A local or
	 * already cached track offers play, pause and stop according to the player's state. A remote,
	 * uncached track offers the download entries, cancel, stream, pause and stop. Rewind appears
	 * when the bar is past 0, and delete when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if ((this.audioCacheService != null) && (this.playlist != null)) {
				AudioItem playingItem = this.playlist.getItem(this.trackIndex);

				if ((playingItem == null) || (!playingItem.isRemote())
						|| (this.audioCacheService.hasFile(getCurrentFileUrl()))) {
					if (this.audioService != null) {
						if (!isCurrentTrackActive()
								|| !this.audioService.isPlaying()) {
							addMenuItem(menu, 15,
									R.string.audio_context_menu_play);
						}

						if ((isCurrentTrackActive())
								&& (this.audioService.isPlaying())) {
							addMenuItem(menu, 16,
									R.string.audio_context_menu_pause);
						}

						if ((isCurrentTrackActive())
								&& ((this.audioService.isPlaying()) || (this.audioService
										.isPaused()))) {
							addMenuItem(menu, 17,
									R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentTrackActive() || (!this.audioService
								.isPlaying())) {
							addMenuItem(menu, 15,
									R.string.audio_context_menu_play);
						}
					}
				} else {
					if ((downloadEnabled) && (canDownload(getCurrentFileUrl()))) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}

					if (isQueued(getCurrentFileUrl())) {
						addMenuItem(menu, 13,
								R.string.audio_context_menu_cancel_download);
					}

					String fileUrl = getCurrentFileUrl();
					boolean canStream = false;

					if (this.audioCacheService != null) {
						CacheStatus status = this.audioCacheService
								.getStatus(fileUrl);
						// Streaming is offered only when the track is in none of these states. For
						// example, NONE, QUEUED or CANCELLED allow it, while PAUSED does not.
						canStream = (status != CacheStatus.STREAMING)
								&& (status != CacheStatus.DOWNLOADING)
								&& (status != CacheStatus.DOWNLOADED)
								&& (status != CacheStatus.PLAYING)
								&& (status != CacheStatus.PAUSED);
					}

					if (canStream) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}

					if ((isCurrentTrackActive()) && (this.audioService.isPlaying())) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive()
							&& (this.audioService.isPlaying() || this.audioService
									.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}

				if ((this.seekBar != null)
						&& (this.seekBar.getProgress() > 0)) {
					addMenuItem(menu, 18,
							R.string.audio_context_menu_rewind);
				}

				if (this.audioCacheService.hasFile(getCurrentFileUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog id 0 is the about dialog; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return DialogFactory.createAboutDialog(this);
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references let updateDownloadMenu, updateGotoMenu and onPrepareOptionsMenu change
		// visibility later. Each one is null if the menu lacks that item.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (this.shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					String subject = "";
					String shareLabel = getTitle().toString();

					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(this.trackIndex);

						if (item != null) {
							String title = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String date = item.getDate();
							boolean haveArtist = (artist != null)
									&& (artist.length() > 0);
							boolean haveAlbum = (album != null)
									&& (album.length() > 0);
							boolean haveDate = (date != null)
									&& (date.length() > 0);

							// The label becomes the title followed by whichever of artist, album
							// and date exist, in parentheses. With none of them, it is the title
							// alone.
							if ((haveArtist) || (haveAlbum) || (haveDate)) {
								shareLabel = title + " (";

								if (haveArtist) {
									shareLabel = shareLabel + artist;

									if (haveAlbum) {
										shareLabel = shareLabel + ", "
												+ album;
									}

									if (haveDate) {
										Date dateObj = DateParser.parse(date);

										if (dateObj != null) {
											shareLabel = shareLabel
													+ ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	dateObj.getTime(),
																	524304);
										}
									}
								} else if (haveAlbum) {
									shareLabel = shareLabel + album;

									if (haveDate) {
										Date dateObj = DateParser.parse(date);

										if (dateObj != null) {
											shareLabel = shareLabel
													+ ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	dateObj.getTime(),
																	524304);
										}
									}
								}

								if (haveDate) {
									Date dateObj = DateParser.parse(date);

									if (dateObj != null) {
										shareLabel = shareLabel
												+ DateUtils
														.formatDateTime(
																this,
																dateObj.getTime(),
																524304);
									}
								}

								shareLabel = shareLabel + ")";
							} else {
								shareLabel = title;
							}

							// The shared text is the label plus the track URL, wrapped by the
							// listening_to string.
							subject = shareLabel + " " + item.getUri();
						}
					} else {
						// Without a playlist, the screen title is shared.
						subject = shareLabel;
					}

					Intent shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("text/plain");
					shareIntent.putExtra("android.intent.extra.TEXT",
							getString(R.string.listening_to,
									new Object[] { subject }));
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The common items are added after this screen's own items.
		UiHelper.addCommonMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		stopTimer();
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();

		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	/**
	 * A new intent may switch playlist and track. A null playlist keeps the old one, and a missing
	 * TRACK_INDEX keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast12517_PlaylistManager
					.getCurrentPlaylist();

			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	/**
	 * Menu counterparts of the context actions, plus preferences and go-to-current-track. Any
	 * other item goes to UiHelper, then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.delete:
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteItem(getCurrentFileUrl());
			} else {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFileUrl());
				startService(intent);
			}
			break;
		case R.id.download:
			if (this.audioCacheService != null) {
				this.audioCacheService.download(getCurrentFileUrl(), false,
						false);
			} else {
				Intent intent = new Intent(
						"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI",
						getCurrentFileUrl());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY",
						false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			break;
		case R.id.stop:
			if (isPlayingPlaylistTrack()) {
				Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case R.id.preferences:
			// The default play mode chosen there is read in onStart when this screen starts again.
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.rewind:
			if (isPlayingPlaylistTrack()) {
				this.audioService.seekTo(0);
				if (this.audioCacheService != null) {
					if (this.playlist != null) {
						AudioItem nowPlayingItem = this.playlist.getCurrentItem();

						if (nowPlayingItem != null) {
							this.audioCacheService.setProgress(
									nowPlayingItem.getUri(), 0);
						}
					}
				}

				if ((getSeekBar() != null) && (isCurrentTrackActive())) {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		// Shows the playlist's current track. A current index of -1 means there is none, which is
		// reported with a toast.
		case R.id.goto_current_track:
			if (this.playlist != null) {
				int currentIndex = this.playlist.getCurrentIndex();

				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			boolean handledByHelper = UiHelper
					.handleCommonMenuItem(this, item);

			if (!handledByHelper) {
				result = super.onOptionsItemSelected(item);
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

	/**
	 * Runs whenever the menu is prepared and sets visibility outright, not only on change. Go-to
	 * needs the player on this playlist with a current index other than the shown one. Cancel
	 * shows for QUEUED as well as DOWNLOADING, through isQueued.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.gotoCurrentTrackItem != null) {
			if ((this.playlist != null) && (this.audioService != null)) {
				boolean playingPlaylist = this.playlist
						.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				boolean hasCurrentTrack = currentIndex != -1;
				boolean differentTrack = (currentIndex != this.trackIndex);
				this.gotoCurrentTrackItem.setVisible((playingPlaylist)
						&& (hasCurrentTrack)
						&& (differentTrack));
			} else {
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}

		if ((!downloadEnabled) || (this.audioCacheService == null)
				|| (this.playlist == null)) {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		} else {
			String fileUrl = getCurrentFileUrl();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean itemDownloadable = (item != null) && (item.isRemote())
					&& (!this.audioCacheService.hasFile(fileUrl));

			if (this.downloadItem != null) {
				this.downloadItem.setVisible((itemDownloadable)
						&& (canDownload(fileUrl)));
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible((itemDownloadable)
						&& (isQueued(fileUrl)));
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible((item != null) && (item.isRemote())
						&& (this.audioCacheService.hasFile(getCurrentFileUrl())));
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

	/**
	 * onCreate reads the key "Track" back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", this.trackIndex);
	}

	/**
	 * Loads the playlist and track, reads the play mode, binds both services and registers the
	 * receivers. Each step is guarded, so a second start without a stop does not bind or register
	 * anything twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);

		if (this.playlist == null) {
			this.playlist = Podcast12517_PlaylistManager
					.getCurrentPlaylist();
			this.playlist = Podcast12517_PlaylistManager
					.getCurrentPlaylist();
		}

		if (this.playlist != null) {
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		this.preferredMode = PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the service if needed. The binding flag stays set until
		// AudioConnection reports the connection.
		if ((!this.audioServiceBound) && (!this.audioServiceBinding)) {
			this.audioServiceBinding = true;
			Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}

		if ((!this.audioCacheBound) && (!this.audioCacheBinding)) {
			this.audioCacheBinding = true;
			Intent intent = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, this.audioCacheConnection, BIND_AUTO_CREATE);
		}

		// The receiver fields are null after onStop, so each start registers fresh receivers.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Podcast12517_Episode$AudioServiceReceiver(this);

			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.fileDownloaderReceiver = new Podcast12517_Episode$FileDownloaderReceiver(this);

			if (this.fileDownloaderReceiver != null) {
				registerReceiver(this.fileDownloaderReceiver, intentFilter);
			}
		}

		if (this.audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheReceiver = new Podcast12517_Episode$AudioCacheServiceReceiver(this);

			if (this.audioCacheReceiver != null) {
				registerReceiver(this.audioCacheReceiver, intentFilter);
			}
		}

		// Usually runs before the services connect and then does nothing; AudioConnection calls it
		// again once connected.
		updateSeekBar();
	}

	/**
	 * Saves this podcast's cache file before unbinding, through the bound service or a SAVE_CACHE
	 * intent. statusText and seekBar are dropped, so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (this.audioCacheService != null) {
			this.audioCacheService.startSave("Podcast12517_cache.dat");
		} else {
			Intent intent = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME",
					"Podcast12517_cache.dat");
			startService(intent);
		}

		// Unbinding also covers a bind still pending. The flags and field are cleared so that
		// onStart binds again.
		if ((this.audioServiceBound) || (this.audioServiceBinding)) {
			unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
			this.audioService = null;
		}

		if ((this.audioCacheBound) || (this.audioCacheBinding)) {
			unbindService(this.audioCacheConnection);
			this.audioCacheBound = false;
			this.audioCacheBinding = false;
			this.audioCacheService = null;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null) {
			unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.audioCacheReceiver != null) {
			unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		this.statusText = null;
		this.seekBar = null;
		ActivityHooks
				.onActivityStopped(this);
	}

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * seek bar and buttons in line with the player.
	 */
	static final class AudioConnection implements ServiceConnection {
		private final Podcast12517_Episode episode;

		AudioConnection(Podcast12517_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be AudioService's own binder type, which gives direct calls into the
			// player.
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.audioServiceBound = true;
			episode.audioServiceBinding = false;
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.audioServiceBound = false;
			episode.audioServiceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for this podcast's cache
	 * file, whose LOADED broadcast the cache receiver waits for, and shows the track's status.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast12517_Episode episode;

		AudioCacheConnection(Podcast12517_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCacheService = ((ServiceBinder) binder).getService();
			episode.audioCacheBound = true;
			episode.audioCacheBinding = false;
			episode.audioCacheService.queueLoad("Podcast12517_cache.dat");
			// The status is shown only when a track is on screen; the download menu is recomputed
			// either way.
			if ((episode.playlist != null) && (episode.trackIndex != -1)) {
				episode.updateStatusFor(episode.getCurrentFileUrl());
			}
			episode.updateDownloadMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCacheService = null;
			episode.audioCacheBound = false;
			episode.audioCacheBinding = false;
		}
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12517_Episode episode;

		PlayClickListener(Podcast12517_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.playTrack(episode.preferredMode);
		}
	}

	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12517_Episode episode;

		PauseClickListener(Podcast12517_Episode episode) {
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
	static final class SeekListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12517_Episode episode;

		SeekListener(Podcast12517_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls from updateSeekBar and the receivers arrive with fromUser false
			// and are ignored here, so they never seek the player.
			if (fromUser) {
				episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
				// The player seeks only when it is on the shown track; otherwise only the saved
				// position changes.
				if (episode.isCurrentTrackActive()) {
					episode.audioService.seekTo(progress);
				}
				if (episode.audioCacheService != null) {
					episode.audioCacheService.setProgress(episode.getCurrentFileUrl(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			episode.seeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			episode.seeking = false;
		}
	}

	/** The buffering indicator's tick: blinks the current time while a track loads. */
	static final class TimerCallback implements Runnable {
		private final Podcast12517_Episode episode;

		TimerCallback(Podcast12517_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.timeCurrentText != null) {
				// INVISIBLE rather than GONE keeps the text's space, so the layout does not shift
				// while the time blinks.
				episode.timeCurrentText.setVisibility(
						episode.timeCurrentText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class PositionRunnable implements Runnable {
		private final Podcast12517_Episode episode;

		PositionRunnable(Podcast12517_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.updateSeekBar();
		}
	}

	/** Replaces the "deleted" message with the track's cache status. */
	static final class ClearStatusRunnable implements Runnable {
		private final Podcast12517_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusRunnable(Podcast12517_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// Reads the shown track when it runs. That may differ from the deleted one if the user
			// switched tracks within the 4.5 s.
			receiver.episode.updateStatusFor(receiver.episode.getCurrentFileUrl());
		}
	}
}
