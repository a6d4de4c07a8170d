/*
 * An activity screen that shows one track of a playlist and lets the user play, pause, stop,
 * rewind, seek, stream, download, cancel a download and delete the cached copy. onStart takes the
 * playlist from Podcast12520_PlaylistManager, shows the track chosen by trackIndex or by the
 * intent's TRACK_INDEX, binds AudioService and AudioCacheService and registers three broadcast
 * receivers; onStop saves the cache file, unbinds and unregisters them again. The receivers,
 * service connections and listeners are static nested classes that hold the activity and read or
 * write its package-private fields (audioService, cacheService, seekBar, downloadProgress,
 * trackIndex), so broadcasts are filtered against the shown track's URI before they touch the UI.
 * Playback commands reach AudioService as action intents through startService, with a bindService
 * added when no binding exists yet.
 */
package com.lanrera.murottal30juz;

import android.app.Dialog;
import android.content.BroadcastReceiver;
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

public class Podcast12520_Episode extends SherlockActivity {
	/**
	 * Reacts to the cache service's broadcasts; each branch except LOADED acts only when the
	 * broadcast's URI equals the shown track's URI, so events for other tracks of the same
	 * playlist leave this screen unchanged.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast12520_Episode episode;
		public AudioCacheServiceReceiver(Podcast12520_Episode activity) {
			this.episode = activity;
		}
		/**
		 * Dispatches on the action string; an action outside the listed ones falls through every
		 * branch and does nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// LOADED is matched by cache file name rather than track URI, because it reports that
			// this podcast's cache file was read, after which hasFile and getStatus may answer
			// differently and the menu items need recomputing.
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
				if (filename != null && filename.equals("Podcast12520_cache.dat")) {
					episode.updateMenuItems();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				// getCurrentUri returns an empty string when no playlist or track is shown, so the
				// non-empty check keeps a broadcast with an empty URI from matching that empty
				// string.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					episode.updateMenuItems();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					// The progress bar is looked up lazily and the layout may lack it, hence the
					// lookup on first use and the second null check.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();

					// AUTOPLAY is set by the DOWNLOAD intent or by download(uri, false, true) from
					// "download and play"; when true, the finished download starts playback at
					// once instead of only being marked as downloaded.
					final boolean autoplay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					if (autoplay) {
						// The PLAY intent is addressed to AudioService; startPlaybackService below
						// also binds to it if the screen is not bound yet.
						final Intent serviceIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
						episode.setStatus(CacheStatus.PLAYING);
						if (episode.cacheService != null && episode.playlist != null) {
							// A progress of -1 means no audio service is bound to this track, so only the status
							// is stored. Otherwise the current player position is stored together
							// with the status, keeping the resume point.
							int progress = -1;
							// The player's position is only used when the service's current item
							// is the same as the shown track; otherwise progress stays -1 and only
							// the status is written.
							if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.trackIndex))) { progress = episode.audioService.getPosition(); }
							if (progress != -1) {
								episode.cacheService.setItemProgressStatus(fromUri, progress, CacheStatus.PLAYING);
							} else {
								episode.cacheService.setItemStatus(fromUri, CacheStatus.PLAYING);
							}
						}
						// Track index and player type 2 go on every play intent this screen
						// builds; AudioServiceReceiver handles STATE_CHANGED as this track's state
						// only when the type is 2.
						serviceIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", episode.trackIndex);
						serviceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						episode.startPlaybackService(serviceIntent);
					} else {
						// Without autoplay the track is only marked DOWNLOADED, again keeping the
						// player's position when the service holds this same track.
						episode.setStatus(CacheStatus.DOWNLOADED);
						if (episode.cacheService != null && episode.playlist != null) {
							int progress = -1;
							if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.trackIndex))) { progress = episode.audioService.getPosition(); }
							if (progress != -1) {
								episode.cacheService.setItemProgressStatus(fromUri, progress, CacheStatus.DOWNLOADED);
							} else {
								episode.cacheService.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					// The deleted status text is shown and Podcast12520_StatusResetTask is posted
					// on the activity's handler to run 4500 ms later; the handler check guards
					// that post.
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null) { episode.handler.postDelayed(new Podcast12520_StatusResetTask(this), 4500L); }
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					episode.updateMenuItems();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					episode.setStatus(CacheStatus.CANCELLED);
					episode.updateMenuItems();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					final String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					// A non-empty error message is shown through the error_message format string;
					// an absent or empty one falls back to the ERROR status label.
					if (message != null && message.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, message));
					} else {
						episode.setStatus(CacheStatus.ERROR);
					}
					episode.updateMenuItems();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries its URI under the FILE extra rather than FROM_URI, unlike
				// the other cache broadcasts.
				final String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					final String statusStr = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
					if (statusStr != null) {
						// The STATUS extra must be the name of a CacheStatus constant; valueOf
						// throws IllegalArgumentException for any other string and nothing here
						// catches it.
						final CacheStatus status = CacheStatus.valueOf(statusStr);
						episode.setStatus(status);
						episode.updateMenuItems();
					}
				}
			}
		}
	};

	/**
	 * Reacts to the file downloader's progress, cancel and error broadcasts, again only for the
	 * shown track's URI, and keeps the download progress bar and status text in step.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast12520_Episode episode;
		public FileDownloaderReceiver(Podcast12520_Episode activity) {
			this.episode = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					// Both counts default to 0 when absent; a total of 0 means the length is
					// unknown, so only the bytes received so far are shown and the bar is left
					// untouched.
					long progress = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0L);
					if (total > 0) {
						episode.setStatusText(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so both long byte counts pass through
						// TimeFormatter.toKilobytes before use as max and progress.
						int progressKb = TimeFormatter.toKilobytes(progress);
						int totalKb = TimeFormatter.toKilobytes(total);

						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalKb);
							episode.downloadProgress.setProgress(progressKb);
							// The bar hides once progress reaches the total: with 512 of 1024 it
							// stays visible, with 1024 of 1024 it is gone.
							episode.downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						episode.setStatusText(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					episode.updateMenuItems();
				}
			} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					// A cancelled download sets the CANCELLED label and hides the bar, so a
					// partial bar is not left on screen.
					episode.setStatus(CacheStatus.CANCELLED);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}
			} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					final String message = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, message));
					} else {
						episode.setStatus(CacheStatus.ERROR);
					}
					// The error path hides the bar the same way as the cancel path, after the
					// message or the generic ERROR label is shown.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}
			}
		}
	};

	/**
	 * Reacts to AudioService broadcasts: player state, position, track changes and errors,
	 * updating buttons, seek bar, timer and status for the shown track.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast12520_Episode episode;
		public AudioServiceReceiver(Podcast12520_Episode activity) {
			this.episode = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Check for playlist ID / track ID changes
			if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
				final int type = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
				final AudioItem current = (AudioItem)intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
				// The state counts as this screen's only when the player type is 2, a playlist is
				// held, the broadcast carries an item, the playlist's current index is the shown
				// trackIndex and that item is the same as the broadcast one.
				boolean onCurrentTrack = false;
				if (type == 2 &&
						episode.playlist != null &&
						current != null &&
						episode.playlist.getCurrentIndex() == episode.trackIndex) {
					final AudioItem currentTrack = episode.playlist.getCurrentItem();
					if (AudioItem.isSame(current, currentTrack)) {
						onCurrentTrack = true;
					}
				}
				if (onCurrentTrack) {
					// STATE must be a PlayerState constant name; valueOf throws
					// IllegalArgumentException otherwise.
					final PlayerState playerState = PlayerState.valueOf(state);
					episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
					if (playerState == PlayerState.Playing) {
						episode.updateSeekBar();
						episode.stopTimer();
						// While playing, the cache's own status for the track is shown (for
						// example DOWNLOADED or STREAMING) and PLAYING only when the cache reports
						// NONE.
						episode.setStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						episode.stopTimer();
						episode.setStatus(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						episode.resetProgress();
						episode.stopTimer();
						// Stopped clears the seek bar to 0:00 before showing the cached status,
						// falling back to STOPPED.
						episode.setStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						// Preparing starts the blinking timer; the buffering text is added only
						// for a remote item that has no cached file or when the cache service is
						// not bound.
						episode.startTimer();
						if (episode.playlist != null) {
							AudioItem item = episode.playlist.getItem(episode.trackIndex);
							if (item != null &&
									item.isRemote() &&
									(episode.cacheService == null ||
									!episode.cacheService.hasFile(item.getUri()))) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
					// The go-to-current-track menu item is re-evaluated only on a Playing state.
					if (PlayerState.valueOf(state) == PlayerState.Playing) {
						episode.updateGoToTrackItem();
					}
				} else {
					// Any state for another track, another player type or another playlist
					// position resets this screen to idle: progress 0:00, play button shown and
					// timer stopped.
					episode.resetProgress();
					episode.updatePlayPauseButtons(false);
					episode.stopTimer();
				}
			} else
			if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
				final String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
				// isCurrentTrack compares the FILE extra with the shown track's URI, so positions
				// of other tracks are ignored.
				if (episode.isCurrentTrack(uri)) {
					final int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
					// getSeekBar looks the bar up when the field is null, which makes the
					// following use of the seekBar field valid.
					if (episode.getSeekBar() != null) {
						episode.seekBar.setProgress(position);
						episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (episode.cacheService != null) {
						// Each position update is also stored in the cache as the track's saved
						// position, which restoreProgress and updateSeekBar read back later.
						episode.cacheService.setProgress(uri, position);
					}
				}
			} else
			if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Don't really care about this
			} else
			if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
				final int newTrackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track unless that track is already
				// shown.
				if (newTrackIndex != episode.trackIndex) {
					episode.showTrack(newTrackIndex);
				}
			} else
			if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
				// A player error is shown only while the audio service is bound.
				if (episode.audioService != null) {
					episode.setStatus(CacheStatus.ERROR);
				}
			}
		}
	};

	/**
	 * Set by AudioServiceConnection when connected and cleared on disconnect and in onStop.
	 */
	AudioService audioService;
	/**
	 * True once connected; serviceBinding is true between bindService and onServiceConnected, and
	 * onStart checks both so a pending bind is not repeated.
	 */
	boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Set by AudioCacheServiceConnection; while null, cache-related menu items stay hidden and
	 * commands fall back to intents to the cache service.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	private boolean cacheBinding;

