/*
 * Shows one episode of a playlist and controls its playback and its local copy. The screen binds
 * to AudioService for playback and to AudioCacheService for downloads, stored status and saved
 * positions, and it registers three broadcast receivers in onStart; onStop releases all of them
 * and saves the cache. loadTrack fills the views for the index held in currentTrack and then
 * mirrors the player and cache state. play() chooses between a cached file, streaming and starting
 * a download. The receivers, service connections, listeners and timers call back into this
 * activity's package-private fields and methods, so currentTrack, playlist, audioService and
 * audioCache are shared state that any of them may read or change.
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

/**
 * Represents a single podcast episode and provides audio playback UI
 * and functionality.
 */
public class Podcast12515_Episode extends SherlockActivity {
	/**
	 * Static, so it applies to every instance. It gates the download items in onCreateContextMenu
	 * and the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean canDownload = true;
	private static ThemeHelper resolver = new ThemeHelper();

	// Audio playback helpers
	int sourceId = -1;
	/**
	 * Index of the shown item in playlist, or -1 before any track has loaded. loadTrack sets it
	 * only after the playlist returns an item for the index, and onCreate restores it from the
	 * saved state. Receivers and listeners compare against it to decide whether a broadcast
	 * concerns this screen.
	 */
	int currentTrack = -1;
	private boolean showShare = false;
	/**
	 * Fetched from Podcast12515_PlaylistManager in onStart, onCreate or onNewIntent. Most methods
	 * do nothing while it is null.
	 */
	Playlist playlist;

	// Context menu item ids
	private static final int PLAY_CONTEXT_ITEM_ID = 15;
	private static final int PAUSE_CONTEXT_ITEM_ID = 16;
	private static final int STOP_CONTEXT_ITEM_ID = 17;
	private static final int REWIND_CONTEXT_ITEM_ID = 18;
	private static final int STREAM_CONTEXT_ITEM_ID = 14;
	private static final int DOWNLOAD_AND_PLAY_CONTEXT_ITEM_ID = 11;
	private static final int DOWNLOAD_CONTEXT_ITEM_ID = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_ITEM_ID = 13;
	private static final int DELETE_CONTEXT_ITEM_ID = 19;

	// Service and cache intents and receivers
	AudioService audioService;
	AudioCacheService audioCache;
	private Podcast12515_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12515_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12515_Episode$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * serviceBinding is true between a bindService call and its connection callback, so onStart
	 * does not bind twice while a bind is pending. serviceBound is true once the service is
	 * connected. onStop clears both flags, and the cache uses the same pair of flags.
	 */
	private boolean serviceBinding;
	boolean serviceBound;
	private boolean cacheBinding;
	boolean cacheBound;
	boolean pendingStart;
	/**
	 * The play mode used by the play button and the play context item. It is replaced with the
	 * stored preference on every onStart.
	 */
	PlayMode playbackMode = PlayMode.STREAM;

	// UI elements
	private ImageView backgroundImage;
	private TextView statusText;
	private View buttons;
	private ImageButton pauseButton;
	private ImageButton playButton;
	TextView currentTimeText;
	private TextView totalTimeText;
	ProgressBar downloadProgress;
	SeekBar seekBar;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem gotoCurrentItem;
	private MenuItem deleteItem;

	// Key for the saved instance state
	private static final String TRACK_KEY = "Track";

	// Handler for delayed UI updates
	final Handler handler = new Handler();

    // Listeners
    private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
    private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    // Timers / Schedulers / Updaters
    private ProgressTimer progressBlinker = new ProgressTimer(new BlinkTarget(this));
    /**
     * syncPlaybackUi posts this one second ahead while the service is playing. Running it calls
     * syncPlaybackUi again, so updates repeat about once a second until playback stops or the
     * service is unbound.
     */
    Runnable positionUpdater = new PositionUpdater(this);

