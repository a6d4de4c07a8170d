/*
 * Drives the screen for one episode of a playlist: it shows the track's title, date, description,
 * duration and saved position, and lets the user play, pause, stream, rewind, download, cancel or
 * delete the episode through the play and pause buttons, a context menu and the options menu.
 * onStart takes the playlist from Podcast12532_PlaylistManager, shows a track, binds the audio and
 * audio cache services and registers three broadcast receivers; onStop saves the cache, unbinds
 * the services and unregisters the receivers, so service references and receivers exist only
 * between those two calls. Commands reach AudioService and AudioCacheService as direct calls on a
 * bound instance, or as explicit service intents when the cache service is not bound. The
 * receivers, service connections and runnables all share this activity's package-visible fields,
 * such as currentTrack, playlist and the two service references.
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
import android.view.View.OnClickListener;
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
 * Handles podcast episode screen.
 */
public class Podcast12532_Episode extends SherlockActivity {
	/**
	 * Downloads enabled.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Action bar.
	 */
	private static ThemeHelper actionBarHelper = new ThemeHelper();	
	
	/**
	 * Index of the title for this podcast.
	 */
	int titleId = -1;

	/**
	 * Index of the shown track in the playlist.
	 */	
	int currentTrack = -1;
	
	/**
	 * Share action button/option enabled?
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Menu item that jumps to the podcast
	 * currently playing.
	 */
	private MenuItem gotoCurrentItem;
	

	/**
	* Menu item that allows downloading of
	* the current podcast.
	*/
	private MenuItem downloadItem;

	/**
	* Menu item that cancels downloading of
	* the current podcast.
	*/
	private MenuItem cancelDownloadItem;

	/**
	* Menu item that deletes the downloaded
	* episode.
	*/
	private MenuItem deleteItem;

	/**
	 * Current playlist in use.
	 */
	Playlist playlist;
	
	/**
	 * Seek bar.
	 */
	SeekBar seekBar;	
	
	/**
	 * Playback time display.
	 */
	TextView timeCurrent;
	
	/**
	 * Total time display.
	 */	
	private TextView timeTotal;
	
	/**
	 * Status/download progress text display.
	 */	
	private TextView statusText;
	
	/**
	 * Audio cache download status.
	 */
	ProgressBar downloadProgress;
	
	/**
	 * Background image view if set.
	 */	
	private ImageView backgroundImage;

	/**
	 * Play button.
	 */
	private ImageButton playButton;

	/**
	 * Pause button.
	 */
	private ImageButton pauseButton;

	/**
	 * Buttons container.
	 */	
	private View buttonsView;
	
	/**
	 * Audio service is bound.
	 */
	boolean audioBound;
	
	/**
	 * Audio service is binding.
	 */
	private boolean audioBinding;
		
	/**
	 * Audio service.
	 */
	AudioService audioService;

	/**
	 * Audio service broadcast receiver.
	 */
	private Podcast12532_Episode$AudioServiceReceiver audioReceiver;

	/**
	 * File downloader broadcast receiver.
	 */
	private Podcast12532_Episode$FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Audio cache is bound.
	 */
	boolean cacheBound;
	
	/**
	 * Audio cache is binding.
	 */
	private boolean cacheBinding;
	
	/**
	 * Audio cache service.
	 */
	AudioCacheService cacheService;
	
	/**
	 * Audio cache service broadcast receiver.
	 */
	private Podcast12532_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Playback mode.
	 */
	PlayMode playMode = PlayMode.STREAM;	
	
	/**
	 * Main handler.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Seek bar update mechanism.
	 */
	Runnable seekUpdater = new SeekUpdateRunnable();
	
	boolean cacheFlag;	

	/**
	 * Play click listener.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	
	/**
	 * Pause click listener.
	 */
	private PauseClickListener pauseListener = new PauseClickListener();
	
	/**
	 * Audio service connection.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection();
	
	/**
	 * Audio cache service connection.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection();
	
	/**
	 * Spinner animation.
	 */
	private ProgressTimer spinnerAnimator = new ProgressTimer(new SpinnerRunnable());

	/**
	 * Returns the seek bar.
	 * @return SeekBar or null.
	 */
	final SeekBar getSeekBar() {
		// The seek bar is looked up once and kept in the field; onStop clears the field, so the
		// first call after a restart looks it up again.
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}
	
	/**
	 * Update cache service status for the current podcast.
	 * @param playbackStatusIfNone Default playback status if none.
	 * @return See above.
	 */
	final CacheStatus resolveStatus(String fileName, CacheStatus playbackStatusIfNone) {
		// Starting at NONE lets an unbound cache service fall through to the default. A cached
		// DOWNLOADED wins over a default of PLAYING, while a cache status of NONE yields PLAYING.
		CacheStatus status = CacheStatus.NONE;
		if(this.cacheService != null) {
			status = this.cacheService.getStatus(fileName);
		}
		/*
		 * If nothing in cache, set status to the given playback status.
		 */
		if(status == CacheStatus.NONE) {
			status = playbackStatusIfNone;
		}
		return status;
	}	
	
