/*
 * Runs the episode screen for one track of a podcast playlist: its title, relative date,
 * description and position in the playlist, plus a seek bar, play and pause buttons, a status line
 * and menus for downloading, deleting, streaming and playback. onStart loads the shared playlist,
 * shows the saved or requested track, binds the audio and cache services and registers three
 * broadcast receivers. onStop saves the cache file, unbinds the services, unregisters the
 * receivers and drops cached views. The receivers and nested listeners read and write this
 * screen's package-private fields, above all playlist, currentTrack, audioService and
 * cacheService, and drive it through showTrack, showStatus, updateSeekBar and
 * updateDownloadMenuItems. Playback commands go to AudioService as intents; downloads go through
 * the bound cache service, or through an intent when it is not bound.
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

public class Podcast12514_Episode extends SherlockActivity {

	/**
	 * Found lazily by the cache and downloader receivers, which fill and hide it.
	 */
	ProgressBar downloadProgress;
	/**
	 * Cached by getSeekBar and resetProgress, replaced on every updateSeekBar call and cleared in
	 * onStop, so it is null until a lookup runs again.
	 */
	SeekBar seekBar;
	/**
	 * Found lazily by setCurrentTime; startProgressTimer does nothing while it is still null.
	 */
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem gotoCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	
	/**
	 * True from bindService until the connection reports back. Together with the bound flags, it
	 * keeps onStart from binding twice and lets onStop unbind a connection that is still pending.
	 */
	private boolean audioBinding;
	private boolean cacheBinding;
	boolean audioBound;
	boolean cacheBound;
	
	/**
	 * Set and cleared by the service connections; null whenever the service is not bound, which
	 * most methods check before use.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * Shared playlist from Podcast12514_PlaylistManager, set in onStart or onNewIntent; most
	 * methods do nothing without it.
	 */
	Playlist playlist;
	
	private Podcast12514_Episode$AudioServiceReceiver audioReceiver;
	private Podcast12514_Episode$AudioCacheServiceReceiver cacheReceiver;
	private Podcast12514_Episode$FileDownloaderReceiver downloaderReceiver;
	
	int podcastId = -1;
	/**
	 * Index of the shown track, -1 when none. It is set by showTrack, only for an index that has
	 * an item, and by the restore in onCreate; it is saved under the key Track.
	 */
	int currentTrack = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	/**
	 * Replaced in onStart by the preferred play mode; PlayClickListener and the Play context entry
	 * pass it to startPlayback.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Posts StatusResetTask after a file is deleted.
	 */
	final Handler handler = new Handler();
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Gates the two download entries of the context menu and all three download items of the
	 * options menu.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Both listeners are made once; updatePlayPauseButtons swaps which one the buttons area uses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
	
	boolean cacheServiceReady;

	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

	/**
	 * Ticks ProgressTimerTask, which blinks the current time while a track is being prepared.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerTask(this));
	
	/**
	 * Refreshes the seek bar; posted on the seek bar every second while playing.
	 */
	Runnable seekUpdater = new SeekUpdater(this);
	
	/**
	 * Gets the SeekBar, looking it up only once.
	 * 
	 * @return the SeekBar
	 */
	final SeekBar getSeekBar() {
		
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * The cache status wins over the caller's default unless it is NONE or no cache service is
	 * bound. E.g. with PLAYING as default, a cache status of DOWNLOADED is shown as DOWNLOADED,
	 * while NONE or a missing service gives PLAYING.
	 */
	final CacheStatus resolveCacheState(String fromUri, CacheStatus defaultIfNone) {
		
		CacheStatus result;
		
		if (cacheService != null)
		{
			result = cacheService.getStatus(fromUri);
		} else
		{
			result = CacheStatus.NONE;
		}
		
		if (result == CacheStatus.NONE)
		{
			result = defaultIfNone;
		}
		
		return result;
	}
	
	/**
	 * Shows the information of a track of the playlist.
	 * @param trackIndex index of the track to show (0-based).
	 */
	void showTrack(int trackIndex) {
	
		// Without a playlist, or without an item at trackIndex, both the screen and currentTrack
		// stay as they were.
		if (playlist == null)
		{
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
		{
			return;
		}
		
		// Set before the views are filled, so getCurrentUri() and the player checks below refer to
		// the new track.
		currentTrack = trackIndex;
		
		CharSequence title = item.getTitle();
		CharSequence description = item.getDescription();
		String date = "";
		
		if (item.getDate() != null && item.getDate().length() > 0)
		{
			// A parsable date becomes a relative phrase at minute resolution with abbreviated
			// units and month; an unparsable one is shown as stored.
			Date d = DateParser.parse(item.getDate());
			Date now = new Date();
			if (d != null)
			{
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS /* Minimum resolution */, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH /* Flags */).toString();
			} else
			{
				date = item.getDate();
			}
		}
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
		{
			titleText.setText(title);
		}

		TextView textView = (TextView)findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null)
		{
			// The position is shown 1-based through the x_of_y string: index 0 of a 12-track
			// playlist reads as 1 of 12.
			String trackInfo = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(trackInfo);
				textView.setVisibility(View.VISIBLE);
			}
		} else
		{
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (date != null && ((CharSequence)date).length() > 0)
		{
			if (textView != null)
			{
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		} else
		{
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null)
		{
			if (description != null)
			{
				textView.setText(description);
			} else
			{
				textView.setText(getString(R.string.no_description));
			}
		}
		
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		textView = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist != null && artist.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (textView != null)
			{
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}

		// Shows the cache's label first; the player branch at the end may replace it for a track
		// that is being played.
		updateCacheStatus(item.getUri());
		
		// Display the total duration of this track.
		int duration = item.getDuration();
		// The item's duration is in seconds while the seek bar works in milliseconds, so 245 s
		// gives a max of 245000. With no positive duration, the previous max and total time stay.
		if (duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(duration));
			// Display the seek bar's max.
			if (getSeekBar() != null)
			{
				seekBar.setMax(duration * 1000);				
			}
		}
		// Only a positive saved position is applied.
		updateProgressFromCache(item.getUri());

		updateGotoTrackMenu();

		// Hide/show download & cancel buttons if this track is downloading.
		updateDownloadMenuItems();

		// Same state handling as the audio receiver's STATE_CHANGED branch, so a newly shown track
		// matches what the player is doing.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			PlayerState playerState = audioService.getPlayerState();

			if (playerState == PlayerState.Playing)
			{
				// Update the seek bar.
				updateSeekBar();
				// Update the current time.
				stopProgressTimer();
				// Update the status.
				CacheStatus cacheItem = resolveCacheState(getCurrentUri(), CacheStatus.PLAYING);
				showStatus(cacheItem);
			} else if (playerState == PlayerState.Paused)
			{
				// Update the current time.
				stopProgressTimer();
				// Update the status.
				showStatus(CacheStatus.PAUSED);
			} else if (playerState == PlayerState.Stopped)
			{
				// Clear the seek bar.
				resetProgress();
				// Update the current time.
				stopProgressTimer();
				// Update the status.
				CacheStatus cacheItem = resolveCacheState(getCurrentUri(), CacheStatus.STOPPED);
				showStatus(cacheItem);
			} else if (playerState == PlayerState.Preparing)
			{
				// Update the current time.
				startProgressTimer();
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(currentTrack);
					if (trackItem != null && trackItem.isDownloadable())
					{
						if (cacheService == null || !cacheService.hasFile(trackItem.getUri()))
						{
							// Show the message "Buffering..."
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		String podcastLongTitle = "Podcast (" + UiHelper.getThemeName(this, podcastId) + ")";
	}
	
	/**
	 * Starting the service before binding keeps it running after onStop unbinds. If it is already
	 * bound, onServiceConnected will not fire again, so the seek bar is refreshed here instead.
	 */
	void startPlaybackService(Intent service) {
		
		startService(service);
		if (!audioBound)
		{
			audioBinding = true;
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		} else
		{
			updateSeekBar();
		}
	}
	
	private static void addMenuItem(ContextMenu menu, int id, int resId) {
		
		// Prevent duplicate menu items.
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}
	
	/**
	 * Picks one of three ways to play the shown track. Local files and cached downloads get a PLAY
	 * intent at once. An uncached downloadable track is streamed in STREAM mode and downloaded
	 * otherwise, with playback then left to the cache receiver. Each PLAY intent carries the seek
	 * bar position as SEEK_TO, which is also stored in the cache. Nothing happens without a
	 * playlist, for an invalid index, or for an item that is neither local nor an available
	 * download.
	 */
	private void startPlayback(PlayMode playMode) {

		if (playlist != null && playlist.isValidIndex(currentTrack))
		{
			// Put the playlist in the service.
			if (audioService != null)
			{
				// A bound service gets the playlist and is reset to start on its own; without a
				// binding, the intent's TRACK_INDEX alone selects the track.
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
			{
				if (item.isLocalFile() || item.isLocalFile())
				{
					// Packet of information about the track to be played.
					Intent service = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					service.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
					service.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					int progress = getSeekProgress();
					service.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
					// Set the progress for the current track.
					if (cacheService != null)
					{
						cacheService.setProgress(item.getUri(), progress);
					}

					showStatus(CacheStatus.PLAYING);
					startPlaybackService(service);
				} else if (!item.isUnavailable() && item.isDownloadable())
				{
					if (cacheService != null)
					{
						if (cacheService.hasFile(item.getUri()))
						{
							// Play from cache.
							// Packet of information about the track to be played.
							Intent service = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							service.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
							service.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							service.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
							// Set the progress for the current track.
							cacheService.setProgress(item.getUri(), progress);

							// The label reads STREAMING if the service is already streaming this
							// same track, and PLAYING otherwise.
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
							{
								showStatus(CacheStatus.STREAMING);
							} else
							{
								// Show "Playing"
								showStatus(CacheStatus.PLAYING);
							}
							startPlaybackService(service);
						} else
						{
							// Stream or download & play.
							if (playMode == PlayMode.STREAM)
							{
								// Packet of information about the track to be played.
								Intent service = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								service.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
								service.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
								int progress = getSeekProgress();
								service.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
								// Set the progress for the current track.
								cacheService.setProgress(item.getUri(), progress);
								
								// The reverse of the cached case: PLAYING only if the service
								// already plays this track from a local file, and STREAMING
								// otherwise.
								if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
								{
									showStatus(CacheStatus.PLAYING);
								} else
								{
									// Show "Streaming..."
									showStatus(CacheStatus.STREAMING);
								}
								startPlaybackService(service);
							} else  if (canDownload(item.getUri()))
							{
								String fromUri = item.getUri();
								if (fromUri != null && fromUri.length() > 0)
								{
									if (StorageUtils.isStorageWritable())
									{
										// The seek position is stored in the cache before the
										// download starts, as the PLAY paths do.
										cacheService.setProgress(item.getUri(), getSeekProgress());
										// Same arguments as the Download and play context entry,
										// whose fallback intent sets AUTOPLAY true; a false result
										// is reported with a toast.
										boolean ok = cacheService.download(fromUri, false, true);
										if (!ok)
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * STOPPED and READY clear the line; every other status shows its label.
	 */
	void showStatus(CacheStatus cacheItem) {
		
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (cacheItem != CacheStatus.STOPPED && cacheItem != CacheStatus.READY)
			{
				statusText.setText(cacheItem.getLabel(this));
			} else
			{
				statusText.setText("");
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and tapping the buttons area runs the action of
	 * the visible one.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);}
		if (playButton != null) {playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);}
		if (pauseButton != null) {pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);}
	}
	
	/**
	 * Any status other than the four listed, including NONE, allows a download; with no bound
	 * cache service, nothing is allowed.
	 */
	private boolean canDownload(String fromUri) {

		boolean ok = false;

		if (cacheService != null)
		{
			CacheStatus cacheItem = cacheService.getStatus(fromUri);
			if (cacheItem != CacheStatus.QUEUED && cacheItem != CacheStatus.DOWNLOADING && cacheItem != CacheStatus.DOWNLOADED && cacheItem != CacheStatus.PLAYING)
			{
				ok = true;
			}
		}
		
		return ok;
	}

	/**
	 * Only the playlists are compared, so this holds whichever of its tracks the service is on.
	 */
	private boolean isServicePlayingPlaylist() {
		// Check if the audio service is playing this playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isQueuedOrDownloading(String fromUri) {
		
		boolean ok = false;
		
		if (cacheService != null)
		{
			CacheStatus cacheItem = cacheService.getStatus(fromUri);
			if (cacheItem == CacheStatus.QUEUED || cacheItem == CacheStatus.DOWNLOADING)
			{
				ok = true;
			}
		}
		
		return ok;
	}
	
	/**
	 * Stricter than isServicePlayingPlaylist: the service's track index must also be the shown
	 * track.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
	}
	
	/**
	 * Empty URIs never match, since getCurrentUri() returns an empty string when no track is
	 * shown.
	 */
	final boolean isCurrentTrack(String fromUri) {
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri());
	}
	
	/**
	 * Pauses the player if the current track is playing.
	 */
	final void pausePlayback() {
		
		// Check if the audio service is playing the shown track of this playlist.
		boolean isActive = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
		
		if (isActive)
		{
			// Record the new cache status.
			if (cacheService != null)
			{
				// PAUSED is stored in the cache before the PAUSE intent goes out; when the shown
				// track is not active, nothing is sent.
				cacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			}

			// Tell the audio service to pause playback.
			Intent service = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(service);
		}
	}
	
	/**
	 * Sets the status message direct from the caller.
	 * @param message
	 */
	final void setStatusMessage(String message) {
		
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	/**
	 * Seek bar position in milliseconds, or 0 when the bar cannot be found.
	 */
	private int getSeekProgress() {
		
		int progress = 0;
		
		if (getSeekBar() != null)
		{
			progress = seekBar.getProgress();
		}
		
		return progress;
	}

	/**
	 * Does nothing without a bound cache service, so the previous label stays.
	 */
	final void updateCacheStatus(String fromUri) {
		if (cacheService != null)
		{
			CacheStatus cacheItem = cacheService.getStatus(fromUri);
			showStatus(cacheItem);
		}
	}
	
	/**
	 * Empty string without a playlist or without an item at currentTrack.
	 */
	final String getCurrentUri() {
		return playlist != null && playlist.getItem(currentTrack) != null ? playlist.getItem(currentTrack).getUri() : "";
	}
	
	/**
	 * A saved position of 0 or less leaves the seek bar and the time as they are.
	 */
	final void updateProgressFromCache(String fromUri) {
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(fromUri);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Visible only when the service plays this playlist and the playlist's current index is not
	 * the shown track, which is what the goto item jumps to. The menu is invalidated only when the
	 * visibility changes.
	 */
	final void updateGotoTrackMenu() {
		if (gotoCurrentMenuItem != null)
		{
			boolean visible = gotoCurrentMenuItem.isVisible();
			boolean shouldBeVisible = audioService != null && currentTrack != -1 && isServicePlayingPlaylist() &&
					!(playlist != null && playlist.getCurrentIndex() == currentTrack);
			if (visible != shouldBeVisible)
			{
				gotoCurrentMenuItem.setVisible(shouldBeVisible);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String totalTime) {
		
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Updates the download & cancel download menu buttons.
	 */
	final void updateDownloadMenuItems() {
		
		boolean invalidate = false;
		
		if (cacheService != null && playlist != null)
		{
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			// A track counts as downloadable only while its file is not cached; the delete item
			// uses the opposite test.
			boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.hasFile(fromUri);
			if (downloadMenuItem != null)
			{
				boolean visible = downloadMenuItem.isVisible();
				boolean shouldBeVisible = isDownloadable && canDownload(fromUri);
				if (visible != shouldBeVisible){
					downloadMenuItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			
			if (cancelDownloadMenuItem != null)
			{
				boolean visible = cancelDownloadMenuItem.isVisible();
				// Cancel is offered here only while the status is DOWNLOADING.
				boolean shouldBeVisible = isDownloadable && cacheService != null && cacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING;
				if (visible != shouldBeVisible)
				{
					cancelDownloadMenuItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			
			if (deleteMenuItem != null)
			{
				boolean visible = deleteMenuItem.isVisible();
				boolean shouldBeVisible = item != null && item.isDownloadable() && cacheService.hasFile(getCurrentUri());
				if (visible != shouldBeVisible)
				{
					deleteMenuItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		} else
		{
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				invalidate = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				invalidate = true;
			}
		}
		
		// invalidateOptionsMenu runs at most once, after all three items are settled.
		if (invalidate)
		{
			invalidateOptionsMenu();
		}
	}
	
	final void setCurrentTime(String time) {
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}
	
	/**
	 * Puts the bar at 0 and the time at 0:00 without touching the saved position in the cache.
	 */
	final void resetProgress() {

		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Updates the seek bar.
	 * It gets information such as the total duration of the track, and its
	 * current position, and sets these within the seek bar.
	 */
	final void updateSeekBar() {
		
		// Looked up afresh on every call, since onStop clears the field. Nothing happens until the
		// audio service is bound; AudioServiceConnection calls this method again once it is.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null)
		{
			return;
		} else if (audioService == null)
		{
			return;
		}

		boolean playerActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isSameTrack = playerActive && audioService.getTrackIndex() == currentTrack;

		// Live values are used only when the service is prepared on the shown track of this
		// playlist; otherwise the cache's saved position is shown.
		if (audioService.isPrepared() && isSameTrack)
		{
			// Display the seek bar's max.
			seekBar.setMax(audioService.getDuration());

			// Display the player's current time in the seekbar.
			int position = audioService.getPosition();
			if (position > 0)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			} else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int totalTimeMs = audioService.getDuration();
			// Set the total time if it returns something valid.
			if (totalTimeMs > 0)
			{
				setTotalTime(TimeFormatter.formatMillis(totalTimeMs));
			} else
			{
				// Clear the total time item.
				setTotalTime("0:00");
			}

			// Re-run the update after a second while playing.
			if (audioService.isPlaying())
			{
				// SeekUpdater calls this method again, so the bar refreshes about once a second
				// for as long as the service keeps playing.
				seekBar.postDelayed(seekUpdater, 1000L);
			}
		} else
		{
			// Set the progress to the saved value.
			AudioItem item;
			if (playlist != null)
			{
				item = playlist.getItem(currentTrack);
			} else
			{
				item = null;
			}
			
			if (cacheService != null && item != null)
			{
				int progress = cacheService.getProgress(item.getUri());
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				} else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else
			{
				// Without cache data or an item, the time text is left unchanged.
				seekBar.setProgress(0);
			}
		}

		// Listen for the user moving the seek position.
		seekBar.setOnSeekBarChangeListener(new SeekListener(this));

		// Update the play/pause buttons depending on the state of the service.
		updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
	}

	/**
	 * Stops the ProgressTimer if it is running.
	 */
	final void stopProgressTimer() {
		
		// Sets the time back to visible because the blinking task may have hidden it mid-blink.
		if (progressTimer != null)
		{
			progressTimer.stop();
		}
		if (currentTimeText != null)
		{
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts the ProgressTimer and shows the current time.
	 */
	final void startProgressTimer() {
		
		// Does nothing until setCurrentTime has found the time view.
		if (progressTimer != null && currentTimeText != null)
		{
			progressTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
	    ActivityHooks.onActivityBackPressed(this);
	    finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {

		boolean handled = true;

	    // Ids 11 to 19 are the ones onCreateContextMenu adds. Download and delete fall back to an
	    // intent that starts AudioCacheService when no cache service is bound; cancel needs the
	    // bound service.
	    switch (menuItem.getItemId())
	    {
		    case 11: // Download and play
		    	if (cacheService != null)
				{
					cacheService.download(getCurrentUri(), false, true);
				} else
				{
					Intent service = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					service.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
					startService(service);
				}
		    	break;
	    	case 12: // Download
	    		if (cacheService != null)
				{
					cacheService.download(getCurrentUri(), false, false);
				} else
				{
					Intent service = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					service.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					startService(service);
				}
		    	break;
		    case 13: // Cancel download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
		    case 14: // Stream
		    	startPlayback(PlayMode.STREAM);
		    	break;
		    case 15: // Play
	    		startPlayback(playMode);
	    		break;
		    case 16: // Pause
		    	if (isCurrentTrackActive())
		    	{
		    		pausePlayback();
		    	}
		    	break;
		    case 17: // Stop
		    	// Stop is sent whenever the service plays this playlist, even when it is on
		    	// another of its tracks.
		    	if (isServicePlayingPlaylist())
		    	{
					Intent service = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(service);
		    	}
		    	break;
		    case 18: // Rewind
		    	// Only makes sense if the service plays this playlist.
		    	if (isServicePlayingPlaylist())
		    	{
		    		// Seeks the player to 0 and clears the saved position of the playlist's
		    		// current item rather than that of the shown track; the bar is cleared only if
		    		// the shown track is the active one.
		    		audioService.seekTo(0);
		    		if (cacheService != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							cacheService.setProgress(item.getUri(), 0);
						}
					}
		    		if (getSeekBar() != null && isCurrentTrackActive())
		    		{
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00");
		    		}
		    	}
		    	break;
			case 19: // Delete
				// In case the cache service is not running, this will start it and delete the file.
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				} else
				{
					Intent service = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					startService(service);
				}
				break;

		    default:
		        handled = super.onContextItemSelected(menuItem);
	    }

	    return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        // Only the views are set up here; onStart loads the playlist and shows the track.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.podcast_episode_podcast12514);
        
		// Set the color of the status text.
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			try {
				// An IllegalArgumentException from the parser leaves the layout's colour in place.
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException ex)
			{
			}
		}
        
        View view = null;
        
        if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null)
        {
        	playButton.setOnClickListener(playClickListener);
        	// A long press on play, pause or the buttons area opens the menu built in
        	// onCreateContextMenu.
        	registerForContextMenu(playButton);
        }
        
        if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
        if (buttonsView != null)
        {
        	registerForContextMenu(buttonsView);
        }

		if (podcastId == -1)
		{
			// Resolved once; when the id is negative, the action bar title falls back to the app
			// name.
			podcastId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12514");
		}

		// Set up the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
        {
			UiHelper.setupActionBar(actionBar, true, themeHelper.getIconId(this, "list"));
			if (podcastId >= 0)
			{
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, podcastId));
			} else
			{
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
        }
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
        {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12514_background_image);
        }
		
		view = findViewById(R.id.background_frosting);
		if (view != null)
        {
			// An ARGB colour with alpha 0x7F, so the frosting is about half transparent over the
			// background image.
			view.setBackgroundColor(0x7F333333);
        }

		if (savedInstanceState != null)
		{
			// The restored index is shown by onStart, which runs after this and loads the playlist
			// first.
			currentTrack = savedInstanceState.getInt("Track");
			
			if (playlist != null && currentTrack != -1)
			{
				showTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Set up a playlist for the intent data.
				playlist = Podcast12514_PlaylistManager.getCurrentPlaylist();
				
				showTrack(trackIndex);
			}
		}
		
		ActivityHooks.onActivityCreated(this);

		// Make the volume buttons control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	}
	
	/**
	 * Offers only entries that apply now, and none without a bound cache service and a playlist. A
	 * downloadable uncached track gets the download entries when allowed, cancel while queued or
	 * downloading, stream unless it is already streaming, downloading, downloaded, playing or
	 * paused, and pause or stop when it is active. Other tracks get play unless already playing,
	 * plus pause and stop. Rewind needs seek progress above 0, and delete needs a cached file.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(currentTrack);
				boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.hasFile(getCurrentUri());
				if (isDownloadable)
				{
					// Show the download and/or cancel download menu items.
					if (downloadsEnabled)
					{
						if (canDownload(getCurrentUri()))
						{
							addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
					}
					if (isQueuedOrDownloading(getCurrentUri()))
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					CacheStatus status = null;
					boolean streamable = true;
					String fromUri = getCurrentUri();
					if (cacheService != null)
					{
						status = cacheService.getStatus(fromUri);
						streamable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
					}

					if (streamable)
					{
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// isCurrentTrackActive() is false without a service, so these && tests never
					// reach audioService when it is null.
					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else
				{
					if (audioService != null)
					{
						if (!isCurrentTrackActive() || !audioService.isPlaying())
						{
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}

						if (isCurrentTrackActive() && audioService.isPlaying())
						{
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}

						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						{
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else
					{
						// Here audioService is null, so isCurrentTrackActive() is false and the ||
						// stops before audioService.isPlaying(); Play is therefore always added.
						if (!isCurrentTrackActive() || !audioService.isPlaying())
						{
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}

				// Show the rewind if the track has progressed.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Show the delete if the file is cached.
				if (cacheService.hasFile(getCurrentUri()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		switch (id)
		{
			// Dialog id 0 is the about dialog; other ids go to the framework.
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

		MenuInflater menuInflater = getSupportMenuInflater();
		
		// The item references kept below are what updateDownloadMenuItems, updateGotoTrackMenu and
		// onPrepareOptionsMenu later show or hide.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Keep references to these options.
		gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if(shareActionProvider != null) 
				{
				    shareActionProvider.setShareHistoryFileName("share_history.xml"); 
				    String trackName = "";
				    String channelName = getTitle().toString();
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(currentTrack);
						if (trackItem != null)
						{
							trackName = trackItem.getTitle();
							String album = trackItem.getAlbum();
							String category = trackItem.getArtist();
							String dateText = trackItem.getDate();
							
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasCategory = category != null && category.length() > 0;
							boolean hasDate = dateText != null && dateText.length() > 0;
							// The share text is the title, then any of album, artist and date in
							// parentheses separated by commas, then the URI. E.g. title Episode 1
							// with album A and artist B gives Episode 1 (A, B) followed by the
							// URI; a date that does not parse is left out.
							if (hasAlbum || hasCategory || hasDate)
							{
								trackName += " (";
								if (hasAlbum)
								{
									trackName += album;
									if (hasCategory)
									{
										trackName += ", " + category;
									}
									if (hasDate)
									{
										Date date = DateParser.parse(dateText);
										if (date != null)
										{
											trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasCategory)
								{
									trackName += category;
									if (hasDate)
									{
										Date date = DateParser.parse(dateText);
										if (date != null)
										{
											trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasDate)
								{
									Date date = DateParser.parse(dateText);
									if (date != null)
									{
										trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								trackName += ")";
							}
							trackName += " " + trackItem.getUri();
						}
					} else
					{
						trackName = channelName; // Without a playlist, share the podcast channel.
					}
				    Intent shareIntent = new Intent(Intent.ACTION_SEND);
		            shareIntent.setType("text/plain");
		            // The composed text is wrapped in the listening_to string and shared as plain
		            // text.
		            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, trackName));
				 
				    // Set the share intent.
				    shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		
		UiHelper.addCommonMenuItems(menuInflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
		
		// The timer is stopped before the activity is torn down, and the background image's
		// drawables are dropped after super.onDestroy() so the view no longer holds them.
		ActivityHooks.onActivityDestroyed(this);
		
		stopProgressTimer();
		
		super.onDestroy();
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
	// By calling setIntent, future calls to getIntent() return the latest intent rather than the one
	// that created the Activity.
	if (intent != null)
	{
		setIntent(intent);

		// When the manager has no playlist, the current one is kept; when there is no TRACK_INDEX,
		// the shown track is kept.
		Playlist playlist = Podcast12514_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			this.playlist = playlist;
		}

		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1)
		{
			showTrack(trackIndex);
		}

	}
}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        // Options items mirror the context menu: stop and rewind act only when the service plays
        // this playlist, and download and delete fall back to intents when no cache service is
        // bound.
        switch (item.getItemId()) {
        case R.id.stop:
	    	// Only makes sense if the service plays this playlist.
	    	if (isServicePlayingPlaylist())
	    	{
				Intent service = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(service);
	    	}
        	break;
        case R.id.preferences:
        	Intent intent = new Intent(this, PodcastPreferences.class);
        	startActivity(intent);
        	break;
        case R.id.download:
        	if (cacheService != null)
			{
				cacheService.download(getCurrentUri(), false, false);
			} else
			{
				Intent service = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				service.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(service);
			}
        	break;
        case R.id.cancel_download:
        	if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentUri());
			}
        	break;
        case R.id.goto_current_track: 
        	if (playlist != null)
			{
				// -1 means the playlist has no current track, which is reported with a toast.
				int track = playlist.getCurrentIndex();
				if (track != -1)
				{
					showTrack(track);
				} else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
	    	} else
	    	{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    	break;
        case R.id.rewind:
        	// Only makes sense if the service plays this playlist.
        	if (isServicePlayingPlaylist())
        	{
        		audioService.seekTo(0);
        		if (cacheService != null && playlist != null)
				{
					AudioItem trackItem = playlist.getCurrentItem();
					if (trackItem != null)
					{
						cacheService.setProgress(trackItem.getUri(), 0);
					}
				}
        		if (getSeekBar() != null && isCurrentTrackActive())
        		{
        			seekBar.setProgress(0);
        			setCurrentTime("0:00");
        		}
        	}
        	break;
        case R.id.delete:
			// In case the cache service is not running, this will start it and delete the file.
        	if (cacheService != null)
			{
				cacheService.deleteItem(getCurrentUri());
			} else
			{
				Intent service = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(service);
			}
        	break;
        
        default:
        	// Common items are tried before the framework.
        	handled = UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
	
    @Override
	protected void onPause() {
		
		ActivityHooks.onActivityPaused(this);
		
		super.onPause();
		
	}
	
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Unlike updateGotoTrackMenu, this sets the visibility on every prepare: goto shows when
		// the service plays this playlist and its current index is neither -1 nor the shown track.
		if (gotoCurrentMenuItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackNumber = playlist.getCurrentIndex();
				boolean shouldBeVisible = active && currentTrackNumber != -1 && currentTrackNumber != currentTrack;
				gotoCurrentMenuItem.setVisible(shouldBeVisible);
			} else
			{
				gotoCurrentMenuItem.setVisible(false);
			}
		}
		
		// With downloads disabled, or with no bound cache service or playlist, all three download
		// items are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.hasFile(fromUri);
			
			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(isDownloadable && canDownload(fromUri));
			}
			
			if (cancelDownloadMenuItem != null)
			{
				// Here cancel is offered while the track is queued as well as while it is
				// downloading.
				cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
			}
			
			if (deleteMenuItem != null)
			{
				deleteMenuItem.setVisible(item != null && item.isDownloadable() && cacheService.hasFile(getCurrentUri()));
			}
		} else
		{
			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(false);
			}
			
			if (cancelDownloadMenuItem != null)
			{
				cancelDownloadMenuItem.setVisible(false);
			}
			
			if (deleteMenuItem != null)
			{
				deleteMenuItem.setVisible(false);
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
		
		// Save custom values into the bundle.
		super.onSaveInstanceState(outState);
		
		// Restored as currentTrack in onCreate.
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();

		ActivityHooks.onActivityStarted(this);
		
		if (playlist == null)
		{
			playlist = Podcast12514_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12514_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// A restored or already shown track takes precedence over the intent's TRACK_INDEX.
			if (currentTrack != -1)
			{
				showTrack(currentTrack);
			} else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
					{
						showTrack(track);
					}
				}
			}
		}
	
		// Read on every start, so a changed preference applies when the screen returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the audio service if it is neither bound nor binding.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			// This START intent is only used to bind; no startService call is made here, unlike in
			// startPlaybackService.
			Intent service = new Intent("com.lanrera.murottal30juz.audio.action.START", null, getApplicationContext(), AudioService.class);
			service.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent service = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(service, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create the receiver for the audio engine.
		if (audioReceiver == null)
		{
			// Register for receiving broadcasts from the service.
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			// Receivers are created and registered once per start; onStop unregisters them and
			// sets the fields back to null, so the next onStart registers new ones.
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast12514_Episode$AudioServiceReceiver(this);
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (downloaderReceiver == null)
		{
			// Register for receiving broadcasts from the service.
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new Podcast12514_Episode$FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
			{
				registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (cacheReceiver == null)
		{
			// This filter lists every action that AudioCacheServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
        	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
        	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
        	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        cacheReceiver = new Podcast12514_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Synchronize the ui with the service.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// Tell the cache service to save its data.
		if (cacheService != null)
		{
			// Saves the cache under the same file name that the cache connection loads and the
			// cache receiver's LOADED branch checks. Without a binding, a SAVE_CACHE intent
			// carries that name instead.
			cacheService.startSave("Podcast12514_cache.dat");
		} else
		{
			Intent service = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			service.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12514_cache.dat");
			startService(service);
		}
        
		// Unbind the services.
		if (audioBound || audioBinding)
		{
			// Unbinds when bound or still binding, then clears the flags and the service field, so
			// methods treat the service as absent until the next onStart.
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		// No longer need these receivers since this activity is not visible.
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Clear cached view references.
		statusText = null;

		// Dropping the cached views makes the next lookups find them again.
		seekBar = null;

		ActivityHooks.onActivityStopped(this);
	}

	/** Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * controls in line with the player. */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12514_Episode episode;
		
		AudioServiceConnection(Podcast12514_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be an AudioService.AudioServiceBinder; any other binder fails the
			// cast.
			episode.audioService = ((AudioService.AudioServiceBinder)binder).getService();
			episode.audioBound = true;
			episode.audioBinding = false;
			// This is the first point at which updateSeekBar can act, since it returns while
			// audioService is null.
			episode.updateSeekBar();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The flags are cleared so the next onStart binds again.
			episode.audioService = null;
			episode.audioBound = false;
			episode.audioBinding = false;
		}
	}
	
	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for this screen's cache file
	 * and shows the track's cache status and download items.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast12514_Episode episode;
		
		AudioCacheServiceConnection(Podcast12514_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.cacheService = ((ServiceBinder)binder).getService();
			episode.cacheBound = true;
			episode.cacheBinding = false;
			// Loads the same cache file that onStop saves; the resulting LOADED broadcast
			// refreshes the download items through the cache receiver.
			episode.cacheService.queueLoad("Podcast12514_cache.dat");
			if (episode.playlist != null && episode.currentTrack != -1)
			{
				// The status is shown only when a track is on screen.
				episode.updateCacheStatus(episode.getCurrentUri());
			}
			episode.updateDownloadMenuItems();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheService = null;
			episode.cacheBound = false;
			episode.cacheBinding = false;
		}
	}
	
	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12514_Episode episode;
		
		PlayClickListener(Podcast12514_Episode episode, byte unused) {
			this.episode = episode;
		}
		
		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playMode);
		}
	}
	
	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12514_Episode episode;
		
		PauseClickListener(Podcast12514_Episode episode, byte unused) {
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
		private final Podcast12514_Episode episode;
		
		SeekListener(Podcast12514_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Programmatic setProgress calls from updateSeekBar and the receivers also land here;
			// the fromUser check keeps them from seeking the player back to its own position.
			if (fromUser)
			{
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.isCurrentTrackActive())
				{
					// Only the track the service is playing is seeked. For any other shown track,
					// the position is just saved, and startPlayback later sends the bar's value as
					// SEEK_TO.
					episode.audioService.seekTo(progress);
				}
				if (episode.cacheService != null)
				{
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
	
	/** The progress timer's tick: blinks the current time while a track loads. */
	static final class ProgressTimerTask implements Runnable {
		private final Podcast12514_Episode episode;
		
		ProgressTimerTask(Podcast12514_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void run() {
			if (episode.currentTimeText != null)
			{
				// Each tick flips the time between visible and invisible; stopProgressTimer sets
				// it back to visible.
				episode.currentTimeText.setVisibility(
					episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}
	
	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class SeekUpdater implements Runnable {
		private final Podcast12514_Episode episode;
		
		SeekUpdater(Podcast12514_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void run() {
			// updateSeekBar posts this runnable again while playing, which forms the once-a-second
			// loop.
			episode.updateSeekBar();
		}
	}
	
	/** Replaces the "deleted" label with the track's cache status. */
	static final class StatusResetTask implements Runnable {
		private final Podcast12514_Episode episode;
		
		StatusResetTask(Podcast12514_Episode$AudioCacheServiceReceiver receiver) {
			// Takes the screen from the receiver that schedules it.
			this.episode = receiver.episode;
		}
		
		@Override
		public void run() {
			// Uses the URI shown when it runs, so after a track change it shows the new track's
			// status.
			episode.updateCacheStatus(episode.getCurrentUri());
		}
	}
}