	/**
	 * @return the seekBar
	 */
	final SeekBar getSeekBar() {
		// The view is looked up once and then kept. onStop clears it and syncPlaybackUi replaces
		// it, so the next call looks it up again.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache's status takes priority, and the candidate is used only when the cache is unbound
	 * or reports NONE. For example, a track that plays without any cache entry resolves to the
	 * PLAYING candidate, while a downloaded one shows DOWNLOADED.
	 */
	final CacheStatus resolveStatus(String uri, CacheStatus candidateStatus) {
		CacheStatus status = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;

		// if the file is not in cache but we were able to play it
		// anyway...
		if (status == CacheStatus.NONE) {
			status = candidateStatus;
		}

		return status;
	}

    /**
     * An index for which the playlist has no item leaves every field and view unchanged. On
     * success, currentTrack takes the index before anything else, because getCurrentUri and the
     * later status, progress and menu updates all read it.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                currentTrack = index;
                String title = item.getTitle();
                String description = item.getDescription();
                String date = "";
                // A date that parses becomes an abbreviated relative span measured from now in
                // steps of at least one minute. A date that does not parse is shown exactly as
                // given.
                if (item.getDate() != null && item.getDate().length() > 0) {
                    Date dDate = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if (dDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(dDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.getDate();
                    }
                }
                TextView text = (TextView)findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }
                text = (TextView)findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // The position is shown one-based: index 0 of a 12-item playlist passes 1 and
                    // 12 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (text != null) {
                        text.setText(trackText);
                        text.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                text = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (text != null) {
                        text.setText(date);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                text = (TextView)findViewById(R.id.description_text);
                if (text != null) {
                    if (description != null) {
                        text.setText(description);
                    } else {
                        text.setText(getString(R.string.no_description));
                    }
                }
                // Because podcastDetails is empty, the else branch below hides the artist heading,
                // the artist line and the artist text.
                String podcastDetails = "";
                TextView artistHeaderText = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                text = (TextView)findViewById(R.id.artist_text);
                if (podcastDetails.length() > 0) {
                    if (artistHeaderText != null) {
                        artistHeaderText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(podcastDetails);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderText != null) {
                        artistHeaderText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // The stored cache status is shown first. When the service is bound, the
                // player-state block below overrides it.
                updateStatus(item.getUri());
                // The duration is in seconds while the seek bar works in milliseconds, so a
                // 90-second item gets a max of 90000. A duration of 0 or less leaves the total
                // time and the max unchanged.
                if (item.getDuration() > 0) {
                	setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
                	if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }
                // The saved position moves the seek bar only when it is above 0.
                restoreProgress(item.getUri());
                updateMenuItems();
                updateDownloadMenu();
                // Applies the same per-state handling as updatePlayerState, but reads the play
                // flag and the state directly from the bound service instead of from a broadcast.
                if (audioService != null) {
                    setPlayPauseVisible(audioService.isPlaying());
                    // If we are playing this track, adjust the overlay
                    PlayerState playerState = audioService.getPlayerState();
                    if (playerState == PlayerState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();
                        showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (playerState == PlayerState.Paused) {
                        stopBlinking();
                        showStatus(CacheStatus.PAUSED);
                    } else if (playerState == PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (playerState == PlayerState.Preparing) {
                    	startBlinking();
                    	if (playlist != null) {
                        	AudioItem audioItem = playlist.getItem(currentTrack);
                        	if (audioItem != null) {
                        		// Buffering is shown only for a remote item whose file the cache
                        		// does not hold, or when the cache is unbound.
                        		if (audioItem.isRemote()) {
                        			if (audioCache == null || !audioCache.hasFile(audioItem.getUri())) {
                        				setStatusText(getString(R.string.buffering));
                        			}
                        		}
                        	}
                    	}
                    }
                }
                final String playlistName = "Podcast (" + UiHelper.getThemeName(this, sourceId) + ")";
            }
        }
    }

    /**
     * The service is always started, so it stays running after this screen unbinds. The first call
     * also binds to the service, and the connection callback then runs syncPlaybackUi; when the
     * service is already bound, the UI is synced immediately.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        // If this is the first time we start this service since launching,
        // bind to it immediately.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Before playing, show the seekbar and listen in.
        	syncPlaybackUi();
        }
    }

	/**
	 * Add a menu item to the specified context menu.
	 *
	 * @param menu The context menu to add the item to.
	 * @param itemId The ID to assign to the menu item.
	 * @param stringId The string resource ID to assign to the menu item.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		// An ID already present in the menu is skipped, so the same item is not added twice.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}

	/**
	 * These static helpers give the receivers and listeners access to this activity's private
	 * methods.
	 */
	static void switchToTrack(Podcast12515_Episode episode, int index) {
		episode.loadTrack(index);
	}

	/**
	 * The bar is hidden once the progress reaches the total: 512 of 1024 KB shows it half full,
	 * and 1024 of 1024 hides it.
	 */
	static void updateDownloadProgress(Podcast12515_Episode episode, int progress, int total) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setMax(total);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}

