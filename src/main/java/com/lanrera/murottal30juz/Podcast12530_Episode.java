/*
 * Episode screen for one podcast playlist. It shows a track's title, number, date, description,
 * cache status and playback position, and lets the user play, pause, stop, rewind, download,
 * cancel and delete that track. In onStart it binds to AudioService for playback and to
 * AudioCacheService for downloads, per-track statuses and saved positions, and it unbinds both in
 * onStop. Until each connection arrives, audioService or audioCache is null, and methods then skip
 * their work or fall back to sending intents. Three receivers registered in onStart feed service
 * broadcasts back into the package-private methods and fields here.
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

public class Podcast12530_Episode extends SherlockActivity {

	/**
	 * When false, the download entries are left out of the context menu and all three download
	 * items are hidden in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Stays -1 until onCreate looks up the theme id; a negative id makes the action bar show the
	 * app name instead.
	 */
	int playlistId = -1;
	
	/**
	 * Index into playlist of the shown track, or -1 when none is shown, in which case
	 * getCurrentUri returns "". It is saved under "Track" across recreation.
	 */
	int currentTrack = -1;
	boolean cacheFlag;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of setting up its share
	 * intent.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Mode used by the play button and by context item 15; each onStart replaces it with the
	 * preference value.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * Holds positions and its maximum in milliseconds. onStop clears it, and getSeekBar or
	 * syncProgress look it up again when needed.
	 */
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageView backgroundImage;
	/**
	 * Shared with the cache and downloader receivers, which look it up lazily and show or hide it.
	 */
	ProgressBar downloadProgress;
	
	/**
	 * These items stay null until onCreateOptionsMenu runs; every visibility update skips a null
	 * item.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Set by AudioServiceConnection and cleared by its disconnect or by onStop.
	 */
	AudioService audioService;
	/**
	 * audioBound is true while connected. audioBinding is true while a bind is pending, so onStart
	 * and startAudioService do not bind again.
	 */
	boolean audioBound;
	private boolean audioBinding;
	
	/**
	 * Set by AudioCacheConnection. While null, status lookups are skipped, and download or delete
	 * requests go out as service intents.
	 */
	AudioCacheService audioCache;
	boolean cacheBound;
	private boolean cacheBinding;
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	Playlist playlist;
	
	/**
	 * Used by the cache receiver to delay putting the status back after a deletion.
	 */
	final Handler handler = new Handler();
	
	/**
	 * One listener of each kind, shared between the single buttons and the buttons frame, which
	 * updateButtons switches between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheConnection(this);
	
	/**
	 * Each receiver is null while unregistered; onStart registers it only if null, and onStop
	 * unregisters and clears it.
	 */
	private Podcast12530_Episode$AudioServiceReceiver audioReceiver;
	private Podcast12530_Episode$FileDownloaderReceiver downloaderReceiver;
	private Podcast12530_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * Only the track index survives recreation; the playlist is fetched again from the playlist
	 * manager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", currentTrack);
	}
	
	/**
	 * Makes trackIndex the shown track and fills the views from its item, then brings the status,
	 * seek bar, menus and buttons in line with the cache and the service. If the playlist is null
	 * or has no item at the index, nothing changes, currentTrack included. onStart, onNewIntent,
	 * the goto menu item and TRACK_CHANGED broadcasts all call this method.
	 */
	void playTrack(int trackIndex) {
		Playlist p = playlist;
		if (p != null) {
			AudioItem item  = p.getItem(trackIndex);
			if (item != null) {
				currentTrack = trackIndex;
				
				String itemTitle = item.getTitle();
				String itemDescription = item.getDescription();
				String itemDate = "";
				String itemArtist = "";
				
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date date = DateParser.parse(item.getDate());
					Date today = new Date();
					if (date != null) {
						// Shown relative to now, with one minute (60000 ms) as the smallest unit,
						// so differences under a minute are not reported in seconds.
						itemDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// A date that DateParser cannot parse is shown as the raw string.
						itemDate = item.getDate();
					}
				}

				TextView titleText  = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(itemTitle);
				}

				TextView trackText  = (TextView) findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// Shown one-based. For example, index 4 in a 30-track playlist passes 5 and 30
					// to the x_of_y string.
					String trackNumText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackNumText);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (itemDate != null && itemDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(itemDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = (View) findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (itemArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(itemArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (itemDescription != null) {
						descriptionText.setText(itemDescription);
					} else {
						// A null description gets the no_description text instead of an empty
						// view.
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				
				// The status must be refreshed while the cache is bound; otherwise the label keeps
				// its old text until a connection or a broadcast refreshes it.
				refreshStatus(item.getUri());

				// Durations here are in seconds and the bar works in milliseconds. For example,
				// 300 s gives a maximum of 300000; a zero duration leaves the old maximum and
				// total time.
				if (item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				
				// Restores the position the cache saved for this URI, but only if it is greater
				// than zero.
				refreshProgress(item.getUri());
				
				updateGotoItem();
				updateDownloadMenu();
				
				// The same per-state handling as STATE_CHANGED in AudioServiceReceiver, applied
				// here to the service's current state.
				if (audioService != null) {
					updateButtons(audioService.isPlaying());

					PlayerState playerState = audioService.getPlayerState();
					if (playerState == PlayerState.Playing) {
						syncProgress();
						hideProgressIndicator();
						showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						showProgressIndicator();
						showStatus(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						resetProgress();
						hideProgressIndicator();
						showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						hideProgressIndicator();
						Playlist currentPlaylist = playlist;
						if (currentPlaylist != null) {
							AudioItem currentItem  = currentPlaylist.getItem(currentTrack);
							if (currentItem != null) {
								if (currentItem.isRemote() && (audioCache == null || (audioCache != null && !audioCache.hasFile(currentItem.getUri())))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String podcastTitle = "Podcast (" + UiHelper.getThemeName(this, playlistId) + ")";
			}
		}
	}

	/**
	 * Sends the intent with startService, then binds if not yet bound. Once bound, syncProgress
	 * runs at once; otherwise AudioServiceConnection runs it when the connection arrives.
	 */
	void startAudioService(Intent i) {
		startService(i);
		if (!audioBound) {
			audioBinding = true;
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncProgress();
		}
	}

	/**
	 * Skips an id that is already present, so the same entry is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResource) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringResource);
		}
	}

	/**
	 * STOPPED and READY clear the label; every other status shows its own label.
	 */
	void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Plays the current track, or starts its download, depending on the kind of item and on
	 * whether the cache holds it. Live streams and local files play directly. A remote item needs
	 * a bound cache: a cached file plays from it, STREAM mode streams it, and any other mode
	 * starts a download with autoplay. Unavailable items and invalid indexes do nothing. Each play
	 * passes the seek bar position as SEEK_TO and stores it in the cache as the track's position.
	 */
	void startPlayback(PlayMode playMode) {
        Playlist p = playlist;
        if (p != null && p.isValidIndex(currentTrack)) {
			// The bound service receives the playlist and autostart setting before the PLAY intent
			// is sent, so it acts on this playlist.
			if (audioService != null) {
				audioService.setPlaylist(p);
				audioService.reset();
				audioService.setAutoStart(true);
			}

        	AudioItem item  = p.getItem(currentTrack);
			if (item != null) {
				// These items do not go through the cache, so no cache is needed to play them.
				if (item.isLiveStream() || item.isLocalFile()) {
					Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
					i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
					if (audioCache != null) {
						audioCache.setProgress(item.getUri(), seekTo);
					}
					showStatus(CacheStatus.PLAYING);
					startAudioService(i);
				} else if (!item.isUnavailable()) {
					if (item.isRemote()) {
						if (audioCache != null) {
							if (audioCache.hasFile(item.getUri())) {
								// Already downloaded, play from the cache
								Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
								i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
								audioCache.setProgress(item.getUri(), seekTo);
								// When the service already holds this track, its streaming flag
								// decides between STREAMING and PLAYING; otherwise PLAYING is
								// shown.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())) {
									if (audioService.isStreaming()) {
										showStatus(CacheStatus.STREAMING);
									} else {
										showStatus(CacheStatus.PLAYING);
									}
								} else {
									showStatus(CacheStatus.PLAYING);
								}
								startAudioService(i);
							} else {
								if (playMode == PlayMode.STREAM) {
									// Just stream
									Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY",
											null, getApplicationContext(), AudioService.class);
									i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
									i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
									int seekTo = getSeekPosition();
									i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
									audioCache.setProgress(item.getUri(), seekTo);

									// When the service already holds this track and plays it from
									// a local file, PLAYING is shown; in every other case
									// STREAMING is shown.
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())) {
										if (audioService.isPlayingLocalFile()) {
											showStatus(CacheStatus.PLAYING);
										} else {
											showStatus(CacheStatus.STREAMING);
										}
									} else {
										showStatus(CacheStatus.STREAMING);
									}

									startAudioService(i);
								} else {
									// Download first
									if (isDownloadable(item.getUri())) {
										String fromUri = item.getUri();
										if (fromUri != null && fromUri.length() > 0) {
											if (StorageUtils.isStorageWritable()) {
												// The bar position is saved first so the cache holds
												// it. The third argument, true, is the same autoplay
												// flag that context item 11 passes.
												audioCache.setProgress(item.getUri(), getSeekPosition());
												// download returns false when the transfer could not
												// be started, and the user is then told with a
												// toast.
												if (!audioCache.download(fromUri, false, true)) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
        }
	}

	/**
	 * Shows exactly one of play and pause, and points the buttons frame's click at the opposite
	 * action: pause while playing, play otherwise.
	 */
	void updateButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			if (playing) {
				buttonsView.setOnClickListener(pauseClickListener);
			} else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}
	
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looks the bar up only while the field is null, since onStop clears it.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns false without a cache. Otherwise it is true for every status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, PAUSED, ERROR or CANCELLED.
	 */
	private boolean isDownloadable(String fileName) {
		boolean isDownloadable = false;
		
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(fileName);
			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
				// Not queued or downloaded already
				isDownloadable = true;
			}
		}
		
		return isDownloadable;
	}

	/**
	 * True when the service holds the same playlist, whichever track it is on; compare
	 * isCurrentTrackActive.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING, and false when no cache is bound.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		boolean isQueuedOrDownloading = false;
		
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(fileName);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				// Queued/downloading
				isQueuedOrDownloading = true;
			}
		}
		
		return isQueuedOrDownloading;
	}
	
	/**
	 * Returns the cache's status for filename, or the given status when the cache reports NONE or
	 * is unbound. For example, with the cache on NONE and PLAYING passed in, PLAYING is returned;
	 * with the cache on DOWNLOADED, DOWNLOADED is returned.
	 */
	final CacheStatus resolveStatus(String filename, CacheStatus status) {
		CacheStatus resolvedStatus;

		if (audioCache != null) {
			resolvedStatus = audioCache.getStatus(filename);
		} else {
			resolvedStatus = CacheStatus.NONE;
		}
		if (resolvedStatus == CacheStatus.NONE) {
			resolvedStatus = status;
		}
		
		return resolvedStatus;
	}
	
	/**
	 * Requires both the same playlist and the same track index as the service.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
	}
	
	/**
	 * Null and empty names never match, so "" from getCurrentUri cannot match a missing name.
	 */
	final boolean isCurrentFile(String filename) {
		boolean isCurrentFile = false;
		
		if (filename != null && filename.length() > 0) {
			if (filename.equals(getCurrentUri())) {
				isCurrentFile = true;
			}
		}
		
		return isCurrentFile;
	}
	
	/**
	 * Marks the track PAUSED in the cache, then sends PAUSE to the service. It does nothing unless
	 * the service is on this playlist and on this very track.
	 */
	final void pausePlayback() {
		boolean isCurrentTrackActive = audioService != null && playlist != null 
			&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
		
		if (isCurrentTrackActive) {
			if (audioCache != null) {
				audioCache.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			}

			Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class);
			startService(i);
		}
	}
	
	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Reads the bar in milliseconds; returns 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		int pos = 0;
		if (getSeekBar() != null) {
			pos = seekBar.getProgress();
		}
		
		return pos;
	}

	/**
	 * Does nothing while the cache is unbound, so the label keeps its current text.
	 */
	final void refreshStatus(String fileName) {
		if (audioCache != null) {
			CacheStatus cacheStatus = audioCache.getStatus(fileName);
			showStatus(cacheStatus);
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at currentTrack, never null.
	 */
	final String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Leaves the bar as it is when the saved position is 0 or the cache is unbound.
	 */
	final void refreshProgress(String fileName) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(fileName);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * The goto item is visible when the service holds this playlist and the playlist's current
	 * index is a different track from the one shown. The menu is invalidated only when the
	 * visibility actually changes.
	 */
	final void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isMenuVisible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = (audioService != null && currentTrack != -1  
					&& isCurrentPlaying() && (playlist != null && playlist.getCurrentIndex() != currentTrack));
			if (isMenuVisible != isVisible) {
				gotoCurrentTrackItem.setVisible(isVisible);
				this.invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}
	
	/**
	 * Download shows for a remote, uncached track whose status allows a download. Cancel shows for
	 * a remote, uncached track that is queued or downloading. Delete shows for a remote track the
	 * cache holds. Without a cache or playlist all three are hidden. The menu is invalidated once,
	 * and only if any item changed.
	 */
	final void updateDownloadMenu() {
		boolean invalidate = false;
		if (audioCache != null && playlist != null) {
			String currentUri = getCurrentUri();
			boolean isDownloadable = false;
			
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				isDownloadable = item.isRemote() && !audioCache.hasFile(currentUri);
			}
			
			if (downloadItem != null) {
				boolean isMenuVisible = downloadItem.isVisible();
				boolean isVisible = isDownloadable && isDownloadable(currentUri);
				if (isMenuVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isMenuVisible = cancelDownloadItem.isVisible();
				boolean isVisible = isDownloadable && isQueuedOrDownloading(currentUri);
				if (isMenuVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isMenuVisible = deleteItem.isVisible();
				boolean isVisible = item != null && item.isRemote() && audioCache.hasFile(getCurrentUri());
				if (isMenuVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					invalidate = true;
				}
			}
		} else {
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
			this.invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * Also looks the bar up, since onStop clears the field.
	 */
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
	 * Fills the seek bar and times from the service when it is prepared and on this playlist and
	 * track. Otherwise they come from the cache's saved position, or 0. While the service plays,
	 * it posts progressUpdater one second later, and that runs this method again, forming a
	 * one-second loop that ends once playback stops or the bar cannot be found. It needs a bound
	 * service and a bar; without them it does nothing.
	 */
	final void syncProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			
			boolean audioServicePlaylistMatchesCurrent = false;
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.getTrackIndex() == currentTrack) {
						audioServicePlaylistMatchesCurrent = true;
					}
				}
			}
			if (audioService.isPrepared() && audioServicePlaylistMatchesCurrent) {
				// Values from the service are in milliseconds, so the maximum replaces the one
				// playTrack set from the item's duration in seconds.
				seekBar.setMax(audioService.getDuration()); 
	            int position = audioService.getPosition();
	            if (position > 0) {
	            	seekBar.setProgress(position);
	            	setCurrentTimeText(TimeFormatter.formatMillis(position));
	            } else {
	            	seekBar.setProgress(0);
	            	setCurrentTimeText("0:00");
	            }
	            
	            int duration = audioService.getDuration();
	            if (duration > 0) {
	            	setTotalTimeText(TimeFormatter.formatMillis(duration));
	            } else {
	            	setTotalTimeText("0:00");
	            }
	            
	            if (audioService.isPlaying()) {
	            	seekBar.postDelayed(progressUpdater, 1000);
	            }
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}
				if (audioCache != null && item != null) {
					int progress = audioCache.getProgress(item.getUri());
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
			// Seek bar listener
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

			// Pause shows only when the service plays this very track, not just any track.
			updateButtons(audioService.isPlaying() && audioServicePlaylistMatchesCurrent);
		}
	}

	final void showProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	/**
	 * Stops the blinking only when the time view is known, and then makes the time visible again,
	 * since a blink may have left it invisible.
	 */
	final void hideProgressIndicator() {
		if (progressIndicator != null) {
			if (timeCurrent != null) {
				progressIndicator.stop();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Built around ProgressIndicatorCallback; showProgressIndicator and hideProgressIndicator
	 * start and stop it on pause and play.
	 */
	private ProgressTimer progressIndicator = new ProgressTimer(new ProgressIndicatorCallback(this));

	/**
	 * Posted by syncProgress on the seek bar while playing.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);


    @Override
    public void onBackPressed() {
        ActivityHooks.onActivityBackPressed(this);
        finish();
    }    
	
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case 16:
            	if (isCurrentTrackActive()) {
            		pausePlayback();
            	}
                break;
            case 15:
            	startPlayback(playMode);
            	break;
            case 14:
            	// Streams even when the preferred play mode is download.
            	startPlayback(PlayMode.STREAM);
            	break;
            case 13:
            	if (audioCache != null) {
            		audioCache.cancelDownload(getCurrentUri());
            	}
            	break;
            case 12:
                if (audioCache != null) {
                	// Download only - no autoplay
                	audioCache.download(getCurrentUri(), false, false);
				} else {
					Intent i = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					i.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					startService(i);
				}
            	break;
            case 11:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, true);
				} else {
					Intent i = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					i.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
					startService(i);
				}
            	break;
            case 17:
                if (isCurrentPlaying()) {
                	Intent i = new Intent("com.lanrera.murottal30juz.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(i);
                }
            	break;
            case 18:
                if (isCurrentPlaying()) {
                    // Seeks the service to the start and saves 0 as the position of the playlist's
                    // current item. The seek bar moves only if the shown track is the active one.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                    	AudioItem currentItem = playlist.getCurrentItem();
                    	if (currentItem != null) {
                    		audioCache.setProgress(currentItem.getUri(), 0);
                    	}
                    }
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
                }
            	break;
            case 19:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUri());
				} else {
					Intent i = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					startService(i);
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

		setContentView(R.layout.podcast_episode_podcast12530);

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// If ColorParser throws IllegalArgumentException, the label keeps its layout
				// color.
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException iae) {
				// Do nothing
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
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (playlistId == -1) {
			playlistId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12530");
		}
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, true, themeHelper.getIconId(this, "list"));
			if (playlistId >= 0) {
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, playlistId));
			} else {
				UiHelper.setActionBarTitle(actionBar, this.getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast12530_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7f333333);

		if (savedInstanceState != null) {
			// onStart shows this restored track once the playlist has been fetched, because it
			// calls playTrack whenever currentTrack is not -1.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				playTrack(currentTrack);
			}
		}
		
		if (playlist != null && currentTrack == -1) {
			Intent i = getIntent();
			if (i != null) {
				int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast12530_PlaylistManager.getCurrentPlaylist();
				
				playTrack(trackIndex);
			}
		}

	    ActivityHooks.onActivityCreated(this);
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
	        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
		
		        if (item != null && item.isRemote() && !audioCache.hasFile(getCurrentUri())) {
		        	if (downloadEnabled && isDownloadable(getCurrentUri())) {
		        		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		        		addMenuItem(menu, 12, R.string.audio_context_menu_download);
		        	}
		        	if (isQueuedOrDownloading(getCurrentUri())) {
		        		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
		        	}

		        	String fileName = getCurrentUri();
		        	boolean isStreamable = false;
		        	if (audioCache != null) {
		        		CacheStatus status = audioCache.getStatus(fileName);
		        		// Streaming is offered only when the status is none of STREAMING,
		        		// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
		        		if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
		        				&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
		        				&& status != CacheStatus.PAUSED) {
		        			isStreamable = true;
		        		}
		        	}
		        	if (isStreamable) {
		        		addMenuItem(menu, 14, R.string.audio_context_menu_stream);
		        	}
		        	if (isCurrentTrackActive() && audioService.isPlaying()) {
		        		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		        	}
		        	if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
		        		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        	}
		        } else if (audioService != null) {
	        		if (!isCurrentTrackActive() || !audioService.isPlaying()) {
	        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	        		}
	                if (isCurrentTrackActive() && audioService.isPlaying()) {
	                	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	                }
	                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
	                	addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	                }
	        	} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
	        		addMenuItem(menu, 15, R.string.audio_context_menu_play);
	        	}
	            if (seekBar != null && seekBar.getProgress() > 0) {
	            	addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	            }
	            if (audioCache.hasFile(getCurrentUri())) {
	            	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	            }
			}
		}
    }
    

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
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
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
        if (shareEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		// Set up ShareActionProvider
        		ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        		if (mShareActionProvider != null) {
        			mShareActionProvider.setShareHistoryFileName("share_history.xml");

        			String shareText = "";
        			String activityTitle = getTitle().toString();
        			if (playlist != null) {
        				AudioItem audioItem = playlist.getItem(currentTrack);
        				if (audioItem != null) {
        					String title = audioItem.getTitle();
        					String author = audioItem.getArtist();
        					String subtitle = audioItem.getAlbum();
        					String datePublished = audioItem.getDate();
        					boolean hasAuthor = author != null && author.length() > 0;
        					boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
        					boolean hasDate = datePublished != null && datePublished.length() > 0;
        					if (hasAuthor || hasSubtitle || hasDate ) {
        						title += " (";
        						if (hasAuthor) {
        							title += author;
        							if (hasSubtitle) {
        								title += ", " + subtitle;
        							}
        							if (hasDate) {
        								Date date = DateParser.parse(datePublished);
        								if (date != null) {
        									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        								}
        							}
        						} else if (hasSubtitle) {
        							title += subtitle;
        							if (hasDate) {
        								Date date = DateParser.parse(datePublished);
        								if (date != null) {
        									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        								}
        							}
        						} else if (hasDate) {
        							Date date = DateParser.parse(datePublished);
        							if (date != null) {
        								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        							}
        						}
        						title += ")";
        					}
        					
        					title += " ";
        					title += audioItem.getUri();
        					shareText = title;
        				}
        			} else {
        				// Without a playlist the activity title is shared instead of track
        				// details.
        				shareText = activityTitle;
        			}

        			// Create share intent
        			Intent shareIntent = new Intent(Intent.ACTION_SEND);
        			shareIntent.setType("text/plain");
        			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
        			mShareActionProvider.setShareIntent(shareIntent);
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
		super.onDestroy();

		if (progressIndicator != null) {
			progressIndicator.stop();
		}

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
			
			Playlist freshPlaylist = Podcast12530_PlaylistManager.getCurrentPlaylist();
			if (freshPlaylist != null) {
				playlist = freshPlaylist;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	
			if (trackIndex != -1) {
				playTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    switch (item.getItemId()) {
	        case R.id.stop:
	            if (isCurrentPlaying()) {
	            	Intent i = new Intent("com.lanrera.murottal30juz.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(i);
	            }
	        	break;
	        case R.id.rewind:
	            if (isCurrentPlaying()) {
	                audioService.seekTo(0);
	                if (audioCache != null && playlist != null) {
	                	AudioItem currentItem = playlist.getCurrentItem();
	                	if (currentItem != null) {
	                		audioCache.setProgress(currentItem.getUri(), 0);
	                	}
	                }
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	            }
	        	break;
	        case R.id.download:
                if (audioCache != null) {
                	// Download only - no autoplay
                	audioCache.download(getCurrentUri(), false, false);
                } else {
					Intent i = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					i.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					startService(i);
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
					Intent i = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					startService(i);
				}
	        	break;
	        case R.id.goto_current_track:
				if (playlist != null) {
					// The local variable is the playlist's current index, not the shown track; -1
					// means the playlist has none, and the user is told so.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						playTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	        	break;
            case R.id.preferences:
            	startActivity(new Intent(this, PodcastPreferences.class));
                break;
	        default:
	        	if (!UiHelper.handleCommonMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
	                handled = false;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				boolean isVisible = isCurrentPlaying && currentTrack != -1 && currentTrack != this.currentTrack;
				gotoCurrentTrackItem.setVisible(isVisible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (!downloadEnabled || audioCache == null || playlist == null) {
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
			String currentUri = getCurrentUri();
			boolean isDownloadable = false;
			
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				isDownloadable = item.isRemote() && !audioCache.hasFile(currentUri);
			}
			
			if (downloadItem != null) {
				if (isDownloadable && isDownloadable(currentUri)) {
					downloadItem.setVisible(true);
				} else {
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				if (isDownloadable && isQueuedOrDownloading(currentUri)) {
					cancelDownloadItem.setVisible(true);
				} else {
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				if (item != null && item.isRemote() && audioCache.hasFile(getCurrentUri())) {
					deleteItem.setVisible(true);
				} else {
					deleteItem.setVisible(false);
				}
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
	protected void onStart() {
		super.onStart();

	    ActivityHooks.onActivityStarted(this);
	    
	    if (playlist == null) {
	    	playlist = Podcast12530_PlaylistManager.getCurrentPlaylist();
	    	playlist = Podcast12530_PlaylistManager.getCurrentPlaylist();
	    }
	    
		if (playlist != null) {
			if (currentTrack != -1) {
				playTrack(currentTrack);
			} else {
				Intent i = getIntent();
				if (i != null) {
					int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
					
					if (trackIndex != -1) {
						playTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are checked so a bind already pending from startAudioService is not repeated.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent i = new Intent("com.lanrera.murottal30juz.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent ci = new Intent("com.lanrera.murottal30juz.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			bindService(ci, cacheConnection, Context.BIND_AUTO_CREATE);
	    }

		final String STATE_CHANGED = "com.lanrera.murottal30juz.broadcast.STATE_CHANGED";
		final String POSITION_CHANGED = "com.lanrera.murottal30juz.broadcast.POSITION_CHANGED";
		final String TRACK_CHANGED = "com.lanrera.murottal30juz.broadcast.TRACK_CHANGED";
		final String NOW_PLAYING_TEXT_CHANGED = "com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
		final String ERROR = "com.lanrera.murottal30juz.broadcast.ERROR";

		// Each receiver is created and registered only when null; onStop clears it, so each start
		// registers a new one.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(STATE_CHANGED);
			intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(POSITION_CHANGED);
			intentFilter.addAction(TRACK_CHANGED);
			intentFilter.addAction(ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new Podcast12530_Episode$AudioServiceReceiver(this);
			
			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloaderReceiver == null) {

			final String DOWNLOADED = "com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED";
			final String PROGRESS = "com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS";
			final String CANCELLED = "com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED";
			final String DOWNLOADER_ERROR = "com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR";
			
			IntentFilter intentFilter = new IntentFilter(DOWNLOADED);
			intentFilter.addAction(PROGRESS);
			intentFilter.addAction(CANCELLED);
			intentFilter.addAction(DOWNLOADER_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new Podcast12530_Episode$FileDownloaderReceiver(this);
			
			if (downloaderReceiver != null) {
				this.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			final String DOWNLOADED = "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED";
			final String LOADED = "com.lanrera.murottal30juz.AudioCache.broadcast.LOADED";
			final String DOWNLOADING = "com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING";
			final String STATUS_CHANGE = "com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE";
			final String ALREADY_IN_CACHE = "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE";
			final String DELETED = "com.lanrera.murottal30juz.AudioCache.broadcast.DELETED";
			final String CANCELLED = "com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED";
			final String CACHE_ERROR = "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR";
			
			IntentFilter intentFilter = new IntentFilter(DOWNLOADED);
			intentFilter.addAction(LOADED);
			intentFilter.addAction(DOWNLOADING);
			intentFilter.addAction(STATUS_CHANGE);
			intentFilter.addAction(ALREADY_IN_CACHE);
			intentFilter.addAction(DELETED);
			intentFilter.addAction(CANCELLED);
			intentFilter.addAction(CACHE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new Podcast12530_Episode$AudioCacheServiceReceiver(this);
			
			if (audioCacheReceiver != null) {
				this.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		syncProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (audioCache != null) {
			audioCache.startSave("Podcast12530_cache.dat");
		} else {
			Intent i = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12530_cache.dat");
			startService(i);
		}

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

		if (audioReceiver != null) {
			this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			this.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Views are cleared and looked up again on demand after the next start.
		this.seekBar = null;
		this.statusText = null;
		
        ActivityHooks.onActivityStopped(this);
	}

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * controls in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12530_Episode episode;

		AudioServiceConnection(Podcast12530_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Sets the field before calling syncProgress, which returns early while audioService
			// is null.
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.audioBound = true;
			episode.audioBinding = false;
			episode.syncProgress();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing both flags lets the next onStart bind again.
			episode.audioService = null;
			episode.audioBound = false;
			episode.audioBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for this podcast's cache
	 * file, and shows the track's cache status and download options.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast12530_Episode episode;

		AudioCacheConnection(Podcast12530_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((ServiceBinder) binder).getService();
			episode.cacheBound = true;
			episode.cacheBinding = false;
			// Asks the cache to load this podcast's file; the LOADED broadcast for that file later
			// refreshes the download menu.
			episode.audioCache.queueLoad("Podcast12530_cache.dat");
			if (episode.playlist != null && episode.currentTrack != -1) {
				episode.refreshStatus(episode.getCurrentUri());
			}
			episode.updateDownloadMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Once this field is null, methods fall back to service intents or skip their cache
			// lookups.
			episode.audioCache = null;
			episode.cacheBound = false;
			episode.cacheBinding = false;
		}
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12530_Episode episode;

		PlayClickListener(Podcast12530_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playMode);
		}
	}

	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12530_Episode episode;

		PauseClickListener(Podcast12530_Episode episode) {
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
		private final Podcast12530_Episode episode;

		SeekBarListener(Podcast12530_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only the user's own moves are handled; the bar's updates from syncProgress and
			// refreshProgress are not from the user, so they do not seek the player back.
			if (fromUser) {
				episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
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

	/** The progress indicator's tick: blinks the current time while the track is paused. */
	static final class ProgressIndicatorCallback implements Runnable {
		private final Podcast12530_Episode episode;

		ProgressIndicatorCallback(Podcast12530_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Each tick flips the time between visible and invisible, which makes it blink.
			if (episode.timeCurrent != null) {
				episode.timeCurrent.setVisibility(
						episode.timeCurrent.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class ProgressUpdater implements Runnable {
		private final Podcast12530_Episode episode;

		ProgressUpdater(Podcast12530_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// syncProgress posts this runnable again while the track plays, so playback keeps the
			// updates going once a second.
			episode.syncProgress();
		}
	}
}
