/*
 * Episode screen: shows one track of the current podcast playlist, plays and pauses it through
 * intents to AudioService, and downloads or deletes its file through AudioCacheService. onStart
 * loads the playlist from the playlist manager, shows the track, binds both services and registers
 * the three receivers that mirror their broadcasts. onStop saves the cache to
 * Podcast12533_cache.dat, unbinds and unregisters. The bound objects in audioService and
 * audioCache can be null at any time, so each use checks them, and cache actions fall back to
 * intents while unbound. currentTrack is the index shown and is saved as "Track"; the service's
 * own current index can differ, and the goto item offers a jump to it.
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

public class Podcast12533_Episode extends SherlockActivity {

	/**
	 * Attached to the pause button, and to the buttons view while playing.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Uses playMode, which onStart reads from the preferences, so a tap either streams or
	 * downloads an uncached remote item.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playWithMode(playMode);
		}
	}

	/**
	 * Set by AudioServiceConnection and null while unbound; the receivers read it directly.
	 */
	AudioService audioService;

	/**
	 * serviceBound is true once connected. serviceBinding is true between bindService and the
	 * connection. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	boolean serviceBound;

	boolean serviceBinding;

	/**
	 * Cache service object, flags and rules like the audio service's: set on connect, cleared on
	 * disconnect and in onStop.
	 */
	AudioCacheService audioCache;

	boolean cacheBound;

	boolean cacheBinding;

	/**
	 * True while the user's finger is on the seek bar, set by SeekBarChangeListener.
	 */
	boolean seekInProgress;

	/**
	 * Looked up lazily by the receivers and shared between them.
	 */
	ProgressBar downloadProgress;

	Playlist playlist;

	/**
	 * -1 until onCreate looks up the theme id; a value of 0 or more gives the action bar its theme
	 * name.
	 */
	int playlistId = -1;

	/**
	 * Index of the track shown; -1 means none, and getCurrentUrl then returns "".
	 */
	int currentTrack = -1;

	private boolean shareEnabled = false;

	/**
	 * Decides what a play does for a remote file that is not cached: stream it, or download it
	 * with autoplay.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * The four menu item references are null until onCreateOptionsMenu runs, and every update
	 * method skips a null one.
	 */
	private MenuItem gotoCurrentItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	/**
	 * Runs DelayedStatusRunnable after a delete.
	 */
	final Handler handler = new Handler();

	private static ThemeHelper sThemeHelper = new ThemeHelper();

	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	/**
	 * Gates the download entries of the context menu and the download, cancel and delete items of
	 * the options menu.
	 */
	private static boolean downloadEnabled = true;

	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeText;
	private TextView statusText;
	TextView currentTimeText;
	private View buttonsView;
	SeekBar seekBar;
	/**
	 * Ticks ProgressTickerRunnable, which makes the current time blink; started by
	 * pauseProgressTimer and stopped by showTimerView and onDestroy.
	 */
	private ProgressTimer progressTicker = new ProgressTimer(new ProgressTickerRunnable(this));

	/**
	 * Each receiver reference is non-null only between its registration in onStart and its
	 * unregistration in onStop, which prevents a second registration.
	 */
	private Podcast12533_Episode$AudioServiceReceiver audioServiceReceiver;

	private Podcast12533_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	private Podcast12533_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * updateProgressDisplay posts this runnable one second ahead while playing, and it calls
	 * updateProgressDisplay again. This makes a loop that ends once the service stops playing this
	 * track or is unbound.
	 */
	Runnable seekUpdater = new SeekUpdaterRunnable(this);

	/**
	 * The view is cached in the field. onStop clears the field, so after a restart the view is
	 * found again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * NONE counts as "no status". For example, a cache answer of DOWNLOADED is returned as is,
	 * while NONE or an unbound cache gives default_status.
	 */
	final CacheStatus getStatusOrDefault(String uri, CacheStatus default_status) {
		CacheStatus result = CacheStatus.NONE;
		if (audioCache != null) {
			result = audioCache.getStatus(uri);
		}
		if (result == CacheStatus.NONE) {
			result = default_status;
		}
		
		return result;
	}

	/**
	 * currentTrack is set before anything reads getCurrentUrl, so the status, progress and menus
	 * below all refer to the new track. An index with no item leaves the screen as it was.
	 */
	void playTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		
		currentTrack = trackIndex;
		
		String title = item.getTitle();
		String description = item.getDescription();
		String date = "";
		
		// A parseable date is shown relative to now at minute resolution with abbreviated units.
		// Text the parser rejects is shown as it stands.
		if (item.getDate() != null && item.getDate().length() > 0) {
			Date parsed_date = DateParser.parse(item.getDate());
			Date current_date = new Date();
			if (parsed_date != null) {
				date = DateUtils.getRelativeTimeSpanString(
					parsed_date.getTime(), current_date.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.getDate();
			}
		}
		
		TextView t = (TextView)findViewById(R.id.title_text);
		if (t != null) {
			t.setText(title);
		}
		
		t = (TextView)findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// The text is 1-based: index 0 of a 12-item playlist formats x_of_y with 1 and 12.
			String track_text = getString(R.string.x_of_y,
				currentTrack + 1, playlist.size());
			if (t != null) {
				t.setText(track_text);
				t.setVisibility(View.VISIBLE);
			}
		} else {
			if (t != null) {
				t.setVisibility(View.GONE);
			}
		}
		
		t = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (t != null) {
				t.setText(date);
				t.setVisibility(View.VISIBLE);
			}
		} else {
			if (t != null) {
				t.setVisibility(View.GONE);
			}
		}
		
		t = (TextView)findViewById(R.id.description_text);
		if (t != null) {
			if (description != null) {
				t.setText(description);
			} else {
				// A null description shows a fixed text, so the previous track's description does
				// not remain.
				t.setText(getString(R.string.no_description));
			}
		}
		
		TextView title_text = (TextView)findViewById(R.id.artist_heading);
		View title_line = findViewById(R.id.artist_line);
		TextView value_text = (TextView)findViewById(R.id.artist_text);
		String display_text = "";
		
		if (display_text.length() > 0) {
			if (title_text != null) title_text.setVisibility(View.VISIBLE);
			if (title_line != null) title_line.setVisibility(View.VISIBLE);
			if (value_text != null) {
				value_text.setText(display_text);
				value_text.setVisibility(View.VISIBLE);
			}
		} else {
			if (title_text != null) title_text.setVisibility(View.GONE);
			if (title_line != null) title_line.setVisibility(View.GONE);
			if (value_text != null) value_text.setVisibility(View.GONE);
		}
		
		// The cache status is shown first; the player state below can overwrite it.
		updateStatusForUrl(item.getUri());
		
		if (item.getDuration() > 0) {
			// Durations here are seconds, while the seek bar works in milliseconds: 90 seconds
			// gives a maximum of 90000. A duration of 0 or less leaves the previous maximum and
			// total time.
			setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
			
			if (getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		restoreProgress(item.getUri());
		
		updateGotoItem();
		updateMenuItems();
		
		// Applies the bound player's state with the same branches the audio receiver uses for
		// STATE_CHANGED, so a screen opened mid-playback shows the right buttons and status.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			
			PlayerState state = audioService.getPlayerState();
			
			if (state == PlayerState.Playing) {
				updateProgressDisplay();
				showTimerView();
				setStatus(getStatusOrDefault(getCurrentUrl(), CacheStatus.PLAYING));
			} else if (state == PlayerState.Paused) {
				pauseProgressTimer();
				setStatus(CacheStatus.PAUSED);
			} else if (state == PlayerState.Stopped) {
				resetProgress();
				showTimerView();
				setStatus(getStatusOrDefault(getCurrentUrl(), CacheStatus.STOPPED));
			} else if (state == PlayerState.Preparing) {
				showTimerView();
				
				if (playlist != null) {
					AudioItem play_item = playlist.getItem(currentTrack);
					if (play_item != null && play_item.isRemote()) {
						if (audioCache == null ||
							!audioCache.hasFile(play_item.getUri())) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		String action_bar_title = "Podcast (" +
			UiHelper.getThemeName(this, playlistId) + ")";
	}

	/**
	 * startService keeps the service running after this screen unbinds. Binding follows only when
	 * not yet bound; an existing binding just refreshes the progress display.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateProgressDisplay();
		}
	}

	/**
	 * Several branches of onCreateContextMenu can add the same id, and the lookup keeps each entry
	 * single.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int text_id) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, text_id);
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other status shows its label.
	 */
	void setStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if (status == CacheStatus.STOPPED ||
				status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Chooses the start path by item kind. Local files and live streams play directly from the bar
	 * position. A remote item needs the cache: a cached file plays, an uncached one streams in
	 * STREAM mode, and in other modes it is downloaded with autoplay. Nothing happens without a
	 * valid currentTrack.
	 */
	private void playWithMode(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		
		// The service gets this playlist, is reset and set to start on its own before the PLAY
		// intent arrives.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
		}
		
		AudioItem item = playlist.getItem(currentTrack);
		if (item == null) {
			return;
		}
		
		if (item.isLocalFile() ||
			item.isLiveStream()) {
			Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			
			intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			
			// SEEK_TO is the bar position in milliseconds, and it is also stored as the item's
			// saved position so a later play or restart resumes there.
			int progress = getSeekProgress();
			intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
			
			if (audioCache != null) {
				audioCache.setProgress(item.getUri(), progress);
			}
			
			setStatus(CacheStatus.PLAYING);
			
			startAudioService(intent);
		} else if (item.isLiveStream()) {
		} else if (item.isRemote()) {
			if (audioCache == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (audioCache.hasFile(item.getUri())) {
				Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
				
				intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
				
				int progress = getSeekProgress();
				intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
				
				audioCache.setProgress(item.getUri(), progress);
				
				// The label becomes STREAMING when the service is already streaming this same
				// track, and PLAYING otherwise.
				if (audioService != null &&
					isCurrentTrack(audioService.getCurrentItem().getUri()) &&
					audioService.isStreaming()) {
					setStatus(CacheStatus.STREAMING);
				} else {
					setStatus(CacheStatus.PLAYING);
				}
				
				startAudioService(intent);
			} else {
				if (mode == PlayMode.STREAM) {
					Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					
					intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					
					int progress = getSeekProgress();
					intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
					
					audioCache.setProgress(item.getUri(), progress);
					
					// While the service plays a local copy of this track the label stays PLAYING;
					// otherwise streaming is shown.
					if (audioService != null &&
						isCurrentTrack(audioService.getCurrentItem().getUri()) &&
						audioService.isPlayingLocalFile()) {
						setStatus(CacheStatus.PLAYING);
					} else {
						setStatus(CacheStatus.STREAMING);
					}
					
					startAudioService(intent);
				} else {
					// isDownloadable is false while the item is queued, downloading, downloaded or
					// playing, so repeated taps do not queue it twice.
					if (isDownloadable(item.getUri())) {
						String url = item.getUri();
						
						if (url != null && url.length() > 0) {
							if (StorageUtils.isStorageWritable()) {
								audioCache.setProgress(item.getUri(), getSeekProgress());
								
								// The same call as MENU_DOWNLOAD_AND_PLAY. A false return means
								// the download could not be started.
								if (!audioCache.download(url, false, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {	
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} 
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the buttons area runs the action of
	 * the visible button.
	 */
	void updatePlayPauseButtons(boolean playing) {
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
	 * False while the cache is unbound. NONE, CANCELLED or ERROR, for example, allow a download.
	 */
	private boolean isDownloadable(String url) {
		boolean result = false;
		
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(url);
			if (status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * True when the bound service holds this screen's playlist. Neither the track index nor the
	 * player state is checked.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean result = 
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		
		return result;
	}

	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			if (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Stricter than isCurrentTrackPlaying: the service's track index must also equal currentTrack.
	 */
	private boolean isCurrentTrackActive() {
		boolean result =
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.getTrackIndex() == currentTrack;
		return result;
	}

	/**
	 * An empty uri never matches, even though getCurrentUrl returns "" when no track is shown.
	 */
	final boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
	}

	/**
	 * Acts only when the service is on this playlist and this track. The cache is marked PAUSED
	 * before the PAUSE intent is sent.
	 */
	final void pausePlayback() {
		if (audioService == null || playlist == null ||
			!(playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.getTrackIndex() == currentTrack)) {
			return;
		}
		
		if (audioCache != null) {
			audioCache.setItemStatus(getCurrentUrl(), CacheStatus.PAUSED);
		}
		
		Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null,
			getApplicationContext(), AudioService.class);
		startService(intent);
	}

	final void setStatusText(String s) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(s);
		}
	}

	private int getSeekProgress() {
		// Milliseconds; 0 when the layout has no seek bar.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	final void updateStatusForUrl(String url) {
		if (audioCache != null) {
			setStatus(audioCache.getStatus(url));
		}
	}

	final String getCurrentUrl() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Only a saved position above 0 moves the bar and the time text.
	 */
	final void restoreProgress(String url) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(url);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	final void updateGotoItem() {
		if (gotoCurrentItem == null) {
			return;
		}
		
		boolean was_visible = gotoCurrentItem.isVisible();
		// Visible when the service holds this playlist and the playlist's current index is a
		// different track. For example, when the service plays index 3 and the screen shows 5, the
		// item is shown. The menu is invalidated only when visibility flips.
		boolean new_visible = audioService != null &&
			currentTrack != -1 &&
			isCurrentTrackPlaying() &&
			!(playlist != null && playlist.getCurrentIndex() == currentTrack);
		
		if (was_visible != new_visible) {
			gotoCurrentItem.setVisible(new_visible);
			invalidateOptionsMenu();
		}
	}

	private void setTotalTime(String format) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(format);
		}
	}

	/**
	 * Download and cancel are offered only for remote items that are not cached, delete only for
	 * cached remote items. Changes are collected so the menu is invalidated at most once.
	 */
	final void updateMenuItems() {
		boolean changed = false;
		
		if (audioCache != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrack);
			boolean is_downloadable_item = item != null && item.isRemote() && !audioCache.hasFile(url);
			if (downloadItem != null) {
				boolean is_visible = is_downloadable_item && isDownloadable(url);
				if (downloadItem.isVisible() != is_visible) {
					changed = true;
					downloadItem.setVisible(is_visible);
				}
			}
			if (cancelDownloadItem != null) {
				boolean is_visible = is_downloadable_item && isQueuedOrDownloading(url);
				if (cancelDownloadItem.isVisible() != is_visible) {
					changed = true;
					cancelDownloadItem.setVisible(is_visible);
				}
			}
			if (deleteItem != null) {
				boolean is_visible = item != null && item.isRemote() && audioCache.hasFile(getCurrentUrl());
				if (deleteItem.isVisible() != is_visible) {
					changed = true;
					deleteItem.setVisible(is_visible);
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					changed = true;
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					changed = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					changed = true;
					deleteItem.setVisible(false);
				}
			}
		}
		
		if (changed) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	final void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		// The bar is reset only if it exists, but the time text is reset in either case.
		setCurrentTime("0:00");
	}

	/**
	 * The bar is looked up fresh on each call. The method returns early when the bar or the
	 * service is missing; AudioServiceConnection calls it again once connected. A prepared player
	 * on the shown track supplies maximum, position and duration; otherwise the position saved in
	 * the cache is shown.
	 */
	final void updateProgressDisplay() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;
		
		boolean in_current_playlist = 
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		
		boolean is_current_track = in_current_playlist &&
			audioService.getTrackIndex() == currentTrack;
		
		if (audioService.isPrepared() && is_current_track) {
			// The maximum comes from the service in milliseconds, replacing the seconds-based
			// value playTrack set.
			seekBar.setMax(audioService.getDuration());

			int progress = audioService.getPosition();
			if (progress > 0) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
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

			// Keep the seek bar moving while playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000L);
			}
		} else {
			AudioItem current_item = playlist != null ? playlist.getItem(currentTrack) : null;
			
			if (audioCache != null && current_item != null) {
				int progress = audioCache.getProgress(current_item.getUri());
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// A listener is set again on each call, because onStop drops the bar reference and a new
		// lookup may return a new view.
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
		updatePlayPauseButtons(
			(audioService.isPlaying()) && is_current_track);
	}

	/**
	 * Starting the ticker makes the current time blink.
	 */
	final void pauseProgressTimer() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	final void showTimerView() {
		// The blink stops and the time is shown again. This needs currentTimeText, which
		// setCurrentTime finds on its first call.
		if (progressTicker != null && currentTimeText != null) {
			progressTicker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			// While the cache is unbound, an intent starts the cache service with the URL and
			// AUTOPLAY false in its place.
			case MENU_DOWNLOAD:
				if (audioCache != null) {
					audioCache.download(getCurrentUrl(), false, false);
				} else {
					Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case MENU_CANCEL_DOWNLOAD:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUrl());
				}
				return true;
			case MENU_DELETE:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUrl());
				} else {
					Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			case MENU_STREAM:
				playWithMode(PlayMode.STREAM);
				return true;
			case MENU_PLAY:
				playWithMode(playMode);
				return true;
			case MENU_PAUSE:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case MENU_STOP:
				// The stop is sent whenever the service holds this playlist, even if it plays
				// another of its tracks.
				if (isCurrentTrackPlaying()) {
					Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case MENU_DOWNLOAD_AND_PLAY:
				if (audioCache != null) {
					audioCache.download(getCurrentUrl(), false, true);
				} else {
					Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			case MENU_REWIND:
				// Seeks the service to 0 and clears the saved position of the playlist's current
				// item, which may not be the shown track. The bar is reset only when the service
				// is on the shown track.
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem last_item = playlist.getCurrentItem();
						if (last_item != null) {
							audioCache.setProgress(last_item.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12533);
		
		TextView tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			try {
				// A colour the parser rejects leaves the layout's own text colour.
				tv.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException ex) {
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
		
		if (this.playlistId == -1) {
			this.playlistId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12533");
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			UiHelper.setupActionBar(ab, true, sThemeHelper.getIconId(this, "list"));
			if (this.playlistId >= 0) {
				UiHelper.setActionBarTitle(ab, UiHelper.getThemeName(this, this.playlistId));
			} else {
				UiHelper.setActionBarTitle(ab, getString(R.string.app_name));
			}
		}
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12533_background_image);
		}
		
		View frosting_view = findViewById(R.id.background_frosting);
		
		if (frosting_view != null) {
			// ARGB: alpha 0x7F is about half opaque, over a dark grey.
			frosting_view.setBackgroundColor(0x7F333333);
		}
		
		if (savedInstanceState != null) {
			// "Track" is written by onSaveInstanceState.
			currentTrack = savedInstanceState.getInt("Track");
			
			if (playlist != null) {
				if (currentTrack != -1) {
					playTrack(currentTrack);
				}
			}
		}
		
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track_index = intent.getIntExtra("TRACK_INDEX",
					-1);
				
				playlist = Podcast12533_PlaylistManager.getCurrentPlaylist();
				
				playTrack(track_index);
			}
		}
		
		ActivityHooks.onActivityCreated(this);
		
		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Entries depend on the cache's view of the item. An uncached remote item offers download,
		// cancel, stream, pause and stop; any other item offers play, pause and stop. Rewind needs
		// a bar position above 0, and delete needs a cached file. With no cache or playlist only
		// the header is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCache != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null && item.isRemote() && !audioCache.hasFile(getCurrentUrl())) {
				if ((downloadEnabled) &&
					isDownloadable(getCurrentUrl())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
						R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD,
						R.string.audio_context_menu_download);
				}
					
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
						R.string.audio_context_menu_cancel_download);
				}
				
				// Stream is offered only while the item is not already streaming, downloading,
				// downloaded, playing or paused.
				if (getStatusOrDefault(getCurrentUrl(), CacheStatus.NONE) != CacheStatus.STREAMING &&
					getStatusOrDefault(getCurrentUrl(), CacheStatus.NONE) != CacheStatus.DOWNLOADING &&
					getStatusOrDefault(getCurrentUrl(), CacheStatus.NONE) != CacheStatus.DOWNLOADED &&
					getStatusOrDefault(getCurrentUrl(), CacheStatus.NONE) != CacheStatus.PLAYING &&
					getStatusOrDefault(getCurrentUrl(), CacheStatus.NONE) != CacheStatus.PAUSED) {
					addMenuItem(menu, MENU_STREAM,
						R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrackActive() &&
					(audioService.isPlaying())) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() &&
					(audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isCurrentTrackActive() ||
					(!audioService.isPlaying())) {
					addMenuItem(menu, MENU_PLAY,
						R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() &&
					(audioService.isPlaying())) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() &&
					(audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (!isCurrentTrackActive() ||
				!audioService.isPlaying()) {
				addMenuItem(menu, MENU_PLAY,
					R.string.audio_context_menu_play);
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_REWIND, 
					R.string.audio_context_menu_rewind);
			}
			if (audioCache.hasFile(getCurrentUrl())) {
				addMenuItem(menu, MENU_DELETE, 
					R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			// Id 0 is the about dialog.
			case 0:
				dialog = DialogFactory.createAboutDialog(this);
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
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The references kept here let updateMenuItems and updateGotoItem change visibility later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem share_item = menu.findItem(R.id.share);
			if (share_item != null) {
				ShareActionProvider share_action =
					(ShareActionProvider)share_item.getActionProvider();
				if (share_action != null) {
					share_action.setShareHistoryFileName("share_history.xml");

					String share_text = "";
					
					String title = getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						
						if (item != null) {
							// Shared text: "<title> (<artist>, <album>, <date>) <url>"
							String item_title = item.getTitle();
							String date = item.getDate();
							
							String artist = item.getArtist();
							String album = item.getAlbum();
							boolean has_artist = artist != null && artist.length() > 0;
							boolean has_album = album != null && album.length() > 0;
							boolean has_date = date != null && date.length() > 0;
							if (has_artist || has_album || has_date) {
								item_title += " (";
								if (has_artist) {
									item_title += artist;
									if (has_album) {
										item_title += ", " + album;
									}
									if (has_date) {
										Date parsed_date = DateParser.parse(date);
										if (parsed_date != null) {
											item_title += ", " + DateUtils.formatDateTime(this,
												parsed_date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (has_album) {
									item_title += album;
									if (has_date) {
										Date parsed_date = DateParser.parse(date);
										if (parsed_date != null) {
											item_title += ", " + DateUtils.formatDateTime(this,
												parsed_date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (has_date) {
									Date parsed_date = DateParser.parse(date);
									if (parsed_date != null) {
										item_title += DateUtils.formatDateTime(this,
											parsed_date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								item_title += ")";
							}
							item_title += " ";
							item_title += item.getUri();
							share_text = item_title;
						}
					} else {
						// With no playlist, the activity title is shared.
						share_text = title;
					}
					
					Intent share_intent = new Intent(Intent.ACTION_SEND);
					
					share_intent.setType("text/plain");
					share_intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, share_text));
					
					share_action.setShareIntent(share_intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Common entries are added after the share handling, so removing share does not touch
		// them.
		UiHelper.addCommonMenuItems(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		
		super.onDestroy();
		
		// Stops the blink and drops the background image's drawables.
		if (progressTicker != null) {
			progressTicker.stop();
		}
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null)
			return;
		
		// The new intent is kept, so a later onStart reads its TRACK_INDEX. The playlist manager's
		// playlist replaces the one held, and -1 leaves the shown track.
		setIntent(intent);
		
		Playlist previous_playlist = Podcast12533_PlaylistManager.getCurrentPlaylist();
		if (previous_playlist != null) {
			playlist = previous_playlist;
		}
		
		int track_index = intent.getIntExtra("TRACK_INDEX", -1);
		
		if (track_index != -1) {
			playTrack(track_index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Mirrors the context menu actions for the action bar; ids not handled here go to the
		// common menu handler, then to the superclass.
		switch (item.getItemId()) {
			case R.id.stop:
				if (isCurrentTrackPlaying()) {
					Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentUrl(), false, false);
				} else {
					Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUrl());
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current index. -1 means none is set, and a toast
					// says so.
					int current_track = playlist.getCurrentIndex();
					if (current_track != -1) {
						playTrack(current_track);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem last_item = playlist.getCurrentItem();
						if (last_item != null) {
							audioCache.setProgress(last_item.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUrl());
				} else {
					Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
		}
		
		if (UiHelper.handleCommonMenuItem(this, item)) {
			return true;
		}
		
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		
		return false;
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
		if (gotoCurrentItem != null) {
			if (playlist != null &&
				audioService != null) {
				gotoCurrentItem.setVisible(
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.getCurrentIndex() != -1 &&
					playlist.getCurrentIndex() != currentTrack);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && audioCache != null && playlist != null) {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrack);
			boolean is_downloadable_item = item != null && item.isRemote() && !audioCache.hasFile(url);
			if (downloadItem != null) {
				downloadItem.setVisible(
					is_downloadable_item && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(
					is_downloadable_item && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCache.hasFile(getCurrentUrl()));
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		// Order: load the playlist and show the track, read the play mode, bind both services,
		// register the receivers, then refresh progress. That refresh returns early until the
		// audio service connects.
		super.onStart();
		ActivityHooks.onActivityStarted(this);

		if (playlist == null) {
			playlist = Podcast12533_PlaylistManager.getCurrentPlaylist();
			
			playlist = Podcast12533_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (currentTrack != -1) {
				playTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track_index = intent.getIntExtra("TRACK_INDEX", -1);
					if (track_index != -1) {
						playTrack(track_index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// serviceBinding is set before bindService, so another start cannot bind again before the
		// connection arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent service_intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null,
				getApplicationContext(),	AudioService.class);
			// Binding with PLAYER_TYPE 2, the type the audio receiver filters on.
			service_intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(service_intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			
			Intent service_intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			bindService(service_intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioServiceReceiver = new Podcast12533_Episode$AudioServiceReceiver(this);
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
		
			fileDownloaderReceiver = new Podcast12533_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioCacheReceiver = new Podcast12533_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		updateProgressDisplay();
	}

	@Override
	protected void onStop() {
		// The cache is saved while still bound. The flags and fields are cleared so onStart binds
		// again, and the view references are dropped so they are found anew.
		super.onStop();
		
		if (audioCache != null) {
			// Unbound, the save goes to the cache service as a SAVE_CACHE intent with the same
			// file name.
			audioCache.startSave("Podcast12533_cache.dat");
		} else {
			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null,
				getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12533_cache.dat");
			startService(intent);
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			
			serviceBound = false;
			serviceBinding = false;
			
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(audioCacheConnection);
			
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
		
		statusText = null;
		seekBar = null;
		
		ActivityHooks.onActivityStopped(this);
	}

	// Context menu item ids
	final static int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids 11 to 19 are shared by onCreateContextMenu, which adds them, and onContextItemSelected,
	 * which handles them.
	 */
	final static int MENU_DOWNLOAD = 12;
	final static int MENU_CANCEL_DOWNLOAD = 13;
	final static int MENU_STREAM = 14;
	final static int MENU_PLAY = 15;
	final static int MENU_PAUSE = 16;
	final static int MENU_STOP = 17;
	final static int MENU_REWIND = 18;
	final static int MENU_DELETE = 19;

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * seek bar, times and buttons in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12533_Episode episode;

		AudioServiceConnection(Podcast12533_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioService = ((AudioService.AudioServiceBinder)binder).getService();
			episode.serviceBound = true;
			episode.serviceBinding = false;
			// The display is refreshed right away, since earlier calls returned without a service.
			episode.updateProgressDisplay();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.serviceBound = false;
			episode.serviceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for Podcast12533_cache.dat,
	 * whose LOADED broadcast the cache receiver waits for, and shows the track's cache status.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast12533_Episode episode;

		AudioCacheConnection(Podcast12533_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((ServiceBinder)binder).getService();
			episode.cacheBound = true;
			episode.cacheBinding = false;
			// The resulting LOADED broadcast makes the cache receiver refresh the menu.
			episode.audioCache.queueLoad("Podcast12533_cache.dat");
			// The status is shown only when a track is on screen; the menu is refreshed in any
			// case.
			if (episode.playlist != null && episode.currentTrack != -1)
				episode.updateStatusForUrl(episode.getCurrentUrl());
			episode.updateMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.cacheBound = false;
			episode.cacheBinding = false;
		}
	}

	/** The loading indicator's tick: blinks the current time while a track loads. */
	static final class ProgressTickerRunnable implements Runnable {
		private final Podcast12533_Episode episode;

		ProgressTickerRunnable(Podcast12533_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Each tick flips visibility. INVISIBLE keeps the text's space, so the layout does not
			// jump.
			if (episode.currentTimeText != null)
				episode.currentTimeText.setVisibility(
					episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class SeekUpdaterRunnable implements Runnable {
		private final Podcast12533_Episode episode;

		SeekUpdaterRunnable(Podcast12533_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// updateProgressDisplay reposts this runnable while playing, which keeps the updates
			// going.
			episode.updateProgressDisplay();
		}
	}

	/**
	 * A move of the seek bar by the user: the playing track seeks there, and the position is kept
	 * as the track's saved position, where a later play starts.
	 */
	static final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12533_Episode episode;

		SeekBarChangeListener(Podcast12533_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user act. The setProgress calls in updateProgressDisplay report
			// fromUser false, so they never cause a seek.
			if (fromUser) {
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				// The service seeks only when it is on the shown track. The cache stores the
				// position either way, and playWithMode later starts from the bar.
				if (episode.isCurrentTrackActive())
					episode.audioService.seekTo(progress);
				if (episode.audioCache != null)
					episode.audioCache.setProgress(episode.getCurrentUrl(), progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			episode.seekInProgress = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			episode.seekInProgress = false;
		}
	}

	/** Replaces the "deleted" label with the track's cache status. */
	static final class DelayedStatusRunnable implements Runnable {
		private final Podcast12533_Episode$AudioCacheServiceReceiver receiver;

		DelayedStatusRunnable(Podcast12533_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// Runs 4.5 seconds after a delete; a track changed in the meantime gets its own
			// status.
			receiver.episode.updateStatusForUrl(receiver.episode.getCurrentUrl());
		}
	}
}