	SeekBar seekBar;
	TextView currentTimeText;
	/**
	 * Looked up lazily by the download and cache receivers the first time they need it.
	 */
	ProgressBar downloadProgress;
	private TextView totalTimeText;
	private TextView statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Both listeners are created once and swapped onto buttonsView by updatePlayPauseButtons
	 * depending on whether the track is playing.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	private PlayClickListener playClickListener = new PlayClickListener(this);

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Gates the download items in the context and options menus; it is static and starts true.
	 */
	private static boolean downloadsEnabled = true;

	private static ThemeHelper resourceHelper = new ThemeHelper();

	/**
	 * Taken from Podcast12520_PlaylistManager in onStart, onCreate or onNewIntent; null until
	 * then.
	 */
	Playlist playlist;
	// Index in the items array of the current item
	int trackIndex = -1;
	/**
	 * Theme index from UiHelper.getThemeId; stays -1 until onCreate, and a value of 0 or more
	 * selects the theme name as action bar title.
	 */
	int podcastIndex = -1;
	/**
	 * Starts false, so onCreateOptionsMenu removes the share item instead of building a share
	 * intent.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Play mode used by the play button and the Play context item; reread from PodcastPreferences
	 * in each onStart.
	 */
	PlayMode playerMode = PlayMode.STREAM;

