/*
 * Runs the screen for one track of a playlist: it shows the track's metadata, playback position,
 * cache or download status and the play, pause, download, cancel, delete, rewind and share
 * actions. onStart binds AudioService and AudioCacheService and registers three broadcast
 * receivers, and onStop saves the cache, unbinds and unregisters them. The service fields are null
 * whenever a binding is absent, so nearly every method checks them first. Playback starts through
 * playTrack, which sends a PLAY intent and binds through startAudioService. Service state comes
 * back through the receivers and connection callbacks, which call refreshPlaybackUi,
 * updatePlayerState, showStatus and updateMenuItems. Because the services can connect after
 * loadTrack has run, those callbacks repeat the refreshes.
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

/**
 * Runs on the main thread throughout. The receivers, the connections and the posted runnables all
 * change this screen's fields directly.
 */
public class Podcast12523_Episode extends SherlockActivity {
    /*
     * User settings and state
     */
    private static boolean downloadEnabled = true;
	
	// Options menu items
    private MenuItem gotoCurrentItem;
    /**
     * These are null until onCreateOptionsMenu runs, so every menu update checks them before use.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Stored UI elements
    ProgressBar downloadProgress;
    /**
     * Looked up lazily through getSeekBar. onStop sets it to null, so after the screen comes back
     * it is looked up again.
     */
    SeekBar seekBar;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ImageView backgroundImage;
    TextView currentTimeText;

    // Configuration
    int titleIndex = -1;
    /**
     * -1 means no track is loaded. loadTrack sets it only after it finds an item, and
     * onSaveInstanceState saves it under "Track".
     */
    int currentTrackIndex = -1;  
    private boolean shareEnabled = false;
    PlayMode playMode = PlayMode.STREAM;
    
    // Playback service 
    AudioService audioService;
    /**
     * Set by CacheServiceConnection and cleared in onStop or on disconnect.
     */
    AudioCacheService cacheService;
    /**
     * True between onServiceConnected and unbind. startAudioService checks it to decide whether to
     * bind or just refresh.
     */
    boolean audioBound;
    boolean pendingFlag;
    boolean cacheBound;
    /**
     * Taken from Podcast12523_PlaylistManager in onStart and onNewIntent. currentTrackIndex is an
     * index into it.
     */
    Playlist playlist;

    /*
     * Non-persistent objects
     */
    private boolean audioBinding;
    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * so each start registers exactly one of each receiver.
     */
    private Podcast12523_Episode$AudioServiceReceiver audioReceiver;
    private Podcast12523_Episode$AudioCacheServiceReceiver cacheReceiver;
    private Podcast12523_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set when a cache bind is requested and cleared by the connection. With cacheBound, it stops
     * onStart from binding twice and lets onStop unbind a request that has not connected yet.
     */
    private boolean cacheBinding;
    
    private PauseClickListener pauseClickListener = new PauseClickListener(this);
    private PlayClickListener playClickListener = new PlayClickListener(this);
    /**
     * Created on the main thread, so the status clearer posted on it by the cache receiver runs
     * there.
     */
    final Handler handler = new Handler();
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Driven by startLoading and stopLoading. Each tick runs LoadingIndicatorAction, which blinks
     * the current time.
     */
    private ProgressTimer loadingIndicator = new ProgressTimer(new LoadingIndicatorAction(this));

    private static ThemeHelper navigation = new ThemeHelper();
   
    /**
     * One shared instance, posted on the seek bar with a one-second delay by refreshPlaybackUi.
     * Because it calls refreshPlaybackUi, it keeps posting itself while the service reports
     * playing.
     */
    Runnable positionUpdater = new PositionUpdater(this);

    /**
     * Adds the item in group 0 with order 0. The id is the value onContextItemSelected switches
     * on.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        // This method may be called more than once for each item, so
        // only add it if it doesn't exist already
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }
    
    /**
     * Returns null when the layout has no seekbar view, and most callers check for that.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * For example, a playing track the cache has no entry for returns NONE from getStatus, so the
     * caller's PLAYING default is shown.
     */
    final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
        CacheStatus status = CacheStatus.NONE;
        
