/*
 * Episode screen for one track of a playlist: it shows the track's title, number, date and
 * description, plays it through the bound AudioService, and downloads, caches or deletes it
 * through the bound AudioCacheService. onStart fetches the playlist, shows the track, binds both
 * services and registers three broadcast receivers; onStop saves the cache, unbinds and
 * unregisters. As a result the service fields are null outside that window and before connection,
 * and their uses check for null. The receivers and listeners call back through the static access
 * methods and package fields to update the status line, seek bar, buttons and menus. The playlist
 * together with currentTrack defines the current file that the receivers and menus compare
 * against.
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

public class Podcast12537_Episode extends SherlockActivity {
	/**
	 * Name under which the cache service saves its state in onStop and loads it on connect;
	 * AudioCacheServiceReceiver matches LOADED broadcasts against it.
	 */
	static final String SAVED_CACHE_FILE_NAME = "Podcast12537_cache.dat";
	Playlist playlist;
	/**
	 * Theme index, -1 until onCreate looks it up; a negative result leaves the app name as the
	 * action bar title.
	 */
	int podcastIndex = -1;
	/**
	 * Index of the shown track in playlist, -1 while none is shown; it is saved under "Track"
	 * across recreation.
	 */
	int currentTrack = -1;
	private boolean shareEnabled = false;
	/**
	 * Bound services, set by the connection callbacks and cleared in onStop.
	 */
	AudioCacheService audioCacheService;
	AudioService audioService;
	boolean playbackStarted;
	/**
	 * Mode used by the play button; onStart reloads it from preferences each time the screen
	 * starts.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status reset that follows a delete.
	 */
	final Handler handler = new Handler();
	/**
	 * Options-menu items kept from onCreateOptionsMenu so their visibility can be changed later;
	 * they are null until the menu exists.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Static switch for offering downloads in the context menu and in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Shared listeners, also swapped onto the buttons area by updateButtons to match the shown
	 * button.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
	
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	
	/**
	 * Bound means onServiceConnected has run; binding means bindService was called but no
	 * connection has arrived yet. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a pending bind is released as well.
	 */
	boolean audioBound;
	boolean cacheBound;
	private boolean audioBinding;
	private boolean cacheBinding;
	
	private ImageView backgroundImage;
	
	private TextView statusText;
	ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Registered in onStart and unregistered and nulled in onStop.
	 */
	private Podcast12537_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12537_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12537_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * Blinks the current-time text while the player is paused, through ProgressTimerHandler.
	 */
	private ProgressTimer loadingIndicator = new ProgressTimer(new ProgressTimerHandler(this));
	
	/**
	 * Re-posted one second later by updateSeekBar while the service plays, which forms the seek
	 * bar's refresh loop.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
	
	/**
	 * Looks the seek bar up once and keeps it; onStop clears the field so the next lookup finds
	 * the current view.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The cache's status wins unless it is NONE or the cache service is unbound. For example, a
	 * track the cache marks DOWNLOADED shows DOWNLOADED while playing, while an unknown track
	 * shows defaultStatus.
	 */
	final CacheStatus resolveStatus(String filePath, CacheStatus defaultStatus) {
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(filePath) : CacheStatus.NONE;
		
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		
		return status;
	}
	
	/**
	 * Makes track the shown one and fills every view from its AudioItem, then brings the status,
	 * seek bar, menus and buttons in line with the cache and the player. With no playlist or no
	 * item at that index nothing happens, and currentTrack keeps its old value.
	 */
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			
			if (item != null) {	
				currentTrack = track;
				String title = item.getTitle();
				String description = item.getDescription();
				String dateText = "";
				
				// A date that DateParser can read becomes relative text at minute resolution, such
				// as "3 days ago"; an unreadable date is shown as raw text, and an empty one hides
				// the date view.
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date releaseDate = DateParser.parse(item.getDate());
					Date currentDate = new Date();
					
					if (releaseDate != null) {
						long releaseDateMillis =releaseDate.getTime();
						long currentDateMillis = currentDate.getTime();
						
						dateText = DateUtils.getRelativeTimeSpanString(releaseDateMillis, currentDateMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.getDate();
					}
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				
				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// Shown one-based: currentTrack 0 in a 30-item playlist fills x_of_y with 1
					// and 30.
					String trackNumberText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					
					if (trackView != null) {
						trackView.setText(trackNumberText);
						
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				
				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null) {
							if (description != null) {
						descriptionView.setText(description);
						}
					else {
					descriptionView.setText(getString(R.string.no_description));
					}
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = (View)findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				
				String artistText = "";
				
				if (artistText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artistText);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				// The cache status comes first, then the saved position, so a track opened again
				// shows where it was left.
				updateCacheStatus(item.getUri());
				
				updateProgressFor(item.getUri());
				
				// Duration is in seconds and the bar runs in milliseconds, so 245 s gives a max of
				// 245000. A duration of 0 keeps the previous max and total time.
				if (item.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				
				updateMenuVisibility();
				
				updateDownloadMenu();
				
				// Applies the player's current state the same way accessApplyPlayerState does,
				// with the buttons set from isPlaying.
				if (audioService != null) {
					updateButtons(audioService.isPlaying());
					
					PlayerState playerState = audioService.getPlayerState();
					
					if (playerState == PlayerState.Playing) {
						updateSeekBar();
						
						hideSpinner();
						
						updateStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						// Paused makes the current time blink.
						showSpinner();
						
						updateStatus(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						resetProgress();
						
						hideSpinner();
						
						updateStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						hideSpinner();
						
						if (playlist != null) {
							AudioItem currentTrackInfo = playlist.getItem(currentTrack);
							
							final boolean hasTrackInfo = currentTrackInfo != null;
							
							if (hasTrackInfo) {
								// Buffering is shown only for a remote item with no cached copy.
								final boolean playingCurrentTrack = currentTrackInfo.isRemote();
								final boolean cacheExists = audioCacheService != null && audioCacheService.hasFile(currentTrackInfo.getUri());
								
								if (playingCurrentTrack && !cacheExists) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				String pageTitle = "Podcast" + " (" + UiHelper.getThemeName(this, podcastIndex) + ")";
			}
		}
	}
	
	/**
	 * Skips an id that is already in the menu, so an entry is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int titleId) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(0, menuItemId, 0, titleId);
		}
	}
	
	// Entry points for the receivers and listeners, which live in separate classes
	static void accessShowTrack(Podcast12537_Episode episode, int track) {
		episode.showTrack(track);
	}
	
	/**
	 * Finds the bar lazily, then sets max before progress so the progress is not clamped to the
	 * old max. The bar hides itself once progress reaches max, for example at 1000 of 1000.
	 */
	static void accessShowDownloadProgress(Podcast12537_Episode episode, int progress, int max) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	static void accessStartPlaybackService(Podcast12537_Episode episode, Intent intent) {
		episode.startPlaybackService(intent);
	}
	
	/**
	 * Maps a player state onto the screen. Playing restarts the seek-bar loop and shows the
	 * resolved status, Paused blinks the time, Stopped zeroes the bar, and Preparing may show
	 * buffering. Any other state only changes the buttons.
	 */
	static void accessApplyPlayerState(Podcast12537_Episode episode, PlayerState playerState) {
		episode.updateButtons(playerState == PlayerState.Playing);
		
		if (playerState == PlayerState.Playing) {
			episode.updateSeekBar();
			
			episode.hideSpinner();
			
			episode.updateStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.PLAYING));
		} else if (playerState == PlayerState.Paused) {
			episode.showSpinner();
			
			episode.updateStatus(CacheStatus.PAUSED);
		} else if (playerState == PlayerState.Stopped) {
			episode.resetProgress();
			
			episode.hideSpinner();
			
			episode.updateStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.STOPPED));
		} else if (playerState == PlayerState.Preparing) {
			episode.hideSpinner();
			
			if (episode.playlist != null) {
				AudioItem currentTrackInfo = episode.playlist.getItem(episode.currentTrack);
				
				if (currentTrackInfo != null && currentTrackInfo.isRemote() && (episode.audioCacheService == null || !episode.audioCacheService.hasFile(currentTrackInfo.getUri()))) {
					episode.setStatusText(episode.getString(R.string.buffering));
				}
			}
		}
	}
	
	static void accessUpdateStatus(Podcast12537_Episode episode, CacheStatus status) {
		episode.updateStatus(status);
	}
	
	static void accessStartPlayback(Podcast12537_Episode episode, PlayMode playerMode) {
		episode.startPlayback(playerMode);
	}
	
	/**
	 * This is a no-op unless the path, the cache service and the playlist are all present. The
	 * position is taken from the bound audio service when it holds this track; otherwise only the
	 * status is stored.
	 */
	static void accessSaveItemStatus(Podcast12537_Episode episode, String filePath, CacheStatus status) {
		if (filePath != null && episode.audioCacheService != null && episode.playlist != null) {
			int progress = episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack)) ? episode.audioService.getPosition() : -1;
			
			if (progress != -1) {
				episode.audioCacheService.setItemProgressStatus(filePath, progress, status);
			} else {
				episode.audioCacheService.setItemStatus(filePath, status);
			}
		}
	}
	
	static void accessHideDownloadProgress(Podcast12537_Episode episode) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}
	
	static void accessResetButtons(Podcast12537_Episode episode) {
		episode.updateButtons(false);
	}
	
	/**
	 * True only when the cache service is bound and the track is not QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING; NONE, CANCELLED and ERROR all allow a new download.
	 */
	private boolean canDownload(String filePath) {
		boolean result = false;
		
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(filePath);
			
			if (status != CacheStatus.QUEUED &&
					status != CacheStatus.DOWNLOADING && 
					status != CacheStatus.DOWNLOADED &&  
					status != CacheStatus.PLAYING) {
				result = true;
			}
		}
		
		return result;
	}

	private void updateStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY leave the status line empty instead of showing a label.
			if (status == CacheStatus.STOPPED || 
					status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));				
			}
		}
	}

	/**
	 * True when the service's playlist is this screen's playlist, whichever track it plays.
	 */
	private boolean isPlayingFromPlaylist() {
		return (audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isQueuedOrDownloading(String filePath) {
		boolean result = false;
		
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(filePath);
			
			if (status == CacheStatus.QUEUED ||
					status == CacheStatus.DOWNLOADING) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Plays the shown track from the right source. A local file plays directly. A remote track
	 * plays from the cache if a copy is there, streams in STREAM mode, or is otherwise queued to
	 * download and then play. Each play starts at the seek bar's position, which is also stored as
	 * the track's saved progress.
	 */
	private void startPlayback(PlayMode playerMode) {
		if (playlist != null) {
			if (playlist.isValidIndex(currentTrack)) {
				AudioItem item;
				// The service gets this playlist and is reset with auto-start before any play
				// intent, so the intent's TRACK_INDEX refers to this playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					audioService.setAutoStart(true);
				}
				item = playlist.getItem(currentTrack);
				if (item != null) {
					if (item.isLocalFile() || 
							item.isLocalFile()) {
						Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						int startPosition = getPlaybackPosition();
						intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", startPosition);
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(item.getUri(), startPosition);
						}
						
						updateStatus(CacheStatus.PLAYING);
						
						startPlaybackService(intent);
					} else if (item.isUnavailable() || 
							!item.isRemote()) {
						// nothing to play
					} else if (audioCacheService != null) {
						if (audioCacheService.hasFile(item.getUri())) {
							Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
							int startPosition = getPlaybackPosition();
							intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", startPosition);
							
							audioCacheService.setProgress(item.getUri(), startPosition);
						
							// Labels STREAMING when the service is already streaming this same
							// file, and PLAYING otherwise.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								updateStatus(CacheStatus.STREAMING);
							} else {
								updateStatus(CacheStatus.PLAYING);
							}
							
							startPlaybackService(intent);
						} else {
							if (playerMode == PlayMode.STREAM) {
								Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
								int startPosition = getPlaybackPosition();
								intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", startPosition);
								
								audioCacheService.setProgress(item.getUri(), startPosition);
							
								// Conversely, shows PLAYING when the service already plays this
								// file from a local copy.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
									updateStatus(CacheStatus.PLAYING);
								} else {
									updateStatus(CacheStatus.STREAMING);
								}
								
								startPlaybackService(intent);
							} else {
								// Not cached and not in stream mode, so a download with autoplay
								// is queued, the same call that context item 11 makes;
								// AudioCacheServiceReceiver starts playback when DOWNLOADED
								// arrives.
								if (canDownload(item.getUri())) {
									String filePath = item.getUri();
									
									if (filePath != null && filePath.length() > 0) {														
										if (StorageUtils.isStorageWritable()) {
											audioCacheService.setProgress(item.getUri(), getPlaybackPosition());
											// A false result means the cache service did not start
											// the download.
											if (!audioCacheService.download(filePath, false, true)) {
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
	
	/**
	 * False for null or empty paths, so the empty current file of a screen with no track never
	 * matches.
	 */
	final boolean isCurrentFile(String filePath) {
		boolean result = filePath != null && filePath.length() > 0;
		
		result = result && filePath.equals(getCurrentFile());
		
		return result;
	}

	/**
	 * True when the service plays this playlist and its track index is the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && 
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.getTrackIndex() == currentTrack));
	}

	/**
	 * Pauses only when the shown track is the active one; PAUSED is stored in the cache before the
	 * pause intent is sent.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean currentTrackIsActive = isCurrentTrackActive();
				
			if (currentTrackIsActive) {
				if (audioCacheService != null) {
					audioCacheService.setItemStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				
				Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	final void setStatusText(String statusText) {
		if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(statusText);
		}
	}
	
	/**
	 * startService keeps the player running after this screen unbinds in onStop. The bind is made
	 * only once, with its flag set so onStop can release it. When already bound, the seek bar is
	 * refreshed at once because onServiceConnected will not run again.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		
		if (!audioBound) {
			audioBinding = true;		
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * The seek bar's progress in milliseconds, or 0 when there is no bar.
	 */
	private int getPlaybackPosition() {
		int result = 0;
		
		SeekBar seekBar = getSeekBar();
		
		if (seekBar != null) {
			result = seekBar.getProgress();
		}
		
		return result;
	}
	
	final void updateCacheStatus(String filePath) {
		if (audioCacheService != null) {
			updateStatus(audioCacheService.getStatus(filePath));
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the buttons area's click at the matching
	 * action.
	 */
	private void updateButtons(boolean playing) {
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
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The shown item's URI, or an empty string when there is no playlist or no item at
	 * currentTrack.
	 */
	final String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return (item != null ? item.getUri() : "");
	}
	
	/**
	 * Only a positive saved position moves the bar; 0 leaves it where it is.
	 */
	final void updateProgressFor(String filePath) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filePath);
			
			if (progress > 0) {
				SeekBar seekBar = getSeekBar();
				
				if (seekBar != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * The go-to-current item shows when the service plays this playlist at an index other than the
	 * shown track; the menu is redrawn only if its visibility changed.
	 */
	final void updateMenuVisibility() {
		if (gotoCurrentItem != null) {
			boolean currentVisible = gotoCurrentItem.isVisible();
			
			boolean newVisible = audioService != null && this.currentTrack != -1 && isPlayingFromPlaylist() &&
				(playlist == null || (playlist.getCurrentIndex() != currentTrack));
			
			if (currentVisible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				this.invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}
	
	/**
	 * Recomputes the download, cancel and delete items from the cache state and redraws the menu
	 * once, and only if an item changed. Download needs a remote, uncached track that canDownload
	 * allows; cancel needs DOWNLOADING; delete needs a cached remote track. Without the cache
	 * service or a playlist, all three are hidden.
	 */
	final void updateDownloadMenu() {
		boolean dirty = false;
		
		if (audioCacheService != null && playlist != null) {
			String filePath = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			
			boolean itemDownloadable = item != null && item.isRemote() && !audioCacheService.hasFile(filePath);
			
			if (downloadItem != null) {
				if (downloadItem.isVisible() != (itemDownloadable && canDownload(filePath))) {
					downloadItem.setVisible((itemDownloadable && canDownload(filePath)));
					dirty = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible() != (itemDownloadable && (audioCacheService != null && audioCacheService.getStatus(filePath) == CacheStatus.DOWNLOADING))) {
					cancelDownloadItem.setVisible((itemDownloadable && (audioCacheService != null && audioCacheService.getStatus(filePath) == CacheStatus.DOWNLOADING)));
					dirty = true;
				}
			}
			
			if (deleteItem != null) {
				if (deleteItem.isVisible() != ((item != null && item.isRemote() && audioCacheService.hasFile(getCurrentFile())))) {
					deleteItem.setVisible((item != null && item.isRemote() && audioCacheService.hasFile(getCurrentFile())));
					dirty = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					dirty = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					dirty = true;
				}
			}
			
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					dirty = true;
				}
			}
		}
		
		if (dirty) {
			this.invalidateOptionsMenu();
		}
	}
	
	final void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}
	
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Re-finds the seek bar, then fills it from the player when the player has this track
	 * prepared, or otherwise from the track's saved cache position. While playing, it posts
	 * progressUpdater for one second later, which calls back here; this gives a one-second loop
	 * that ends once playback stops.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			boolean currentTrackIsActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
				audioService.getTrackIndex() == currentTrack;
			
			if (audioService.isPrepared() && currentTrackIsActive) {
				// The prepared player's duration overrides the listed duration that showTrack set.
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
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				
				if (playlist != null) {					
					item = playlist.getItem(currentTrack);
				}
				
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.getUri());
					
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
			
			// A fresh listener is attached on each refresh; it passes the user's moves to the
			// player and the cache.
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
			
			// Pause shows only when the service is playing and the track is the shown one.
			updateButtons(audioService.isPlaying() && currentTrackIsActive);
		}
	}
	
	final void showSpinner() {
		if (loadingIndicator != null) {
			loadingIndicator.start();
		}
	}
	
	/**
	 * Stops the blink only once currentTimeText has been looked up, and makes the time visible
	 * because the blink may have stopped while it was hidden.
	 */
	final void hideSpinner() {
		if (loadingIndicator != null) {
			if (currentTimeText != null) {
				loadingIndicator.stop();
				
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				
				startService(intent);
			}
			break;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;
		case 11:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, true);
			} else { 
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
				
				startService(intent);
			}
			break;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentFile());
				
				startService(intent);
			}
			break;
		case 14:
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
			if (isPlayingFromPlaylist()) {
				Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}			
			break;
		case 18:
			if (isPlayingFromPlaylist()) {
				// Seeks to 0 and stores 0 as the saved progress of the playlist's current item;
				// the bar is reset only when that item is the shown track.
				audioService.seekTo(0);
				
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.getUri(), 0);
						}
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast12537);
		
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			// A failed parse leaves the layout's own text color.
			try {	
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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
			buttonsView = (View)findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// podcastIndex starts at -1, so the theme id is looked up once per instance.
		if (podcastIndex == -1) {
			podcastIndex = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12537");
		}
	
		ActionBar actionBar = this.getSupportActionBar();
		
		if (actionBar != null) {
			String listString = "list";
			
			UiHelper.setupActionBar(actionBar, true, themeHelper.getIconId(this, listString));
			
	        String title;
	        if (podcastIndex >= 0) {
	        	title = UiHelper.getThemeName(this, podcastIndex);
	        } else {
	        	title = getString(R.string.app_name);
	        }
	        
	        UiHelper.setActionBarTitle(actionBar, title);
		}
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12537_background_image);
		}
		
		View backgroundFrosting = (View)findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// ARGB 0x7F333333 is dark gray at about half opacity, laid over the background image.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		
		// Restores the track saved in onSaveInstanceState; onStart shows it once the playlist has
		// been fetched.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			
			if (playlist != null) {
				if (currentTrack != -1) {
					showTrack(currentTrack);
				}
			}
		}
		
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			
			if (intent != null) {
				int intent_track = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast12537_PlaylistManager.getCurrentPlaylist();
				
				showTrack(intent_track);
			}
		}
		
		ActivityHooks.onActivityCreated(this);
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the play-button menu from the shown track's state; only the header is added until
		// the cache service is bound and a playlist is set.
		super.onCreateContextMenu(menu, v, menuInfo);
			
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
			
				boolean isCurrentTrackActive = isCurrentTrackActive();
				boolean itemDownloadable = item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentFile());
		
				// A remote track not yet cached offers download unless downloads are disabled or
				// one is under way, cancel while queued or downloading, stream when it has no
				// playback or download status, and pause and stop when it is the active track.
				if (itemDownloadable) {
					if (downloadsEnabled && canDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);					
					}
					
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					boolean isNonStoppedPlaybackItem = false;
					
					String filePath = getCurrentFile();
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(filePath);
						
						isNonStoppedPlaybackItem = status != CacheStatus.STREAMING && 
							status != CacheStatus.DOWNLOADING && 
							status != CacheStatus.DOWNLOADED && 
							status != CacheStatus.PLAYING &&
							status != CacheStatus.PAUSED;
					}
					
					if (isNonStoppedPlaybackItem) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					
					if (isCurrentTrackActive && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackActive && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// A local or already cached track gets only play, pause and stop.
					if (audioService != null) {
						if (!isCurrentTrackActive || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						
						if (isCurrentTrackActive && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						
						if (isCurrentTrackActive && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// isCurrentTrackActive is false whenever audioService is null, so this
						// adds Play without touching audioService.
						if (!isCurrentTrackActive || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				// Rewind needs a position above 0; delete needs a cached copy.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				
				if (audioCacheService.hasFile(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);				
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 0 is the about dialog; other ids go to the superclass.
		Dialog dialog = null;
		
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
		// Keeps the four items for later visibility changes; with sharing off the share item is
		// removed, and otherwise its intent text is built from the shown track.
		MenuInflater inflater = this.getSupportMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					
					String title = "";
					String pageTitle = getTitle().toString();
					
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(currentTrack);
						
						if (trackItem != null) {
							title = trackItem.getTitle();
							
				            String currentTrackArtist = trackItem.getArtist();
				            String currentTrackAlbum = trackItem.getAlbum();
				            
	            			String currentTrackReleaseDate = trackItem.getDate();
	            			
				            boolean hasArtist = currentTrackArtist != null && currentTrackArtist.length() > 0;
				            boolean hasAlbum = currentTrackAlbum != null && currentTrackAlbum.length() > 0;
				            boolean hasReleaseDate = currentTrackReleaseDate != null && currentTrackReleaseDate.length() > 0;
				            
				            // Text takes the form "Title (Artist, Album, date) uri", dropping
				            // missing parts; a date that DateParser cannot read is left out.
				            if (hasArtist || hasAlbum || hasReleaseDate) {
				            	title = title + " (";
				            	
				            	if (hasArtist) {
				            		title = title + currentTrackArtist;				            		
				            		
				            		if (hasAlbum) {
					            		title = title + ", " + currentTrackAlbum;	
					            	}
				            		
				            		if (hasReleaseDate) {
				            			Date parsedDate = DateParser.parse(currentTrackReleaseDate);
										if (parsedDate != null) {
											title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			            				}
				            		}
					            } else if (hasAlbum) {
					            	title = title + currentTrackAlbum;
					            	
				            		if (hasReleaseDate) {
				            			Date parsedDate = DateParser.parse(currentTrackReleaseDate);
										if (parsedDate != null) {
											title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			            				}
				            		}
					            } else if (hasReleaseDate) {
			            			Date parsedDate = DateParser.parse(currentTrackReleaseDate);
									if (parsedDate != null) {
										title = title + (DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		            				}
			            		}
				            	
				            	title = title + ")";
				            }
				            
				            title = title + " ";
				            title = title + trackItem.getUri();
						}
					} else {
						title = pageTitle;
					}
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        		sendIntent.setType("text/plain");
	        		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
	        		
	        		shareActionProvider.setShareIntent(sendIntent);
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
		
		// Stopping the timer keeps it from touching views after the screen is destroyed.
		if (loadingIndicator != null) {
			loadingIndicator.stop();
		}
		
		super.onDestroy();
		
		if (backgroundImage != null) {
			// Drops both drawables so the view no longer holds the background image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {			
			setIntent(intent);
			
			// The manager's playlist replaces the current one only when it is not null; a missing
			// TRACK_INDEX or -1 keeps the shown track.
			Playlist playlist = Podcast12537_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Download, cancel, delete, stop and rewind act like their context-menu counterparts.
		// Other items go to UiHelper's common handling and then the superclass, and false is
		// returned only when neither handled the item.
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentFile());
				
				startService(intent);
			}
			break;				
		case R.id.stop:
			if (isPlayingFromPlaylist()) {
				Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case R.id.rewind:
			if (isPlayingFromPlaylist()) {
				audioService.seekTo(0);
				
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.getUri(), 0);
						}
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");								
				}
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				
				// -1 means the playlist has no current track, which is reported with a toast.
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			
			startActivity(intent);
			break;
		default:
			if (!UiHelper.handleCommonMenuItem(this, item)) {
				if (!super.onOptionsItemSelected(item)) {
					result = false;
				}
			}
			break;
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
		// Recomputes every menu visibility before each display; unlike updateDownloadMenu, it also
		// honours downloadsEnabled and shows cancel while queued as well as while downloading.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingFromPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				
				int currentTrackIndex = playlist.getCurrentIndex();
				
				// Needs the service on this playlist and a current index other than -1 and other
				// than the shown track; for example, playing 5 while showing 2 shows the item.
				gotoCurrentItem.setVisible(isPlayingFromPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != currentTrack));
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String filePath = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			
			boolean itemDownloadable = item != null && item.isRemote() && !audioCacheService.hasFile(filePath);
			
			if (downloadItem != null) {
				downloadItem.setVisible((itemDownloadable && canDownload(filePath)));
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((itemDownloadable && isQueuedOrDownloading(filePath)));
			}				
			
			if (deleteItem != null) {
				deleteItem.setVisible((item != null && item.isRemote() && audioCacheService.hasFile(getCurrentFile())));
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
		
		// Read back in onCreate as currentTrack.
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onActivityStarted(this);
		
			// The playlist is fetched only when none is held yet.
			if (playlist == null) {
				playlist = Podcast12537_PlaylistManager.getCurrentPlaylist();
				playlist = Podcast12537_PlaylistManager.getCurrentPlaylist();
			}
		
		if (playlist != null) {
			// A track shown earlier takes priority; otherwise the intent's TRACK_INDEX is shown
			// when present.
			if (currentTrack != -1) {
				showTrack(currentTrack);	
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int intent_track = intent.getIntExtra("TRACK_INDEX", -1);

					if (intent_track != -1) {
						showTrack(intent_track);
					}
				}
			}
		}
		
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The pending flag is set at bind time, so a later onStart before the connection arrives
		// does not bind again.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
	
			Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, getApplicationContext(), AudioService.class);
			
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
				
			bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when absent, and onStop unregisters and
		// nulls it, so each start holds at most one of each.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Podcast12537_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new Podcast12537_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new Podcast12537_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {		
		// Saves the cache state under SAVED_CACHE_FILE_NAME, through the bound service or by a
		// started-service intent when unbound. It then unbinds, unregisters and forgets lazily
		// found views, reversing onStart.
		super.onStop();
		
		if (audioCacheService != null) {
			audioCacheService.startSave(SAVED_CACHE_FILE_NAME);
		} else {
			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", SAVED_CACHE_FILE_NAME);
			startService(intent);
		}
			
		// A pending bind is released too. The flags and field are cleared here because
		// onServiceDisconnected is not called for an unbind.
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
			audioCacheService = null;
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
		
		// Forgotten so that the next start looks these views up again.
		statusText = null;
		
		seekBar = null;
		
		ActivityHooks.onActivityStopped(this);
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12537_Episode episode;
		
		PlayClickListener(Podcast12537_Episode episode, byte unused) {
			this.episode = episode;
		}
		
		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playerMode);
		}
	}
	
	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12537_Episode episode;
		
		PauseClickListener(Podcast12537_Episode episode, byte unused) {
			this.episode = episode;
		}
		
		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}
	
	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * controls in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12537_Episode episode;
		
		AudioServiceConnection(Podcast12537_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.audioBound = true;
			episode.audioBinding = false;
			// With the service now set, updateSeekBar brings the bar, times and buttons in line
			// with a track that is already playing.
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
	 * file and shows the track's cache status.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast12537_Episode episode;
		
		AudioCacheServiceConnection(Podcast12537_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCacheService = ((ServiceBinder) binder).getService();
			episode.cacheBound = true;
			episode.cacheBinding = false;
			// The load completes later with a LOADED broadcast, which refreshes the download menu
			// again.
			episode.audioCacheService.queueLoad(SAVED_CACHE_FILE_NAME);
			if (episode.playlist != null && episode.currentTrack != -1)
				episode.updateCacheStatus(episode.getCurrentFile());
			episode.updateDownloadMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCacheService = null;
			episode.cacheBound = false;
			episode.cacheBinding = false;
		}
	}
	
	/** The loading indicator's tick: blinks the current time. */
	static final class ProgressTimerHandler implements Runnable {
		private final Podcast12537_Episode episode;
		
		ProgressTimerHandler(Podcast12537_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void run() {
			// Each tick flips the current time between visible and invisible, so it blinks while
			// the indicator runs.
			if (episode.currentTimeText != null)
				episode.currentTimeText.setVisibility(
					episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class ProgressUpdater implements Runnable {
		private final Podcast12537_Episode episode;
		
		ProgressUpdater(Podcast12537_Episode episode) {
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
	static final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12537_Episode episode;
		
		SeekBarChangeListener(Podcast12537_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user moves act here; setProgress calls from the refresh loop are ignored.
			if (fromUser) {
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				// The player seeks only when it plays the shown track; otherwise the value is just
				// saved as the start point for the next play.
				if (episode.isCurrentTrackActive())
					episode.audioService.seekTo(progress);
				if (episode.audioCacheService != null)
					episode.audioCacheService.setProgress(episode.getCurrentFile(), progress);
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
	static final class ClearStatusRunnable implements Runnable {
		private final Podcast12537_Episode$AudioCacheServiceReceiver receiver;
		
		ClearStatusRunnable(Podcast12537_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}
		
		@Override
		public void run() {
			receiver.episode.updateCacheStatus(receiver.episode.getCurrentFile());
		}
	}
}