	private ImageView backgroundImage;

	/**
	 * Created on the thread that constructs the activity, so tasks posted to it run on that
	 * thread's looper.
	 */
	final Handler handler = new Handler();
	
	boolean cacheLoaded;

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);

	/**
	 * Lazy lookup: onStop clears seekBar, so the bar is found again after the activity restarts.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache status of the given file, or defaultIfNone
	 * if the cache reports NONE for it.
	 * @param file The URI of the file
	 * @param defaultIfNone The value to use if the status of the item
	 *             is NONE
	 * @return CacheStatus value for the item
	 */
	final CacheStatus getStatusOrDefault(String file, CacheStatus defaultIfNone) {
		// Without a bound cache service the status stays NONE and the default is returned; for
		// example with the cache reporting DOWNLOADED, getStatusOrDefault(uri, STOPPED) gives
		// DOWNLOADED, and with NONE it gives STOPPED.
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(file);
		}
		if (status == CacheStatus.NONE) {
			status = defaultIfNone;
		}
		return status;
	}

	/**
	 * Fills every view for the track at index and sets trackIndex to it; when there is no playlist
	 * or getItem returns null, nothing changes and trackIndex keeps its old value.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				final String title = item.getTitle();
				final String description = item.getDescription();
				String pubDate = "";
				// A date string that DateParser cannot parse is shown as it is; a parsed one
				// becomes a span relative to now, counted in minutes or larger units, with
				// abbreviated wording.
				if (item.getDate() != null && item.getDate().length() > 0) {
					pubDate = item.getDate();
					Date date = DateParser.parse(pubDate);
					if (date != null) {
						Date today = new Date();
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
				}

				final TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				final TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The counter is one-based: index 0 in a playlist of 30 items passes 1 and 30
					// to the x_of_y format.
					final String trackCount = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackCount);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				final TextView dateText = (TextView)findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(pubDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				final TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description text rather than leaving the
					// previous track's description on screen.
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				final View artistDivider = findViewById(R.id.artist_line);
				final TextView artistText = (TextView)findViewById(R.id.artist_text);

				final String s = "";
				if (s.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistDivider != null) { artistDivider.setVisibility(View.VISIBLE); }
					if (artistText != null) { artistText.setText(""); artistText.setVisibility(View.VISIBLE); }
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistDivider != null) { artistDivider.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}

				// Set the status of the track based on the cache state.
				refreshStatus(item.getUri());

				// Restores the cached position on the seek bar first; duration and player state
				// below may then replace max or progress.
				restoreProgress(item.getUri());
				// Item durations are in seconds while the seek bar works in milliseconds, so 300
				// seconds gives a maximum of 300000; a duration of 0 leaves max and total time
				// untouched.
				if (item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				// Menu visibility depends on the shown track's URI, so both menu updates run after
				// trackIndex changes.
				updateGoToTrackItem();
				updateMenuItems();

				// When bound, buttons and status follow the player's current state the same way
				// the STATE_CHANGED branch of AudioServiceReceiver does, so a track shown while
				// audio already plays starts in the right state.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlayerState state = audioService.getPlayerState();
					if (state == PlayerState.Playing) {
						updateSeekBar();
						stopTimer();
						setStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						stopTimer();
						setStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						stopTimer();
						setStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						startTimer();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null &&
									currentItem.isRemote() &&
									(cacheService == null ||
									 !cacheService.hasFile(currentItem.getUri()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				String activityTitle = "Podcast (";
				activityTitle += UiHelper.getThemeName(this, podcastIndex);
				activityTitle += ")";
			}
		}
	}

	/**
	 * startService keeps the service running apart from the binding; serviceBinding is set before
	 * bindService so onStart does not bind a second time while this bind is pending.
	 */
	private void startPlaybackService(Intent intent) {
		// Always start the service; bind to it only if not bound yet.
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// When already bound no onServiceConnected will follow, so the seek bar is refreshed
			// here instead.
			updateSeekBar();
		}
	}

	/**
	 * Skips an ID that the menu already holds, so a command added from two paths appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int menuItemStringId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, menuItemStringId);
		}	
	}

	/**
	 * STOPPED and READY show an empty status line; every other status shows the text from its
	 * getLabel.
	 */
	private void setStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Runs the activity hooks before finishing the screen.
		ActivityHooks.onActivityBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// IDs 11 to 19 are the items added in onCreateContextMenu; any other ID goes to the
		// superclass and its answer is returned.
		boolean handled = true;
		switch(item.getItemId()) {
		case 11: {
			// Download and play
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, true);
			} else {
				final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
				startService(intent);
			}
		}
		break;
		case 12: {
			// Download
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
		}
		break;
		case 13: {
			// Cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
		}
		break;
		case 14: {
			// Stream
			this.startPlayback(PlayMode.STREAM);
		}
		break;
		case 15: {
			// Play
			this.startPlayback(this.playerMode);
		}
		break;
		case 16: {
			// Pause
			if (isServiceOnCurrentTrack()) {
				pausePlayback();
			}
		}
		break;
		case 17: {
			// Stop
			if (isServiceOnPlaylist()) {
				final Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
		break;
		case 18: {
			// Rewind
			if (isServiceOnPlaylist()) {
				// Rewind seeks the service to 0 and clears the saved position of the playlist's
				// current item, which may differ from the shown track; the seek bar resets only
				// when the service is on the shown track.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					final AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						cacheService.setProgress(current.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isServiceOnCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
		}
		break;
		case 19: {
			// Delete from cache
			if (cacheService != null) {
				// Deleting works through the bound service or, without one, through a DELETE
				// intent; the result arrives as a DELETED broadcast.
				cacheService.deleteItem(getCurrentUri());
			} else {
				final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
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

		setContentView(R.layout.podcast_episode_podcast12520);

		TextView statusTextView = (TextView)this.findViewById(R.id.status_text);
		if (statusTextView != null) {
			// ColorParser.parseColor may throw IllegalArgumentException; it is caught and the
			// layout's text color stays.
			try {
				statusTextView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
				// Nothing
			}
		}
		
		// Set up the click listeners
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		// Registering the buttons for a context menu makes a long press open the menu built in
		// onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (podcastIndex == -1) {
			// The theme index is looked up once by the activity's key and reused for the title.
			podcastIndex = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12520");
		}

		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			UiHelper.setupActionBar(bar, true, resourceHelper.getIconId(this, "list"));
			// A negative index means no theme was found, so the app name is used as title.
			if (podcastIndex >= 0) {
				String activityTitle = UiHelper.getThemeName(this, podcastIndex);
				UiHelper.setActionBarTitle(bar, activityTitle);
			} else {
				UiHelper.setActionBarTitle(bar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			// ImageLoader puts the background drawable into the image view; onDestroy releases it.
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12520_background_image);
		}
		// The background frosting view is optional
		final View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			// The track index comes back from the "Track" key written in onSaveInstanceState;
			// showTrack only runs here when a playlist is already held, otherwise onStart shows
			// it.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// With a playlist but no chosen track, the launching intent's TRACK_INDEX is used after
		// the playlist is refreshed from the manager.
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12520_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}
		ActivityHooks.onActivityCreated(this);
		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * The menu is rebuilt each time it opens and is filled only while the cache service is bound
	 * and a playlist is held.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				boolean showItems = true;
				// Downloading applies only to a remote item without a cached file; for a local or
				// already cached item only play, pause and stop are offered.
				final boolean canDownload =
					item != null &&
					item.isRemote() &&
					!cacheService.hasFile(getCurrentUri());
				if (!canDownload) {
					showItems = false;
					// Play on non-downloadable audio
					if (audioService != null) {
						// Play is offered unless this track is playing; pause only when it is;
						// stop when it is playing or paused.
						if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isServiceOnCurrentTrack() &&
							(audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// With no audio service bound isServiceOnCurrentTrack is false, so the
						// condition is true by short-circuit and audioService is never called
						// here; only Play is offered.
						if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				if (showItems) {
					// The download items appear unless the status is QUEUED, DOWNLOADING,
					// DOWNLOADED or PLAYING, so CANCELLED or ERROR allow a retry.
					if (downloadsEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String currentUri = getCurrentUri();
					boolean canStream = false;
					{
						if (cacheService != null) {
							CacheStatus status = cacheService.getStatus(currentUri);
							// Stream is offered only outside STREAMING, DOWNLOADING, DOWNLOADED,
							// PLAYING and PAUSED; NONE or QUEUED allow it.
							if (!(status == CacheStatus.STREAMING ||
								status == CacheStatus.DOWNLOADING ||
								status == CacheStatus.DOWNLOADED ||
								status == CacheStatus.PLAYING ||
								status == CacheStatus.PAUSED))
							{
								canStream = true;
							}
						}
					}
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isServiceOnCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				// Rewind appears only when the seek bar is past 0; the field is read without
				// lookup, so a bar not yet found after onStop hides the item.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete is offered whenever a cached file exists, on both branches above.
				if (cacheService.hasFile(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 0 is the about dialog from DialogFactory; other IDs go to the superclass.
		case 0: {
			dialog = DialogFactory.createAboutDialog(this);
		}
		break;
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The four item references are kept so updateMenuItems and onPrepareOptionsMenu can toggle
		// visibility later without a menu argument.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// The share intent's text is built once here, from the track shown when the menu is
		// created.
		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProv = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProv != null) {
					shareProv.setShareHistoryFileName("share_history.xml");
					String subject;
					String streamUrl;
					{
						subject = "";
						final String activityTitle = getTitle().toString();
						streamUrl = "";
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(this.trackIndex);
							if (item != null) {
								String itemTitle = item.getTitle();
								String artist = item.getArtist();
								boolean hasArtist = false;
								boolean hasAlbum = false;
								boolean hasDate = false;
								String album = item.getAlbum();
								String date = item.getDate();
								hasArtist = artist != null && artist.length() > 0;
								hasAlbum = album != null && album.length() > 0;
								hasDate = date != null && date.length() > 0;
								// Artist, album and date form a parenthesised suffix; with title
								// T, artist A, album B and an unparsable date the result is "T (A,
								// B) " followed by the track URI.
								if (hasArtist || hasAlbum || hasDate) {
									// Build the string to be shared
									itemTitle += " (";
									if (hasArtist) {
										itemTitle += artist;
										if (hasAlbum) {
											itemTitle += ", " + album;
										}
										if (hasDate) {
											Date releaseDate = DateParser.parse(date);
											if (releaseDate != null) {
												String releaseDateStr = DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
												itemTitle += ", " + releaseDateStr;
											}
										}
									} else if (hasAlbum) {
										itemTitle += album;
										if (hasDate) {
											Date releaseDate = DateParser.parse(date);
											if (releaseDate != null) {
												itemTitle += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
											}
										}
									} else if (hasDate) {
										Date releaseDate = DateParser.parse(date);
										if (releaseDate != null) {
											itemTitle += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
									itemTitle += ")";
								}
								itemTitle += " ";
								streamUrl = item.getUri();
								subject = itemTitle + streamUrl;
							}
						} else {
							// Without a playlist the activity title is shared instead of a track.
							subject = activityTitle;
						}

						final Intent shareIntent = new Intent(Intent.ACTION_SEND); 
						shareIntent.setType("text/plain"); 
						// The subject fills the listening_to format string as plain text.
						shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, subject));
						shareProv.setShareIntent(shareIntent);
					}
				}
			}
		} else {
			// With sharing off the item is removed so it never shows.
			menu.removeItem(R.id.share);
		}
		// Common items are added after the episode items, then the superclass result is returned.
		UiHelper.addCommonMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Stops the blinking timer before the activity goes, so its callback no longer changes the
		// time view.
		stopTimer();
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();
		// The image view's drawables and the field are cleared so the loaded background is no
		// longer referenced from this activity.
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
			// Get the new playlist if there is one
			Playlist newPlaylist = Podcast12520_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;		
			}
			final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.stop: {
			if (this.isServiceOnPlaylist()) {
				final Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
		break;	
		case R.id.preferences: { startActivity(new Intent(this, PodcastPreferences.class)); } break;
		case R.id.download: {
			// Download
			if (cacheService != null) {
				// Same download path as context item 12: direct call when bound, otherwise an
				// intent with AUTOPLAY false.
				cacheService.download(getCurrentUri(), false, false);
			} else {
				final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
		}
		break;
		case R.id.cancel_download: {
			// Cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
		}
		break;
		case R.id.goto_current_track: {
			// Jumps to the playlist's current track, or shows a toast when the playlist has no
			// current index or no playlist is held.
			if (playlist != null) {
				final int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		break;
		case R.id.rewind: {
			// Same rewind steps as context item 18.
			if (isServiceOnPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					final AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						cacheService.setProgress(current.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isServiceOnCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
		}
		break;
		case R.id.delete: {
			// Delete from cache
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUri());
			} else {
				final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
		}
		break;

		default: {
			// handled is false only when neither UiHelper nor the superclass handled the item.
			if (UiHelper.handleCommonMenuItem(this, item)) {
			} else if (super.onOptionsItemSelected(item)) {
			} else { handled = false; }
		}
		}
		return handled;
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
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean serviceOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				// Go-to-track is shown only when the service is on this playlist, the playlist has
				// a current index and that index is not the shown track; e.g. current 4 and shown
				// 2 shows it.
				goToTrackItem.setVisible(serviceOnPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			final String currentUri = getCurrentUri();
			final AudioItem track = playlist.getItem(trackIndex);
			boolean enable = false;
			if (track != null) {
				// Download and cancel need a remote track without a cached file; delete depends
				// only on a cached file existing.
				if (track.isRemote() &&
					!cacheService.hasFile(currentUri)) {
					enable = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(enable && canDownload(currentUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(enable && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.hasFile(getCurrentUri()));
			}
		} else {
			// With downloads off, the cache unbound or no playlist, all three cache items are
			// hidden.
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same "Track" key that onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);
		if (playlist == null) {
			playlist = Podcast12520_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12520_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// trackIndex survives stop and start, so the same track is shown again; on a first
			// start it comes from the intent's TRACK_INDEX, and -1 shows nothing.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		
		// Rereading the mode here lets a change made in the preferences screen apply on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are checked so a bind already pending is not repeated; the flags are reset in
		// onStop or by the connection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to the audio service that plays the audio
			final Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			// The bind intent carries player type 2 like the play intents.
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBinding) {
			cacheBinding = true;
			final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start receiving events from the service
		if (audioServiceReceiver == null) {
			IntentFilter filter  = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter downloadFilter  = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver(this);
			if (this.fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, downloadFilter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter cacheFilter  = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// Shows the seek bar position from the service when bound, otherwise from the cached
		// progress.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache file is saved through the bound service, or, when unbound, by sending
		// SAVE_CACHE with the file name to the cache service.
		if (cacheService != null) {
			cacheService.startSave("Podcast12520_cache.dat");
		} else {
			// Ask the cache service to save without binding to it
			final Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12520_cache.dat");
			startService(intent);
		}
		// A bind that is still pending counts too, so a bind started in onStart but not yet
		// connected is released here as well.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		// Receivers are unregistered and nulled so the next onStart registers fresh ones.
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached view references are cleared so they are looked up again after the next start.
		statusText = null;
		seekBar = null;
		ActivityHooks.onActivityStopped(this);
	}

	/**
	 * @param currentUri the URI of the currently playing item
	 * @return whether the URI matches the URI of the current track
	 */
	final boolean isCurrentTrack(String currentUri) {
		// A null or empty URI never matches, which keeps it from equalling the empty string
		// getCurrentUri returns with no track shown.
		if (currentUri != null && currentUri.length() > 0) {			
			String playlistItem = getCurrentUri();
			return currentUri.equals(playlistItem);
		} else {
			return false;
		}
	}

	/**
	 * Pauses only when the service holds this playlist and its track index is the shown one; the
	 * PAUSED status is stored in the cache before the PAUSE intent goes out.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			// See if the service is playing the current track
			boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean onCurrentTrackItem = false;
			if (playlistMatched) {
				onCurrentTrackItem = (audioService.getTrackIndex() == trackIndex);
			}
			if (playlistMatched && onCurrentTrackItem) {
				if (cacheService != null) {
					cacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				final Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Looks the status view up on first use, because onStop clears the field.
	 */
	final void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * The seek bar position becomes the SEEK_TO start of the next play; with no bar it is 0, i.e.
	 * the start of the track.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Without a bound cache service the status line is left as it is.
	 */
	final void refreshStatus(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			setStatus(status);
		}
	}

	/**
	 * Returns an empty string, never null, when no playlist or item is held; callers compare
	 * broadcast URIs against it.
	 */
	final String getCurrentUri() {
		final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * False while the cache is unbound; otherwise true unless the status is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING.
	 */
	private boolean canDownload(String uri) {
		boolean downloadable = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING ||
				status == CacheStatus.DOWNLOADED ||
				status == CacheStatus.PLAYING) {
				downloadable = false;
			} else {
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * Only a positive saved position moves the bar; 0 leaves the bar where it is.
	 */
	final void restoreProgress(String uri) {
		if (cacheService != null) {
			final int offset = cacheService.getProgress(uri);
			if (offset > 0 && getSeekBar() != null) {
				seekBar.setProgress(offset);
				setCurrentTimeText(TimeFormatter.formatMillis(offset));
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * False while the cache is unbound; true for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean downloading = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				downloading = true;
			}
		}
		return downloading;
	}

	/**
	 * Each item is changed only when its wanted visibility differs from the current one, and
	 * invalidateOptionsMenu runs only then, so frequent PROGRESS broadcasts do not rebuild the
	 * menu each time; items stay untouched until onCreateOptionsMenu has set them.
	 */
	final void updateMenuItems() {
		boolean menuChanged = false;
		if (cacheService != null && playlist != null) {
			final String currentUri = getCurrentUri();
			AudioItem media = playlist.getItem(trackIndex);
			boolean source = media != null && media.isRemote();
			final boolean canDownload = source && !cacheService.hasFile(currentUri);
			if (downloadItem != null) {
				final boolean visibility = downloadItem.isVisible();
				final boolean show = canDownload && this.canDownload(currentUri);
				if (visibility != show) {
					downloadItem.setVisible(show);
					menuChanged = true;
				}
			}

			boolean downloading = false;
			if (canDownload) {
				// Unlike onPrepareOptionsMenu, cancel appears here only for DOWNLOADING, not
				// QUEUED.
				downloading = cacheService != null && cacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING;
			}
			if (cancelDownloadItem != null) {
				final boolean visibility = cancelDownloadItem.isVisible();
				final boolean show = canDownload && downloading;
				if (visibility != show) {
					cancelDownloadItem.setVisible(show);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				final boolean visibility = deleteItem.isVisible();
				final boolean show = cacheService.hasFile(getCurrentUri());
				if (visibility != show) {
					deleteItem.setVisible(show);
					menuChanged = true;
				}
			}
		} else {
			// Without a cache service or playlist, visible items are hidden and count as a change.
			if (downloadItem != null) {
				final boolean visibility = downloadItem.isVisible();
				if (visibility) {
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean visibility = cancelDownloadItem.isVisible();
				if (visibility) {
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				final boolean visibility = deleteItem.isVisible();
				if (visibility) {
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}

		if (menuChanged) {
			// invalidateOptionsMenu has the menu recreated, which runs onCreateOptionsMenu again
			// and refreshes the stored item references.
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Resets only the display; the cached position for the track is left unchanged.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The bar is looked up afresh on every call; with the service prepared and on this track it
	 * shows the player's duration and position, otherwise the cached position.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean serviceOnCurrentTrack = false;
			boolean playlistMatch = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
			if (playlistMatch) {
				serviceOnCurrentTrack = audioService.getTrackIndex() == trackIndex;
			}
			// Player positions and durations are in milliseconds; a position of 0 or less shows
			// 0:00, e.g. 95000 ms goes through formatMillis.
			if (audioService.isPrepared() && serviceOnCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}			
				final int total = audioService.getDuration();
				if (total > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(total));
				} else {
					setTotalTimeText("0:00");
				}
				final boolean playing = audioService.isPlaying();
				if (playing) {
					// progressUpdater calls this method again, so while playing the bar moves
					// about once a second; the chain ends once the service is not playing, not
					// prepared or on another track.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Off this track, the cached position is shown, or 0 when none is saved or the
				// cache is unbound.
				AudioItem item = null;
				if (playlist != null) { item = playlist.getItem(trackIndex); }
				if (cacheService != null && item != null) {
					final int offset = cacheService.getProgress(item.getUri());
					if (offset > 0) {
						seekBar.setProgress(offset);
						setCurrentTimeText(TimeFormatter.formatMillis(offset));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The seek listener is attached on each call, so user moves on the bar reach
			// SeekBarListener.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			// Update the play/pause button based on the audio state
			final boolean playing = audioService.isPlaying();
			// Pause is shown only while the service plays this very track.
			updatePlayPauseButtons(playing && serviceOnCurrentTrack);
		}
	}

	/**
	 * Go-to-track is visible when bound, a track is shown, the service is on this playlist and the
	 * playlist's current index differs from the shown track; the menu is rebuilt only when
	 * visibility changed.
	 */
	final void updateGoToTrackItem() {
		boolean modified = false;
		if (goToTrackItem != null) {
			final boolean oldVisible = goToTrackItem.isVisible();
			boolean newVisible = false;
			boolean serviceOnPlaylist = isServiceOnPlaylist();
			if (audioService != null) {
				if (trackIndex != -1 && serviceOnPlaylist) {
					newVisible = true;
					if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
						newVisible = false;
					}
				}
			}
			if (oldVisible != newVisible) {
				goToTrackItem.setVisible(newVisible);
				modified = true;
			}
		}
		if (modified) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * True when bound and the service's playlist is the same as this screen's, whichever track it
	 * plays.
	 */
	private boolean isServiceOnPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds to isServiceOnPlaylist that the service's track index equals the shown trackIndex.
	 */
	private boolean isServiceOnCurrentTrack() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.getTrackIndex() == trackIndex;
	}

	/**
	 * Exactly one of play and pause is visible, and a click on the whole buttons area does what
	 * the visible button does.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }

		if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The ticker blinks the time view, so stopping it also forces the view back to visible.
	 */
	final void stopTimer() {
		if (ticker != null) {
			ticker.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The ticker starts only when the time view has already been looked up; otherwise nothing
	 * blinks.
	 */
	final void startTimer() {
		if (ticker != null && currentTimeText != null) {
			ticker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The ProgressTimer runs TickerCallback on each tick while started.
	 */
	private ProgressTimer ticker = new ProgressTimer(new TickerCallback(this));
	/**
	 * Requires a valid trackIndex; when bound, the service gets this playlist, is reset and set to
	 * start automatically before the play intent is sent.
	 */
	final void startPlayback(PlayMode mode) {
		if (playlist != null &&	playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
			}
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				boolean canStream = item.isLocalFile() ||
					item.isLocalFile();
				// Live streams are never downloaded; any other remote item may be.
				boolean canDownload = !item.isLiveStream() &&
					item.isRemote();
				// Local items play straight away from the seek bar position, which is also saved
				// as the track's progress.
				if (canStream) {
					final Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					final int seekTo = getSeekPosition();
					playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setProgress(item.getUri(), seekTo);
					}
					setStatus(CacheStatus.PLAYING);
					startPlaybackService(playIntent);
				} else if (canDownload) {
					if (cacheService != null) {
						// A cached file is played; the status stays STREAMING when the service is
						// already on this track and still streaming, otherwise PLAYING.
						if (cacheService.hasFile(item.getUri())) {
							final Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
							final int seekTo = getSeekPosition();
							playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
							cacheService.setProgress(item.getUri(), seekTo);
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								setStatus(CacheStatus.STREAMING);
							} else {
								setStatus(CacheStatus.PLAYING); 
							}
							startPlaybackService(playIntent);
						} else if (mode == PlayMode.STREAM) {
							final Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
							final int seekTo = getSeekPosition();
							playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
							cacheService.setProgress(item.getUri(), seekTo);
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
								setStatus(CacheStatus.PLAYING); 
							} else {
								setStatus(CacheStatus.STREAMING); 
							}
							startPlaybackService(playIntent);
						} else if (canDownload(item.getUri())) {
							// Download the item and play it when done
							String fromUri = item.getUri();
							if (fromUri != null && fromUri.length() > 0) {
								// Downloads need writable external storage; otherwise a toast
								// explains why nothing starts.
								if (StorageUtils.isStorageWritable()) {
									cacheService.setProgress(item.getUri(), getSeekPosition());
									final boolean downloading = cacheService.download(fromUri, false, true);
									// download returns false when it could not start, which the
									// toast reports.
									if (!downloading) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Without the cache service a remote item cannot be checked or downloaded,
						// so only a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}


	/**
	 * Posted on the seek bar by updateSeekBar while playing; it calls updateSeekBar again.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * seek bar and buttons in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12520_Episode episode;

		AudioServiceConnection(Podcast12520_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to AudioService.AudioServiceBinder; the seek bar and buttons are
			// refreshed now that the service can be asked.
			episode.audioService = ((AudioService.AudioServiceBinder)binder).getService();
			episode.serviceBound = true;
			episode.serviceBinding = false;
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the fields lets onStart bind again later.
			episode.audioService = null;
			episode.serviceBound = false;
			episode.serviceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for this podcast's cache
	 * file, whose LOADED broadcast the cache receiver waits for, and shows the track's status.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast12520_Episode episode;

		AudioCacheServiceConnection(Podcast12520_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder; cacheBinding is cleared so onStart does not
			// start another bind.
			episode.cacheService = ((ServiceBinder)binder).getService();
			episode.cacheServiceBound = true;
			episode.cacheBinding = false;
			// The cache file load is queued on every connect; the track status is refreshed only
			// when a track is shown.
			episode.cacheService.queueLoad("Podcast12520_cache.dat");
			if (episode.playlist != null && episode.trackIndex != -1) {
				episode.refreshStatus(episode.getCurrentUri());
			}
			episode.updateMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheService = null;
			episode.cacheServiceBound = false;
			episode.cacheBinding = false;
		}
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12520_Episode episode;

		PlayClickListener(Podcast12520_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playerMode);
		}
	}

	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12520_Episode episode;

		PauseClickListener(Podcast12520_Episode episode) {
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
	static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12520_Episode episode;

		SeekBarListener(Podcast12520_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user moves act; the setProgress calls made by updateSeekBar and the receivers
			// would otherwise seek the player back to old positions.
			if (fromUser) {
				episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
				if (episode.isServiceOnCurrentTrack()) {
					// The player seeks only when it is on this track; otherwise just the saved
					// position changes, and the next play starts there through getSeekPosition.
					episode.audioService.seekTo(progress);
				}
				if (episode.cacheService != null) {
					episode.cacheService.setProgress(episode.getCurrentUri(), progress);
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

	/** The ticker's tick: blinks the current time while a track loads. */
	static final class TickerCallback implements Runnable {
		private final Podcast12520_Episode episode;

		TickerCallback(Podcast12520_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Each tick swaps the time view between VISIBLE and INVISIBLE; stopTimer sets it back
			// to VISIBLE.
			if (episode.currentTimeText != null) {
				episode.currentTimeText.setVisibility(
					episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class ProgressUpdater implements Runnable {
		private final Podcast12520_Episode episode;

		ProgressUpdater(Podcast12520_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Re-reads position and state from the service and posts itself again while the track
			// plays.
			episode.updateSeekBar();
		}
	}
}