	static void startPlayback(Podcast12515_Episode episode, Intent intent) {
		episode.startAudioService(intent);
	}

	/**
	 * Reflect a new player state in the buttons, the time display
	 * and the status text.
	 */
	static void updatePlayerState(Podcast12515_Episode episode, PlayerState state) {
		// Only the Playing state shows the pause button; every other state shows play.
		episode.setPlayPauseVisible(state == PlayerState.Playing);
		if (state == PlayerState.Playing) {
			// Syncing on Playing also posts positionUpdater, which keeps the seek bar moving.
			episode.syncPlaybackUi();
			episode.stopBlinking();
			episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
		} else if (state == PlayerState.Paused) {
			episode.stopBlinking();
			episode.showStatus(CacheStatus.PAUSED);
		} else if (state == PlayerState.Stopped) {
			// Stopping resets the seek bar to 0:00 and shows the cache status. The fallback is
			// STOPPED, which showStatus renders as empty text.
			episode.resetProgress();
			episode.stopBlinking();
			episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
		} else if (state == PlayerState.Preparing) {
			episode.startBlinking();
			// Buffering is shown only for a remote item that the cache does not hold, or when the
			// cache is unbound.
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.currentTrack);
				if (item != null && item.isRemote()
						&& (episode.audioCache == null || !episode.audioCache.hasFile(item.getUri()))) {
					episode.setStatusText(episode.getString(R.string.buffering));
				}
			}
		}
	}

	static void displayStatus(Podcast12515_Episode episode, CacheStatus status) {
		episode.showStatus(status);
	}

	static void startPlay(Podcast12515_Episode episode, PlayMode mode) {
		episode.play(mode);
	}

	/**
	 * Store the given status, and the playback position if known,
	 * for the given file in the cache.
	 */
	static void saveCacheStatus(Podcast12515_Episode episode, String uri, CacheStatus status) {
		// Nothing is stored without a uri, a bound cache and a playlist. progress stays -1 only
		// when the service is unbound or holds another track. Then only the status is written and the stored position is
		// left as it was.
		if (uri != null && episode.audioCache != null && episode.playlist != null) {
			int progress = -1;
			// The position is read only when the service's current item is the shown track, so the
			// position of a different track held by the service is not written here.
			if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack))) {
				progress = episode.audioService.getPosition();
			}
			if (progress != -1) {
				episode.audioCache.setItemProgressStatus(uri, progress, status);
			} else {
				episode.audioCache.setItemStatus(uri, status);
			}
		}
	}

    private void showStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text instead of showing a label; every other status
            // shows its own label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
            	statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Start playback of the selected playlist using the given play mode
     * 
     * @param mode The play mode to use.
     */
    private void play(PlayMode mode) {
        // Nothing happens unless the playlist accepts currentTrack as a valid index. A bound
        // service is first given this playlist, reset and told to autostart, and only then is the
        // PLAY intent or the download request sent.
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.reset();
                audioService.setAutoStart(true);
            }
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                // A local file plays at once from the seek bar's position, which is also stored in
                // the cache as the track's resume point.
                if (item.isLocalFile()) {
                    // Local file
                	Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                    i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
                    if (audioCache != null) {
                        audioCache.setProgress(item.getUri(), progress);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startAudioService(i);
                } else if (item.isLocalFile()) {
                	Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                    i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
                    if (audioCache != null) {
                        audioCache.setProgress(item.getUri(), progress);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startAudioService(i);
                } else if (item.isLiveStream()) {
                } else if (item.isRemote()) {
                    // Remote podcast
                    if (audioCache != null) {
                        // A cached copy plays in any mode. The label is STREAMING only when the
                        // service already holds this file and reports that it is streaming;
                        // otherwise it is PLAYING.
                        if (audioCache.hasFile(item.getUri())) {
                            Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                            i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
                            audioCache.setProgress(item.getUri(), progress);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                            	showStatus(CacheStatus.STREAMING);
                            } else {
                                showStatus(CacheStatus.PLAYING);
                            }
                            startAudioService(i);
                        } else if (mode == PlayMode.STREAM) {
                            final Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            i.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
                            i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            i.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
                            audioCache.setProgress(item.getUri(), progress);
                            // Only set streaming status if not playing from cache
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
                            	showStatus(CacheStatus.PLAYING);
                            } else {
                                showStatus(CacheStatus.STREAMING);
                            }
                            startAudioService(i);
                        } else if (isDownloadable(item.getUri())) {
                            // Need to download the file
                            final String uri = item.getUri();
                            if (uri != null && uri.length() > 0) {
                                if (StorageUtils.isStorageWritable()) {
                                    audioCache.setProgress(item.getUri(), getSeekPosition());
                                    // A false result means the cache did not start the download,
                                    // and the user is told with a toast.
                                    if (!audioCache.download(uri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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

	private void setPlayPauseVisible(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttons == null) {
			buttons = findViewById(R.id.buttons);
		}
		// A click on the buttons container goes to the listener of whichever button is visible, so
		// the container pauses while playing and plays otherwise.
		if (buttons != null) {
			buttons.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isDownloadable(String uri) {
		// True only when the cache is bound and the file is not queued, downloading, downloaded or
		// playing. NONE, PAUSED, STREAMING and every other status allow a download.
		boolean result = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			result = status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
		}
		return result;
	}

	private boolean isPlayingCurrentTrack() {
		// True when the service is bound and holds this same playlist, whatever track it is on.
		// isCurrentTrackActive also compares the track index.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			// Used for the cancel items: true only for QUEUED or DOWNLOADING.
			result = status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING;
		}
		return result;
	}

	static void hideDownloadProgress(Podcast12515_Episode episode) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}

	private boolean isCurrentTrackActive() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * Get whether the specified file is the file being played
	 * by this activity.  If the parameter is null, an empty string,
	 * or a URI for some other file, then the result is false.
	 *
	 * @param file The file to check.
	 * @return Whether the specified file is being played by this activity.
	 */
	final boolean isCurrentFile(String file) {
		boolean result = false;
		// Make sure the file is someone is playing and that it is the file
		// we are holding
		if (file != null && file.length() > 0) {
			result = file.equals(getCurrentUri());
		}
		return result;
	}

	/**
	 * Pause this activity's audio.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			// Pausing applies only when the service plays this playlist at the shown track. PAUSED
			// is written to the cache before the PAUSE intent is sent.
			boolean activeTrack = playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack;
			// Only pause the current track
			if (activeTrack) {
				// Update the status flag
				if (audioCache != null) {
					audioCache.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				// Make the call to the service
				Intent i = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
		}
	}

	/**
	 * Set the status text.
	 *
	 * @param text The text to set the status text.
	 */
	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private int getSeekPosition() {
		// The value is in milliseconds, and it is 0 when the seek bar cannot be found.
		int result = 0;
		if (getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		return result;
    }

	/**
	 * Shows the cache status of the given file.
	 *
	 * @param uri The URI of the file being updated.
	 */
	final void updateStatus(String uri) {
		// Nothing changes while the cache is unbound.
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			showStatus(status);
		}
	}

	/**
	 * Get the currently selected track URI.
	 *
	 * @return The currently selected track URI.
	 */
	final String getCurrentUri() {
		// Returns an empty string when there is no playlist or no item at the current track.
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	final void restoreProgress(String uri) {
		if (audioCache != null) {
			// See if we need to restore the saved playback position
			int progress = audioCache.getProgress(uri);
			// Only a stored position above 0 moves the seek bar and the time text; otherwise both
			// keep their current values.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Updates the current status of the "goto current track" menu items.
	 */
	final void updateMenuItems() {
		// Update the "go to current track" menu items
		if (gotoCurrentItem != null) {
			boolean currentVisible = gotoCurrentItem.isVisible();
			// Display the menu item if
			// 1) the audio service exists
			// 2) we are playing a valid track
			// 3) we are playing on this playlist
			// 4) we are not already on the current track
			boolean visible = audioService != null
				&& currentTrack != -1
				&& isPlayingCurrentTrack()
				&& (playlist!=null && playlist.getCurrentIndex()!=currentTrack);
			// setVisible and invalidateOptionsMenu run only when the visibility changes, so
			// repeated calls from broadcasts do not redraw the action bar each time.
			if (currentVisible != visible) {
				gotoCurrentItem.setVisible(visible);
				// Update the action bar if there was a visibility change.
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText!=null) {
			totalTimeText.setText(text);
		}
	}

	final void updateDownloadMenu() {
		// Make sure the audio cache and playlist are ready
		// and not null.
		boolean changed = false;
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			// We can download an item only if it is remote and the
			// file is not already in our cache.
			boolean downloadable = item != null
				&& item.isRemote()
				&& !audioCache.hasFile(uri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean visibleNow = downloadable
					&& isDownloadable(uri);
				// If visibility has changed, update the
				// visible state and flag a re-draw
				if (visible != visibleNow) {
					downloadItem.setVisible(visibleNow);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)  {
				boolean visible = cancelDownloadItem.isVisible();
				// We can cancel the download only if the file is
				// in progress and the file is downloadable.
				boolean visibleNow = downloadable
					&& audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
				// If visibility has changed, update the
				// visible state and flag a re-draw
				if (visible != visibleNow) {
					cancelDownloadItem.setVisible(visibleNow);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// We can only delete the file if it is remote
				// and exists in the cache.
				boolean visibleNow = item != null && item.isRemote()
					&& audioCache.hasFile(getCurrentUri());
				// If visibility has changed, update the
				// visible state and flag a re-draw
				if (visible != visibleNow) {
					deleteItem.setVisible(visibleNow);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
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

	final void syncPlaybackUi() {
		// The seek bar is looked up again on every call, and nothing happens while the service is
		// unbound. When the service is prepared on the shown track of this playlist, the bar takes
		// the service's duration and position; otherwise it shows the cache's stored position for
		// the shown track, or 0.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Only take the position from the service if
			// 1) our "current item" is the one that the audio service
			//    is currently holding and
			// 2) this activity is displaying the item currently being played
			boolean currentItem = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				&& audioService.getTrackIndex() == currentTrack;
			if (audioService.isPrepared() && currentItem) {
				// The service's duration and position are in milliseconds, the same unit loadTrack
				// uses when it sets the max from seconds.
				int seekMax = audioService.getDuration();
				seekBar.setMax(seekMax);
				// Set the current seek progress of the seek bar
				int seekPosition = audioService.getPosition();
				// A position of 0 or less shows 0:00.
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					setTotalTime(TimeFormatter.formatMillis(totalTime));
				} else {
					setTotalTime("0:00");
				}
				// Start the timer, if we are playing
				if (audioService.isPlaying()) {
					// Posting here is what makes positionUpdater repeat. The chain ends once the
					// service stops playing or is unbound, because the next run then does not post
					// again.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				// Restore the cached position, if any
				AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
				if (audioCache != null && item != null) {
					int progress = audioCache.getProgress(item.getUri());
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
			// Now listen for seek bar changes.
			seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
			// and update the playPause button state.
			boolean isPlaying = audioService.isPlaying() && currentItem;
			setPlayPauseVisible(isPlaying);
		}
	}

	final void stopBlinking() {
		if(progressBlinker!=null) {
			progressBlinker.stop();
		}
		// Makes the time text visible again even if the last blink tick left it hidden.
		if(currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	final void startBlinking() {
		// Blinking starts only once currentTimeText has been looked up, which setCurrentTime does.
		// Before that, this call does nothing.
		if(progressBlinker != null && currentTimeText != null) {
			progressBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	static void showPlayButton(Podcast12515_Episode episode) {
		episode.setPlayPauseVisible(false);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		finish();
	}

	/**
	 * Download and delete go straight to the bound cache, or to AudioCacheService as an intent
	 * when it is unbound, so they still work before the bind completes. The download-and-play
	 * intent sets AUTOPLAY to true and the plain download sets it to false. Cancel needs the bound
	 * cache.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case DOWNLOAD_AND_PLAY_CONTEXT_ITEM_ID:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			} else {
				// Cache service not bound; send the request as an intent
				Intent i = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
				startService(i);
			}
			break;
		case DOWNLOAD_CONTEXT_ITEM_ID:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				// Cache service not bound; send the request as an intent
				Intent i = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(i);
			}
			break;
		case CANCEL_DOWNLOAD_CONTEXT_ITEM_ID:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		case PLAY_CONTEXT_ITEM_ID:
			// Play uses the preferred mode read in onStart, while the stream item forces
			// streaming.
			play(playbackMode);
			break;
		case STREAM_CONTEXT_ITEM_ID:
			play(PlayMode.STREAM);
			break;
		case PAUSE_CONTEXT_ITEM_ID:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case STOP_CONTEXT_ITEM_ID:
			if (isPlayingCurrentTrack()) {
				Intent i = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
			break;
		case REWIND_CONTEXT_ITEM_ID:
			// Rewind seeks the service to 0 and clears the stored position of the playlist's
			// current item. The seek bar is reset only when that item is also the shown track.
			if (isPlayingCurrentTrack()) {
				// Move to the beginning
				audioService.seekTo(0);
				// Update any persisted progress
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCache.setProgress(audioItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case DELETE_CONTEXT_ITEM_ID:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			} else {
				// Cache service not bound; send the request as an intent
				Intent i = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(i);
			}
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

    /**
     * Sets up the views and the action bar, then picks the track. A saved index is used first;
     * otherwise the launching intent's TRACK_INDEX is used, but only once a playlist is set.
     * Services and receivers are attached later, in onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12515);

		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			try {
				// An IllegalArgumentException from the colour parse is ignored, and the view keeps
				// its default text colour.
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on the play, pause or buttons views opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttons == null) {
			buttons = findViewById(R.id.buttons);
		}
		if (buttons != null) {
			registerForContextMenu(buttons);
		}

		// sourceId is -1 on a new instance, so the theme ID is looked up once. A negative result
		// makes the action bar title fall back to the app name.
		if (sourceId == -1) {
			sourceId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12515");
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, true, resolver.getIconId(this, "list"));
			if (sourceId >= 0) {
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, sourceId));
			}
			else {
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12515_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		// default background frosting for image backgrounds
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}

		// The saved track index is restored even when no playlist is set yet; onStart then loads
		// that track once it has fetched the playlist.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt(TRACK_KEY);

			Playlist playlist = this.playlist;
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		// With a playlist but no track, the index comes from the intent's TRACK_INDEX extra, and
		// the playlist is fetched again from the manager before loading.
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();

			if(intent != null) {
    			int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);

    			playlist = Podcast12515_PlaylistManager.getCurrentPlaylist();
    			loadTrack(trackNumber);
    		}
		}

		ActivityHooks.onActivityCreated(this);

		// The volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Items are added only while the cache is bound and a playlist is set. For a remote track that
	 * is not cached, the cache status decides download, cancel and stream, and the service state
	 * decides pause and stop. For any other track, the service state decides play, pause and stop.
	 * Rewind and delete are considered in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrack);
				// show safe online options
				boolean download = audioItem != null && audioItem.isRemote() && !audioCache.hasFile(getCurrentUri());
				if (download) {
					if (canDownload && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, DOWNLOAD_AND_PLAY_CONTEXT_ITEM_ID, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, DOWNLOAD_CONTEXT_ITEM_ID, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) { 
						addMenuItem(menu, CANCEL_DOWNLOAD_CONTEXT_ITEM_ID, R.string.audio_context_menu_cancel_download);
					}
					boolean stream = false;
					String uri = getCurrentUri();
					if (audioCache != null) {
						CacheStatus status = audioCache.getStatus(uri);
						// Streaming is offered unless the file is already streaming, downloading,
						// downloaded, playing or paused.
						stream = status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED;
					}
					if (stream) {
						addMenuItem(menu, STREAM_CONTEXT_ITEM_ID, R.string.audio_context_menu_stream);
					}
					// Pause and stop require the service to hold this playlist at the shown track;
					// stop is also offered while paused.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE_CONTEXT_ITEM_ID, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, STOP_CONTEXT_ITEM_ID, R.string.audio_context_menu_stop);
					}
				} else {
				    // Without a bound service, isCurrentTrackActive is false, so only play is
				    // offered.
				    if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY_CONTEXT_ITEM_ID, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE_CONTEXT_ITEM_ID, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, STOP_CONTEXT_ITEM_ID, R.string.audio_context_menu_stop);
					}
				    } else {
				    	if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, PLAY_CONTEXT_ITEM_ID, R.string.audio_context_menu_play);
						}
				    }
				}
				// seekBar is null after onStop until it is looked up again. Rewind is offered only
				// for a position above 0.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, REWIND_CONTEXT_ITEM_ID, R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered whenever the cache holds the file, local or remote.
				if (audioCache.hasFile(getCurrentUri())) {
					addMenuItem(menu, DELETE_CONTEXT_ITEM_ID, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int which) {
		// Dialog 0 is the about dialog; every other ID goes to the superclass.
		Dialog result = null;
		switch(which) {
		case 0:
			result = DialogFactory.createAboutDialog(this);
			break;
		default:
			result = super.onCreateDialog(which);
			break;
		}
		return result;
	}

    /**
     * The download, cancel, delete and go-to items are kept so that updateDownloadMenu,
     * updateMenuItems and onPrepareOptionsMenu can change them later; they stay null until this
     * method runs.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is off, the share item is removed from the menu altogether.
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {

				ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					String artist = "";
					String text = "";
					String title = getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							title = item.getTitle();
							artist = item.getArtist();
							String album = item.getAlbum();
							String date = item.getDate();
							boolean showArtist = artist != null && artist.length() > 0;
							boolean showAlbum = album != null && album.length() > 0;
							boolean showDate = date != null && date.length() > 0;
							// The item title gets a bracketed suffix made of whichever of artist,
							// album and date are present, separated by commas, such as Title
							// (Artist, Album, date). A date that does not parse is left out.
							if (showArtist || showAlbum || showDate) {
								title += " (";
								if (showArtist) {
									title += artist;
									if (showAlbum) {
										title += ", " + album;
									}
									if (showDate) {
										Date dDate = DateParser.parse(date);
										if (dDate != null) {
											title += ", " + DateUtils.formatDateTime(this, dDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (showAlbum) {
									title += album;
									if (showDate) {
										Date dDate = DateParser.parse(date);
										if (dDate != null) {
											title += ", " + DateUtils.formatDateTime(this, dDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (showDate) {
									Date dDate = DateParser.parse(date);
									if (dDate != null) {
										title += DateUtils.formatDateTime(this, dDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								title += ")";
							}
							// The shared text is the title, a space and the item URI. It stays
							// empty when the playlist has no item at the track, and it is only the
							// activity title when there is no playlist.
							text = title + " ";
							text += item.getUri();
						}
					} else {
						text = title;
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
					actionProvider.setShareIntent(intent); 
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		UiHelper.addCommonMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blinker so it no longer toggles the time text, then detaches the background
	 * image's drawables after the superclass has run.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		stopBlinking();
		super.onDestroy();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Fetches the playlist again and keeps the old one when the manager returns null. A missing
	 * TRACK_INDEX (-1) keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast12515_PlaylistManager.getCurrentPlaylist();

			if(playlist != null) {
				this.playlist = playlist;
			}

			int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);

			if(trackNumber != -1) {
				loadTrack(trackNumber);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.stop:
			// Stop only checks that the service holds this playlist, not which track it is
			// playing.
			if (isPlayingCurrentTrack()) {
				Intent i = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(i);
			}
			break;
		case R.id.preferences:
			Intent i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			break;
		// Requests a plain download; with the cache unbound, the intent carries AUTOPLAY false.
		case R.id.download:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				// Cache service not bound; send the request as an intent
				i = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
		case R.id.goto_current_track:
			if (playlist != null) {
				int current = playlist.getCurrentIndex();
				// An index of -1 from getCurrentIndex means the playlist has no current track.
				if (current != -1) {
					loadTrack(current);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isPlayingCurrentTrack()) {
				// Move to the beginning
				audioService.seekTo(0);
				// Update any persisted progress
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCache.setProgress(audioItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			} else {
				// Cache service not bound; send the request as an intent
				i = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(i);
			}
			break;
		default:
			if (!UiHelper.handleCommonMenuItem(this, item)) {
				result = super.onOptionsItemSelected(item);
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
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
	}

	/**
	 * Sets every visibility outright each time the menu is prepared, whereas updateDownloadMenu
	 * changes only what differs. Here the cancel item shows for a QUEUED file as well as a
	 * DOWNLOADING one, and all three download items also depend on canDownload.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
				// Go to current shows when the service holds this playlist and the playlist's
				// current index is a valid track other than the shown one.
				int curTrack = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(current && (curTrack != -1 && curTrack != currentTrack));
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (canDownload && this.audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = item != null
				&& item.isRemote()
				&& !audioCache.hasFile(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote()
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
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object result = super.onRetainNonConfigurationInstance();
		return result;
	}

	/**
	 * Only the track index is saved; onCreate reads it back, and the playlist is fetched again
	 * from the playlist manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the current track
		outState.putInt(TRACK_KEY, currentTrack);
	}

	/**
	 * Runs each time the screen becomes visible. It fetches the playlist if needed, reloads the
	 * track, rereads the play mode, binds both services and registers the three receivers, undoing
	 * what onStop released.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);

		// Load the current playlist, if need be
		if (playlist == null) {
			playlist = Podcast12515_PlaylistManager.getCurrentPlaylist();

			playlist = Podcast12515_PlaylistManager.getCurrentPlaylist();
			
			Playlist playlist = this.playlist;
		}

		if (playlist != null) {
			// currentTrack is already set when the screen was shown before or restored from saved
			// state; otherwise the intent supplies the index.
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackNumber != -1) {
						loadTrack(trackNumber);
					}
				}
			}
		}

		// Reread on every start, so a preference changed in PodcastPreferences applies once the
		// screen returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			 bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), 
				audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for playback broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12515_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register for file download broadcasts
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12515_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// Register for cache service broadcasts
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast12515_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// This call changes nothing unless audioService is already set. After a fresh bind,
		// AudioServiceConnection runs the sync once the service connects.
		syncPlaybackUi();
	}

	/**
	 * The cache is saved under the same file name that AudioCacheConnection loads. It is saved
	 * directly when the cache is bound, or through a SAVE_CACHE intent otherwise.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the cache before we exit
        if (audioCache != null) {
            audioCache.startSave("Podcast12515_cache.dat");
        } else {
            Intent i = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12515_cache.dat");
            startService(i);
        }

        // Unbinding also covers a bind that is still pending. Clearing the fields makes every
        // later call treat both services as absent until onStart binds again.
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
        if (cacheReceiver != null) {
        	unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        // These view references are dropped so that the lazy lookups find them again after the
        // next start.
        statusText = null;
        seekBar = null;
        ActivityHooks.onActivityStopped(this);
	}

	/**
	 * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
	 * controls in line with the player.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12515_Episode episode;

		AudioServiceConnection(Podcast12515_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be AudioService's own binder type for this cast to succeed.
			episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			episode.serviceBound = true;
			episode.serviceBinding = false;
			// Syncing on connect fills the seek bar, which onStart's own sync cannot do while the
			// service is unbound.
			episode.syncPlaybackUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing both flags lets the next onStart bind again.
			episode.audioService = null;
			episode.serviceBound = false;
			episode.serviceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, asks it for this screen's cache file
	 * and shows the track's cache status and download items.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast12515_Episode episode;

		AudioCacheConnection(Podcast12515_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((ServiceBinder) binder).getService();
			episode.cacheBound = true;
			episode.cacheBinding = false;
			// The load is queued right after binding. The cache receiver refreshes the download
			// menu when a LOADED broadcast names this same file.
			episode.audioCache.queueLoad("Podcast12515_cache.dat");
			// The status is shown only when a track is loaded.
			if (episode.playlist != null && episode.currentTrack != -1) {
				episode.updateStatus(episode.getCurrentUri());
			}
			episode.updateDownloadMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.cacheBound = false;
			episode.cacheBinding = false;
		}
	}

	/** The play button: plays the track in the preferred play mode. */
	static final class PlayClickListener implements View.OnClickListener {
		private final Podcast12515_Episode episode;

		PlayClickListener(Podcast12515_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			// Plays in the mode read from the preferences in onStart.
			Podcast12515_Episode.startPlay(episode, episode.playbackMode);
		}
	}

	/** The pause button. */
	static final class PauseClickListener implements View.OnClickListener {
		private final Podcast12515_Episode episode;

		PauseClickListener(Podcast12515_Episode episode, byte unused) {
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
	static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast12515_Episode episode;

		SeekChangeListener(Podcast12515_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user moves act here. Progress set by code, from syncPlaybackUi or position
			// broadcasts, is ignored, so the player is not sent back to its own position.
			if (fromUser) {
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				// The player seeks only while it holds the shown track of this playlist. The
				// stored position is updated either way, so a later play starts from it.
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

	/** The blinker's tick: blinks the current time while a track loads. */
	static final class BlinkTarget implements Runnable {
		private final Podcast12515_Episode episode;

		BlinkTarget(Podcast12515_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Each tick flips the text between VISIBLE and INVISIBLE, and INVISIBLE keeps its
			// space in the layout so nothing shifts. stopBlinking leaves it visible.
			if (episode.currentTimeText != null) {
				episode.currentTimeText.setVisibility(
					episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Posted every second while the track plays, to move the seek bar and time along. */
	static final class PositionUpdater implements Runnable {
		private final Podcast12515_Episode episode;

		PositionUpdater(Podcast12515_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.syncPlaybackUi();
		}
	}

	/** Replaces the "deleted" label with the track's cache status. */
	static final class StatusClearRunnable implements Runnable {
		private final Podcast12515_Episode episode;

		StatusClearRunnable(Podcast12515_Episode$AudioCacheServiceReceiver receiver) {
			this.episode = receiver.episode;
		}

		@Override
		public void run() {
			// Runs 4.5 seconds after a DELETED broadcast. The cache status at that moment replaces
			// the text, and nothing changes if the cache has been unbound.
			episode.updateStatus(episode.getCurrentUri());
		}
	}
}