        // If there's a cacheService, get the CacheStatus from there
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }

        // No known status
        if (status == CacheStatus.NONE) {
            // Use default status
            status = defaultStatus;
        }

        return status;   	
    }
    
    /**
     * getCurrentUri returns "" when nothing is loaded, so the length test keeps an empty URI from
     * counting as the current file.
     */
    final boolean isCurrentFile(String uri) {
        if ((uri == null) || (uri.length() <= 0) || (!uri.equals(getCurrentUri()))) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Shows the playlist item at trackIndex: its metadata, cache status, duration and saved
     * position, the menu state and, if the audio service is bound, its player state. Does nothing
     * when there is no playlist or getItem returns null, and currentTrackIndex then keeps its old
     * value.
     */
    void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrackIndex = trackIndex;
                
                // Set metadata
                String title = item.getTitle();
                String description = item.getDescription();
            	String date = "";
            	// A parsable date becomes a relative span at minute resolution with abbreviated
            	// units and month. A date DateParser cannot read is shown as given.
            	if ((item.getDate() != null) && (item.getDate().length() > 0)) {
            		Date rssDate = DateParser.parse(item.getDate());
            		// Get current date
            		Date today = new Date();
            		if (rssDate != null) {
            			date = DateUtils.getRelativeTimeSpanString(rssDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            		}
            		else {
            			date = item.getDate();
            		}
            	}

            	// Display metadata
            	TextView titleTextView = (TextView)findViewById(R.id.title_text);
            	if (titleTextView != null) {
                    titleTextView.setText(title);
            	}
            	
                TextView trackText = (TextView)findViewById(R.id.track_text);
                // The track line shows one-based numbers. For example, index 0 in a 30-item
                // playlist passes 1 and 30 to the x_of_y string.
                if ((currentTrackIndex != -1) && (playlist != null)) {
                	String trackString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size()); 
                	if (trackText != null) {
                    	trackText.setText(trackString);
                    	trackText.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (trackText != null) {
                		trackText.setVisibility(View.GONE);
                	}
                }
                 
            	TextView dateTextView = (TextView)findViewById(R.id.date_text);
            	// An empty date hides the date view rather than showing a blank line.
            	if ((date != null) && (date.length() > 0)) {
                	if (dateTextView != null) {
                		dateTextView.setText(date);
                		dateTextView.setVisibility(View.VISIBLE);
                	}
            	}
                else {
                	if (dateTextView != null) {
                		dateTextView.setVisibility(View.GONE);
                	}
                }
                // Display the description
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description != null) {
                    	descriptionView.setText(description);
                    }
                    else {
                    	// A null description shows the no_description text in its place.
                    	descriptionView.setText(getString(R.string.no_description));
                    }
                }
                if ("".length() > 0) {
                	// Display the artist
                    TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                    View artistLineView = findViewById(R.id.artist_line);
                    TextView artistView = (TextView)findViewById(R.id.artist_text);
                    if (artistHeadingView != null) {
                		artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                		artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                    	artistView.setText("");
                    	artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                	// Hide the artist
                    TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                    View artistLineView = findViewById(R.id.artist_line);
                    TextView artistView = (TextView)findViewById(R.id.artist_text);
                    if (artistHeadingView != null) {
                		artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                		artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                    	artistView.setVisibility(View.GONE);
                    }
                }
               
                // Does nothing if the cache service is not bound yet. CacheServiceConnection calls
                // refreshStatus again once it connects.
                refreshStatus(item.getUri());
                
                // Item durations are in seconds, but the seek bar works in milliseconds like the
                // position broadcasts. A 90-second track gets a maximum of 90000.
                if (item.getDuration() > 0) {
                	setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }
                // Runs after setMax because a SeekBar clamps progress to its maximum, so a saved
                // position past the old maximum would otherwise be cut short.
                restoreSavedPosition(item.getUri());
                updateGotoItemVisibility();
                updateMenuItems();
                
                // Follows the same per-state rules as updatePlayerState, so the newly shown track
                // matches the service right away.
                if (audioService != null) {
                    setPlayingButtons(audioService.isPlaying());
                    PlayerState state = audioService.getPlayerState();

                    if (state == PlayerState.Playing) {
                        refreshPlaybackUi();
                        stopLoading();
                        // While playing, a cache status such as DOWNLOADED is shown when known,
                        // and PLAYING otherwise.
                        showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
                    }
                    else if (state == PlayerState.Paused) {
                        stopLoading();
                    	showStatus(CacheStatus.PAUSED);
                    }
                    else if (state == PlayerState.Stopped) {
                        resetProgress();
                        stopLoading();
                        showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
                    }
                    else if (state == PlayerState.Preparing) {
                    	startLoading();
                        if (playlist != null) {
                        	AudioItem currentItem = playlist.getItem(currentTrackIndex);
                        	// Buffering is shown only for a downloadable item whose file is not in
                        	// the cache, or whose cache state cannot be checked because the
                        	// service is unbound.
                        	if ((currentItem != null) && currentItem.isDownloadable() && ((cacheService == null) || !cacheService.hasFile(currentItem.getUri()))) {
                                setStatusMessage(getString(R.string.buffering));
                        	}
                        }
                    }
                }
                
                String themeTitle = "Podcast ("+UiHelper.getThemeName(this, titleIndex)+")"; 
            }
        }
    }

    /**
     * The service is started before it is bound, so it runs independently of this binding. When
     * already bound, no connection callback will follow, so the controls are refreshed right away.
     */
    void startAudioService(Intent startIntent) {
    	startService(startIntent);
    	if (!audioBound) {
            audioBinding = true;
    		bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
    	}
    	else {
    		refreshPlaybackUi();
    	}
    }
    
    /**
     * position and total arrive already converted by toKilobytes. For example, 512 of 1024 shows
     * the bar, and 1024 of 1024 hides it.
     */
    void setDownloadProgress(int position, int total) {
    	if (downloadProgress == null) {
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	}
    	
    	if (downloadProgress != null) {
    	    downloadProgress.setMax(total);        
    	    downloadProgress.setProgress(position);
    	    if (position < total) {
        	    downloadProgress.setVisibility(View.VISIBLE);    	    	
    	    }
    	    else {
        	    downloadProgress.setVisibility(View.GONE);    	    	    	    
    	    }
    	}
    }
    
    /**
     * Applies a player state reported by the service for this track. The play and pause buttons
     * change first, then the state-specific loading indicator, progress and status updates run.
     */
    void updatePlayerState(PlayerState state) {
        setPlayingButtons(state == PlayerState.Playing);
        if (state == PlayerState.Playing) {
            refreshPlaybackUi();
            stopLoading();
            showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
        }
        else if (state == PlayerState.Paused) {
            stopLoading();
        	showStatus(CacheStatus.PAUSED);
        }
        else if (state == PlayerState.Stopped) {
            // A stopped player puts the seek bar and time back to zero before the status is
            // resolved.
            resetProgress();
            stopLoading();
            showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
        }
        else if (state == PlayerState.Preparing) {
        	// The time text blinks while preparing. A later Playing, Paused or Stopped state calls
        	// stopLoading to end it.
        	startLoading();
            if (playlist != null) {
            	AudioItem currentItem = playlist.getItem(currentTrackIndex);
            	if ((currentItem != null) && currentItem.isDownloadable() && ((cacheService == null) || !cacheService.hasFile(currentItem.getUri()))) {
                    setStatusMessage(getString(R.string.buffering));
            	}
            }
        }    	
    }
    
    /**
     * STOPPED and READY show an empty status line. Every other status shows its own label.
     */
    void showStatus(CacheStatus status) {
        if (statusText == null) { 
        	statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
            	statusText.setText("");
            }
            else {
            	statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Plays the current track. Local and preloaded items go straight to the audio service. Other
     * downloadable items play from the cache if the file is there, otherwise they stream or
     * download depending on playMode. Live streams and items that are not downloadable start
     * nothing here.
     */
    private void playTrack(PlayMode playMode) {
        // An invalid index or a missing playlist makes the call do nothing.
        if ((playlist != null) && playlist.isValidIndex(currentTrackIndex)) {
            // Start player
            if (audioService != null) {
                // The bound service gets the current playlist, is reset and set to start by
                // itself, all before the PLAY intent reaches it.
                audioService.setPlaylist(playlist);    // Update playlist
                audioService.reset();
                audioService.setAutoStart(true);
            }
        
            // Local items, and non-local items that are downloadable and not live streams, are
            // handled here. Anything else falls through without a play request.
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            
            if (currentItem != null) {
                if (!currentItem.isLocalFile() && !currentItem.isLocalFile()) {
                    // Only downloadable items are played through the cache
                    if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
                        if (cacheService != null) {
                            if (cacheService.hasFile(currentItem.getUri())) {
                                // In cache, play from there
                                Intent playIntent = new Intent(
                                		"com.lanrera.murottal30juz.audio.action.PLAY", 
                                		null, 
                                		Podcast12523_Episode.this.getApplicationContext(), 
                                		AudioService.class);
                                playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrackIndex);
                                playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                                // The seek bar position is both the start point sent with SEEK_TO
                                // and the track's saved progress in the cache.
                                int seekTo = getSeekProgress();
                                playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
                                // Update the saved seek position in the cacheService
                                cacheService.setProgress(currentItem.getUri(),  seekTo);

                                // A cached file normally shows PLAYING. If the service already
                                // holds this file and is streaming it, STREAMING is shown without
                                // changing the stored status.
                                CacheStatus nextStatus = CacheStatus.PLAYING; 
                                if ((audioService != null) && 
                                		(isCurrentFile(audioService.getCurrentItem().getUri()))) {
                                	if (audioService.isStreaming()) {
                                        // Don't update cache status, just show it
                                		nextStatus = CacheStatus.STREAMING;
                                	}
                                }
                                showStatus(nextStatus);                            
                                startAudioService(playIntent);
                            }
                            else {
                                // In STREAM mode an item not in the cache is played from its URI.
                                // In any other mode it is downloaded instead, if its cache state
                                // allows that.
                                if (playMode == PlayMode.STREAM) {
                                    // Stream from the web 
                                    Intent playIntent = new Intent(
                                    		"com.lanrera.murottal30juz.audio.action.PLAY", 
                                    		null, 
                                    		Podcast12523_Episode.this.getApplicationContext(), 
                                    		AudioService.class);
                                    playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrackIndex);
                                    playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekProgress();
                                    playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
                                    // Update the saved seek position in the cacheService
                                    cacheService.setProgress(currentItem.getUri(),  seekTo);

                                    // A stream shows STREAMING unless the service already plays
                                    // this file from local storage.
                                    CacheStatus nextStatus = CacheStatus.STREAMING; 
                                    if ((audioService != null) && 
                                    		(isCurrentFile(audioService.getCurrentItem().getUri()))) {
                                    	if (audioService.isPlayingLocalFile()) {
                                    		// Playing the local file, just show it
                                    		nextStatus = CacheStatus.PLAYING;
                                    	}
                                    }
                                    showStatus(nextStatus);
                                    startAudioService(playIntent);
                                }
                                else if (isDownloadable(currentItem.getUri())) {
                                    // Download to storage
                                    String uri = currentItem.getUri();
                                    if ((uri != null) && (uri.length() > 0)) {
                                        // Nothing is downloaded without writable external storage.
                                        // A toast explains why instead.
                                        if (StorageUtils.isStorageWritable()) {
                                            cacheService.setProgress(currentItem.getUri(),  getSeekProgress());
                                            // Called with the same arguments as the
                                            // download-and-play context entry, whose fallback
                                            // intent sets AUTOPLAY to true. A false return,
                                            // meaning the download could not start, shows a toast.
                                            if (!cacheService.download(uri, false, true)) {
                                                Toast.makeText(Podcast12523_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            Toast.makeText(Podcast12523_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        else {
                        	// A downloadable item cannot be played, streamed or downloaded here
                        	// without the cache service, so only a toast is shown.
                        	Toast.makeText(Podcast12523_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Play the local or preloaded item
                    Intent playIntent = new Intent(
                    		"com.lanrera.murottal30juz.audio.action.PLAY", 
                    		null, 
                    		Podcast12523_Episode.this.getApplicationContext(), 
                    		AudioService.class);
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
                    // Local items also start at the seek bar's position. Saving that progress is
                    // skipped when the cache is unbound.
                    int seekTo = getSeekProgress();
                    playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
                    // Update the saved seek position in the cacheService
                    if (cacheService != null) {
                        cacheService.setProgress(currentItem.getUri(),  seekTo);
                    }

                    CacheStatus nextStatus = CacheStatus.PLAYING; 
                    showStatus(nextStatus);
                    
                    startAudioService(playIntent);
                }
            }
        }
    }
    
    /**
     * Besides showing one button and hiding the other, this points the whole buttons area at the
     * listener matching the state, so a tap there pauses while playing and plays otherwise.
     */
    void setPlayingButtons(boolean isPlaying) {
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
        	buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);        
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Returns false when the cache is unbound. Otherwise returns true unless the track is already
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For example, CANCELLED or ERROR gives true, so a
     * failed download can be offered again.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService != null) {
        	CacheStatus status = cacheService.getStatus(uri);
            
        	if ((status != CacheStatus.QUEUED) &&
                    (status != CacheStatus.DOWNLOADING) &&
                    (status != CacheStatus.DOWNLOADED) &&
                    (status != CacheStatus.PLAYING)) {
        		return true;
        	}
        	else {
        		return false;
        	}
        }
        else {
        	return false;
        }
    }
    
    /**
     * True when the service's item belongs to this playlist, whatever track is shown.
     * isCurrentTrackActive also requires the service to be on the shown track.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.containsItem(audioService.getCurrentItem()));
    }
    
    /**
     * Returns false when the cache is unbound, and true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService != null) {
        	CacheStatus status = cacheService.getStatus(uri);
            
        	if ((status == CacheStatus.QUEUED) ||
                    (status == CacheStatus.DOWNLOADING)) {
        		return true;
        	}
        	else {
        		return false;
        	}
        }
        else {
        	return false;
        }
    }
    
    /**
     * Does nothing unless a URI, the cache service and the playlist are all present.
     */
    void updateCacheStatus(String uri, CacheStatus status) {
        // Update the status of the item, with the playback position if known
		if ((uri != null) && (cacheService != null) && (playlist != null)) {
			// Holds the audio service's playback position; -1 means unknown or another track's. With a position, the
			// status is stored together with that progress.
			int priority = -1;
			// The service's position is used only when its current item is the shown track.
			// Otherwise the status is saved without touching the stored progress.
			if (audioService != null && AudioItem.isSame(audioService.getCurrentItem(), playlist.getItem(currentTrackIndex))) {
				priority = audioService.getPosition();
			}
			if (priority != -1) {
				cacheService.setItemProgressStatus(uri, priority, status);
			}
			else {
				cacheService.setItemStatus(uri, status);
			}
		}
    }
    
    /**
     * Looks the progress bar up on first use, in the same way as setDownloadProgress.
     */
    void hideDownloadProgress() {
    	if (downloadProgress == null) {
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	}
    	
    	if (downloadProgress != null) {
    	    downloadProgress.setVisibility(View.GONE);    	    	    
    	}
    }
    
    /**
     * Both conditions matter: the service's item must be in this playlist and its track index must
     * equal the one shown.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null) && (playlist != null) && (playlist.containsItem(audioService.getCurrentItem())) && (audioService.getTrackIndex() == currentTrackIndex);
    }   
   
    /**
     * Applies the same test as isCurrentTrackActive, so the pause button has no effect while
     * another track or playlist plays. The cache records PAUSED before the PAUSE intent is sent.
     */
    final void pausePlayback() {
        if ((audioService != null) && (playlist != null) && (playlist.containsItem(audioService.getCurrentItem())) && (audioService.getTrackIndex() == currentTrackIndex)) {
        	// Update status
	        if (cacheService != null) {
	            cacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
	        }
	        // Pause this item
	        Intent stopIntent = new Intent(
	        		"com.lanrera.murottal30juz.audio.action.PAUSE", 
	        		null, 
	        		Podcast12523_Episode.this.getApplicationContext(), 
	        		AudioService.class);
	        startService(stopIntent);
        }
    }
    
    /**
     * Writes any text into the status line, bypassing the status labels, for messages such as
     * download progress and errors.
     */
    final void setStatusMessage(String message) {
        if (statusText == null) { 
        	statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
        	statusText.setText(message);
        }    	
    }
    
    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else {
            return 0;
        }
    }
            
    /**
     * Shows the cache's raw status, with no default for NONE, and does nothing while the cache is
     * unbound.
     */
    final void refreshStatus(String uri) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            showStatus(status);
        }
    }
    
    final String getCurrentUri() {
        // Returns "" when there is no playlist or no item at the current index.
        AudioItem item = (playlist != null ? playlist.getItem(currentTrackIndex) : null);
        return (item != null ? item.getUri() : "");
    }
    
    /**
     * Only a positive saved position moves the seek bar. 0 leaves the bar and time text as they
     * were.
     */
    final void restoreSavedPosition(String uri) {
        if (cacheService != null) {
        	int lastPosition = cacheService.getProgress(uri);
            if (lastPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(lastPosition);
                    setCurrentTime(TimeFormatter.formatMillis(lastPosition));
                }
            }
        }
    }
   
    /**
     * The go-to item is shown when the service plays an item of this playlist and the playlist's
     * current index is not the shown track. The menu is invalidated only when visibility actually
     * changes.
     */
    final void updateGotoItemVisibility() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean visible = false;
            
            if ((audioService != null) && (currentTrackIndex != -1) && isPlaylistPlaying() && ((playlist == null) || (playlist.getCurrentIndex() != currentTrackIndex))) {
                visible = true;
            }
            
            if (isVisible != visible) {
                gotoCurrentItem.setVisible(visible);
                invalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Looks up the total-time view lazily and ignores a layout without one.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) { 
        	totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
        	totalTimeText.setText(time);
        }    	
    }
    
	/**
	 * Called on every download progress broadcast, so each item's visibility is set and the menu
	 * invalidated only when something really changed.
	 */
	final void updateMenuItems() {
		if ((cacheService != null) && (playlist != null)) {
	        String uri = getCurrentUri();
		    AudioItem currentItem = playlist.getItem(currentTrackIndex);
		    boolean changed = false;
		    // A track counts as downloadable only if its item allows downloads and the cache does
		    // not hold its file yet.
		    boolean downloadable = ((currentItem != null) && currentItem.isDownloadable() && !cacheService.hasFile(uri)); 
		    if (downloadItem != null) {
		    	boolean wasVisible = downloadItem.isVisible();
		    	// Download also needs a cache state that allows a new download, for example not
		    	// QUEUED or DOWNLOADING.
		    	boolean visible = (downloadable && isDownloadable(uri));  
		    	if (wasVisible != visible) {
		    		downloadItem.setVisible(visible);
		    		changed = true;
		    	}
		    }
		    if (cancelDownloadItem != null) {
		    	boolean wasVisible = cancelDownloadItem.isVisible();
		    	// Cancel is offered here only while the status is DOWNLOADING, whereas
		    	// onPrepareOptionsMenu also offers it for QUEUED.
		    	boolean visible = (downloadable && (cacheService != null) && (cacheService.getStatus(uri) == CacheStatus.DOWNLOADING));  
		    	if (wasVisible != visible) {
		    		cancelDownloadItem.setVisible(visible);
		    		changed = true;
		    	}
		    }
		    if (deleteItem != null) {
		    	boolean wasVisible = deleteItem.isVisible();
		    	// Delete is offered exactly when the downloadable item's file is in the cache, the
		    	// reverse of the download condition.
		    	boolean visible = ((currentItem != null) && currentItem.isDownloadable() && cacheService.hasFile(getCurrentUri()));
		    	if (wasVisible != visible) {
		    		deleteItem.setVisible(visible);
		    		changed = true;
		    	}
		    }
			if (changed) {
				invalidateOptionsMenu();
			}
		}
		else {
			// Without the cache service or a playlist, none of the three items can act, so any
			// that are visible are hidden.
			boolean changed = false;
		    if ((downloadItem != null) && downloadItem.isVisible()) {
		    	downloadItem.setVisible(false);
		    	changed = true;
		    }
		    if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
		    	cancelDownloadItem.setVisible(false);
		    	changed = true;
		    }
		    if ((deleteItem != null) && deleteItem.isVisible()) {
		    	deleteItem.setVisible(false);
		    	changed = true;
		    }
			if (changed) {
				invalidateOptionsMenu();
			}
		}
	}
   
    /**
     * Looks the view up lazily and caches it. The loading indicator relies on that cached
     * reference.
     */
    final void setCurrentTime(String time) {
        if (currentTimeText == null) { 
        	currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
        	currentTimeText.setText(time);
        }    	
    }

    /**
     * Puts the bar and time back to zero without touching the saved progress in the cache.
     */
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
     * Brings the seek bar, times and buttons in line with the audio service. It does nothing
     * without a seek bar or a bound service. The seek bar is looked up on every call rather than
     * cached.
     */
    final void refreshPlaybackUi() {
        // UI
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            // Live values are used only when the service is on this exact track and prepared.
            // Otherwise the saved progress is shown.
            if (((playlist != null) && (playlist.containsItem(audioService.getCurrentItem())) && (audioService.getTrackIndex() == currentTrackIndex)) && audioService.isPrepared()) {
            	// We can set the max length on the seek position
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                // Get the current playback position
                if (position > 0) { 
                    // We have a current playback position, use it
                    seekBar.setProgress(position);
            		setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                	// Start from zero
                	seekBar.setProgress(0);
            		setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                	setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else {
                	setTotalTime("0:00");
                }
                
                // Reposting only while playing means the once-a-second updates stop on their own
                // when playback pauses or stops.
                if (audioService.isPlaying()) {
    	            // Update the seekbar based on playback position
    	            seekBar.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                // Not playing this particular track
            	AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                
                // If there's a cacheService, get the saved position from there
                if (cacheService != null && currentItem != null) {
                    int lastPosition = cacheService.getProgress(currentItem.getUri());
                    // Get the saved playback position
                    if (lastPosition > 0) { 
                        // We have a saved playback position, use it
                        seekBar.setProgress(lastPosition);
                		setCurrentTime(TimeFormatter.formatMillis(lastPosition));
                    }
                    else {
                    	// Start from zero
                    	seekBar.setProgress(0);
                		setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Add the seekbar listener
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

            // The pause look is shown only when the service is playing this very track.
            setPlayingButtons(audioService.isPlaying() && ((playlist != null) && (playlist.containsItem(audioService.getCurrentItem())) && (audioService.getTrackIndex() == currentTrackIndex)));
        }    	
    }

    /**
     * Safe to call repeatedly; stops the indicator and leaves the time text shown.
     */
    final void stopLoading() {
        // Calling stop on every state change ends any blinking before the time text is made
        // visible again.
        if (loadingIndicator != null) {
            loadingIndicator.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up the time view, because the blinking needs
     * it.
     */
    final void startLoading() {
        if ((loadingIndicator != null) && (currentTimeText != null)) {
            loadingIndicator.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The lifecycle hooks run before finish closes the screen.
        ActivityHooks.onActivityBackPressed(this);
          
        finish();
    }

    /**
     * The ids 11 to 19 are the context-menu entries added in onCreateContextMenu. Any other id
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = true;
        switch(menuItem.getItemId()) {
            // Streaming ignores the play mode preference, while entry 15 uses it.
            case 14:
            	// Stream episode
            	playTrack(PlayMode.STREAM);
            	break;
            case 15:
            	// Play episode
            	playTrack(playMode);
            	break;
            case 16:
            	// Pause episode
            	if (isCurrentTrackActive()) {
            		pausePlayback();
            	}
            	break;
            case 11:
            	// Download and play episode
            	if (cacheService != null) {
            		cacheService.download(getCurrentUri(), false, true);
            	}
            	else {
                    Intent downloadIntent = new Intent(
                    		"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", 
                    		null, 
                    		Podcast12523_Episode.this.getApplicationContext(), 
                    		AudioCacheService.class);
                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
                    startService(downloadIntent);            		
            	}
            	break;
            case 12:
            	// Download episode
            	if (cacheService != null) {
            		cacheService.download(getCurrentUri(), false, false);
            	}
            	else {
                    Intent downloadIntent = new Intent(
                    		"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", 
                    		null, 
                    		Podcast12523_Episode.this.getApplicationContext(), 
                    		AudioCacheService.class);
                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                    startService(downloadIntent);            		
            	}
            	break;
            case 13:
            	// Cancel download
            	if (cacheService != null) {
            		// Cancel works only through a bound cache. There is no intent fallback here.
            		cacheService.cancelDownload(getCurrentUri());
            	}
            	break;
            case 17:
            	// Stop episode
            	if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent(
                    		"com.lanrera.murottal30juz.audio.action.STOP", 
                    		null, 
                    		Podcast12523_Episode.this.getApplicationContext(), 
                    		AudioService.class);
            		startService(stopIntent);
            	}
            	break;
            case 18:
            	// Rewind episode
            	if (isPlaylistPlaying()) {
            		// The seek goes to the live service; the saved progress of the playlist's
            		// current item is zeroed too. The seek bar is cleared only if this track is the
            		// active one.
            		audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setProgress(item.getUri(), 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                    	// If this is the currently loaded track, clear it
            			seekBar.setProgress(0);
            			setCurrentTime("0:00");
            		}
            	}
            	break;
            case 19:
            	// Delete episode
            	if (cacheService != null) {
            		// Deletion goes through the bound cache or a DELETE intent. The cache
            		// receiver's DELETED branch then shows the deleted message.
            		cacheService.deleteItem(getCurrentUri());
            	}
            	else {
                    Intent deleteIntent = new Intent(
                    		"com.lanrera.murottal30juz.AudioCache.action.DELETE", 
                    		null, 
                    		Podcast12523_Episode.this.getApplicationContext(), 
                    		AudioCacheService.class);
                    deleteIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);            		
            	}
            	break;
            default:
                handled = super.onContextItemSelected(menuItem);
        }
        
        return handled;
    }
    
    /**
     * Builds the screen: the view references, listeners and context menus, the action bar title,
     * the background, and the saved or intent-given track. Services and receivers are set up
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast12523);

        // UI:         
        
        // Status text
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
        	try {
            	// A colour the parser rejects throws IllegalArgumentException, and the status text
            	// then keeps its layout colour.
            	int color = ColorParser.parseColor("#bebebe");
            	statusText.setTextColor(color);
        	}
        	catch (IllegalArgumentException e) {
        		// Ignore, keep the default color
        	}
        }
        
        // Play/pause buttons
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for context menus makes a long press open the menu built in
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
        
        // Buttons
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
       
        // The theme index is found once. A negative result falls back to the app name as the
        // action bar title.
        if (titleIndex == -1) {
            titleIndex = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12523");
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, true, navigation.getIconId(this, "list"));
            
            // Title            
            if (titleIndex >= 0) {
                UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, titleIndex));
            }
            else {
                UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
            }
        }
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast12523_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
        	// An ARGB colour with alpha 0x7F, so the frosting is about half transparent over the
        	// background image.
        	backgroundFrosting.setBackgroundColor(0x7F333333);
        }
        
        // The track index comes back from the "Track" key written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore previous information (like current track)
            currentTrackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (currentTrackIndex != -1)) {
                // Track number is known
                loadTrack(currentTrackIndex);
            }
        }
        
        // If no current track
        if ((playlist != null) && (currentTrackIndex == -1)) {
            Intent creationIntent = getIntent();
            if (creationIntent != null) {
                // Check for track index
                int initialIndex = creationIntent.getIntExtra("TRACK_INDEX", -1);
                
                // Update playlist reference
                playlist = Podcast12523_PlaylistManager.getCurrentPlaylist();
                
                loadTrack(initialIndex);
            }
        }

        // The lifecycle hooks run after the content view and action bar are set up.
        ActivityHooks.onActivityCreated(this);
        
        // Set volume controls to control music volume by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the long-press menu on the play, pause and buttons views. Without a bound cache and a
     * playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        if ((cacheService != null) && (playlist != null)) {
	        	AudioItem item = playlist.getItem(currentTrackIndex);
	        	if ((item != null) && item.isDownloadable() && !cacheService.hasFile(getCurrentUri())) {
	                // Both download entries need the static switch and a cache state that allows a
	                // new download.
	                if (downloadEnabled && isDownloadable(getCurrentUri())) {
	                	addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	                	addMenuItem(menu, 12, R.string.audio_context_menu_download);        		
	                }
	                if (isQueuedOrDownloading(getCurrentUri())) {
	    	        	addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);        		
	                }
	
		        	// Stream is also refused for a track already STREAMING, PLAYING or PAUSED, a
		        	// stricter set than isDownloadable uses.
		        	String uri = getCurrentUri();
		        	boolean downloadable = false;
		            if (cacheService != null) {
		                CacheStatus status = cacheService.getStatus(uri);
		                
		                // Any status where we're not already doing something with the file is OK
		                if ((status != CacheStatus.STREAMING) &&
		                    (status != CacheStatus.DOWNLOADING) &&
		                    (status != CacheStatus.DOWNLOADED) &&
		                    (status != CacheStatus.PLAYING) &&
		                    (status != CacheStatus.PAUSED)) {
		                	downloadable = true;
		                }
		            }
		            
	                if (downloadable) {
	                	addMenuItem(menu, 14, R.string.audio_context_menu_stream);        		
	                }
	
	                // isCurrentTrackActive is true only with a bound service, so audioService is
	                // non-null when isPlaying is called here.
	                if (isCurrentTrackActive() && (audioService.isPlaying())) {
		                // Add menu item entries
		                addMenuItem(menu, 16, R.string.audio_context_menu_pause);        		        	
	                }
	            
	                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
		                // Add menu item entries
		                addMenuItem(menu, 17, R.string.audio_context_menu_stop);        		
	            	}
	            }
	            else
	            {
	            	// A track that is not downloadable, or already in the cache, gets play in
	            	// place of the download and stream entries.
	            	if (audioService != null) {
	            		if (!isCurrentTrackActive() || !audioService.isPlaying()) {
			                // Add menu item entries
			                addMenuItem(menu, 15, R.string.audio_context_menu_play);        		            			
	            		}
	            		
	            		if (isCurrentTrackActive() && (audioService.isPlaying())) {
	    	                // Add menu item entries
	    	                addMenuItem(menu, 16, R.string.audio_context_menu_pause);        		        	
	                    }
	                
	            		if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
	    	                // Add menu item entries
	    	                addMenuItem(menu, 17, R.string.audio_context_menu_stop);        		
	                	}
	            	}
	            	else {
	            		// With the service unbound, isCurrentTrackActive is false, so the
	            		// condition is true without calling the null service, and play is added.
	            		if (!isCurrentTrackActive() || !audioService.isPlaying()) {
		                // Add menu item entries
		                addMenuItem(menu, 15, R.string.audio_context_menu_play);        		            			
	            		}
	            		
	            	}
	            }
	            // Rewind is offered only when the seek bar shows a position past the start.
	            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	            }
	            // Delete appears whenever the cache holds the file, whether or not the item is
	            // downloadable.
	            if (cacheService.hasFile(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	            }
	        }            
        }            
    }
    
    /**
     * Dialog id 0 is the about dialog. Every other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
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
     * Keeps the download, cancel, delete and go-to items for the later visibility updates, and
     * sets up sharing only when shareEnabled is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // We now have a Menu object.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled) {
	        // Share menu item
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            // Share item available
	            ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
	            if (shareProvider != null) {
	                shareProvider.setShareHistoryFileName("share_history.xml");
	                String base = "";
	                String activityTitle = getTitle().toString();
	                int trackIndex = currentTrackIndex;
	                if (playlist != null) {
	                	AudioItem currentItem = playlist.getItem(trackIndex);
	                	if (currentItem != null) {
	                        String title = currentItem.getTitle();
	                        String artist = currentItem.getArtist();
	                        String album = currentItem.getAlbum();
	                        String dateString = currentItem.getDate();
	                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
	                        boolean hasAlbum = ((album != null) && (album.length() > 0));
	                        boolean hasDate = ((dateString != null) && (dateString.length() > 0));
	                		// The share text is the title, an optional group with artist, album
	                		// and date, then the URI. For example, title A, artist B, no album and
	                		// a parsable date give "A (B, <date>) <uri>". An unparsable date is
	                		// left out.
	                		if (hasArtist || hasAlbum || hasDate) {
	                        	title += " (";
	        					if (hasArtist) {
	        						title += artist;
	        						if (hasAlbum) {
	        							title += ", " + album;
	        						}
	        						if (hasDate) {
	            						Date date = DateParser.parse(dateString);
	            						if (date != null) {
	            							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	            						}
	        						}
	        					}
	        					else if (hasAlbum) {
	        						title += album;
	        						if (hasDate) {
	            						Date date = DateParser.parse(dateString);
	            						if (date != null) {
	            							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	            						}
	        						}
	        					}
	        					else if (hasDate) {
	        						Date date = DateParser.parse(dateString);
	        						if (date != null) {
	        							title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        						}
	        					}
	        					title += ")";
	                		}
	                        title += " ";
	                		title += currentItem.getUri();
	                		base = title;
	                	}
	                }
	                else {
	                	// Without a playlist, the activity title is shared instead.
	                	base = activityTitle;
	                }
	                // Setup an intent for sharing the podcast
	                Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                shareIntent.setType("text/plain");
	                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, base));
	                shareProvider.setShareIntent(shareIntent); 
	            }
	        }        
        }
        else {
            // With sharing off, the share item is removed from the menu rather than hidden.
            menu.removeItem(R.id.share);        	
        }

        // The common items are added after the episode menu is inflated, and handleCommonMenuItem
        // later handles their selection.
        UiHelper.addCommonMenuItems(inflater, menu, true);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        // The loading indicator is stopped so its ticks stop changing the time view after the
        // screen is gone.
        ActivityHooks.onActivityDestroyed(this);
        stopLoading();
        
    	super.onDestroy();
    	
        // The background image's drawables are cleared and the reference dropped once the screen
        // is destroyed.
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }
    
    /**
     * A new intent replaces the playlist only when the manager has one, and it loads a track only
     * when a TRACK_INDEX extra is present.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Update playlist reference
            Playlist newPlaylist = Podcast12523_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId()) {
            // The same stop rule as the context menu applies: the service must be playing
            // something from this playlist.
            case R.id.stop:
                // Stop playback
            	if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent(
                    		"com.lanrera.murottal30juz.audio.action.STOP", 
                    		null, 
                    		Podcast12523_Episode.this.getApplicationContext(), 
                    		AudioService.class);
            		startService(stopIntent);
            	}
            	break;
            case R.id.preferences:
                // Show preferences activity
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.download:
            	// Download episode
            	if (cacheService != null) {
            		cacheService.download(getCurrentUri(), false, false);
            	}
            	else {
                    Intent downloadIntent = new Intent(
                    		"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", 
                    		null, 
                    		Podcast12523_Episode.this.getApplicationContext(), 
                    		AudioCacheService.class);
                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
                    startService(downloadIntent);            		
            	}
            	break;
            case R.id.cancel_download:
            	// Cancel download
            	if (cacheService != null) {
            		cacheService.cancelDownload(getCurrentUri());
            	}
            	break;
            // Jumps to the track the playlist marks as current. An index of -1 means nothing is
            // current, and a toast is shown.
            case R.id.goto_current_track:
                // Show the current item in the playlist, if possible
                if (playlist != null) {
	                int newItemIndex = playlist.getCurrentIndex();
	                if (newItemIndex != -1) {
	                    loadTrack(newItemIndex);
	                }
	                else {
	                    // No item is playing
	                	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	                }
                }
                else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
            	// Rewind episode
            	if (isPlaylistPlaying()) {
            		// Rewinds the live service and zeroes the saved progress of the playlist's
            		// current item. The seek bar is cleared only when the shown track is the
            		// active one.
            		audioService.seekTo(0);
            		if (cacheService != null && playlist != null) {
            		    AudioItem playlistItem = playlist.getCurrentItem();
            		    if (playlistItem != null) {
            		        cacheService.setProgress(playlistItem.getUri(), 0);
            		    }
            		}
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                    	// If this is the currently loaded track, clear it
            			seekBar.setProgress(0);
            			setCurrentTime("0:00");
            		}
            	}
            	break;
            case R.id.delete:
            	// Delete episode
            	if (cacheService != null) {
            		cacheService.deleteItem(getCurrentUri());
            	}
            	else {
                    Intent deleteIntent = new Intent(
                    		"com.lanrera.murottal30juz.AudioCache.action.DELETE", 
                    		null, 
                    		Podcast12523_Episode.this.getApplicationContext(), 
                    		AudioCacheService.class);
                    deleteIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);            		
            	}
            	break;
            default:
                // Common items handled by UiHelper count as handled. Anything else goes to the
                // superclass.
                if (!UiHelper.handleCommonMenuItem(this, item)) {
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
    
    /**
     * Runs on each invalidateOptionsMenu. It recomputes every item from the current state rather
     * than relying on the changed-only updates.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called as part of invalidateOptionsMenu()
        if (gotoCurrentItem != null) {
            if ((playlist != null) && (audioService != null)) {
                // Item available and playlist is playing, check if item is current
                boolean isPlaying = playlist.containsItem(audioService.getCurrentItem());
                int newTrackIndex = playlist.getCurrentIndex();
                // Go-to shows only when the service plays from this playlist and its current index
                // is neither -1 nor the shown track.
                gotoCurrentItem.setVisible(isPlaying && (newTrackIndex != -1) && (newTrackIndex != currentTrackIndex));
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }
        
        // Downloads enabled, cache service and playlist are available
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
        	String uri = getCurrentUri();
	        AudioItem currentItem = playlist.getItem(currentTrackIndex);
	        boolean downloadable = ((currentItem != null) && currentItem.isDownloadable() && !cacheService.hasFile(uri)); 
        	if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));  
        	}
        	if (cancelDownloadItem != null) {
                // Cancel also covers a queued download here.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));  
        	}
        	if (deleteItem != null) {
                deleteItem.setVisible((currentItem != null) && currentItem.isDownloadable() && cacheService.hasFile(getCurrentUri()));  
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
     public void onSaveInstanceState(Bundle bundle) {
         super.onSaveInstanceState(bundle);
         
         // Saves the shown track under the key onCreate reads back.
         bundle.putInt("Track", currentTrackIndex);
     }
     
    	/**
    	 * Prepares everything that onStop tears down. It reloads the playlist and track, re-reads
    	 * the play mode, requests both service bindings, registers the three receivers and finally
    	 * refreshes the player controls.
    	 */
    	@Override
    	protected void onStart() {
    		super.onStart();
            
    		ActivityHooks.onActivityStarted(this);

            if (playlist == null) {
                // Restore latest playlist when returning to the activity
            	playlist = Podcast12523_PlaylistManager.getCurrentPlaylist();
 
    			// Update current playlist
            	playlist = Podcast12523_PlaylistManager.getCurrentPlaylist();
            }

            // If there's a playlist
            if (playlist != null) {
    			// If a track is already selected
    			if ((currentTrackIndex != -1)) {
    	            	// A track kept from before a stop is reloaded. Otherwise the intent's
    	            	// TRACK_INDEX picks it.
    	            	loadTrack(currentTrackIndex);
    			}
    			else {
        			Intent intent = getIntent();
        			if (intent != null) {
                        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                        if (trackIndex != -1) {
                        	// Display selected track
                        	loadTrack(trackIndex);
                        }        				
        			}
    			}
            }

        	// The play mode is read again on each start, so a change made in the preferences
        	// screen applies on return.
        	playMode = PodcastPreferences.getDefaultPlayMode(this);

            // Retrieve an instance of the audio service
            if (!audioBound && !audioBinding) {
                audioBinding = true;
        		Intent startIntent = new Intent(
        				"com.lanrera.murottal30juz.audio.action.START", 
        				null, 
        				getApplicationContext(), 
        				AudioService.class);
                startIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
        		bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }

            // Retrieve an instance of the cache service
            if (!cacheBound && !cacheBinding) {
                cacheBinding = true;
        		Intent startIntent = new Intent(
        				"com.lanrera.murottal30juz.AudioCache.action.START", 
        				null, 
        				getApplicationContext(), 
        				AudioCacheService.class);
        		bindService(startIntent, cacheConnection, BIND_AUTO_CREATE);
            }

            // Every filter carries CATEGORY_DEFAULT in addition to its actions.
            if (audioReceiver == null) {
    	    	IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
    	    	filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	    	filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
    	    	filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
    	    	filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
    	        filter.addCategory(Intent.CATEGORY_DEFAULT);
    	        audioReceiver = new Podcast12523_Episode$AudioServiceReceiver(this);
    	        if (audioReceiver != null) {
        	        registerReceiver(audioReceiver, filter);
    	        }
    	    }

            if (fileDownloaderReceiver == null) {
    	    	IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
    	    	filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
    	    	filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
    	    	filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
    	        filter.addCategory(Intent.CATEGORY_DEFAULT);
    	        fileDownloaderReceiver = new Podcast12523_Episode$FileDownloaderReceiver(this);
    	        if (fileDownloaderReceiver != null) {
        	        registerReceiver(fileDownloaderReceiver, filter);
    	        }
    	    }

            if (cacheReceiver == null) {
    	    	IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
    	    	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
    	    	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
    	    	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
    	    	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
    	    	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
    	    	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
    	    	filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
    	        filter.addCategory(Intent.CATEGORY_DEFAULT);
    	        cacheReceiver = new Podcast12523_Episode$AudioCacheServiceReceiver(this);
    	        if (cacheReceiver != null) {
        	        registerReceiver(cacheReceiver, filter);
    	        }
    	    }

            // Show initial player and seek state
            refreshPlaybackUi();
    	}
    	 
     /**
      * The cache is saved before unbinding because the direct call needs cacheService. When it is
      * unbound, a SAVE_CACHE intent carries the same file name instead.
      */
     @Override
    protected void onStop() {
        super.onStop();

        // Save the cache
        if (cacheService != null) {
            cacheService.startSave("Podcast12523_cache.dat");
        }
        else {
            Intent saveCacheIntent = new Intent(
            		"com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", 
            		null, 
            		Podcast12523_Episode.this.getApplicationContext(), 
            		AudioCacheService.class);
            saveCacheIntent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12523_cache.dat");
            startService(saveCacheIntent);
        }

        // Disconnect from the services
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null; // Set this to ensure no further access
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null; // Set this to ensure no further access
        }

        // Unregister receivers
        if (audioReceiver != null) {
            // Each receiver is nulled after unregistering so onStart registers a new one.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
	    if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
	    if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
	    
	    // Clear references to UI elements
	    statusText = null;
	    // The cached views are dropped and looked up again after the next start.
	    seekBar = null;
        
        ActivityHooks.onActivityStopped(this);
    }

    /** The play button: plays the track in the preferred play mode. */
    static final class PlayClickListener implements View.OnClickListener {
        private final Podcast12523_Episode episode;

        PlayClickListener(Podcast12523_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            // Uses the play mode read in onStart.
            episode.playTrack(episode.playMode);
        }
    }

    /** The pause button. */
    static final class PauseClickListener implements View.OnClickListener {
        private final Podcast12523_Episode episode;

        PauseClickListener(Podcast12523_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            // pausePlayback does nothing unless this track is the one playing.
            episode.pausePlayback();
        }
    }

    /**
     * Keeps the bound AudioService in the screen's field, clears the pending bind and brings the
     * player controls in line with the service.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        private final Podcast12523_Episode episode;

        AudioServiceConnection(Podcast12523_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be AudioService's own binder type. The cast fails for any
            // other.
            episode.audioService = ((AudioService.AudioServiceBinder) binder).getService();
            episode.audioBound = true;
            episode.audioBinding = false;
            // Refreshes here because loadTrack and onStart may have run before the service was
            // available.
            episode.refreshPlaybackUi();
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
     * file, and shows the track's cache status and download items.
     */
    static final class CacheServiceConnection implements ServiceConnection {
        private final Podcast12523_Episode episode;

        CacheServiceConnection(Podcast12523_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder to reach the cache service.
            episode.cacheService = ((ServiceBinder) binder).getService();
            episode.cacheBound = true;
            episode.cacheBinding = false;
            // Asks the cache to load this screen's file. The LOADED broadcast for that name then
            // refreshes the menu.
            episode.cacheService.queueLoad("Podcast12523_cache.dat");
            // The status is refreshed only when a track is shown, since getCurrentUri would
            // otherwise be "".
            if ((episode.playlist != null) && (episode.currentTrackIndex != -1)) {
                episode.refreshStatus(episode.getCurrentUri());
            }
            episode.updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.cacheService = null;
            episode.cacheBound = false;
            episode.cacheBinding = false;
        }
    }

    /** The loading indicator's tick: blinks the current time. */
    static final class LoadingIndicatorAction implements Runnable {
        private final Podcast12523_Episode episode;

        LoadingIndicatorAction(Podcast12523_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible, which makes it blink.
            if (episode.currentTimeText != null) {
                episode.currentTimeText.setVisibility(
                        episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /** Posted every second while the track plays, to move the seek bar and time along. */
    static final class PositionUpdater implements Runnable {
        private final Podcast12523_Episode episode;

        PositionUpdater(Podcast12523_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // Stops looping when refreshPlaybackUi finds the service no longer playing this track.
            episode.refreshPlaybackUi();
        }
    }

    /**
     * A move of the seek bar by the user: the playing track seeks there, and the position is kept
     * as the track's saved progress, where a later play starts.
     */
    static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast12523_Episode episode;

        SeekBarListener(Podcast12523_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the user's own drags count. Changes made by setProgress in code arrive with
            // fromUser false and are ignored.
            if (fromUser) {
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
                // The live service is moved only when it is on the shown track, but the position
                // is always saved as this track's progress.
                if (episode.isCurrentTrackActive()) {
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
}
