/*
 * Shows one track of the Podcast12527 playlist and controls its playback and download. onStart
 * binds AudioService and AudioCacheService and registers three broadcast receivers, whose handlers
 * call back into the package-private methods here; onStop asks the cache to save, then unbinds and
 * unregisters them. Playback starts by sending PLAY intents through startAudioService, while the
 * cache service stores per-uri status and seek progress that loadTrack and updateSeekBar read
 * back. The shown track is trackIndex into playlist, and most helpers resolve its uri through
 * getCurrentUri to compare incoming broadcasts against it.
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

public class Podcast12527_Episode extends SherlockActivity {
	
	/**
	 * Index of the theme whose name titles the action bar; -1 until onCreate looks it up, and a
	 * negative result falls back to the app name.
	 */
	int titleIndex = -1;
	/**
	 * Position of the shown item in playlist; -1 until loadTrack finds an item. It is saved as
	 * "Track" across recreation and compared with the playlist's and audio service's current index
	 * to decide whether broadcasts and controls concern the shown track.
	 */
	int trackIndex = -1;
	
	/**
	 * Options menu items kept from onCreateOptionsMenu so their visibility can be toggled later;
	 * they stay null until the menu is first created, and each user checks for null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private TextView statusText;
	private TextView totalTimeText;
	
	/**
	 * Package-private because the receivers and ProgressTickTask reach these views directly; they
	 * are looked up lazily, and seekBar is dropped in onStop.
	 */
	TextView currentTimeText;
	SeekBar seekBar;
	ProgressBar downloadProgress;
	
	private Podcast12527_Episode$FileDownloaderReceiver downloadReceiver;
	private Podcast12527_Episode$AudioCacheServiceReceiver cacheReceiver;
	private Podcast12527_Episode$AudioServiceReceiver audioReceiver;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of filling its share intent.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Built once so updateButtons can swap them on the shared buttons view; the play listener uses
	 * playbackMode as it stands at the moment of the tap.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
	
	/**
	 * Gates the download entries in both menus; when false, onPrepareOptionsMenu hides download,
	 * cancel and delete.
	 */
	private static boolean autoDownloadEnabled = true;
	
	/**
	 * Default until onStart replaces it with the user's preferred mode; the play button and
	 * MENU_PLAY use it, while MENU_STREAM always streams.
	 */
	PlayMode playbackMode = PlayMode.STREAM;
	
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Context menu item ids handled in onContextItemSelected; they only need to differ from one
	 * another within that menu.
	 */
	private static final int MENU_DOWNLOAD_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	/**
	 * Created with the activity on the UI thread, so tasks the cache receiver posts to it run
	 * there.
	 */
	final Handler handler = new Handler();
		
	/**
	 * Ticks ProgressTickTask to blink the current time while paused; startTimer runs it on Paused,
	 * stopTimer halts it on the other states, and onDestroy stops it for good.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTickTask(this));

	/**
	 * Looks the seek bar up once and caches it; onStop clears the cache, so the next call finds
	 * the view again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache's own status for the uri and uses ifNone only when there is none or no
	 * cache service is bound. For example, while a downloaded track plays the cache reports
	 * DOWNLOADED and that label is shown; for a track the cache has never seen, NONE gives way to
	 * PLAYING.
	 */
	final CacheStatus resolveStatus(String uri, CacheStatus ifNone) {
		CacheStatus status = (cacheService != null) ? cacheService.getStatus(uri) : CacheStatus.NONE;
		if (status == CacheStatus.NONE) status = ifNone;
		return status;
	}
	
	/**
	 * Shared playlist from Podcast12527_PlaylistManager; set in onStart when still null and
	 * replaced in onNewIntent. trackIndex and the TRACK_INDEX extras index into it.
	 */
	Playlist playlist;
	
    /**
     * Fills the track views from the item at the given index and then syncs the controls with the
     * audio service. Nothing changes when there is no playlist or no item there, and trackIndex is
     * updated only in the successful case. Called from the lifecycle, from onNewIntent, from the
     * go-to-current-track action and, through showTrack, when the audio service reports a new
     * track.
     */
    private void loadTrack(int trackIndex) {
    	if (playlist != null) {
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
	    		this.trackIndex = trackIndex;
	        	String title = item.getTitle();
	        	String description = item.getDescription();
	        	String date = "";
	        	String artist = ""; 
	        	Date d = null;
	        	// A date DateParser can read is shown relative to now at minute resolution with
	        	// abbreviated units and months; one it cannot read is shown as given.
	        	if (item.getDate() != null && item.getDate().length() > 0) {
	        		d = DateParser.parse(item.getDate());
	        		Date now = new Date();
	        		if (d != null) {
	        			date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	        		}
	        		else {
	        			date = item.getDate();
	        		}
	        	}
	        	TextView titleText = (TextView) this.findViewById(R.id.title_text);
	        	if (titleText != null) {
	        		titleText.setText(title);
	        	}
	        	TextView scopeText = (TextView) this.findViewById(R.id.track_text);
	    		// The label is 1-based: index 0 in a playlist of 12 items is formatted from 1 and
	    		// 12.
	    		if (this.trackIndex != -1 && playlist != null) {
	    			String trackLabel = this.getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
	    			if (scopeText != null) {
		    			scopeText.setText(trackLabel);
			    		scopeText.setVisibility(View.VISIBLE);
	    	    	}
	    		}
	    		else {
	    			if (scopeText != null) {
		    			scopeText.setVisibility(View.GONE);
	    	    	}
	    		}
	    		TextView dateText = (TextView) this.findViewById(R.id.date_text);
	    		if (date != null && date.length() > 0) {
	    			if (dateText != null) {
	    				dateText.setText(date);
			    		dateText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else {
	    			if (dateText != null) {
	    				dateText.setVisibility(View.GONE);
	    			}
	    		}
	    		TextView descriptionText = (TextView) this.findViewById(R.id.description_text);
	    		if (descriptionText != null) {
	    			if (description != null) {
	    				descriptionText.setText(description);
	    			}
	    			else {
	    				descriptionText.setText(getString(R.string.no_description));
	    			}
	    		}
	    		TextView artistHeadingText = (TextView) this.findViewById(R.id.artist_heading);
	    		View artistLine = this.findViewById(R.id.artist_line);
	    		TextView artistText = (TextView) this.findViewById(R.id.artist_text);
	    		// artist is left empty in this method, so the else branch hides the artist
	    		// heading, line and text.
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
	    		}
	    		else {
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
	    		// Cache status and saved progress come first so the service state handled below
	    		// can overwrite them.
	    		updateCacheStatus(item.getUri());
	    		updateProgress(item.getUri());
	    
	    		// Durations are in seconds while seek positions are milliseconds, so 245 becomes a
	    		// max of 245000. A duration of 0 leaves the previous total and max in place.
	    		if (item.getDuration() > 0) {
	    			setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
		    		if (this.getSeekBar() != null) {
		    			seekBar.setMax(item.getDuration() * 1000);
		    		}
	    		}
	    		updateGotoItem();
	    		updateDownloadItems();

	    		// Mirrors handlePlayerState for the state the service is in right now, so a track
	    		// opened mid-playback shows the right buttons, timer and status at once.
	    		if (audioService != null) {
	    			updateButtons(audioService.isPlaying());
		    		PlayerState state = audioService.getPlayerState();	    		
					if (state == PlayerState.Playing) {
			    		updateSeekBar();
						stopTimer();
						updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if (state == PlayerState.Paused) {
						startTimer();
						updateStatusText(CacheStatus.PAUSED);
					}
					else if (state == PlayerState.Stopped) {
						resetProgress();
						stopTimer();
						updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if (state == PlayerState.Preparing) {
						// Buffering is shown only for a remote item the cache has no file for;
						// otherwise the status is left as set above.
						stopTimer();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(this.trackIndex);
							if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.hasFile(audioItem.getUri()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
	    		
	    		String screenName = "Podcast (" + UiHelper.getThemeName(this, titleIndex) + ")";
	        }
    	}
	}
	
    /**
     * Starts the service with the intent so it runs the action, then binds if not yet bound;
     * audioBinding keeps onStart from binding a second time before the connection arrives. When
     * already bound the seek bar is refreshed directly, since onServiceConnected won't run again.
     */
    private void startAudioService(Intent playIntent) {
		startService(playIntent);
		if (!audioBound) {
			audioBinding = true;
			this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}


	/**
	 * Adds the item only if its id is not present yet, so branches that both offer an entry don't
	 * duplicate it.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItem, int stringId) {
		if (menu.findItem(menuItem) == null) {
			menu.add(0, menuItem, 0, stringId);
		}
	}

	/**
	 * Static bridges that give the receivers, which are separate classes, access to private
	 * methods of this activity.
	 */
	static void showTrack(Podcast12527_Episode episode, int trackIndex) {
		episode.loadTrack(trackIndex);
	}

	/**
	 * Both values are in kilobytes. The bar shows while progress is below max: 512 of 2048 keeps
	 * it visible, 2048 of 2048 hides it.
	 */
	static void updateDownloadProgress(Podcast12527_Episode episode, int progress, int max) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	static void requestPlayback(Podcast12527_Episode episode, Intent playIntent) {
		episode.startAudioService(playIntent);
	}

	/**
	 * Called by the audio receiver after it checked that the state belongs to the shown track.
	 * Playing refreshes the seek bar, which starts the once-per-second position loop; Paused
	 * blinks the time instead of moving it; Stopped rewinds the display to 0:00.
	 */
	static void handlePlayerState(Podcast12527_Episode episode, PlayerState playerState) {
		episode.updateButtons(playerState == PlayerState.Playing);
		if (playerState == PlayerState.Playing) {
			episode.updateSeekBar();
			episode.stopTimer();
			episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
		}
		else if (playerState == PlayerState.Paused) {
			episode.startTimer();
			episode.updateStatusText(CacheStatus.PAUSED);
		}
		else if (playerState == PlayerState.Stopped) {
			episode.resetProgress();
			episode.stopTimer();
			episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
		}
		else if (playerState == PlayerState.Preparing) {
			episode.stopTimer();
			if (episode.playlist != null) {
				AudioItem audioItem = episode.playlist.getItem(episode.trackIndex);
				if (audioItem != null && audioItem.isRemote() && (episode.cacheService == null || !episode.cacheService.hasFile(audioItem.getUri()))) {
					episode.setStatusText(episode.getString(R.string.buffering));
				}
			}
		}
	}

	static void showCacheStatus(Podcast12527_Episode episode, CacheStatus status) {
		episode.updateStatusText(status);
	}

	static void beginPlayback(Podcast12527_Episode episode, PlayMode playMode) {
		episode.startPlayback(playMode);
	}

	/**
	 * Records the status in the cache service; it needs a uri, a bound cache service and a
	 * playlist, and otherwise does nothing.
	 */
	static void saveItemStatus(Podcast12527_Episode episode, String uri, CacheStatus status) {
		if (uri != null && episode.cacheService != null && episode.playlist != null) {
		    // -1 means there is no bound audio service on this track; in that case only the status is stored,
		    // without a position.
		    int position = (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.trackIndex))) ? episode.audioService.getPosition() : -1;
		    if (position != -1) {
		    	episode.cacheService.setItemProgressStatus(uri, position, status);
		    }
		    else {
		    	episode.cacheService.setItemStatus(uri, status);
		    }
		}
	}

	/**
	 * STOPPED and READY blank the text rather than showing a label; every other status shows its
	 * own label.
	 */
	private void updateStatusText(CacheStatus status) {
		if (statusText == null) {
        	statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} 
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Plays the shown track: local files play directly, cached remote files play from the cache,
	 * and uncached remote ones either stream or, in any mode other than STREAM, are downloaded.
	 * Each PLAY intent starts at the seek bar's position, which is also stored as the cache
	 * progress, so the service and the cache agree on where playback resumes.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The bound service is handed this playlist and reset before the intent is sent, so
			// the intent's TRACK_INDEX refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoStart(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isLocalFile()) {
					Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,  this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", this.trackIndex);
					playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					int progress = getSeekProgress();
					playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
					if (cacheService != null) {
						cacheService.setProgress(item.getUri(), progress);
					}
					updateStatusText(CacheStatus.PLAYING);
					startAudioService(playIntent);
				}
				else if (item.isUnavailable()) {
					// do nothing
				}
				else if (item.isRemote()) {
					// Remote items need the bound cache service to tell whether a local copy
					// exists; without it a toast is shown.
					if (cacheService != null) {
						if (cacheService.hasFile(item.getUri())) {
							Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,  this.getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", this.trackIndex);
							playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
							cacheService.setProgress(item.getUri(), progress);
							// The label says STREAMING only if the service is already streaming
							// this same uri; otherwise PLAYING.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								updateStatusText(CacheStatus.STREAMING);
							}
							else {
								updateStatusText(CacheStatus.PLAYING);
							}
							startAudioService(playIntent);
						}
						else {
							if (playMode == PlayMode.STREAM) {
								Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,  this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", this.trackIndex);
								playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
								int progress = getSeekProgress();
								playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
								cacheService.setProgress(item.getUri(), progress);
								// Conversely, STREAMING is shown unless the service is already
								// playing this uri from a local file.
								if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
									updateStatusText(CacheStatus.PLAYING);
								}
								else {
									updateStatusText(CacheStatus.STREAMING);
								}
								startAudioService(playIntent);
							}
							else {
								// Download path: nothing happens if the track is already queued,
								// downloading, downloaded or playing. The call matches the one the
								// download-and-play context entry makes; a false return, or
								// storage that is not writable, shows a toast.
								if (isDownloadable(item.getUri())) {
									String uri = item.getUri();
									if (uri != null && uri.length() > 0) {
										if (StorageUtils.isStorageWritable()) {
											cacheService.setProgress(item.getUri(), getSeekProgress());
											if (!cacheService.download(uri, false, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					
				}
	        }
	    }
	}

	/**
	 * The buttons view forwards taps to pause while playing and to play otherwise, matching
	 * whichever button is visible.
	 */
	private void updateButtons(boolean isPlaying) {
		// play/pause buttons
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The timer is stopped before super.onDestroy, and the background drawable is detached
	 * afterwards so the destroyed activity holds no image.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		if (progressTimer != null) {
			progressTimer.stop();
		}
		super.onDestroy();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * True for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE,
	 * CANCELLED or ERROR; false whenever the cache service is unbound.
	 */
	private boolean isDownloadable(String uri) {
		boolean isDownloadable = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
				isDownloadable = true;
			}
		}
		return isDownloadable;
	}

	/**
	 * True whenever the service holds this same playlist, whichever track it is on and whether or
	 * not it is playing; isPlayingTrack adds the index check.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only for QUEUED or DOWNLOADING, the states in which cancelling is offered.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean isQueuedOrDownloading = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				isQueuedOrDownloading = true;
			}
		}
		return isQueuedOrDownloading;
	}

	static void hideDownloadProgress(Podcast12527_Episode episode) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Requires the same playlist and the service's track index equal to the shown one; false
	 * without a bound service or playlist.
	 */
	private boolean isPlayingTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
	}

	/**
	 * Empty and null uris never match, so an empty getCurrentUri cannot equal an empty extra.
	 */
	final boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0	&& uri.equals(this.getCurrentUri());
	}

	/**
	 * Pauses only when the service is on this exact track; the cache records PAUSED first, then
	 * the PAUSE intent goes to the service.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null && audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex) {
			if (cacheService != null) {
				cacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null,  this.getApplicationContext(), AudioService.class);
			startService(pauseIntent);
    	}
    }

	final void setStatusText(String string) {
		if (statusText == null) {
        	statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(string);
		}
	}

	/**
	 * Position in milliseconds, 0 when the seek bar is missing.
	 */
	private int getSeekProgress() {
		int progress = 0;
    	SeekBar seekBar = this.getSeekBar();
        if (seekBar != null) {
        	progress = seekBar.getProgress();
        }
		return progress;
	}

	/**
	 * Shows the cache's status for the uri; without a bound cache service the text is left alone.
	 */
	final void updateCacheStatus(String uri) {
		if (cacheService != null) {
			updateStatusText(cacheService.getStatus(uri));
		}
	}

	/**
	 * Returns an empty string without a playlist or without an item at trackIndex.
	 */
	final String getCurrentUri() {
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.getUri() : "";
	}

	/**
	 * Only a positive saved progress is applied, so 0 leaves the bar where it was instead of
	 * rewinding it.
	 */
	final void updateProgress(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0) {
				SeekBar seekBar = this.getSeekBar();
		        if (seekBar != null) {
		        	seekBar.setProgress(progress);  
		        	setCurrentTime(TimeFormatter.formatMillis(progress));
		        }
			}
		}
	}

	/**
	 * Shows go-to-current-track when the service holds this playlist but the playlist's current
	 * index is another track, e.g. track 3 shown while track 5 is current. The menu is invalidated
	 * only when visibility actually flipped, so state changes that leave it as it was cause no
	 * rebuild.
	 */
	final void updateGotoItem() {
		if (gotoTrackItem != null) {
    		boolean visible = gotoTrackItem.isVisible();
			if (
				audioService != null
				&& trackIndex != -1
				&& isCurrentTrackPlaying()
				&& !(playlist != null && playlist.getCurrentIndex() == trackIndex)
			) {
    			gotoTrackItem.setVisible(true);
    		}
    		else {
    			gotoTrackItem.setVisible(false);
    		}
    		if (visible != gotoTrackItem.isVisible()) {
    			invalidateOptionsMenu();
    		}
    	}
	}

	private void setTotalTime(String string) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(string);
		}
	}
	
    /**
     * Applies the visibility rules of onPrepareOptionsMenu right away when broadcasts arrive,
     * minus its autoDownloadEnabled check: download shows for a remote, uncached, downloadable
     * track, cancel while queued or downloading, delete whenever the cache has a file. The menu is
     * invalidated once, and only if some item changed.
     */
    final void updateDownloadItems() {
	    boolean invalidate = false;
    	if (cacheService != null && playlist != null) {
    		String uri = getCurrentUri();
    		AudioItem item = playlist.getItem(trackIndex);
    		boolean isDownloadable = (item != null && item.isRemote() && !cacheService.hasFile(uri));
    		if (downloadItem != null) {
	    		boolean visible = downloadItem.isVisible();
    			if (isDownloadable && isDownloadable(uri)) {
		    		downloadItem.setVisible(true);
	    		}
	    		else {
	    			downloadItem.setVisible(false);
	    		}
	    		if (visible != downloadItem.isVisible()) {
	    			invalidate = true;
	    		}
    		}
    		if (cancelDownloadItem != null) {
	    		boolean visible = cancelDownloadItem.isVisible();
	    		if (isDownloadable && isQueuedOrDownloading(uri)) {
		    		cancelDownloadItem.setVisible(true);
	    		}
	    		else {
	    			cancelDownloadItem.setVisible(false);
	    		}
	    		if (visible != cancelDownloadItem.isVisible()) {
	    			invalidate = true;
	    		}
    		}
    		if (deleteItem != null) {
	    		boolean visible = deleteItem.isVisible();
	    		if (cacheService.hasFile(getCurrentUri())) {
		    		deleteItem.setVisible(true);
	    		}
	    		else {
	    			deleteItem.setVisible(false);
	    		}
	    		if (visible != deleteItem.isVisible()) {
	    			invalidate = true;
	    		}
    		}
    	}
    	else {
    		// Without a cache service or playlist, any visible entry is hidden.
    		if (downloadItem != null) {
	    		if (downloadItem.isVisible()) {
	    			downloadItem.setVisible(false);
	    			invalidate = true;
	    		}
    		}
    		if (cancelDownloadItem != null) {
	    		if (cancelDownloadItem.isVisible()) {
	    			cancelDownloadItem.setVisible(false);
	    			invalidate = true;
	    		}
    		}
    		if (deleteItem != null) {
		    	if (deleteItem.isVisible()) {
		    		deleteItem.setVisible(false);
		    		invalidate = true;
		    	}
	    	}
    	}
    	if (invalidate) {
			invalidateOptionsMenu();
		}
    }
    
	final void setCurrentTime(String string) {
        if (currentTimeText == null) {
    		currentTimeText = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(string);
		}
    }

    /**
     * Display only: rewinds the bar and time label to zero without touching the saved progress or
     * the player.
     */
    final void resetProgress() {
    	if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
        if (seekBar != null) {
        	seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Redisplays the position: from the service when it has prepared this exact track, otherwise
     * from the cache's saved progress. While playing it posts positionUpdater, which calls back
     * here a second later, so the loop runs until playback stops, the track changes or the service
     * unbinds. The seek bar is looked up on each call because onStop drops it.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
        	// is this track the audio service's current track?
        	final boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        	final boolean isPlaying = playlistPlaying && audioService.getTrackIndex() == trackIndex;
        	// Service values are milliseconds, so the bar max here is the player's duration, e.g.
        	// 245000 for a track of 4:05.
        	if (audioService.isPrepared() && isPlaying) {
        		seekBar.setMax(audioService.getDuration());
        		final int currentPosition = audioService.getPosition();
        		if (currentPosition > 0) {
	                seekBar.setProgress(currentPosition);
	                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
        		}
        		else {
        			seekBar.setProgress(0);
	                setCurrentTime("0:00");
        		}
        		final int duration = audioService.getDuration();
        		if (duration > 0) {
        			setTotalTime(TimeFormatter.formatMillis(duration));
        		}
        		else {
        			setTotalTime("0:00");
        		}
        		if (audioService.isPlaying()) {
        			seekBar.postDelayed(positionUpdater, 1000);
        		}
        	}
        	else {
        		// Not this track, or not prepared yet: fall back to where the cache says the user
        		// left off, or 0.
        		AudioItem item = null;
        		if (playlist != null) {
        			item = playlist.getItem(trackIndex);
        		}
        		if (cacheService != null && item != null) {
        			int progress = cacheService.getProgress(item.getUri());
        			if (progress > 0) {
        				seekBar.setProgress(progress);
        				setCurrentTime(TimeFormatter.formatMillis(progress));
        			} else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
        		}
        		else {
	        		seekBar.setProgress(0);
        		}
        	}
            // A fresh listener on each call; it only reacts to changes made by the user, so the
            // setProgress calls above don't seek.
            seekBar.setOnSeekBarChangeListener(new SeekListener(this));
        	// Pause shows only when the service plays this very track.
        	updateButtons(audioService.isPlaying() && isPlaying);
        }
    }
    
    final void startTimer() {
    	if (progressTimer != null) {
    		progressTimer.start();
    	}
    }
    
    /**
     * Halts the blink and makes the time visible again in case a tick hid it; it does nothing
     * until currentTimeText has been looked up.
     */
    final void stopTimer() {
    	if (progressTimer != null && currentTimeText != null) {
    		progressTimer.stop();
    		if (currentTimeText != null) {
    			currentTimeText.setVisibility(View.VISIBLE);
    		}
    	}
    }

	static void resetButtons(Podcast12527_Episode episode) {
		episode.updateButtons(false);
	}

	/**
	 * Finishes the activity directly after the hook, instead of the default back handling.
	 */
	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		finish();
	}

	/**
	 * Context menu actions for the shown track. Downloads and deletion go through the bound cache
	 * service or, before it is bound, through an intent that starts it; cancel needs the bound
	 * service and does nothing otherwise.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// Download-and-play: the intent fallback sets AUTOPLAY so the cache receiver starts
			// playback when the download completes.
			case MENU_DOWNLOAD_PLAY:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, true);
				}
				else {
					Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				break;
			case MENU_DOWNLOAD:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				}
				else {
					Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case MENU_STREAM:
				startPlayback(PlayMode.STREAM);
				break;
			case MENU_PLAY:
				startPlayback(playbackMode);
				break;
			case MENU_PAUSE:
				if (isPlayingTrack()) {
					pausePlayback();
				}
				break;
			case MENU_STOP:
				if (isCurrentTrackPlaying()) {
					Intent stopIntent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,  this.getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			// Stop and rewind act whenever the service holds this playlist, even on another track;
			// rewind then clears the progress of the playlist's current item and resets the bar
			// only if that item is the shown one.
			case MENU_REWIND:
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.getUri(), 0);
						}
					}
					if (this.getSeekBar() != null && isPlayingTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case MENU_DELETE:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				}
				else {
					Intent deleteIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}


	// -----------------------------------------------
	// Lifecycle methods
	// -----------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views that don't depend on a track: status color, button listeners and
        // context menus, action bar title, background and frosting.
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.podcast_episode_podcast12527);
        
        TextView statusText = (TextView) this.findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// The catch keeps the default text color if the value cannot be parsed.
				int statusColor = ColorParser.parseColor("#bebebe");
				statusText.setTextColor(statusColor);
			} catch (IllegalArgumentException e) {
				// do nothing, just use the default color
			}
		}

		// buttons
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing either button or the buttons view opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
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

        if (titleIndex == -1) {
        	titleIndex = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12527");
        }

        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
    		String category = "list";
    		UiHelper.setupActionBar(actionBar, true, themeHelper.getIconId(this, category));
        	if (titleIndex >= 0) {
        		UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, titleIndex));
        	}
        	else {
        		UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
        	}
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
    	if (backgroundImage != null) {
    		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12527_background_image);
    	}

        View background = findViewById(R.id.background_frosting);   
        if (background != null) {
        	background.setBackgroundColor(0x7f333333);
        }

        // Restores the shown index; the track is loaded here only if a playlist is already set,
        // otherwise onStart loads it by that index.
        if (savedInstanceState != null) {
	        trackIndex = savedInstanceState.getInt("Track");
	        if (playlist != null && trackIndex != -1) {
	        	loadTrack(trackIndex);
	        }
        }
        if (playlist != null && trackIndex == -1) {
	        Intent intent = getIntent();
	        if (intent != null) {
	        	int index = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast12527_PlaylistManager.getCurrentPlaylist();
	    		loadTrack(index);
	        }
        }

        ActivityHooks.onActivityCreated(this);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
	/**
	 * Offers only entries that fit the shown track's state. A remote track the cache has no file
	 * for gets download, cancel, stream, pause and stop entries as they apply; a local or cached
	 * one gets play, pause and stop. Rewind needs progress above 0 and delete a cached file.
	 * Nothing beyond the header is added before the cache service is bound.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				boolean isDownloadable = (item != null && item.isRemote() && !(cacheService.hasFile(getCurrentUri())));
				if (isDownloadable) {
					if (autoDownloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, MENU_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					{
						String uri = getCurrentUri();
						boolean canStream = true;
						if (cacheService != null) {
							CacheStatus status = cacheService.getStatus(uri);
							// Streaming is offered unless the track is already streaming,
							// downloading, downloaded, playing or paused.
							if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
								canStream = false;
							}
						}
						if (canStream) {
							addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
						}
					}
					if (isPlayingTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (audioService != null) {
						if (!isPlayingTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
						if (isPlayingTrack() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
						}
					}
					else {
						// Without a bound service isPlayingTrack is false, so Play is added
						// without touching audioService.
						if (!isPlayingTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
					}
				}
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
					}
				}
				if (cacheService.hasFile(getCurrentUri())) {
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog id 0 is the about dialog; other ids go to the default handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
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
	
    /**
     * Keeps references to the items that updateGotoItem and updateDownloadItems toggle later, and
     * fills the share intent when sharing is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    	    ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
	    	    if (shareActionProvider != null) {
	    	    	shareActionProvider.setShareHistoryFileName("share_history.xml");
	    	    	String shareText = "";
	    	    	String title = this.getTitle().toString();
		        	if (playlist != null) {
		        		AudioItem item = playlist.getItem(trackIndex);
		        		if (item != null) {
		        			title = item.getTitle();
		        			String artist = item.getArtist(); 
		        			String album = item.getAlbum();
		        			String date = item.getDate();
		    	        	boolean hasArtist = (artist != null && artist.length() > 0);
		    	        	boolean hasAlbum = (album != null && album.length() > 0);
		    	        	boolean hasDate = (date != null && date.length() > 0);
		    	        	// Share text is the title, then artist, album and date in parentheses
		    	        	// when present, then a space and the uri: "T (A, B) U" for artist A
		    	        	// and album B with no date. A date DateParser cannot read adds
		    	        	// nothing, so a date-only track with such a date gives "T () U". An
		    	        	// item missing from the playlist leaves the text empty.
		    	        	if (hasArtist || hasAlbum || hasDate) {
		    	        		title += " " + "(";
		    	        		if (hasArtist) {
			    	        		title += artist;			    	        		
			    	        		if (hasAlbum) {
			    	        			title += ", " + album;
			    	        		}
			    	        		if (hasDate) {
			    	        			Date d = DateParser.parse(date);
			    	        			if (d != null) {
			    	        				title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    	        			}
			    	        		}
			    	        	}
		    	        		else if (hasAlbum) {
		    	        			title += album;
			    	        		if (hasDate) {
			    	        			Date d = DateParser.parse(date);
			    	        			if (d != null) {
			    	        				title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    	        			}
		    	        			}
			    	        	}
		    	        		else if (hasDate) {
		    	        			Date d = DateParser.parse(date);
		    	        			if (d != null) {
		    	        				title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    	        			}
			    	        	}
		    	        		title += ")"; 
	    	        		}
	    	        		title += " ";
	    	        		title += item.getUri();
	    	        		shareText = title;
	        			}
		        	}
		        	else {
		        		shareText = title;
		        	}
	    	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    	        shareIntent.setType("text/plain");
	    	        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	    	        shareActionProvider.setShareIntent(shareIntent);
	    	    }
	    	}
        }
        else {
        	menu.removeItem(R.id.share);
        }
    	UiHelper.addCommonMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
    }

    /**
     * Switches to the playlist current in the manager, keeping the old one if it returns null, and
     * shows the requested track; an intent without TRACK_INDEX loads nothing.
     */
    @Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
        	Playlist newPlaylist = Podcast12527_PlaylistManager.getCurrentPlaylist();
        	if (newPlaylist != null) {
        		playlist = newPlaylist;
	        }
        	int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
    			loadTrack(index);
        	}
		}
	}

	/**
	 * Options menu actions; download, cancel, stop, rewind and delete behave like their context
	 * menu counterparts, and the go-to entry loads whatever track the playlist marks current, with
	 * a toast when there is none or no playlist.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
	        case R.id.preferences:
	       		startActivity(new Intent(this, PodcastPreferences.class));
	       		handled = true;
	       		break;
	        case R.id.stop:
	        	if (isCurrentTrackPlaying()) {
		        	Intent stopIntent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,  this.getApplicationContext(), AudioService.class);
					startService(stopIntent);
	        	}
	        	handled = true;
	        	break;
	        case R.id.goto_current_track:
	        	if (playlist != null) {
	        		int trackIndex = playlist.getCurrentIndex(); 
		        	if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
	        	}
	        	else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	        		
	        	}
	        	handled = true;
	        	break;
	        case R.id.download:
	        	if (cacheService != null) {
	        		cacheService.download(getCurrentUri(), false, false);
	        	}
	        	else {
		            Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
		            downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
		            startService(downloadIntent);
	        	}
	        	handled = true;
	        	break;       	
	        case R.id.cancel_download:
	        	if (cacheService != null) {
	        		cacheService.cancelDownload(getCurrentUri());
	        	}
	        	handled = true;
	        	break;       	
	        case R.id.rewind:
	        	if (isCurrentTrackPlaying()) {
	        		audioService.seekTo(0);
	        		if (cacheService != null && playlist != null) {
	        			AudioItem audioItem = playlist.getCurrentItem();
		        		if (audioItem != null) {
		        			cacheService.setProgress(audioItem.getUri(), 0);
		        		}
	        		}
	        		if (this.getSeekBar() != null && isPlayingTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
	        	}
	        	handled = true;
	        	break;
	        case R.id.delete:
	        	if (cacheService != null) {
	        		cacheService.deleteItem(getCurrentUri());
	        	}
	        	else {
		        	Intent deleteIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            deleteIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
		            startService(deleteIntent);
	        	}
	        	handled = true;
	            break;
	        default:
	        	// Anything else is tried as a common item first, then passed to the superclass.
	        	if (!UiHelper.handleCommonMenuItem(this, item)) {
    	        	handled = super.onOptionsItemSelected(item);
	        	}
	        	else {
	        		handled = true;
	        	}
        }
        return handled;
    }

	/**
	 * Recomputed before each display: go-to shows when the service holds this playlist and its
	 * current track is set and differs from the shown one; the download entries follow the rules
	 * of updateDownloadItems but stay hidden while autoDownloadEnabled is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
    		if (playlist != null && audioService != null) {
		    	boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		    	int currentTrack = playlist.getCurrentIndex();
		    	gotoTrackItem.setVisible(isPlaying && currentTrack != -1 && currentTrack != trackIndex);
		    }
    		else {
    			gotoTrackItem.setVisible(false);
    		}
		}
		if (autoDownloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null && item.isRemote() && !cacheService.hasFile(uri));
    		if (downloadItem != null) {
    			downloadItem.setVisible(isDownloadable && isDownloadable(uri));
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(cacheService.hasFile(getCurrentUri()));
    		}
    	}
    	else {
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

    @Override
    protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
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
     * The saved index is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Restores the track, reads the default play mode, binds both services unless bound or
     * binding, and registers the three receivers, each once since onStop nulls them. updateSeekBar
     * at the end only acts if the audio service is connected; onServiceConnected calls it again
     * otherwise.
     */
    @Override
    protected void onStart() {
        super.onStart();     
        ActivityHooks.onActivityStarted(this);
        if (playlist == null) {
        	playlist = Podcast12527_PlaylistManager.getCurrentPlaylist();
	    	playlist = Podcast12527_PlaylistManager.getCurrentPlaylist();
        }
    	if (playlist != null) {
	    	// A restored or previously shown index wins over the intent's TRACK_INDEX.
	    	if (trackIndex != -1) {
	    		loadTrack(trackIndex);
	    	}
	        else {
		        Intent intent = getIntent();
		        if (intent != null) {
		        	int index = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (index != -1) {
		        		loadTrack(index);	        		
		        	}
		        }
	        }
    	}
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioBinding marks a bind in progress, cleared by the connection callbacks or onStop, so
        // a restart before the connection arrives doesn't bind twice.
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
        	// bind the audio service
        	Intent audioServiceIntent = new Intent("com.lanrera.murottal30juz.audio.action.START", null,  this.getApplicationContext(), AudioService.class);
        	// The same player type 2 that this screen's PLAY intents carry and its audio receiver
        	// checks.
        	audioServiceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			this.bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheServiceBound && !cacheServiceBinding) {
        	cacheServiceBinding = true;
        	// bind the audio cache service
        	Intent cacheServiceIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null,  this.getApplicationContext(), AudioCacheService.class);
        	this.bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // register the broadcast receivers    
		if (audioReceiver == null) {
			// tell me about playback completed/status changes etc.
        	IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast12527_Episode$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
		}

		if (downloadReceiver == null) {
			// tell me about download progress
        	IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new Podcast12527_Episode$FileDownloaderReceiver(this);
            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, filter);
            }
		}

		if (cacheReceiver == null) {
			// tell me about file download/delete etc.
        	IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast12527_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
		}

		updateSeekBar();
    }

    /**
     * Kept as fields because unbindService must receive the same objects bindService got.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    /**
     * Kept in one field so each postDelayed in updateSeekBar posts the same runnable.
     */
    Runnable positionUpdater = new PositionUpdater(this);

    AudioService audioService;
    AudioCacheService cacheService;

    /**
     * Bound flags are set in onServiceConnected, and the binding flags cover the gap between
     * bindService and that callback; onStop unbinds if either is set, so a pending bind is
     * released too.
     */
    boolean audioBound;
    boolean cacheServiceBound;
    boolean connectionState;
    
	private boolean audioBinding;
	private boolean cacheServiceBinding;
	
    /**
     * Saves the cache to the same file the connection asks to load, through the bound service or a
     * SAVE_CACHE intent, before unbinding; then drops both services and all three receivers so no
     * broadcast reaches the stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // save the cache
        if (cacheService != null) {
        	cacheService.startSave("Podcast12527_cache.dat");
        }
        else {
            Intent saveIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12527_cache.dat");
            startService(saveIntent);
        }
		if (audioBound || audioBinding) {
	        // unbind we are leaving
	        unbindService(audioConnection);
	        audioBound = false;
	        audioBinding = false;
	        audioService =null;
		}
		if (cacheServiceBound || cacheServiceBinding) {
	        // unbind we are leaving
	        unbindService(cacheConnection);
	        cacheServiceBound = false;
	        cacheServiceBinding = false;
	        cacheService =null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
        
        // release view references
        statusText = null;
        // Dropped so the lazy lookups find the views again after the next start.
        seekBar = null;

        ActivityHooks.onActivityStopped(this);
	}

    /** Keeps the bound AudioService, clears the pending bind and brings the controls in line. */
    static final class AudioServiceConnection implements ServiceConnection {
    	private final Podcast12527_Episode episode;

    	AudioServiceConnection(Podcast12527_Episode episode) {
    		this.episode = episode;
    	}

    	@Override
    	public void onServiceConnected(ComponentName name, IBinder binder) {
    		// The binder must be AudioService's own binder type; from here on the service is
    		// reachable, and the seek bar shows its position.
    		episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
    		episode.audioBound = true;
    		episode.audioBinding = false;
    		episode.updateSeekBar();
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		// With the service cleared, every audio check here acts as if nothing plays until a
    		// new bind.
    		episode.audioService = null;
    		episode.audioBound = false;
    		episode.audioBinding = false;
    	}
    }

    /**
     * Keeps the bound AudioCacheService, asks it to load "Podcast12527_cache.dat", whose LOADED
     * broadcast the cache receiver waits for, and shows the track's cache status.
     */
    static final class AudioCacheServiceConnection implements ServiceConnection {
    	private final Podcast12527_Episode episode;

    	AudioCacheServiceConnection(Podcast12527_Episode episode) {
    		this.episode = episode;
    	}

    	@Override
    	public void onServiceConnected(ComponentName name, IBinder binder) {
    		// Set before queueLoad and updateDownloadItems, which both read episode.cacheService.
    		episode.cacheService = ((ServiceBinder) binder).getService();
    		episode.cacheServiceBound = true;
    		episode.cacheServiceBinding = false;
    		episode.cacheService.queueLoad("Podcast12527_cache.dat");
    		if (episode.playlist != null && episode.trackIndex != -1) {
    			// The status is shown only when a track is already loaded; otherwise loadTrack
    			// shows it later.
    			episode.updateCacheStatus(episode.getCurrentUri());
    		}
    		episode.updateDownloadItems();
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		episode.cacheService = null;
    		episode.cacheServiceBound = false;
    		episode.cacheServiceBinding = false;
    	}
    }

    /** The play button: plays the track in the preferred play mode. */
    static final class PlayClickListener implements View.OnClickListener {
    	private final Podcast12527_Episode episode;

    	PlayClickListener(Podcast12527_Episode episode, byte unused) {
    		this.episode = episode;
    	}

    	@Override
    	public void onClick(View view) {
    		episode.startPlayback(episode.playbackMode);
    	}
    }

    /** The pause button. */
    static final class PauseClickListener implements View.OnClickListener {
    	private final Podcast12527_Episode episode;

    	PauseClickListener(Podcast12527_Episode episode, byte unused) {
    		this.episode = episode;
    	}

    	@Override
    	public void onClick(View view) {
    		episode.pausePlayback();
    	}
    }

    /**
     * A move of the seek bar by the user: the playing track seeks there, and the position is kept
     * as the track's saved progress, where a later play starts.
     */
    static final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    	private final Podcast12527_Episode episode;

    	SeekListener(Podcast12527_Episode episode) {
    		this.episode = episode;
    	}

    	@Override
    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    		// Only user drags act; setProgress calls from this class arrive with fromUser false.
    		// The saved progress updates even when another track plays, so a later play of this
    		// track starts here.
    		if (fromUser) {
    			episode.setCurrentTime(TimeFormatter.formatMillis(progress));
    			if (episode.isPlayingTrack()) {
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

    /** The progress timer's tick while paused: blinks the current time. */
    static final class ProgressTickTask implements Runnable {
    	private final Podcast12527_Episode episode;

    	ProgressTickTask(Podcast12527_Episode episode) {
    		this.episode = episode;
    	}

    	@Override
    	public void run() {
    		// Toggles between VISIBLE and INVISIBLE rather than GONE, so the layout keeps its
    		// space while blinking.
    		if (episode.currentTimeText != null) {
    			episode.currentTimeText.setVisibility(
    				episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    		}
    	}
    }

    /** Posted a second after updateSeekBar while the track plays, to update it again. */
    static final class PositionUpdater implements Runnable {
    	private final Podcast12527_Episode episode;

    	PositionUpdater(Podcast12527_Episode episode) {
    		this.episode = episode;
    	}

    	@Override
    	public void run() {
    		// Reschedules itself indirectly, since updateSeekBar posts this runnable again while
    		// the track plays.
    		episode.updateSeekBar();
    	}
    }

    /** Posted by the cache receiver: replaces the "deleted" label with the track's cache status. */
    static final class StatusResetTask implements Runnable {
    	private final Podcast12527_Episode episode;

    	/**
    	 * Takes the receiver to reach its episode; it runs on the episode's handler 4.5 seconds
    	 * after a delete and shows the status of whatever track is shown by then.
    	 */
    	StatusResetTask(Podcast12527_Episode$AudioCacheServiceReceiver receiver) {
    		this.episode = receiver.episode;
    	}

    	@Override
    	public void run() {
    		episode.updateCacheStatus(episode.getCurrentUri());
    	}
    }
}
