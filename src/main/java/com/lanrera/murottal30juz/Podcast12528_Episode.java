/*
 * The episode screen for one track of the current playlist: it shows the track's details, position
 * and cache status, and plays, pauses, streams, downloads, cancels, deletes and rewinds it.
 * onStart takes the playlist, loads the track, binds to the audio service and the audio cache
 * service, and registers three broadcast receivers. onStop saves the cache and undoes all of that,
 * so audioService and audioCache stay null until the next connection. The connection callbacks
 * fill those fields, and the receivers, listeners and menus call back into the package-private
 * methods here. currentTrack holds the index shown, -1 for none.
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

public class Podcast12528_Episode extends SherlockActivity {
	/**
	 * Static and always true in this code; it gates the download entries of the context menu and
	 * the download items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	private static ThemeHelper layoutHelper = new ThemeHelper();
	Playlist playlist;
	boolean cacheReady;
	/**
	 * Index of the track shown, -1 when there is none; it is saved as Track across recreation.
	 */
	int currentTrack = -1;
	/**
	 * The theme entry, looked up once in onCreate and used for the action bar title; it stays -1
	 * until then.
	 */
	int titleId = -1;
	/**
	 * serviceBound is set by the connection callback, and serviceConnecting is set from
	 * bindService until that callback runs; onStop unbinds when either one is set.
	 */
	boolean serviceBound;
	private boolean serviceConnecting;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem goToCurrentTrackItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	/**
	 * False here, so onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	final Handler handler = new Handler();
	private ImageView backgroundImage;
	/**
	 * Replaced in each onStart by the preferred play mode.
	 */
	PlayMode playMode = PlayMode.STREAM;
	TextView currentTimeText;
	SeekBar seekBar;
	ProgressBar downloadProgress;
	private TextView totalTimeText;
	private TextView statusText;
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
	AudioCacheService audioCache;
	boolean cacheBound;
	private boolean cacheConnecting;
	private Podcast12528_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12528_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12528_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * Its callback blinks the current time while playback is paused.
	 */
	private ProgressTimer loadingIndicator = new ProgressTimer(new LoadingCallback(
			this));
	/**
	 * Posted on the seek bar one second ahead while playing; each run calls updateProgressUi,
	 * which posts it again.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
	AudioService audioService;
	
	/**
	 * Looks the seek bar up lazily; onStop clears the field, so the next call finds the view
	 * again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * NONE, or having no bound cache, yields the default. With the cache saying NONE and a default
	 * of PLAYING the result is PLAYING, while DOWNLOADED comes back unchanged.
	 */
	final CacheStatus getStatusOrDefault(String file, CacheStatus defaultStatus) {
		CacheStatus status =
				(audioCache != null ? audioCache.getStatus(file) : CacheStatus.NONE);
		if (status == CacheStatus.NONE)
			status = defaultStatus;
		
		return status;
	}
	
	/**
	 * Shows the track at index and makes it current, then brings the status, position, menu items
	 * and buttons in line with the cache and the service. An index with no item, or a missing
	 * playlist, leaves everything as it was.
	 */
	void loadTrack(int index) {
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		
		currentTrack = index;
		String title = item.getTitle(), desc = item.getDescription(), date = "";
		// A parsed date is shown relative to now at minute resolution; a date that can't be parsed
		// is shown as given.
		if (item.getDate() != null && item.getDate().length() > 0) {
			Date parsedDate = DateParser.parse(item.getDate());
			Date now = new Date();
			if (parsedDate != null) {
				date =
						DateUtils
								.getRelativeTimeSpanString(
										parsedDate.getTime(),
										now.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
			}
			else
				date = item.getDate();
		}
		
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// currentTrack counts from 0, so index 2 of a 10-track playlist shows as 3 of 10.
			String trackNum =
					getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackNum);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else if (trackText != null)
			trackText.setVisibility(View.GONE);
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else if (dateText != null)
			dateText.setVisibility(View.GONE);
		
		TextView descText = (TextView) findViewById(R.id.description_text);
		if (descText != null) {
			if (desc != null)
				descText.setText(desc);
			else
				descText.setText(getString(R.string.no_description));
		}
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		updateStatusFor(item.getUri());
		updateProgressFor(item.getUri());
		// The duration is in seconds and the seek bar works in milliseconds, so 300 s gives a max
		// of 300000. A zero duration keeps the previous max and total time.
		if (item.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
			if (getSeekBar() != null)
				seekBar.setMax(item.getDuration() * 1000);
		}
		
		updateGotoItem();
		updateOptionsMenu();
		// Applies the same per-state handling as the state receiver, so a newly loaded track
		// reflects the service's current state at once instead of waiting for the next broadcast.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			PlayerState state = audioService.getPlayerState();
			if (state == PlayerState.Playing) {
				updateProgressUi();
				hideLoading();
				showStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
			}
			else if (state == PlayerState.Paused) {
				showLoading();
				showStatus(CacheStatus.PAUSED);
			}
			else if (state == PlayerState.Stopped) {
				resetProgress();
				hideLoading();
				showStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
			}
			else if (state == PlayerState.Preparing) {
				hideLoading();
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
					if (item != null && item.isDownloadable()
							&& (audioCache == null || !audioCache.hasFile(item.getUri())))
						showStatusMessage(getString(R.string.buffering));
				}
			}
		}
		
		String pageName = "Podcast";
		pageName += " (" + UiHelper.getThemeName(this, titleId) + ")";
	}
	
	/**
	 * The service is always started, so it keeps running after the screen unbinds. A bind is made
	 * only when none exists; an existing bind gets its progress refreshed here, because
	 * onServiceConnected won't run again.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceConnecting = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			updateProgressUi();
	}
	
	/**
	 * Skips an id that is already in the menu, so the overlapping checks in onCreateContextMenu
	 * can't add the same entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int resId,
			int titleId) {
		if (menu.findItem(resId) == null)
			menu.add(0, resId, 0, titleId);
	}
	
	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	void showStatus(CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null) {
			if (status == CacheStatus.STOPPED
					|| status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
	
	/**
	 * Plays the current track by one of three routes. Local files and live streams go straight to
	 * the service. Downloadable tracks already in the cache also play directly. Those not in the
	 * cache stream in STREAM mode and are otherwise queued for download with autoplay. Each route
	 * first stores the seek bar position as the track's progress, and the routes that send a play
	 * request pass that position as SEEK_TO.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				// TRACK_INDEX below is an index into this screen's playlist, which a bound service
				// receives here before it is reset.
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
			}
			
			AudioItem item = playlist.getItem(currentTrack);
			if (item == null)
				return;
			
			if (item.isLocalFile() || item.isLiveStream()) {
				String action = "com.lanrera.murottal30juz.audio.action.PLAY";
				Intent intent =
						new Intent(action, null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", position);
				if (audioCache != null)
					audioCache.setProgress(item.getUri(), position);
				showStatus(CacheStatus.PLAYING);
				
				startAudioService(intent);
			}
			else if (!item.isLocalFile() && item.isDownloadable()) {
				if (audioCache == null)
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				else if (audioCache.hasFile(item.getUri())) {
					String action = "com.lanrera.murottal30juz.audio.action.PLAY";
					Intent intent =
							new Intent(action, null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", position);
					audioCache.setProgress(item.getUri(), position);
					// The label is STREAMING when the service is already streaming this track, and
					// PLAYING otherwise.
					if (audioService != null
							&& isCurrentTrack(audioService.getCurrentItem().getUri())
							&& audioService.isStreaming())
						showStatus(CacheStatus.STREAMING);
					else
						showStatus(CacheStatus.PLAYING);
					
					startAudioService(intent);
				}
				else {
					// audioCache is known to be non-null in this branch.
					if (playMode == PlayMode.STREAM) {
						String action = "com.lanrera.murottal30juz.audio.action.PLAY";
						Intent intent =
								new Intent(action, null, getApplicationContext(),
										AudioService.class);
						intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						int position = getSeekPosition();
						intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", position);
						audioCache.setProgress(item.getUri(), position);
						if (audioService != null
								&& isCurrentTrack(audioService.getCurrentItem().getUri())
								&& audioService.isPlayingLocalFile())
							showStatus(CacheStatus.PLAYING);
						else
							showStatus(CacheStatus.STREAMING);
						
						startAudioService(intent);
					}
					else if (canDownload(item.getUri()) == true) {
						String uri = item.getUri();
						if (uri != null && uri.length() > 0) {
							if (StorageUtils.isStorageWritable()) {
								audioCache.setProgress(item.getUri(), getSeekPosition());
								if (!audioCache.download(uri, false, true))
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shows one of the two buttons and points the click on the surrounding area at the matching
	 * action: pause while playing, play otherwise.
	 */
	void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Downloading is allowed unless the cache already has the track queued, downloading,
	 * downloaded or playing; with no bound cache it is never allowed.
	 */
	private boolean canDownload(String uri) {
		boolean canDownload = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			if (status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING)
				canDownload = true;
		}
		
		return canDownload;
	}
	
	/**
	 * True whenever the bound service holds this screen's playlist, for any track and any player
	 * state.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		boolean queued = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
				queued = true;
		}
		
		return queued;
	}
	
	/**
	 * Stricter than isCurrentTrackPlaying: the service must also be on the track shown.
	 */
	private boolean isCurrentServiceTrack() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService
				.getTrackIndex() == currentTrack);
	}
	
	/**
	 * Null and empty URIs never match, even when no track is loaded and getCurrentUri returns an
	 * empty string.
	 */
	final boolean isCurrentTrack(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}
	
	/**
	 * Only acts when the service is on the track shown; the cache is marked PAUSED before the
	 * service is told to pause.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null
				&& (playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.getTrackIndex() == currentTrack)) {
			if (audioCache != null)
				audioCache.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			
			startService(new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}
	
	final void showStatusMessage(String msg) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(msg);
	}
	
	/**
	 * Seek bar progress in milliseconds, or 0 when the view is absent.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null)
			position = seekBar.getProgress();
		
		return position;
	}
	
	final void updateStatusFor(String uri) {
		if (audioCache != null)
			showStatus(audioCache.getStatus(uri));
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at currentTrack.
	 */
	final String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
				uri = item.getUri();
		}
		
		return uri;
	}
	
	/**
	 * Only a positive saved position moves the seek bar; a saved 0 leaves it as it is.
	 */
	final void updateProgressFor(String uri) {
		if (audioCache != null) {
			int pos = audioCache.getProgress(uri);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
		}
	}
	
	/**
	 * The item is visible when the service holds this playlist and the playlist's current index
	 * differs from the track shown; the menu is invalidated only when that visibility changes.
	 */
	final void updateGotoItem() {
		if (goToCurrentTrackItem != null) {
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean shouldBeVisible =
					(audioService != null && currentTrack != -1 && isCurrentTrackPlaying()
							&& playlist != null && playlist.getCurrentIndex() != currentTrack);
			if (visible != shouldBeVisible) {
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				this.invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}
	
	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the kept items.
	 * invalidateOptionsMenu is called only when one of them actually changed, so repeated
	 * broadcasts don't rebuild the menu each time.
	 */
	final void updateOptionsMenu() {
		boolean invalidate = false;
		if (audioCache == null || playlist == null) {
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
		else {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			// downloadable means the item can be downloaded and isn't in the cache yet; Download
			// and Cancel need it, while Delete needs the file to be present.
			boolean downloadable =
					(item != null && item.isDownloadable() && !audioCache.hasFile(uri));
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = (downloadable && canDownload(uri));
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible =
						(downloadable && isQueuedOrDownloading(uri));
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible =
						(item != null && item.isDownloadable() && audioCache.hasFile(uri));
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		}
		
		if (invalidate)
			invalidateOptionsMenu();
	}
	
	final void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) this.findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}
	
	final void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Fills the seek bar and times from the service when it is prepared on the track shown, and
	 * otherwise from the cache's saved position for that track. While the service plays that
	 * track, progressUpdater is posted to call this again a second later. The loop therefore stops
	 * by itself once playback stops or another track is shown.
	 */
	final void updateProgressUi() {
		// Looked up fresh on every call, unlike the lazy getters.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist =
					(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean sameTrack =
					(samePlaylist && audioService.getTrackIndex() == currentTrack);
			if (audioService.isPrepared() && sameTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatMillis(duration));
				else
					setTotalTime("0:00");
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				AudioItem item =
						playlist != null ? playlist.getItem(currentTrack) : null;
				if (audioCache != null && item != null) {
					int pos = audioCache.getProgress(item.getUri());
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}
			
			// A new listener is set on each call; it only reacts to moves made by the user.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			// Pause is shown only while the service plays the track shown.
			updatePlayPauseButtons(!audioService.isPlaying() || !sameTrack ? false : true);
		}
	}
	
	final void showLoading() {
		if (loadingIndicator != null)
			loadingIndicator.start();
	}
	
	final void hideLoading() {
		// Stopping also makes the time visible again, since the blink may have left it hidden;
		// nothing happens before the time view has been looked up.
		if (loadingIndicator != null && currentTimeText != null) {
			loadingIndicator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		finish();
	}
	
	/**
	 * Ids 11 to 19 are the entries added in onCreateContextMenu. Without a bound cache, delete and
	 * the download entries go to the cache service as intents instead.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case 19:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			}
			else {
				Intent intent =
						new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			
			break;
		
		case 18:
			// Rewind: the service seeks to 0 and the playlist's current item gets a saved position
			// of 0; the seek bar is reset only when the service is on the track shown.
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCache.setProgress(currentItem.getUri(), 0);
				}
				
				if (getSeekBar() != null && isCurrentServiceTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
			break;
		
		case 17:
			if (isCurrentTrackPlaying()) {
				startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			
			break;
		
		case 16:
			if (isCurrentServiceTrack()) {
				pausePlayback();
			}
			
			break;
		
		case 15:
			// 15 plays in the preferred mode; 14 always streams.
			startPlayback(playMode);
			break;
		
		case 14:
			startPlayback(PlayMode.STREAM);
			break;
		
		case 13:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			
			break;
		
		case 12:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			}
			else {
				Intent intent =
						new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			
			break;
		
		case 11:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			}
			else {
				Intent intent =
						new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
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
		this.setContentView(R.layout.podcast_episode_podcast12528);
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			try {
				// A colour string that can't be parsed keeps the layout's colour.
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException e) {
				// keep the default text colour
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The buttons also open the context menu on a long press.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		if (titleId == -1)
			titleId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12528");
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, true, layoutHelper
					.getIconId(this, "list"));
			if (titleId >= 0)
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, titleId));
			else
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			
		}
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast12528_background_image);
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
			frostingView.setBackgroundColor(0x7F333333);
		
		// The restored index is loaded once the playlist is known, in onStart at the latest.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1)
				loadTrack(currentTrack);
		}
		
		if (playlist != null && currentTrack == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12528_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		
		ActivityHooks.onActivityCreated(this);
		// The hardware volume keys control music volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the entries for the current track. For a downloadable track not in the cache, it
		// offers download, download and play, cancel, stream, pause and stop as the cache status
		// and service state allow; otherwise it offers play, pause and stop. Rewind needs a
		// position above 0, and delete needs the cached file. Nothing beyond the header is added
		// until both the cache and the playlist are present.
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				if (item != null && item.isDownloadable()
						&& !audioCache.hasFile(getCurrentUri())) {
					if (downloadsEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}
					
					if (isQueuedOrDownloading(getCurrentUri()))
						addMenuItem(menu, 13,
								R.string.audio_context_menu_cancel_download);

					String uri = getCurrentUri();
					CacheStatus status;
					// Streaming is offered unless the cache status is STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED.
					boolean canStream =
							(audioCache != null
									&& (status = audioCache.getStatus(uri)) != CacheStatus.STREAMING
									&& status != CacheStatus.DOWNLOADING
									&& status != CacheStatus.DOWNLOADED
									&& status != CacheStatus.PLAYING
									&& status != CacheStatus.PAUSED);
					if (canStream)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					
					if (isCurrentServiceTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					
					if (isCurrentServiceTrack()
							&& (audioService.isPlaying() || audioService.isActive()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else {
					if (audioService != null) {
						if (!isCurrentServiceTrack() || !audioService.isPlaying())
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						
						if (isCurrentServiceTrack() && audioService.isPlaying())
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						
						if (isCurrentServiceTrack()
								&& (audioService.isPlaying() || audioService.isActive()))
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
					else if (!isCurrentServiceTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				
				if (audioCache.hasFile(getCurrentUri()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case 0:
			dlg = DialogFactory.createAboutDialog(this);
			break;
		
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
		// Keeps the four items that updateOptionsMenu and onPrepareOptionsMenu show and hide.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// The share text is the title, then artist, album and date in brackets as far as they are
		// present, then the URI, for example T (A, Al, date) uri. A date that can't be parsed is
		// left out, and without a playlist the screen title is used.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider =
						(ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					String file = "share_history.xml";
					actionProvider.setShareHistoryFileName(file);
					String trackInfo = "";
					String pageName = getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							trackInfo += item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String date = item.getDate();
							boolean hasArtist = (artist != null && artist.length() > 0);
							boolean hasAlbum = (album != null && album.length() > 0);
							boolean hasDate = (date != null && date.length() > 0);
							if (hasArtist || hasAlbum || hasDate) {
								trackInfo += " (";
								if (hasArtist) {
									trackInfo += artist;
									if (hasAlbum)
										trackInfo += ", " + album;
									
									if (hasDate) {
										Date d = DateParser.parse(date);
										if (d != null)
											trackInfo +=
													", "
															+ DateUtils.formatDateTime(this, d.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasAlbum) {
									trackInfo += album;
									if (hasDate) {
										Date d = DateParser.parse(date);
										if (d != null)
											trackInfo +=
													", "
															+ DateUtils.formatDateTime(this, d.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null)
										trackInfo +=
												DateUtils.formatDateTime(this, d.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
								}
								
								trackInfo += ")";
							}
							
							trackInfo += " ";
							trackInfo += item.getUri();
						}
					}
					else
						trackInfo = pageName;
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT",
							getString(R.string.listening_to, trackInfo));
					actionProvider.setShareIntent(intent);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		UiHelper.addCommonMenuItems(mi, menu, true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the loading indicator and drops the background image's drawables.
		ActivityHooks.onActivityDestroyed(this);
		if (loadingIndicator != null)
			loadingIndicator.stop();
		super.onDestroy();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent keeps the old playlist when the manager has none, and loads a track only
		// when TRACK_INDEX is present.
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast12528_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
				loadTrack(track);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Delete, download and cancel work like the context menu's 19, 12 and 13; stop and rewind
		// only act when the service holds this playlist.
		switch (item.getItemId()) {
		case R.id.delete:
			if (audioCache != null)
				audioCache.deleteItem(getCurrentUri());
			else {
				Intent intent =
						new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			
			break;
		
		case R.id.rewind:
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCache.setProgress(currentItem.getUri(), 0);
				}
				if (getSeekBar() != null && isCurrentServiceTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		
		case R.id.goto_current_track:
			if (playlist != null) {
				int track = playlist.getCurrentIndex();
				// -1 from the playlist means it has no current track.
				if (track != -1)
					loadTrack(track);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		
		case R.id.cancel_download:
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			break;
			
		case R.id.download:
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, false);
			else {
				Intent intent =
						new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		
		case R.id.stop:
			if (isCurrentTrackPlaying())
				startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			
			break;
		
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		
		default:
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
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed each time the menu is shown. Going to the current track needs the service on
		// this playlist with a current index other than the one shown. The download items follow
		// the same rules as updateOptionsMenu, but all are hidden while downloads are disabled.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1
						&& currentIndex != currentTrack);
			}
			else
				goToCurrentTrackItem.setVisible(false);
		}
		
		if (downloadsEnabled && audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable =
					(item != null && item.isDownloadable() && !audioCache.hasFile(uri));
			if (downloadItem != null)
				downloadItem.setVisible((downloadable && canDownload(uri)));
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			
			if (deleteItem != null)
				deleteItem.setVisible((item != null && item.isDownloadable() && audioCache.hasFile(uri)));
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
		// Takes the playlist and track first, then the bindings and receivers, and calls
		// updateProgressUi last; that call does nothing until the audio service connects, and the
		// connection calls it again then.
		super.onStart();
		ActivityHooks.onActivityStarted(this);
		if (playlist == null) {
			playlist = Podcast12528_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12528_PlaylistManager.getCurrentPlaylist();
			Playlist newPlaylist = playlist;
		}
		
		if (playlist != null) {
			// A track shown before, for example after a restore, wins over the intent's
			// TRACK_INDEX.
			if (currentTrack != -1)
				loadTrack(currentTrack);
			else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						loadTrack(track);
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// serviceConnecting stops a second bind while the first is still pending.
		if (!serviceBound && !serviceConnecting) {
			serviceConnecting = true;
			String action = "com.lanrera.murottal30juz.audio.action.START";
			Intent intent =
					new Intent(action, null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;
			Intent intent =
					new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered once per start; onStop unregisters it and clears
		// the field.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter =
					new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12528_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter downloadIntentFilter =
					new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12528_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter cacheIntentFilter =
					new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12528_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, cacheIntentFilter);
		}
		
		this.updateProgressUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saves the cache under this screen's file name, through the bound service or, failing
		// that, by a SAVE_CACHE intent.
		if (audioCache != null)
			audioCache.startSave("Podcast12528_cache.dat");
		else {
			Intent intent =
					new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null,
							getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12528_cache.dat");
			startService(intent);
		}
		
		// A pending bind is unbound too, since bindService has already been called for it.
		if (serviceBound || serviceConnecting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceConnecting = false;
			audioService = null;
		}
		
		if (cacheBound || cacheConnecting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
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
		
		// Views looked up lazily are dropped, so they are found again after the next start.
		statusText = null;
		seekBar = null;
		ActivityHooks.onActivityStopped(this);
	}
	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * seek bar and buttons in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12528_Episode episode;

		AudioServiceConnection(Podcast12528_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is the service's own binder type, so the service object is used directly.
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.serviceBound = true;
			episode.serviceConnecting = false;
			episode.updateProgressUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.serviceBound = false;
			episode.serviceConnecting = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for this screen's cache
	 * file, and shows the track's cache status.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast12528_Episode episode;

		AudioCacheServiceConnection(Podcast12528_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((ServiceBinder) binder).getService();
			episode.cacheBound = true;
			episode.cacheConnecting = false;
			// The cache announces the finished load with a LOADED broadcast, which makes the cache
			// receiver refresh the menu.
			episode.audioCache.queueLoad("Podcast12528_cache.dat");
			if (episode.playlist != null && episode.currentTrack != -1) {
				episode.updateStatusFor(episode.getCurrentUri());
			}
			episode.updateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.cacheBound = false;
			episode.cacheConnecting = false;
		}
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12528_Episode episode;

		PlayClickListener(Podcast12528_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playMode);
		}
	}

	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12528_Episode episode;

		PauseClickListener(Podcast12528_Episode episode, byte unused) {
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
	static final class SeekListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12528_Episode episode;

		SeekListener(Podcast12528_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Calls to setProgress from the screen's own updates also reach here with fromUser
			// false; this check keeps them from seeking the service.
			if (fromUser) {
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				// The service only seeks when it is on the track shown; the position is saved
				// either way.
				if (episode.isCurrentServiceTrack()) {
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
	static final class ProgressUpdater implements Runnable {
		private final Podcast12528_Episode episode;

		ProgressUpdater(Podcast12528_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.updateProgressUi();
		}
	}

	/** The loading indicator's tick: blinks the current time. */
	static final class LoadingCallback implements Runnable {
		private final Podcast12528_Episode episode;

		LoadingCallback(Podcast12528_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Each tick flips visible and invisible, so the time blinks at the indicator's rate.
			if (episode.currentTimeText != null) {
				episode.currentTimeText.setVisibility(
						episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Replaces the "deleted" label with the track's cache status. */
	static final class StatusResetTask implements Runnable {
		private final Podcast12528_Episode episode;

		StatusResetTask(Podcast12528_Episode$AudioCacheServiceReceiver receiver) {
			// Takes the screen from the receiver that posts it.
			this.episode = receiver.episode;
		}

		@Override
		public void run() {
			episode.updateStatusFor(episode.getCurrentUri());
		}
	}
}