	/**
	 * Show podcast episode information.
	 * @param index Episode index.
	 */
	void showTrack(int index) {
		// Without a playlist, or without an item at the index, the method returns and the screen
		// and currentTrack stay as they were.
		if(this.playlist == null) {
			return;
		}
		AudioItem item = this.playlist.getItem(index);
		if(item == null) {
			return;
		}
		// currentTrack is set before the display is filled, because getCurrentUri and the helper
		// methods called below all read it.
		this.currentTrack = index;
		String itemTitle = item.getTitle();
		String description = item.getDescription();

		String date = "";
		if((item.getDate() != null) && (item.getDate().length() > 0)) {
			// A date the parser understands is shown as an abbreviated relative time span measured
			// from now with minute resolution; a date it cannot parse is shown as the raw string.
			Date publishDate = DateParser.parse(item.getDate());
			Date now = new Date();
			if(publishDate != null) {
				date = DateUtils.getRelativeTimeSpanString(
						publishDate.getTime(),
						now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.getDate();
			}
		}

		// artist is never assigned another value in this method, so the branch below always hides
		// the artist heading, line and text.
		String artist = "";

		/* Update display: */
		TextView titleText = (TextView)this.findViewById(R.id.title_text);
		if(titleText != null) {
			titleText.setText(itemTitle);
		}

		/* Track number: */
		TextView trackText = (TextView)this.findViewById(R.id.track_text);
		if((this.currentTrack != -1) && (this.playlist != null)) {
			// The track number is one-based: currentTrack 0 in a 12-item playlist fills the x_of_y
			// string with 1 and 12.
			String trackMessage = this.getString(
					R.string.x_of_y, (this.currentTrack + 1),
					this.playlist.size());
			if(trackText != null) {
				trackText.setText(trackMessage);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if(trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		TextView dateText = (TextView)this.findViewById(R.id.date_text);
		// The date view is hidden when there is no date text, so no empty row is left on screen.
		if((date != null) && (date.length() > 0)) {
			if(dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if(dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		
		TextView descText = (TextView)this.findViewById(R.id.description_text);
		if(descText != null) {
			// A null description is replaced by the no_description string, so the view never keeps
			// the text of a previously shown track.
			if(description != null) {
				descText.setText(description);
			} else {
				descText.setText(this.getString(R.string.no_description));
			}
		}
				
		TextView artistTextHeader = (TextView)this.findViewById(R.id.artist_heading);
		View artistTextLine = this.findViewById(R.id.artist_line);
		TextView artistText = (TextView)this.findViewById(R.id.artist_text);
		if(artist.length() > 0) {			
			if(artistTextHeader != null) {
				artistTextHeader.setVisibility(View.VISIBLE);
			}
			if(artistTextLine != null) {
				artistTextLine.setVisibility(View.VISIBLE);
			}			
			if(artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if(artistTextHeader != null) {
				artistTextHeader.setVisibility(View.GONE);
			}
			if(artistTextLine != null) {
				artistTextLine.setVisibility(View.GONE);
			}			
			if(artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		/*
		 * Cache status for this track.
		 */
		Podcast12532_Episode.this.updateCacheStatus(item.getUri());
		
		/*
		 * Total time.
		 */
		if(item.getDuration() > 0) {
			// The item duration is in seconds while the seek bar works in milliseconds, hence the
			// factor of 1000: 90 seconds gives a maximum of 90000.
			Podcast12532_Episode.this.setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
			if(Podcast12532_Episode.this.getSeekBar() != null) {
				Podcast12532_Episode.this.seekBar.setMax(item.getDuration() * 1000);
			}
		}
		
		/*
		 * Restore playback position.
		 */
		Podcast12532_Episode.this.restoreCachedProgress(item.getUri());
		
		/*
		 * Set visibility of the go to item.
		 */
		Podcast12532_Episode.this.updateGotoVisibility();
		
		/*
		 * Update menu items for the item.
		 */
		Podcast12532_Episode.this.updateMenuItems();
		
		/*
		 * Update the controls for the current player state.
		 */
		if(this.audioService != null) {
			// With the audio service bound, the controls follow the service's actual state through
			// the same mapping the audio receiver applies to state broadcasts.
			updatePlayPauseButtons(this.audioService.isPlaying());
			
			PlayerState status = this.audioService.getPlayerState();
			if(status == PlayerState.Playing) {
				Podcast12532_Episode.this.updateProgress();				
				Podcast12532_Episode.this.stopSpinner();
				Podcast12532_Episode.this.setPlaybackStatus(this.resolveStatus(this.getCurrentUri(), CacheStatus.PLAYING));
			} else if(status == PlayerState.Paused) {
				Podcast12532_Episode.this.startSpinner();
				Podcast12532_Episode.this.setPlaybackStatus(CacheStatus.PAUSED);
			} else if(status == PlayerState.Stopped) {
				Podcast12532_Episode.this.resetProgress();
				Podcast12532_Episode.this.stopSpinner();
				Podcast12532_Episode.this.setPlaybackStatus(this.resolveStatus(this.getCurrentUri(), CacheStatus.STOPPED));
			} else if(status == PlayerState.Preparing) {
				Podcast12532_Episode.this.stopSpinner();
				if(this.playlist != null) {
					AudioItem currentItem = this.playlist.getItem(Podcast12532_Episode.this.currentTrack);
					if(currentItem != null) {
						if(currentItem.isRemote()) {
							if(this.cacheService == null || this.cacheService.hasFile(currentItem.getUri()) == false) {
								Podcast12532_Episode.this.setStatusText(this.getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
				
		/*
		 * Custom activity title (not applied).
		 */
		String customTitle = "Podcast (" + UiHelper.getThemeName(this, this.titleId) + ")";
	}

	/**
	 * Starts the audio service and binds to it if needed.
	 * @param audioIntent Intent to use.
	 */
	void startAudioService(Intent audioIntent) {
		// startService keeps the service running independently of the binding. audioBinding marks
		// a bind in progress until the connection callback sets audioBound; when the service is
		// already bound, updateProgress refreshes the seek bar straight away instead.
		this.startService(audioIntent);
		if(this.audioBound == false) {
			this.audioBinding = true;
			this.bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
		} else {
			this.updateProgress();
		}
	}

	/**
	 * Adds menu item.
	 * @param menu Menu.
	 * @param menuId Menu Id.
	 * @param textId Text Id.
	 */
    private static void addMenuItem(ContextMenu menu, int menuId, int textId) {
		// Ids already in the menu are skipped, so no entry is ever added twice.
		if(menu.findItem(menuId) == null) {
			menu.add(android.view.Menu.NONE, menuId, android.view.Menu.NONE, textId);
		}
    }

		
	/**
	 * Sets playback status text.
	 */
	void setPlaybackStatus(CacheStatus status) {
		// The status view is looked up lazily; onStop clears the field so it is found again after
		// a restart.
		if(this.statusText == null) {
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}
		if(this.statusText != null) {
			// STOPPED and READY show an empty status line; every other status shows its own label.
			if((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Play current track.
	 */
	private void startPlayback(PlayMode playMode) {
		// Playback needs a playlist that holds currentTrack as a valid index; otherwise nothing
		// happens.
		boolean validTrack = (this.playlist != null) && (this.playlist.isValidIndex(this.currentTrack));
		if(validTrack == false) {
			return;
		}
		
		// A bound service gets this screen's playlist, is reset and set to auto start before the
		// PLAY intent is sent.
		if(this.audioService != null) {
			this.audioService.setPlaylist(Podcast12532_Episode.this.playlist);
			this.audioService.reset();
			this.audioService.setAutoStart(true);
		}
		
		/*
		 * Start media service, which handles audio playback.
		 */
		AudioItem currentItem = this.playlist.getItem(Podcast12532_Episode.this.currentTrack);
		if(currentItem != null) {
			// Local files and items that are not remote play directly from the seek bar position,
			// which is also stored as the cached progress for the item.
			if(currentItem.isLocalFile() || (currentItem.isRemote() == false)) {
				Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", Podcast12532_Episode.this.currentTrack);
				playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
				int seekProgress = this.getSeekProgress();
				playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekProgress);				
				if(this.cacheService != null) {
					this.cacheService.setProgress(currentItem.getUri(), seekProgress);				
				}
				this.setPlaybackStatus(CacheStatus.PLAYING);
				startAudioService(playIntent);
			} else if((currentItem.isUnavailable() == false) && currentItem.isRemote()) {
				if(this.cacheService != null) {
					if(this.cacheService.hasFile(currentItem.getUri())) {
						Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", Podcast12532_Episode.this.currentTrack);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						int seekProgress = this.getSeekProgress();
						playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekProgress);
						this.cacheService.setProgress(currentItem.getUri(), seekProgress);
						// The label reads STREAMING only when the service is already streaming
						// this very track; otherwise PLAYING is shown.
						if((this.audioService != null)
								&& (Podcast12532_Episode.this.isCurrentTrack(this.audioService.getCurrentItem().getUri()))
								&& (this.audioService.isStreaming())) {
							this.setPlaybackStatus(CacheStatus.STREAMING);
						} else {
							this.setPlaybackStatus(CacheStatus.PLAYING);
						}
						startAudioService(playIntent);
					} else if(playMode == PlayMode.STREAM) {
						Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", Podcast12532_Episode.this.currentTrack);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						int seekProgress = this.getSeekProgress();
						playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekProgress);
						this.cacheService.setProgress(currentItem.getUri(), seekProgress);
						if((this.audioService != null)
								&& (Podcast12532_Episode.this.isCurrentTrack(this.audioService.getCurrentItem().getUri()))
								&& (this.audioService.isPlayingLocalFile())) {
							this.setPlaybackStatus(CacheStatus.PLAYING);
						} else {
							this.setPlaybackStatus(CacheStatus.STREAMING);
						}
						startAudioService(playIntent);
					} else if(this.isDownloadable(currentItem.getUri())) {
						String podcastUri = currentItem.getUri();
						if((podcastUri != null) && (podcastUri.length() > 0)) {
							if(StorageUtils.isStorageWritable()) {
								this.cacheService.setProgress(currentItem.getUri(), this.getSeekProgress());
								// The arguments match the Download and play context action (id
								// 11), whose intent fallback sets AUTOPLAY to true; cache
								// broadcasts then drive the screen and can start playback once the
								// file is downloaded.
								boolean started = this.cacheService.download(podcastUri, false, true);
								// A false return means the download did not start, and the user
								// sees a toast instead.
								if(started == false) {
									Toast.makeText(
											this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(
										this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();						
							}
						}
					}
				} else {
					Toast.makeText(
							this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}					
	}		

	/**
	 * Update buttons.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		/*
		 * Resolve controls:
		 */
		if(this.playButton == null) {
			// The buttons are looked up lazily, so this method also works when called from a
			// receiver before onCreate has found the views.
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if(this.buttonsView == null) {
			this.buttonsView = (View)this.findViewById(R.id.buttons);
		}

		/*
		 * Set buttons visibility based on playing state:
		 */
		if(this.buttonsView != null) {
			// The whole buttons container acts as a single toggle: while playing a tap pauses,
			// otherwise a tap starts playback.
			if(isPlaying) {
				this.buttonsView.setOnClickListener(this.pauseListener);
			} else {
				this.buttonsView.setOnClickListener(this.playListener);
			}
		}

		// Exactly one of the play and pause buttons is visible at a time.
		if(this.playButton != null) {
			this.playButton.setVisibility(
					(isPlaying) ? View.GONE : View.VISIBLE);
		}
		if(this.pauseButton != null) {
			this.pauseButton.setVisibility(
					(isPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Is the current podcast downloadable.
	 * @return True if downloadable, false otherwise.
	 */
	private boolean isDownloadable(String fileName) {
		// False when the cache service is unbound; otherwise true for every status except QUEUED,
		// DOWNLOADING, DOWNLOADED and PLAYING, such as NONE or ERROR.
		boolean downloadable = false;
		if(this.cacheService != null) {
			CacheStatus status = this.cacheService.getStatus(fileName);
			if((status != CacheStatus.QUEUED) &&
					(status != CacheStatus.DOWNLOADING) &&
					(status != CacheStatus.DOWNLOADED) &&
					(status != CacheStatus.PLAYING)) {
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * Is the current playlist playing this instance?
	 * @return True if it is.
	 */
	private boolean isPlaylistPlaying() {
		// True when the audio service holds this screen's playlist, whatever track it is on.
		return
				(this.audioService != null) && 
				(this.playlist != null) &&
				(this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Is the current podcast queued?
	 * @return True if queued or downloading.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		// True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
		boolean downloading = false;
		if(this.cacheService != null) {
			CacheStatus status = this.cacheService.getStatus(fileName);
			if((status == CacheStatus.QUEUED) ||
					(status == CacheStatus.DOWNLOADING)) {
				downloading = true;
			}
		}
		return downloading;
	}

	/**
	 * Is the shown track the one currently playing.
	 * @return True if it is.
	 */
	private boolean isCurrentTrackActive() {
		// Stricter than isPlaylistPlaying: the service's track index must also equal the shown
		// track.
		return
				(this.audioService != null) && 
				(this.playlist != null) &&
				(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
				(this.audioService.getTrackIndex() == this.currentTrack);
	}

	/**
	 * Is the given item the shown podcast?
	 * @param itemUri Check this item.
	 * @return True if it is.
	 */
	final boolean isCurrentTrack(String itemUri) {
		// Null and empty URIs never match the shown track.
		return ((itemUri != null) &&
				(itemUri.length() > 0) &&
				(itemUri.equals(this.getCurrentUri())));
	}
	
	/**
	 * Pause playback of this podcast, if playing.
	 */
	final void pausePlayback() {
		// Pausing only affects the service when it plays this playlist at the shown track; the
		// cache entry is marked PAUSED before the PAUSE intent is sent.
		if(this.isCurrentTrackActive()) {
			if(this.cacheService != null) {			
				this.cacheService.setItemStatus(this.getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			this.startService(pauseIntent);
		}
	}
	
	/**
	 * Set status message.
	 * @param message See above.
	 */
	final void setStatusText(String message) {
		// Both the status label setter and this method share the lazily found statusText view.
		if(this.statusText == null) {
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}
		if(this.statusText != null) {
			this.statusText.setText(message);
		}
	}
	
	/**
	 * Returns the current seek position, if supported.
	 * @return See above.
	 */
	private int getSeekProgress() {
		// Returns 0 when there is no seek bar, so playback then starts from the beginning.
		int seekProgress = 0;
		if(this.getSeekBar() != null) {
			seekProgress = this.seekBar.getProgress();
		}
		return seekProgress;
	}	

	/**
	 * Set the UI properties based on current cache status.
	 * @param fileName Filename of the current episode.
	 */
	final void updateCacheStatus(String fileName) {
		// With the cache service unbound the status text is left unchanged.
		if(this.cacheService != null) {
			CacheStatus status = this.cacheService.getStatus(fileName);
			this.setPlaybackStatus(status);
		}
	}
	
	/**
	 * Returns the current URI.
	 * @return See Above.
	 */
	final String getCurrentUri() {
		// Returns an empty string when there is no playlist or no item at currentTrack, so callers
		// can compare it without a null check.
		String currentUri = "";
		if(this.playlist != null) {
			AudioItem currentItem = this.playlist.getItem(this.currentTrack);
			if(currentItem != null) {
				currentUri = currentItem.getUri();
			}
		}
		return currentUri;		
	}
	
	/**
	 * Restores the playback position from cache (if supported).
	 */
	final void restoreCachedProgress(String fileName) {
		// Only a positive saved position is applied; 0 leaves the seek bar and time text as they
		// are.
		if(this.cacheService != null) {
			int progress = this.cacheService.getProgress(fileName);
			if(progress > 0) {
				if(this.getSeekBar() != null) {
					this.seekBar.setProgress(progress);
					this.setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Show or hide the visibility of the goto menu item depending on whether the 
	 * track playing is for this instance and is not the currently active one.
	 */
	final void updateGotoVisibility() {
		// The go-to item is shown when the audio service holds this playlist and the playlist's
		// current index differs from the shown track; the menu is invalidated only when the
		// visibility actually flips.
		if(this.gotoCurrentItem != null) {
			boolean oldVisibility = this.gotoCurrentItem.isVisible();
			boolean newVisibility =
					(this.audioService != null) &&
					(this.currentTrack != -1) &&
					(this.isPlaylistPlaying()) &&
					((this.playlist == null) || (this.playlist.getCurrentIndex() != this.currentTrack));
			/*
			 * Update only if needed:
			 */
			if(oldVisibility != newVisibility) {
				this.gotoCurrentItem.setVisible(newVisibility);
				this.invalidateOptionsMenu();
			}
		}
	}
		
	/**
	 * Sets the total time of the episode.
	 * @param timeString Time string.
	 */
	private void setTotalTime(String timeString) {
		if(this.timeTotal == null) {
			this.timeTotal = (TextView)this.findViewById(R.id.time_total);
		}
		if(this.timeTotal != null) {
			this.timeTotal.setText(timeString);
		}
	}
	
	/**
	 * Updates menu items for this instance.
	 */
	final void updateMenuItems() {
		// changed records whether any of the three items flipped, so the options menu is
		// invalidated at most once per call.
		boolean changed = false;
		if((this.cacheService != null) && (this.playlist != null)) {
			String currentUri = this.getCurrentUri();
			AudioItem item = this.playlist.getItem(this.currentTrack);
			// A downloadable item is remote and not yet held in the cache.
			boolean isDownloadableItem = ((item != null) && (item.isRemote()) &&
					(this.cacheService.hasFile(currentUri) == false));
			/*
			 * Check if the download item is enabled since it might need to
			 * be hidden for audio that hasn't been downloaded or is queued
			 * or downloaded.
			 */
			if(this.downloadItem != null) {
				boolean currentVisibility = this.downloadItem.isVisible();
				// The download item also needs a cache status that isDownloadable accepts, so it
				// hides while queued or downloading.
				boolean downloadableFlag = (isDownloadableItem && this.isDownloadable(currentUri));

				if(currentVisibility != downloadableFlag) {
					this.downloadItem.setVisible(downloadableFlag);
					changed = true;
				}
			}

			/*
			 * The cancel download item is shown only while downloading.
			 */
			if(this.cancelDownloadItem != null) {
				boolean currentVisibility = this.cancelDownloadItem.isVisible();
				boolean isDownloading = false;
				if(isDownloadableItem && (this.cacheService != null)) {
					isDownloading = this.isQueuedOrDownloading(currentUri);
				}
				if(currentVisibility != isDownloading) {
					this.cancelDownloadItem.setVisible(isDownloading);
					changed = true;
				}
			}

			/*
			 * Check if the delete item is enabled since it might need to
			 * be hidden for audio that hasn't been downloaded.
			 */
			if(this.deleteItem != null) {
				boolean currentVisibility = this.deleteItem.isVisible();
				// Delete is offered only for remote items the cache already holds.
				boolean isDownloaded = ((item != null) && (item.isRemote()) && (this.cacheService.hasFile(this.getCurrentUri())));
				if(currentVisibility != isDownloaded) {
					this.deleteItem.setVisible(isDownloaded);
					changed = true;
				}
			}
		} else {
			// Without a cache service or a playlist, all three download-related items are hidden.
			if(this.downloadItem != null) {
				if(this.downloadItem.isVisible()) {
					this.downloadItem.setVisible(false);
					changed = true;
				}
			}
			if(this.cancelDownloadItem != null) {
				if(this.cancelDownloadItem.isVisible()) {
					this.cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}			
			if(this.deleteItem != null) {
				if(this.deleteItem.isVisible()) {
					this.deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		if(changed) {
			this.invalidateOptionsMenu();	
		}		
	}

	/**
	 * Sets current time.
	 * @param timeString Time string.
	 */
	final void setCurrentTime(String timeString) {
		if(this.timeCurrent == null) {
			this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
		}
		if(this.timeCurrent != null) {
			this.timeCurrent.setText(timeString);
		}
	}
	
	/**
	 * Resets progress.
	 */
	final void resetProgress() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if(this.seekBar != null) {
			// Resets the bar to the start and the time text to 0:00, used whenever playback stops
			// or belongs to another track.
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	/**
	 * Update progress.
	 */
	final void updateProgress() {
		// Get current seekbar view.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		// The seek bar was just re-read from the layout rather than taken from the field; the bar
		// and the audio service must both be present, otherwise nothing here is updated.
		if((this.seekBar != null) && (this.audioService != null)) {			
			boolean podcastInQueueIsCurrentTrack =
					((this.playlist != null) &&
							(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
							(this.audioService.getTrackIndex() == Podcast12532_Episode.this.currentTrack));
			/*
			 * Podcast is playing:
			 */
			if(this.audioService.isPrepared() && podcastInQueueIsCurrentTrack) {
				this.seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if(position > 0) {
					this.seekBar.setProgress(position);
					this.setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTime("0:00");
				}
				int duration = this.audioService.getDuration();
				if(duration > 0) {
					this.setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					this.setTotalTime("0:00");						
				}

				// The seek updater is scheduled one second ahead only while playing, and it
				// reschedules itself for as long as playback continues.
				if(this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.seekUpdater, 1000);
				}
			} else {
				/*
				 * Podcast not playing, show the seek point if cached.
				 */
				AudioItem currentItem = null;
				// When the shown track is not the one in the service, the bar shows the progress
				// saved in the cache instead.
				if(this.playlist != null) {
					currentItem = this.playlist.getItem(Podcast12532_Episode.this.currentTrack);
				}

				if((this.cacheService != null) && (currentItem != null)) {
					int progressFromCache = this.cacheService.getProgress(currentItem.getUri());
					if(progressFromCache > 0) {
						this.seekBar.setProgress(progressFromCache);
						this.setCurrentTime(TimeFormatter.formatMillis(progressFromCache));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or item only the bar is reset; the time text keeps
					// its value.
					this.seekBar.setProgress(0);
				}
			}
			// Each call attaches a new listener, replacing the previous one.
			this.seekBar.setOnSeekBarChangeListener(
					new SeekBarListener());

			// The pause button shows only when the service is playing and is on the shown track.
			this.updatePlayPauseButtons((this.audioService.isPlaying()) && (podcastInQueueIsCurrentTrack));
		}
	}
	
	/**
	 * Starts the spinner.
	 */
	final void startSpinner() {
		// The spinner makes the current time text blink through SpinnerRunnable.
		if(this.spinnerAnimator != null) {
			this.spinnerAnimator.start();
		}
	}

	/**
	 * Stops the spinner.
	 */
	final void stopSpinner() {
		if(this.spinnerAnimator != null) {
			// The spinner is stopped only once the time view has been found; the text is then
			// forced visible because the spinner may have left it invisible.
			if(this.timeCurrent != null) {
				this.spinnerAnimator.stop();
				this.timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The hook runs before finish so it sees the activity still alive.
		ActivityHooks.onActivityBackPressed(this);
		this.finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The ids 11 to 19 are the ones onCreateContextMenu adds, one case per entry.
		boolean opRes = true;
		switch(item.getItemId()) {
			// Download and play.
			case 11:
				// A bound cache service downloads directly; otherwise the same request goes out as
				// a DOWNLOAD intent, with AUTOPLAY true for this entry.
				if(this.cacheService != null) {
					this.cacheService.download(this.getCurrentUri(), false, true);
				} else {
					Intent cacheIntent = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
					this.startService(cacheIntent);
				}
				break;

			// Download.
			case 12:
				if(this.cacheService != null) {
					this.cacheService.download(this.getCurrentUri(), false, false);
				} else {
					Intent cacheIntent = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					this.startService(cacheIntent);
				}
				break;

			// Cancel download.
			case 13:
				// Cancelling works only with a bound cache service; with none the entry does
				// nothing.
				if(this.cacheService != null) {
					this.cacheService.cancelDownload(this.getCurrentUri());
				}
				break;

			// Stream.
			case 14:
				this.startPlayback(PlayMode.STREAM);
				break;

			// Play.
			case 15:
				this.startPlayback(this.playMode);
				break;

			// Pause.
			case 16:
				this.pausePlayback();
				break;

			// Stop.
			case 17:
				if(this.isPlaylistPlaying()) {
					Intent stopIntent = new Intent(
							"com.lanrera.murottal30juz.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(stopIntent);
				}
				break;

			// Start from the beginning.
			case 18:
				/*
				 * If this playlist is currently playing media, seek to the beginning.
				 */
				if(this.isPlaylistPlaying()) {
					// Seeks the service to 0 and clears the saved progress of the playlist's
					// current item, which can differ from the shown track; the seek bar resets
					// only when the shown track is the active one.
					this.audioService.seekTo(0);
					/*
					 * Reset the stored progress.
					 */
					if(this.cacheService != null) {
						if(this.playlist != null) {
							AudioItem currentItem = this.playlist.getCurrentItem();
							if(currentItem != null) {
								this.cacheService.setProgress(currentItem.getUri(), 0);
							}
						}
					}

					if((this.getSeekBar() != null) && (this.isCurrentTrackActive())) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				break;

			// Delete from cache.
			case 19:
				if(this.cacheService != null) {
					this.cacheService.deleteItem(this.getCurrentUri());
				} else {
					Intent cacheIntent = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
					this.startService(cacheIntent);
				}
				break;

			default:
				// Unknown ids fall back to the superclass, whose result is returned.
				opRes = super.onContextItemSelected(item);
				break;
		}
		return opRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below.
		this.setContentView(R.layout.podcast_episode_podcast12532);

		TextView statusText = (TextView)this.findViewById(R.id.status_text);
		if(statusText != null) {
			try {
				// A parse failure leaves the layout's own colour on the status text.
				int statusColor = ColorParser.parseColor("#bebebe");
				statusText.setTextColor(statusColor);
			} catch(IllegalArgumentException e) {
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if(this.playButton != null) {
			this.playButton.setOnClickListener(this.playListener);
			// Long-pressing the play button, the pause button or the container opens the context
			// menu.
			this.registerForContextMenu(this.playButton);
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseListener);
			this.registerForContextMenu(this.pauseButton);
		}
		if(this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if(this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}
		if(this.titleId == -1) {
			// The theme id is resolved only once per instance, while titleId is still -1.
			this.titleId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12532");
		}


		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			UiHelper.setupActionBar(actionBar, true, Podcast12532_Episode.actionBarHelper.getIconId(this, "list"));
			// A non-negative titleId titles the action bar with the theme name; otherwise the app
			// name is used.
			if(this.titleId >= 0) {
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, this.titleId));

			} else {
				UiHelper.setActionBarTitle(actionBar, this.getString(R.string.app_name));
			}
		}

		this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
		if(this.backgroundImage != null) {
			ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast12532_background_image);
		}	

		View backgroundFrosting = this.findViewById(R.id.background_frosting);
		if(backgroundFrosting != null) {
			// The frosting view gets a fixed colour over the background image.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		if(savedInstanceState != null) {
			// The Track key matches onSaveInstanceState; the saved track is shown here only if a
			// playlist is already set, and onStart shows it otherwise.
			this.currentTrack = savedInstanceState.getInt("Track");
			if((this.playlist != null) && (this.currentTrack != -1)) {
				this.showTrack(this.currentTrack);
			}
		}

		/*
		 * If a playlist exists but no track is selected,
		 * show the track given by the start intent.
		 */
		if((this.playlist != null) && (this.currentTrack == -1)) {
			Intent startIntent = this.getIntent();
			if(startIntent != null) {
				int newTrack = startIntent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast12532_PlaylistManager.getCurrentPlaylist();
				this.showTrack(newTrack);
			}
		}

		ActivityHooks.onActivityCreated(this);
		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The menu is filled only when both the cache service and a playlist are available.
			if((this.cacheService != null) && (this.playlist != null)) {
				AudioItem item = this.playlist.getItem(Podcast12532_Episode.this.currentTrack);
				// Remote items not yet cached get the download entries; cached or local items get
				// the play entries instead.
				boolean isDownloadable = (item != null) && (item.isRemote()) &&
						(this.cacheService.hasFile(this.getCurrentUri()) == false);
				/*
				 * If not downloaded, then show download option:
				 */
				if(isDownloadable) {
					// Download entries require downloads to be enabled and a status that
					// isDownloadable accepts.
					if(Podcast12532_Episode.downloadsEnabled && isDownloadable(this.getCurrentUri())) {
						Podcast12532_Episode.addMenuItem(
								menu, 11, R.string.audio_context_menu_download_and_play);
						Podcast12532_Episode.addMenuItem(
								menu, 12, R.string.audio_context_menu_download);
					}

					/*
					 * If queued or downloading, show cancel option:
					 */
					if(this.isQueuedOrDownloading(this.getCurrentUri())) {
						Podcast12532_Episode.addMenuItem(
								menu, 13, R.string.audio_context_menu_cancel_download);
					}

					// Streaming is offered unless the cache reports STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED, so NONE or QUEUED both offer it.
					boolean isStreamable = false;
					{
						String currentUri = this.getCurrentUri();
						if(this.cacheService != null) {
							CacheStatus status = this.cacheService.getStatus(currentUri);
							if((status != CacheStatus.STREAMING) &&
									(status != CacheStatus.DOWNLOADING) &&
									(status != CacheStatus.DOWNLOADED) &&
									(status != CacheStatus.PLAYING) &&
									(status != CacheStatus.PAUSED)) {
								isStreamable = true;
							}
						}
					}
					if(isStreamable) {
						/*
						 * Show streaming option if not streaming.
						 */
						Podcast12532_Episode.addMenuItem(
								menu, 14, R.string.audio_context_menu_stream);
					}

					/*
					 * If playing and this track is the active one, show pause option:
					 */
					if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
						Podcast12532_Episode.addMenuItem(
								menu, 16, R.string.audio_context_menu_pause);
					}

					/*
					 * Show stop option only if this track is the active one:
					 */
					if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						Podcast12532_Episode.addMenuItem(
								menu, 17, R.string.audio_context_menu_stop);
					}
				} else if(this.audioService != null) {
					// A cached or local item gets Play unless this very track is already playing.
					if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
						Podcast12532_Episode.addMenuItem(
								menu, 15, R.string.audio_context_menu_play);
					}

					/*
					 * If playing and this track is the active one, show pause option:
					 */
					if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
						Podcast12532_Episode.addMenuItem(
								menu, 16, R.string.audio_context_menu_pause);
					}

					/*
					 * Show stop option only if this track is the active one:
					 */
					if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						Podcast12532_Episode.addMenuItem(
								menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
						Podcast12532_Episode.addMenuItem(
								menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind is offered when the bar is past 0; it reads the field, so a bar not yet
				// looked up offers no rewind.
				if((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
					Podcast12532_Episode.addMenuItem(
							menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete appears whenever the cache holds the file.
				if(this.cacheService.hasFile(this.getCurrentUri())) {
					Podcast12532_Episode.addMenuItem(
							menu, 19, R.string.audio_context_menu_delete);
				}

			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 0:
				// Dialog id 0 is the about dialog; other ids fall back to the superclass.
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
		com.actionbarsherlock.view.MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The items are kept in fields for updateMenuItems and updateGotoVisibility, which check
		// them for null until this method has run.
		this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if(this.shareEnabled) {
			ShareActionProvider shareActionProvider = null;
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if(shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					String listeningTo = "";
					String defaultListeningTo = this.getTitle().toString();
					if(this.playlist != null) {
						AudioItem currentTrack = this.playlist.getItem(this.currentTrack);
						if(currentTrack != null) {
							String currentTrackName = currentTrack.getTitle();
							String currentTrackAuthor = currentTrack.getArtist();
							String currentTrackAlbum = currentTrack.getAlbum();
							String currentTrackDate = currentTrack.getDate();
							boolean showAuthor = ((currentTrackAuthor != null) && (currentTrackAuthor.length() > 0));
							boolean showAlbum = ((currentTrackAlbum != null) && (currentTrackAlbum.length() > 0));
							boolean showDate = ((currentTrackDate != null) && (currentTrackDate.length() > 0));
							// The track name gets its details in parentheses: a title T with
							// author A, album B and a parsable date becomes "T (A, B, date)"; with
							// only a date it becomes "T (date)".
							if(showAuthor || showAlbum || showDate) {
								currentTrackName += " (";
								if(showAuthor) {
									currentTrackName += currentTrackAuthor;
									if(showAlbum) {
										currentTrackName += ", " + currentTrackAlbum;
									}
									if(showDate) {
										Date trackDate = DateParser.parse(currentTrackDate);
										if(trackDate != null) {
											currentTrackName +=
													", " +
															DateUtils.formatDateTime(
																	this,
																	trackDate.getTime(),
																	DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if(showAlbum) {
									currentTrackName += currentTrackAlbum;
									if(showDate) {
										Date trackDate = DateParser.parse(currentTrackDate);
										if(trackDate != null) {
											currentTrackName +=
													", " +
															DateUtils.formatDateTime(
																	this,
																	trackDate.getTime(),
																	DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if(showDate) {
									Date trackDate = DateParser.parse(currentTrackDate);
									if(trackDate != null) {
										currentTrackName +=
												DateUtils.formatDateTime(
														this,
														trackDate.getTime(),
														DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								currentTrackName += ")";
							}
							// The episode URI follows the name after a space in the shared text.
							listeningTo = currentTrackName + " " + currentTrack.getUri();
						}
					} else {
						// Without a playlist the activity title is shared; with a playlist but no
						// item at currentTrack the text stays empty.
						listeningTo = defaultListeningTo;
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							this.getString(R.string.listening_to, listeningTo));
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// With sharing disabled the share item is removed from the menu.
			menu.removeItem(R.id.share);
		}

		/*
		 * Add activity-type specific menu items.
		 */
		UiHelper.addCommonMenuItems(menuInflater, menu, true);

		// The superclass result decides whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The hook runs before the superclass finishes tearing down the activity.
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();
		// Stops the blinking so the spinner does not keep running after the screen is gone.
		if(this.spinnerAnimator != null) {
			this.spinnerAnimator.stop();
		}
		/*
		 * Release the background image.
		 */
		if(this.backgroundImage != null) {
			// Drops the image and background drawables so the view no longer holds them.
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			// The new intent replaces the old one so later getIntent calls see it; the old
			// playlist is kept when the manager has none, and an index of -1 leaves the shown
			// track alone.
			this.setIntent(intent);
			Playlist playlist = Podcast12532_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
				this.playlist = playlist;
			}
			int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if(newTrack != -1) {
				this.showTrack(newTrack);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOptionHandled = true;
		switch(item.getItemId()) {
			// Stop is sent only when the service is playing this screen's playlist.
			case R.id.stop:
				if(this.isPlaylistPlaying()) {
					Intent stopIntent = new Intent(
							"com.lanrera.murottal30juz.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(stopIntent);
				}
				break;
			case R.id.preferences:
				this.startActivity(new Intent(this, PodcastPreferences.class));
				break;
			// Downloads without autoplay, directly or through a DOWNLOAD intent when the cache
			// service is unbound.
			case R.id.download:
				if(this.cacheService != null) {
					this.cacheService.download(this.getCurrentUri(), false, false);
				} else {
					Intent cacheIntent = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					this.startService(cacheIntent);
				}
				break;

			case R.id.cancel_download:
				if(this.cacheService != null) {
					this.cacheService.cancelDownload(this.getCurrentUri());
				}
				break;
			case R.id.goto_current_track:
				if(this.playlist != null) {
					int playingTrackIndex = this.playlist.getCurrentIndex();
					// An index of -1 means the playlist has no current track, so a toast is shown
					// instead.
					if(playingTrackIndex != -1) {
						this.showTrack(playingTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rewind:
				/*
				 * If this playlist is currently playing media, seek to the beginning.
				 */
				if(this.isPlaylistPlaying()) {
					// Same rewind behaviour as the context menu's Start from the beginning entry.
					this.audioService.seekTo(0);
					/*
					 * Reset the stored progress.
					 */
					if(this.cacheService != null) {
						if(this.playlist != null) {
							AudioItem currentItem = this.playlist.getCurrentItem();
							if(currentItem != null) {
								this.cacheService.setProgress(currentItem.getUri(), 0);
							}
						}
					}

					if((this.getSeekBar() != null) && (this.isCurrentTrackActive())) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				break;
			case R.id.delete:
				if(this.cacheService != null) {
					this.cacheService.deleteItem(this.getCurrentUri());
				} else {
					Intent cacheIntent = new Intent(
							"com.lanrera.murottal30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
					this.startService(cacheIntent);
				}
				break;
			default:
				// Shared items are handled by UiHelper first; only items it does not handle reach
				// the superclass.
				if(UiHelper.handleCommonMenuItem(this, item) == false) {
					isOptionHandled = super.onOptionsItemSelected(item);
				}
				break;
		}
		return isOptionHandled;
	}

	@Override
	protected void onPause() {
		// The hook runs before the superclass pauses the activity.
		ActivityHooks.onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is recomputed from scratch each time the menu is prepared, unlike
		// updateMenuItems, which only flips items that changed.
		if(this.gotoCurrentItem != null) {
			if((this.playlist != null) && (this.audioService != null)) {
				boolean currentPlaylistPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
				int playingTrackIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentItem.setVisible(
						(currentPlaylistPlaying &&
								(playingTrackIndex != -1) &&
								(playingTrackIndex != this.currentTrack)));
			} else {
				this.gotoCurrentItem.setVisible(false);
			}
		}
		
		/*
		 * Check if the download item is enabled since it might need to
		 * be hidden for audio that hasn't been downloaded or is queued
		 * or downloaded.
		 */
		if((Podcast12532_Episode.downloadsEnabled) && (this.cacheService != null) && (this.playlist != null)) {
			String currentUri = this.getCurrentUri();
			AudioItem item = this.playlist.getItem(this.currentTrack);
			boolean isDownloadableItem = ((item != null) && (item.isRemote()) &&
					(this.cacheService.hasFile(currentUri) == false));
			if(this.downloadItem != null) {
				this.downloadItem.setVisible(isDownloadableItem && this.isDownloadable(currentUri));
			}

			/*
			 * The cancel download item is shown only while queued or downloading.
			 */
			if(this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(isDownloadableItem && this.isQueuedOrDownloading(currentUri));
			}

			/*
			 * Check if the delete item is enabled since it might need to
			 * be hidden for audio that hasn't been downloaded.
			 */
			if(this.deleteItem != null) {
				// Delete is shown only for remote items already in the cache.
				this.deleteItem.setVisible((item != null) && (item.isRemote()) && (this.cacheService.hasFile(this.getCurrentUri())));
			}
		} else {
			if(this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if(this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if(this.deleteItem != null) {
				this.deleteItem.setVisible(false);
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
		// Saved under Track and read back in onCreate.
		outState.putInt("Track", this.currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();		
		ActivityHooks.onActivityStarted(this);

		/*
		 * If we have no playlist, then try to map
		 * to the currently playing playlist.
		 */
		if(this.playlist == null) {
			// A screen without a playlist adopts the manager's current one.
			this.playlist = Podcast12532_PlaylistManager.getCurrentPlaylist();
			Playlist currentList = Podcast12532_PlaylistManager.getCurrentPlaylist();
			this.playlist = currentList;
		}		
		
		if(this.playlist != null) {
			// A track already chosen is shown again so the display picks up changes made while
			// stopped; otherwise the start intent's TRACK_INDEX is used.
			if(this.currentTrack != -1) {
				this.showTrack(this.currentTrack);
			} else {
				Intent startIntent = this.getIntent();
				if((startIntent != null)) {
					int newTrack = startIntent.getIntExtra("TRACK_INDEX", -1);
					if(newTrack != -1) {						
						this.showTrack(newTrack);
					}
				}
			}
		}
		
		// The default play mode is re-read on every start, so a preference change takes effect on
		// return.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The binding flag prevents a second bind while one is pending; the connection callback
		// clears it once the service is connected.
		if((this.audioBound == false) && (this.audioBinding == false)) {
			this.audioBinding = true;
			Intent audioStartIntent = 
					new Intent("com.lanrera.murottal30juz.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			audioStartIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			this.bindService(audioStartIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound the same way, guarded by its own pair of flags.
		if((this.cacheBound == false) && (this.cacheBinding == false)) {
			this.cacheBinding = true;
			Intent cacheStartIntent = 
					new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.bindService(cacheStartIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		

		/*
		 * Register audio service notifications as they are needed.
		 */
		if(this.audioReceiver == null) {
			// Each receiver is registered at most once per start; onStop unregisters it and clears
			// the field, so the null check avoids double registration.
			IntentFilter receiverFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new Podcast12532_Episode$AudioServiceReceiver(this);
			if(this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, receiverFilter);
			}
		}
		
		/*
		 * Register file downloader notifications as they are needed.
		 */
		if(this.downloaderReceiver == null) {
			// The downloader receiver handles progress, cancel and error broadcasts for the shown
			// track.
			IntentFilter receiverFilter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");			
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new Podcast12532_Episode$FileDownloaderReceiver(this);
			if(this.downloaderReceiver != null) {
				this.registerReceiver(this.downloaderReceiver, receiverFilter);
			}
		}

		/*
		 * Register audio cache notifications as they are needed.
		 */
		if(this.cacheReceiver == null) {
			// The cache receiver listens for every cache action it handles, including LOADED for
			// this screen's cache file.
			IntentFilter receiverFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");			
			receiverFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");			
			receiverFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");			
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new Podcast12532_Episode$AudioCacheServiceReceiver(this);
			if(this.cacheReceiver != null) {
				this.registerReceiver(this.cacheReceiver, receiverFilter);
			}
		}

		// This does nothing until the audio service is connected, since updateProgress needs
		// audioService.
		this.updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();
		/*
		 * Save the audio cache.
		 */
		if(this.cacheService != null) {
			// The cache is saved to this screen's cache file on each stop, through the bound
			// service or a SAVE_CACHE intent.
			this.cacheService.startSave("Podcast12532_cache.dat");
		} else {
			Intent saveIntent = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12532_cache.dat");
			this.startService(saveIntent);
		}

		/*
		 * Unbind audio service.
		 */
		if(this.audioBound || this.audioBinding) {
			// Unbinding also covers a bind still in progress; the fields are reset here because
			// onServiceDisconnected is not called for a deliberate unbind.
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioBinding = false;
			this.audioService = null;
		}
		
		/*
		 * Unbind cache service.
		 */
		if(this.cacheBound || this.cacheBinding) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
			this.cacheService = null;
		}

		/*
		 * Unregister notifications.
		 */
		if(this.audioReceiver != null) {
			// Receivers are unregistered and cleared so the next onStart registers fresh ones.
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if(this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(this.cacheReceiver != null) {
			this.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		/*
		 * Free resources used by the status view.
		 */		
		this.statusText = null;		
		// The cached view references are dropped; the lazy getters look them up again after a
		// restart.
		this.seekBar = null;
		ActivityHooks.onActivityStopped(this);
	}	

	
	/**
	 * Seek bar listener.
	 *
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    	/*
	    	 * Update display with latest position.
	    	 */
			if(Podcast12532_Episode.this.getSeekBar() != null) {
				// The time text follows the bar both during a drag and when code sets the
				// progress.
				Podcast12532_Episode.this.setCurrentTime(TimeFormatter.formatMillis(seekBar.getProgress()));
			}
	    }
		
	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }
	    
	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    	// On release, the service seeks only when it plays the shown track; the new position
	    	// is stored in the cache either way.
	    	if((Podcast12532_Episode.this.isPlaylistPlaying()) && (Podcast12532_Episode.this.isCurrentTrackActive())) {
		    	Podcast12532_Episode.this.audioService.seekTo(seekBar.getProgress());
				if(Podcast12532_Episode.this.cacheService != null) {
					Podcast12532_Episode.this.cacheService.setProgress(Podcast12532_Episode.this.getCurrentUri(), seekBar.getProgress());
				}
	    	} else {
				int progress = seekBar.getProgress();
				if(Podcast12532_Episode.this.cacheService != null) {
					Podcast12532_Episode.this.cacheService.setProgress(Podcast12532_Episode.this.getCurrentUri(), progress);
					if(Podcast12532_Episode.this.cacheService.hasFile(Podcast12532_Episode.this.getCurrentUri())) {
						// Outside active playback, a cached file shows the downloaded label after
						// the user moves the bar.
						Podcast12532_Episode.this.setPlaybackStatus(CacheStatus.DOWNLOADED);
					}
				}
	    	}
	    }
	}

	
	/**
	 * Pause click listener.
	 *
	 */
	private class PauseClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The pause button and the container while playing both route to pausePlayback.
			Podcast12532_Episode.this.pausePlayback();
		}
	};
	
	
	/**
	 * Play click listener.
	 *
	 */
	private class PlayClickListener implements OnClickListener {
			@Override
		public void onClick(View v) {
			// Uses the play mode read from preferences in onStart.
			Podcast12532_Episode.this.startPlayback(Podcast12532_Episode.this.playMode);
		}
	};	
	
	
	/**
	 * Audio service connection.
	 */
	class AudioServiceConnection implements ServiceConnection {
		/** Called when connection has been established. */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to AudioService's own binder type to reach the service instance.
			AudioService.AudioServiceBinder binder = (AudioService.AudioServiceBinder)service;
			Podcast12532_Episode.this.audioService = binder.getService();
			Podcast12532_Episode.this.audioBound = true;
			Podcast12532_Episode.this.audioBinding = false;

			if(Podcast12532_Episode.this.playlist != null) {
				// The buttons are synced only once a playlist exists to compare against.
				Podcast12532_Episode.this.updatePlayPauseButtons(Podcast12532_Episode.this.audioService.isPlaying());
			}
		}

		/** Called when connection is no longer available. */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service is lost unexpectedly; the fields are cleared so no call
			// reaches a dead service.
			Podcast12532_Episode.this.audioService = null;
			Podcast12532_Episode.this.audioBound = false;
			Podcast12532_Episode.this.audioBinding = false;			
		}
	};	

	
	/**
	 * Audio cache service connection.
	 */
	class CacheServiceConnection implements ServiceConnection {
		/** Called when connection has been established. */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Once the cache is bound, the status and menu items are refreshed from it, since they
			// were empty while unbound.
			Podcast12532_Episode.this.cacheService = binder.getService();
			Podcast12532_Episode.this.cacheBound = true;
			Podcast12532_Episode.this.cacheBinding = false;

			if(Podcast12532_Episode.this.playlist != null) {
				AudioItem currentItem = Podcast12532_Episode.this.playlist.getItem(Podcast12532_Episode.this.currentTrack);
				if(currentItem != null) {
					Podcast12532_Episode.this.updateCacheStatus(currentItem.getUri());
				}
				Podcast12532_Episode.this.updateMenuItems();
			}
		}

		/** Called when connection is no longer available. */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes the rest of the screen fall back to service intents.
			Podcast12532_Episode.this.cacheService = null;
			Podcast12532_Episode.this.cacheBound = false;
			Podcast12532_Episode.this.cacheBinding = false;			
		}
	};


	/**
	 * Updates currently playing time.
	 */
	class SeekUpdateRunnable implements Runnable {
		@Override
		public void run() {
			// Each tick copies the service position to the bar and, while playing, updates the
			// time text and reschedules itself one second later; it stops once playback stops.
			if(Podcast12532_Episode.this.getSeekBar() != null) {
				if(Podcast12532_Episode.this.audioService != null) {				
					Podcast12532_Episode.this.seekBar.setProgress(Podcast12532_Episode.this.audioService.getPosition());
					if(Podcast12532_Episode.this.audioService.isPlaying()) {
						Podcast12532_Episode.this.setCurrentTime(
								TimeFormatter.formatMillis(Podcast12532_Episode.this.audioService.getPosition()));
						Podcast12532_Episode.this.seekBar.postDelayed(Podcast12532_Episode.this.seekUpdater, 1000);						
					}
				}				
			}
		}
	}
	
	
	/**
	 * Hide/show the current time text.
	 *
	 */
	class SpinnerRunnable implements Runnable {
		@Override
		public void run() {
			// Each run flips the current time text between visible and invisible, so repeated runs
			// make it blink.
			if(Podcast12532_Episode.this.timeCurrent != null) {
				/*
				 * Show or hide the progress text.
				 */
				int visibility = Podcast12532_Episode.this.timeCurrent.getVisibility();
				Podcast12532_Episode.this.timeCurrent.setVisibility(
						(visibility == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
					
			}
		}
	}	
}
