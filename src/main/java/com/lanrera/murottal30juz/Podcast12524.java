/*
 * An Android list screen for one podcast's tracks: it shows the playlist, starts and controls
 * playback through a bound AudioService, and downloads, rewinds or deletes tracks through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded and
 * expanded by Podcast12524_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver turns into a new playlist on screen and in the player. onStart binds
 * both services and registers four receivers; onStop undoes all of it, so broadcasts and service
 * calls only reach the screen between those two callbacks. Context-menu entries carry a group
 * number that onContextItemSelected dispatches on, and their item id is the list position. Track
 * info runs from the progress dialog through a background task and a callback to a runnable posted
 * on uiHandler, which opens the info dialog; the nested static helpers reach the activity's
 * package-private fields directly.
 */
package com.lanrera.murottal30juz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast12524  extends SherlockListActivity implements View.OnClickListener  {

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; DIALOG_ERROR builds the about dialog from DialogFactory.
     */
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Gates the "download" and "download and play" context-menu entries for every instance of this
     * screen.
     */
    private static boolean downloadEnabled = true;

    private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Each flag gates one context-menu group in onContextItemSelected: 1 ringtone, 2 notification
	 * sound, 3 alarm, 4 share; shareMenuEnabled decides whether the action bar keeps its share
	 * action provider.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * Set when the refresh spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner then, and the value survives recreation through the
	 * saved bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists, where
	 * refresh re-expands from the resource arrays.
	 */
	private boolean needRefreshAction;
	Playlist playlist;
	PlaylistListener playlistListener;
	/**
	 * True when the track arrays need the PlaylistManager to expand them; decides load versus
	 * direct build in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * List scroll state taken from the restored bundle and applied once in onResume, then cleared
	 * so later resumes keep the live position.
	 */
	private Parcelable listState;
	private PlayMode playerType = PlayMode.STREAM;
	AudioService audioService;
	/**
	 * Bound is set by the connection callback, binding from the bindService call until that
	 * callback; onStop unbinds when either is set, so a bind still in progress is undone too, and
	 * startAudioService skips a second bind while either holds.
	 */
	boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * Cleared in onCreate; while set, updateList starts track 0 when the player is stopped or
	 * paused on another playlist.
	 */
	boolean listNeedsRestore;
	/**
	 * One toast reused for shuffle and repeat messages, so quick taps replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	private boolean retainingConfig;
	/**
	 * Added to every list position to get a playlist index, in item clicks and both context-menu
	 * callbacks.
	 */
	private int listOffset;
	/**
	 * The action-bar refresh item whose action view shows the spinner; null before the menu is
	 * built or when the refresh action was removed.
	 */
	private MenuItem refreshMenuItem;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Theme index from UiHelper.getThemeId, looked up once in onCreate while still -1, then used
	 * for the action bar and the share fallback text.
	 */
	int currentListIndex = -1;
	TextView currentTimeView;
	boolean pendingRestore = false;
	SeekBar progressBar;
	private TextView trackTitleView;
    private ImageView backgroundImage;
	/**
	 * Last status line shown in the track title view; saved and restored so the text survives
	 * recreation.
	 */
	private String statusText;
	/**
	 * The running track-info lookup; non-null means a fetch is in flight, which keeps
	 * TrackInfoLoader from opening a second progress dialog. Cleared by loadTrackInfo, failures
	 * and cancels.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Started each time this screen's cache file finishes loading; a newer load cancels the older
	 * task first.
	 */
	TrackInfoLoader metadataTask;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True while the track-info dialog is up; saved so a recreated screen keeps the dialog's state
     * and onCreate loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; saved under GETTING_TRACK_INFO so TrackInfoLoader can
     * resume the lookup after recreation.
     */
    AudioItem pendingItem;
    /**
     * Uri of the last live stream whose metadata fetch failed; isNewTrack compares against it so
     * that stream is not fetched again. Volatile makes a write from one thread visible to the
     * others.
     */
    volatile String lastBadHtml;
    /**
     * Text for the track-info dialog sections, filled by setTrackInfo and written to and read from
     * the saved bundle so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Created with the activity on the main thread, so every runnable posted to it, including
	 * track-info results from background tasks, runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotationValue = -1;
	/**
	 * Connections hand bound services to this screen's fields; the timer's callback redraws the
	 * list rows through progressRunnable.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	private ProgressTimer playbackListener = new ProgressTimer(new ProgressTimerCallback(this));
	Runnable progressRunnable = new ProgressRunnable(this);

	/**
	 * File the PlaylistManager loads, saves and writes after expanding; the same name is used by
	 * all three actions.
	 */
	private static final String SAVED_PLAYLIST = "Podcast12524_playlist.json";
	/**
	 * Name given to the playlist built here, both when expanding and when building straight from
	 * resources.
	 */
	private static final String EXTERNAL_PLAYLIST = "Podcast12524/podcast_playlist_477679_495624_12524";
	/**
	 * This screen's download-cache file: CacheServiceConnection queues it for loading, and only a
	 * LOADED broadcast naming this file triggers the track-info loader.
	 */
	private static final String DOWNLOADS_DATASTORE = "Podcast12524_cache.dat";

    /**
     * Bundle keys for onSaveInstanceState and onCreate; each key must be the same on both sides or
     * the value is lost on recreation.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Receives broadcasts from the SetRingtoneService
     */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast12524 podcast;
		
		public SetRingtoneReceiver(Podcast12524 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lanrera.murottal30juz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives broadcasts from the PlaylistManager
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast12524 podcast;
		
		public PlaylistManagerReceiver(Podcast12524 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			/* 
			 * PlaylistManager sends PLAYLIST_LOADED when the playlist is loaded from a file. If the
			 * playlist happens to be the one currently loaded into the AudioService, the new Playlist
			 * instance is handed to the service.
			 */
			if ("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old one; a service holding no playlist also counts,
				// so the new list is handed over.
				boolean wasPlaying = podcast.audioService != null &&
									(podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
				// A loaded playlist always starts with repeat off, while the shuffle mode is read
				// from the current playlist before it is replaced, so the user's shuffle choice
				// carries over.
				RepeatMode newRepeatMode = RepeatMode.OFF;
				ShuffleMode newShuffleMode = podcast.getShuffleMode();
				// The manager passes the loaded playlist through its static slot; when that is
				// null the screen keeps its current list unchanged.
				Playlist playlist = Podcast12524_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					podcast.playlist = playlist;
					podcast.playlist.setRepeatMode(newRepeatMode);
					podcast.playlist.setShuffleMode(newShuffleMode);
					
					// The service is synced first so the new playlist gets the player's current
					// track and state before the adapter redraws with it.
					podcast.syncWithService(podcast.playlist);
					podcast.updateList(podcast.getListView());
					// The freshly loaded playlist is written back to SAVED_PLAYLIST through the
					// manager.
					podcast.savePlaylist();
					
					if (wasPlaying) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.reset();
					}
					
					// Forces onPrepareOptionsMenu to run again, so "go to current track" follows
					// the new playlist.
					podcast.invalidateOptionsMenu();
				}
			/*
			 * If no saved playlist could be loaded, expand it from the resources.
			 */
			} else if ("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: build one from the resource arrays, which also starts
				// the refresh spinner.
				podcast.expandPlaylist();
			} else if ("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as PLAYLIST_LOADED, without a save here because the expand
				// request asked for SAVE_AFTER_EXPANDING; the spinner is hidden even when no
				// playlist came back.
				boolean wasPlaying = podcast.audioService != null &&
									(podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
				RepeatMode newRepeatMode = RepeatMode.OFF;
				ShuffleMode newShuffleMode = podcast.getShuffleMode();
				Playlist playlist = Podcast12524_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					podcast.playlist = playlist;
					podcast.playlist.setRepeatMode(newRepeatMode);
					podcast.playlist.setShuffleMode(newShuffleMode);
				
					podcast.syncWithService(podcast.playlist);
					podcast.updateList(podcast.getListView());
					
					if (wasPlaying) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.reset();
					}
					
					podcast.invalidateOptionsMenu();
				}
				
				podcast.hideRefreshProgress();
			} else if (!"com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
				
				if (status != null) {
					// valueOf throws IllegalArgumentException if the extra holds a name that is
					// not a PlaylistStatus constant.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					
					switch (errorStatus) {
						// Only a failed expansion stops the refresh spinner; other errors leave
						// the screen as it is.
						case ERROR_EXPANDING: {
							podcast.hideRefreshProgress();
							break;
						}
						
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the AudioCacheService
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast12524 podcast;
		
		public AudioCacheServiceReceiver(Podcast12524 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A cache status change only redraws the rows, whose overlays show each track's
			// download state.
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished or already cached download can start playback: the uri must belong to
				// this playlist and the request must have set AUTOPLAY, as the download-and-play
				// fallback intent does.
				String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					int index = podcast.playlist != null ? podcast.playlist.indexOfUri(fromUri) : -1;
					
					if (index != -1 && intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false)) {
						if (podcast.audioService != null) {
							podcast.audioService.setPlaylist(podcast.playlist);
							podcast.audioService.reset();
							podcast.audioService.setAutoStart(true);
						}
						
						// Playback goes through a PLAY intent with the track index;
						// startAudioService then binds the service if no bind exists or is in
						// progress.
						Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, podcast, AudioService.class);
						
						playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

						podcast.startService(playIntent);
						podcast.startAudioService();
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					// The toast only appears when the deleted file belongs to a track in this
					// screen's playlist.
					if (podcast.playlist != null && podcast.playlist.indexOfUri(fromUri) != -1)
					Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
				
				// Other screens share the cache broadcasts, so only the load of this screen's own
				// file restarts the track-info loader.
				if (filename != null && filename.equals(DOWNLOADS_DATASTORE)) {
					if (podcast.metadataTask != null) {
						podcast.metadataTask.cancel(true);
					}
					podcast.metadataTask = new TrackInfoLoader(podcast);
					
					if (podcast.metadataTask != null) {
						podcast.metadataTask.execute(new Void[0]);
					}

					BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Receives broadcasts from the AudioService
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast12524 podcast;
		
		public AudioServiceReceiver(Podcast12524 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Player broadcasts are ignored unless the service is playing this screen's playlist,
			// so another screen's playback does not move this seek bar or status line.
			if (podcast.isPlayingPlaylist()) {
				if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
					intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
										
					BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
					// progressBar is only set between onStart and onStop, so positions arriving
					// while stopped are dropped.
					if (podcast.progressBar != null) {
						int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);
						
						// The bar's scale is the track's length, in milliseconds like the position.
						if (podcast.audioService != null) {
							// Max and progress share milliseconds: a position of 90000 in a 180000
							// track puts the thumb halfway.
							podcast.progressBar.setMax(podcast.audioService.getDuration());
						}
						podcast.progressBar.setProgress(position);
						
						String posText = TimeFormatter.formatMillis(position);
						
						// The time view is looked up once and cached in the field.
						if (podcast.currentTimeView == null) {
							podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
						}
						
						if (podcast.currentTimeView != null) {
							podcast.currentTimeView.setText(posText);
						}
					}
				} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
					// A player error replaces the status line; a missing message leaves the old
					// text.
					String statusText = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");

					if (statusText != null) {
						podcast.setStatusText(statusText);
					}
				}
			}
		}
	}

	/**
	 * Asks the PlaylistManager to load SAVED_PLAYLIST, passing the max age in milliseconds; its
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast arrives in PlaylistManagerReceiver.
	 * 86400000 is 24 × 60 × 60 × 1000, one day.
	 */
	private void loadPlaylist(long maxage) {
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.action.LOAD", null, this,
				Podcast12524_PlaylistManager.class);
		
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		
		startService(intent);
	}

	/**
	 * Installs the current playlist in the list, creating the adapter on first use and afterwards
	 * swapping its playlist and cache listener, then restores the scroll position. A null list
	 * view does nothing.
	 */
	private void updateList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12524)); 
			} else {
	    		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	    		
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    			
	    			if (audioCacheService != null) {
	    				adapter.setPlaylistListener(audioCacheService);
	    			}
	    		}				
			}
			
			// listIndex and listTop are written by savePlaybackState; with nothing saved both
			// default to 0, the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}
			
			// Auto-start only runs once per listNeedsRestore and needs both a playlist and a bound
			// service; a playing service is left alone.
			if (listNeedsRestore && playlist != null && audioService != null) {
				boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
					playTrack(0);
				}
				
				listNeedsRestore = false;
			}
		}
	}

	/**
	 * Carries the current track and playback state of the service's playlist over to the
	 * new playlist and hands it to the service.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist existing = audioService.getPlaylist();
			
			if (existing != null) {
				Playlist.reset();
				
				// When the service already holds this screen's current playlist instance, the new
				// playlist keeps its own index; a playlist that is not the same as the service's
				// is returned without being handed over.
				if (!existing.isSameInstance(playlist)) {
					if (!existing.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// The service's index is kept when it still points at the item being played;
					// otherwise the new playlist is searched by item, then by uri. For example,
					// index -1 with a current item whose uri sits at position 5 of the new list
					// gives 5.
					int index = existing.getCurrentIndex();
					
					if (index == -1 || !AudioItem.isSame(existing.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					// An index not found (-1) or out of range leaves the new playlist's own
					// current index in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The playback state is copied whenever the service had a playlist, so rows and
				// menus show it as playing or paused.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/**
	 * True for a non-null uri that differs from the last failed stream; a null uri counts as not
	 * new.
	 */
	private boolean isNewTrack(String newBadHtml) {
		return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
	}
	
    /**
     * Clears the running task and pending item before posting, so TrackInfoLoader and the progress
     * cancel listener see no lookup in flight; the post moves the dialog work to the UI thread
     * whatever thread delivered the result.
     */
    private void loadTrackInfo(AudioItem item, StreamMetadata metadata) {
    	trackInfoTask = null;
    	pendingItem = null;
    	
        if (uiHandler != null) {
        	uiHandler.post(new TrackInfoRunnable(Podcast12524.this, item, metadata));
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    	// Metadata is compared by reference with StreamMetadata.empty(), which callers pass when
    	// there is no server data.
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String separator = System.getProperty("line.separator");
    		
    		// A current song is appended after a blank line: item title "Radio" and song "S" give
    		// "Radio", two line separators, then "S".
    		if (metadata.getCurrentSong().length() > 0) {
    			trackInfoTitle = item.getTitle() + separator + separator + metadata.getCurrentSong();
    		} else {
    			trackInfoTitle = item.getTitle();
    		}
    		
    		// Five lines: online or offline by a non-zero stream status, current and unique
    		// listeners, peak, maximum and bitrate, each from a formatted string resource.
    		trackInfoShoutcast = new StringBuilder()
    				.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
    						: getString(R.string.metadata_status_offline)).append(separator)
    				.append(getString(R.string.metadata_current_listeners,
    						Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
    				.append(separator)
    				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
    				.append(separator)
    				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
    				.append(separator)
    				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
    	} else {
    		trackInfoTitle = item.getTitle();
    		trackInfoShoutcast = "";
    	}
    	
    	// Artist, album and year come from the item; playlist items carry none, so onPrepareDialog
    	// hides those sections for stream info.
    	trackInfoArtist = item.getArtist();
    	trackInfoAlbum = item.getAlbum();
    	trackInfoYear = item.getYear();
    	trackInfoDescription = item.getDescription();
    }

    /**
     * Whether the file for the given uri is in the download cache
     */
    boolean isDownloaded(String uri) {
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getFilePath(uri)).exists();
    }

	/**
	 * Builds "title (label, composer, date) uri", skipping unknown parts. For example, title "T",
	 * label "L" and a known date give "T (L, <formatted date>) <uri>". Without a title only the
	 * uri is used. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildTitle(AudioItem item) {
		String statusText = "";

		if (item != null) {
			String title = item.getTitle();

			if (title != null && title.length() > 0) {
				String label = item.getAlbum();
				String composer = item.getArtist();
				String date = item.getDate();
				
				boolean labelIsKnown = label != null && label.length() > 0;
				boolean composerIsKnown = composer != null && composer.length() > 0;
				boolean compositionDateIsKnown = date != null && date.length() > 0;
				
				// Exactly one of three branches builds the bracket: label first, else composer,
				// else the date alone, and a comma only goes between parts that are known.
				if (labelIsKnown || composerIsKnown || compositionDateIsKnown) {
					title += " (";
					
					if (labelIsKnown) {
						title += label;
						
						if (composerIsKnown) {
							title += ", " + composer;
						}
						
						if (compositionDateIsKnown) {
							// Dates are parsed by DateParser and formatted as an abbreviated date
							// for the device's locale.
							Date trackDate = DateParser.parse(date);
							String formattedDate = DateUtils.formatDateTime(this,
									trackDate.getTime(),
								    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							
							title += ", " + formattedDate;
						}
					} else if (composerIsKnown) {
						title += composer;
						
						if (compositionDateIsKnown) {
							Date trackDate = DateParser.parse(date);
							String formattedDate = DateUtils.formatDateTime(this,
									trackDate.getTime(),
								    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							
							title += ", " + formattedDate;
						}
					} else if (compositionDateIsKnown) {
						Date trackDate = DateParser.parse(date);
						String formattedDate = DateUtils.formatDateTime(this,
								trackDate.getTime(),
							    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						
						title += formattedDate;
					}

					title += ")";
				}

				if (title.length() > 0) {
					title += " ";
				}
				
				title += item.getUri();
				
				statusText = title;
			} else {
				String subject = item.getUri();
				
				if (subject != null && subject.length() > 0) {
					statusText = item.getUri();
				}
			}
		}
		
		// An empty result stays empty, so callers can substitute their own text.
		if (statusText.length() > 0) {
			statusText = getString(com.lanrera.murottal30juz.R.string.listening_to, statusText);
		}
		
		return statusText;
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items according to the
	 * flags, and adds the common items from UiHelper.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();

				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		UiHelper.addCommonMenuItems(inflater, menu, true);

		// The refresh item is remembered so the spinner can be swapped in later; a spinner
		// requested before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this playlist to the service and sends its play action for the current
			// index, 0 when there is no playlist; PLAYER_TYPE 2 is the same value used by every
			// play request in this file.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					
					startService(intent);
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the player only while it plays this playlist; otherwise
				// they just move the selection in the playlist and redraw the rows.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == com.lanrera.murottal30juz.R.id.indicator_shuffle_box) { 
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL. The service gets the playlist again only while it is playing it.
				ShuffleMode shuffleMode;
				String shuffleText;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					shuffleText = getString(com.lanrera.murottal30juz.R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					shuffleText = getString(com.lanrera.murottal30juz.R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(shuffleMode);
				}
				if (isPlayingPlaylist()) {
					audioService.setPlaylist(playlist);
				}
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(shuffleText);
				toast.show();
			} else if (id == com.lanrera.murottal30juz.R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, reading the mode that
				// setRepeatMode stores; with nothing stored the mode is OFF and the first tap
				// turns on ONE_TRACK. valueOf throws on a stored name that is not a RepeatMode.
				SharedPreferences repeatPrefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
				RepeatMode rmode = RepeatMode.valueOf(repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				
				switch (rmode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(com.lanrera.murottal30juz.R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.lanrera.murottal30juz.R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(com.lanrera.murottal30juz.R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}	
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * then a phone for the ringtone type; each failure shows its own toast instead of starting
	 * SetRingtoneService.
	 */
	private void setRingtone(int contextIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				int index = contextIndex;
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					TrackType trackType = item.getTrackType(); 
					
					if (trackType.isLiveStream()) {
						Toast.makeText(Podcast12524.this, getString(com.lanrera.murottal30juz.R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager =
								(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

						// A missing TelephonyManager counts as a phone; only a device that reports
						// no phone type is refused the ringtone type, while notification and alarm
						// sounds are still allowed.
						boolean phoneOrBetter = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

						if (phoneOrBetter || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.lanrera.murottal30juz.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The item id is the list position given in onCreateContextMenu, turned into a playlist index
	 * by adding listOffset; the group number says which action was picked. Unknown groups, and an
	 * id of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		int contextIndex = item.getItemId();

		if (contextIndex != -1) {
			contextIndex += listOffset;
			
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
						setRingtone(contextIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}

				case 2: {
					if (notificationEnabled) {
						setRingtone(contextIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}

				case 3: {
					if (alarmEnabled) {
						setRingtone(contextIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				}

				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							// A null item from the playlist shows a toast instead of sharing.
							AudioItem track = playlist.getItem(contextIndex);
							
							if (track != null) {
								String statusText = buildTitle(track);
								
								if (statusText.length() == 0) {
									statusText = getString(com.lanrera.murottal30juz.R.string.listening_to, UiHelper.getThemeName(this, currentListIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
							} else {
								Toast.makeText(Podcast12524.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast12524.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}

				// Only records the track and opens the progress dialog; onPrepareDialog starts the
				// lookup that fills it.
				case 6: {
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(contextIndex);

						if (clickedItem != null) {
							clickedItem.getTrackType().isLiveStream();
							
							pendingItem = clickedItem; 
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}

				// Group 11 is download and play, group 12 download only: the bound service gets
				// true or false as its third argument, and without a bound service the fallback
				// intent carries the same choice as AUTOPLAY.
				case 11: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(contextIndex);

						if (track != null && track.isDownloadable() && !track.getTrackType().isLiveStream()) {
	                        if (audioCacheService != null) {
	                        	audioCacheService.download(track.getUri(), false, true);
	                        } else {
	                			Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, 
	                					getApplicationContext(), AudioCacheService.class);
	                			
	                			downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", track.getUri());
	                			downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
	                			startService(downloadIntent);
	                        }
						}
					}
					break;
				}

				case 12: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(contextIndex);

						if (track != null && track.isDownloadable() && !track.getTrackType().isLiveStream()) {
	                        if (audioCacheService != null) {
	                        	audioCacheService.download(track.getUri(), false, false);
	                        } else {
	                			Intent downloadIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
	                					getApplicationContext(), AudioCacheService.class);

	                			downloadIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", track.getUri());
	                			downloadIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
	                			startService(downloadIntent);
	                        }
						}
					}
					break;
				}

				// Cancelling needs the bound cache service; without it the choice does nothing.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(contextIndex);

						if (track != null) {
							audioCacheService.cancelDownload(track.getUri());
						}
					}
					break;
				}

				// Stream and play both start the track through playTrack, which resumes from any
				// saved cache progress.
				case 14: {
					playTrack(contextIndex);
					break;
				}

				case 15: {
					playTrack(contextIndex);
					break;
				}

				// Pause and stop only act on the current track of the playlist the service is
				// playing.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean thisAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

						if (thisAudioPlaying && playlist.isCurrentIndex(contextIndex)) {
							audioService.reset();
							audioService.setAutoStart(true);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							
							startService(pauseIntent);
						}
					}
					break;
				}

				case 17: {
					if (audioService != null && playlist != null) {
						boolean thisAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

						if (thisAudioPlaying && playlist.isCurrentIndex(contextIndex)) {
							audioService.reset();
							audioService.setAutoStart(true);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							startService(stopIntent);
						}
					}
					break;
				}

				// Rewind seeks the player to 0 when the track is current and playing, and clears
				// the saved progress in the cache; a non-current track only gets its progress
				// cleared, which needs the cache service. Rows are redrawn when something changed.
				case 18: {
					if (playlist != null) {
						boolean ok;

						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex)) {
							audioService.reset();
							audioService.setAutoStart(true);

							audioService.seekTo(0);
							
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(contextIndex), 0);
							}
							
							ok = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(contextIndex), 0);
							
							ok = true;
						} else {
							ok = false;
						}

						if (ok) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes the track's cached file, directly through the bound cache service or
				// with a DELETE intent when it is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(contextIndex);

						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(track.getUri());
							} else {
								Intent deleteIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, 
										getApplicationContext(), AudioCacheService.class);
								
								deleteIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", track.getUri());
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
			
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Makes the index current, hands the playlist to the service with auto-start on, and sends a
	 * play intent; a cached progress of 0 or more is sent as SEEK_TO so playback resumes where it
	 * stopped.
	 */
	private void playTrack(int audioIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(audioIndex);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(audioIndex);
		
		if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.reset();
    		audioService.setAutoStart(true);
			
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		
			intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", audioIndex);

			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(item.getUri());
				
				if (seekTo >= 0) {
					intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
				}
			}
			
			startService(intent);

			// Dropping the cached view makes setStatusText look the title view up again.
			trackTitleView = null;

	        // The play intent is also used to bind when no bind exists yet, so the screen gets the
	        // service object for later calls.
	        if (!audioServiceBound) {
				audioServiceBinding = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        } 
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Held until onResume, which applies it once the list exists.
		listState = savedInstanceState.getParcelable("listState");
	}

    /**
     * Stores the text for the saved bundle and shows it in the title view, which is looked up once
     * and cached.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}

    	if (trackTitleView != null) {
    		trackTitleView.setText(statusText);
    	}
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }
	
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String value;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				value = getString(com.lanrera.murottal30juz.R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				value = getString(com.lanrera.murottal30juz.R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				value = getString(com.lanrera.murottal30juz.R.string.ringtone);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}

		}
		
		return value;
	}
	
	/**
	 * While the player is active the text is "listening to" its current name, unless empty or the
	 * no-track string, followed by the item's uri; otherwise it is built from the playlist's
	 * current item. Name "N" and uri "u" give the listening_to text for "N", a space, then "u".
	 */
	private Intent createShareIntent() {
		String text = "";
		
		if (audioService != null && audioService.isActive()) {
			String startText = audioService.getCurrentName();
			
			if (startText != null && startText.length() > 0 && !startText.equals(getString(com.lanrera.murottal30juz.R.string.no_track))) {
				text = getString(com.lanrera.murottal30juz.R.string.listening_to, startText);
			}
			
			AudioItem item = audioService.getCurrentItem();

			if (item != null) {
				if (text.length() > 0) {
					text += " ";
				}

				text += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildTitle(playlist.getCurrentItem());
			}
		}
		
		// Nothing to share falls back to the listening_to text with the theme's name.
		if (text.length() == 0) {
			text = getString(com.lanrera.murottal30juz.R.string.listening_to, UiHelper.getThemeName(this, currentListIndex));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

    /**
     * Builds an empty named playlist with manual advance, the current shuffle mode and repeat off,
     * puts it in the manager's static slot, then asks the manager to fill it from the four
     * resource arrays and save it; the EXPANDED or ERROR broadcast is handled in
     * PlaylistManagerReceiver.
     */
    final void expandPlaylist() {
    	Intent intent  = new Intent("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.action.EXPAND", null, 
				  this.getApplicationContext(), Podcast12524_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistBuilder(this).setName(EXTERNAL_PLAYLIST)
				.setAdvanceMode(AdvanceMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setEpisodeClass("com.lanrera.murottal30juz.Podcast12524_Episode")
				.build();
		
		if (newPlaylist != null) {
			Podcast12524_PlaylistManager.setCurrentPlaylist(newPlaylist); 
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12524_track_files);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12524_track_titles);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12524_track_descriptions);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12524_track_types);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
			intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// The spinner runs until that broadcast arrives, or starts later if the menu is not
			// built yet.
			showRefreshProgress();
		} else {
			// When no playlist could be built, the list is redrawn with whatever playlist it
			// already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			updateList(getListView());
		}
    }

    /**
     * The manager is handed this playlist through its static setter before the SAVE intent, which
     * names SAVED_PLAYLIST.
     */
    final void savePlaylist() {
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.action.SAVE", null, this,
				Podcast12524_PlaylistManager.class);

		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
		
		Podcast12524_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
    
    /**
     * Starts the AudioService 
     */
    final void startAudioService() {
		// Binds with a START intent at most once at a time; the binding flag is set first so a
		// second call before the connection arrives does not bind again.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

    /**
     * Applies the mode to the service and the playlist and stores its name as REPEAT_MODE in the
     * shared preferences file that the repeat toggle reads; commit writes synchronously. A null or
     * empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
    
    /**
     * True only when both exist and the service's playlist is the same playlist as this screen's.
     */
    final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
    /**
     * The playlist's mode wins, then the service's, and SEQUENTIAL when neither exists.
     */
    final ShuffleMode getShuffleMode() {
    	ShuffleMode mode = null;
    	
    	if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.getShuffleMode();
	    	} else if (audioService != null) {
	    		mode = audioService.getShuffleMode();
	    	} else {
	    		mode = ShuffleMode.SEQUENTIAL;
	    	}
    	}

    	return mode;
    }

    /**
     * Removes the spinner and cancels any deferred start, so a menu built later does not show it.
     */
    final void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}

    	startProgressWhenReady = false;
    }
    
	/**
	 * With no refresh item yet the request is remembered, and onCreateOptionsMenu starts the
	 * spinner when it builds the item.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
    
    /**
     * Saves the first visible row and its pixel offset, which updateList restores: row 7 showing
     * with its top 20 pixels above the list gives 7 and -20. An empty list saves offset 0. The
     * player state and current track are stored alongside when there is a playlist.
     */
    private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View listItem = getListView().getChildAt(0);
		int top = listItem == null ? 0 : listItem.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

    @Override
    protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		
    	super.onPause();
    	
    	// The list position is written on every pause, so it survives leaving the screen.
    	savePlaybackState();
    	
    	retainingConfig = false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
    	super.onResume();

    	// The restored list state is applied once and cleared, so later resumes keep the live
    	// position.
    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);

    		listState = null;
    	}

		ActivityHooks.onActivityResumed(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Coming back to an expandable playlist rechecks the manager's last status: an expanded
		// playlist is expanded again, a saved one is reloaded if under a day old.
		if (playlistExpandable) {
			ActivityHooks.onActivityRestart();
			
			PlaylistStatus status = Podcast12524_PlaylistManager.loadStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Binds the services and registers the broadcast listeners
	 */
	@Override
	protected void onStart() {
    	// Order matters: the seek bar must be set before player broadcasts arrive, and the
    	// services are bound before the receivers so broadcasts can use them once connected.
    	super.onStart();
		ActivityHooks.onActivityStarted(this);

    	UiHelper.updateActionBar(getSupportActionBar(), currentListIndex);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		progressBar = (SeekBar) findViewById(R.id.seekbar);

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		startAudioService();

		// The cache service is bound at most once at a time; its connection loads this screen's
		// cache file.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			
			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class);
			
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

    	// Each receiver is registered only while its field is null; onStop unregisters and clears
    	// them, so a start after a stop registers them again without doubling.
    	if (audioCacheServiceReceiver == null) {
    		IntentFilter filterCache = new IntentFilter();
    		
    		filterCache.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
    		filterCache.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
    		filterCache.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
    		filterCache.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
    		filterCache.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
    		filterCache.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
    		filterCache.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
    		filterCache.addCategory(Intent.CATEGORY_DEFAULT);

    		audioCacheServiceReceiver = new AudioCacheServiceReceiver(this);
    		
    		if (audioCacheServiceReceiver != null) {
    			registerReceiver(audioCacheServiceReceiver, filterCache);
    		}
    	}
    	
    	if (audioServiceReceiver == null) {
    		IntentFilter filterAudio = new IntentFilter();
    		
    		filterAudio.addAction("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
    		filterAudio.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filterAudio.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
    		filterAudio.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
    		filterAudio.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
    		filterAudio.addCategory(Intent.CATEGORY_DEFAULT);

    		audioServiceReceiver = new AudioServiceReceiver(this);
    		
    		if (audioServiceReceiver != null) {
    			registerReceiver(audioServiceReceiver, filterAudio);
    		}
    	}

		if (setRingtoneReceiver == null) {
			IntentFilter filterRingtone = new IntentFilter();
			
			filterRingtone.addAction("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
			filterRingtone.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filterRingtone);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filterPlaylist = new IntentFilter();
			
			filterPlaylist.addAction("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterPlaylist.addAction("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterPlaylist.addAction("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterPlaylist.addAction("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filterPlaylist.addAction("com.lanrera.murottal30juz.Podcast12524.PlaylistManager.broadcast.ERROR");
			filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filterPlaylist);
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
    }

	/**
	 * Opens the episode screen for the tapped track, sharing the playlist through the manager's
	 * static slot; CLEAR_TOP reuses an episode screen already on the stack. A negative index opens
	 * nothing.
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = listOffset + position;
		
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast12524_Episode.class);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			
			Podcast12524_PlaylistManager.setCurrentPlaylist(playlist);
			
			ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, intent));
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Items not handled here, including both shuffle items, fall through to UiHelper's common
		// items and then to the superclass.
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(intent);
				}

				handled = true;

				break;
			}

			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				
				handled = true;
				break;
			}
			
			// Refresh saves the scroll position first, so the re-expanded list comes back at the
			// same place.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				
				handled = true;
				break;
			}

			case R.id.share: {
				startActivity(createShareIntent());

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				break;
			}
			
			case R.id.shuffle_mode_off: {
				break;
			}

			// Repeat items only act with a playlist present and show no toast because they pass a
			// null message.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					
					handled = true;
				}
				
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					
					handled = true;
				}
				
				break;
			}

			// Opens the episode screen for the current track only while the service plays this
			// playlist; otherwise a toast says there is no current track.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
    				boolean thisAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
    				int currentTrackIndex = playlist.getCurrentIndex();
    				
    				if (thisAudioPlaying && currentTrackIndex != -1) {
    					Intent intent = new Intent(this, Podcast12524_Episode.class);

    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					intent.putExtra("TRACK_INDEX", currentTrackIndex);
    					
    					Podcast12524_PlaylistManager.setCurrentPlaylist(playlist);
    					
    					startActivity(intent);
    				} else {
    					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    				}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			}

			default: {
				break;
			}
		}

		return handled || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item); 
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is visible only when the service plays this playlist and it has a
		// current index, the same test its handler makes.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean thisAudioPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				
				gotoItem.setVisible(thisAudioPlaying && currentTrackIndex != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Podcast12524_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbinds even when only the bind is pending, then clears both flags so onStart binds
		// again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		
		// The adapter stops listening to the cache service, which is unbound right after.
		if (adapter != null) {
			adapter.setPlaylistListener(null);
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);

			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

    	if (audioCacheServiceReceiver != null) {
    		unregisterReceiver(audioCacheServiceReceiver);
    		audioCacheServiceReceiver = null;
    	}

    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views and the spinner are dropped here and found again after the next onStart.
		trackTitleView = null;
		progressBar = null;

		hideRefreshProgress();

		ActivityHooks.onActivityStopped(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info lookup and drops the service and pending item; the
		// background image's drawables are cleared so the bitmap is not held by the view.
		ActivityHooks.onActivityDestroyed(this);
		
		super.onDestroy();
		
		AudioService service = audioService;

		if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}

    	pendingItem = null;
		audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the layout, theme and background, restores dialog and refresh state from the
		// bundle, then gets a playlist: loaded by the manager, built from resources, or left to a
		// load already running.
		super.onCreate(savedInstanceState);
		
		setContentView(com.lanrera.murottal30juz.R.layout.audio_list);
		
		if (currentListIndex == -1) {
			currentListIndex = UiHelper.getThemeId((Context) this);
		}

		ActionBar bar = getSupportActionBar();

		if (bar != null) {
			UiHelper.setupActionBar(bar, false, themeHelper.getIconId(this, "list"));

			UiHelper.applyTheme(this, bar, currentListIndex);
		}

		ListView list = getListView();
		
        registerForContextMenu(list);

        backgroundImage = (ImageView) findViewById(com.lanrera.murottal30juz.R.id.background_image);
        
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), com.lanrera.murottal30juz.R.drawable.podcast12524_background_image);
        }
        
        View scrim = findViewById(com.lanrera.murottal30juz.R.id.background_frosting);
        
        // The frosting view gets a semi-transparent color over the background image.
        if (scrim != null) {
        	scrim.setBackgroundColor(0x7f333333);
        }

        boolean showProgress = false;
		
		// A recreated screen restores the dialog text and flags; a pending lookup or an open
		// dialog makes showProgress true.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			

			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			
			showProgress = pendingItem != null ? true : showingTrackInfo;

			// Restore the information displayed in the dialog too
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			
            if (statusText != null) {
            	setStatusText(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		listNeedsRestore = false;

		// When the manager is idle: an expandable playlist is loaded, accepting a saved copy up to
		// a day old, or any age of 0 while a track-info dialog or lookup is being restored;
		// otherwise the playlist is built straight from the four resource arrays.
		if (!Podcast12524_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12524_track_types,
					R.array.Podcast12524_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !showProgress ? 86400000L : 0L);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this).setName(EXTERNAL_PLAYLIST);

				playlist = builder.setTrackResources(this, R.array.Podcast12524_track_files, R.array.Podcast12524_track_titles,
	                    R.array.Podcast12524_track_descriptions, R.array.Podcast12524_track_types)
	                		.setAdvanceMode(AdvanceMode.MANUAL)
	                		.setShuffleMode(getShuffleMode())
	                		.setRepeatMode(RepeatMode.OFF)
	                		.setEpisodeClass("com.lanrera.murottal30juz.Podcast12524_Episode")
	                		.build(); 

				updateList(list);
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the playlist; a fresh
			// start works out the flags, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12524_track_types,
						R.array.Podcast12524_track_files);
	    		needRefreshAction = playlistExpandable;
			}

			if (Podcast12524_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.attachToLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ThemeHelper.apply(this);

		// The display's rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotationValue = display.getRotation();
		}
    }

	/**
	 * Builds the entries for one list row; every entry's item id is the row position, and its
	 * group is the action onContextItemSelected runs. Rows that are not a valid playlist index get
	 * no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int actualIndex = listOffset + info.position;
		
		if (playlist != null && playlist.isValidIndex(actualIndex)) {
			AudioItem item = playlist.getItem(actualIndex);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// This branch covers downloadable remote tracks not yet cached; the other branch
				// covers local files, cached tracks and tracks that cannot be downloaded.
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasFile(item.getUri())) {
					if (downloadEnabled) {
						String uriString = item.getUri();
						CacheStatus status;
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing; "download and play" is also hidden while it is streaming.
						boolean download = audioCacheService != null
								&& (status = audioCacheService.getStatus(uriString)) != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;

						if (download) {
							if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_download_and_play);
							}
							
							menu.add(12, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_download);
						}
					}

					String uriString = item.getUri();
					boolean downloading = audioCacheService != null && audioCacheService.getStatus(uriString) == CacheStatus.DOWNLOADING;

					if (downloading) {
						menu.add(13, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_cancel_download);
					}

					String uri = item.getUri();
					CacheStatus streamStatus;
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean stream = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(uri)) != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING;

					if (stream) {
						menu.add(14, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_stream);
					}

					boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = playing && playlist.isCurrentIndex(actualIndex);
					
					// Pause needs the current track playing; stop needs it playing or paused, with
					// rewind when the position is past 0. A track that is not current gets rewind
					// when the cache holds progress above 0.
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_pause);
					}
					
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_stop);
						
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_rewind);
					}
				} else {
					// Here the state comes from the playlist: play unless this is the current
					// track and Playing, pause while Playing or Preparing, stop unless Stopped,
					// and delete when the cache holds the file.
					boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = playing && playlist.isCurrentIndex(actualIndex);
					PlayerState status = playlist.getPlayerState();

					if (!isCurrent || status != PlayerState.Playing) {
						menu.add(15, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_play);
					}
					
					if (isCurrent) {
						if (status == PlayerState.Playing || status == PlayerState.Preparing) {
							menu.add(16, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_pause);
						}
						
						if (status != PlayerState.Stopped) {
							menu.add(17, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_stop);
						}
						
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_rewind);
					}
					
					if (item != null && audioCacheService.hasFile(item.getUri())) {
						menu.add(19, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, com.lanrera.murottal30juz.R.string.audio_context_menu_share);
			}
			// Track info, which onContextItemSelected handles as group 6.
			menu.add(6, info.position, 0, R.string.track_info_dialog_title);
		}
	}
	
	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so onPrepareDialog can fill it;
	 * its OK and cancel listeners drop the dialog so the next one is built again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_ERROR: {
				dialog = DialogFactory.createAboutDialog(this);
				break;
			}

			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				
				trackInfoView = factory.inflate(com.lanrera.murottal30juz.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
				
				break;
			}

			// An indeterminate progress dialog whose cancel stops the running lookup.
			case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new TrackInfoProgressCancelListener(this));

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	
		// The info dialog is filled only while showingTrackInfo is set; each of five sections
		// shows its heading, line and text when the text is non-empty and hides all three
		// otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
    			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

    			if (titleText != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    				titleText.setText(trackInfoTitle);
    				} else {
    					titleText.setText(getString(R.string.track_has_no_title));
    				}
    			}

    			View heading = trackInfoView.findViewById(R.id.artist_heading);
    			View line = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}

    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}

    				if (artistText != null) {
    					artistText.setText(trackInfoArtist);
    					artistText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}

    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}

    				if (artistText != null) {
    					artistText.setVisibility(View.GONE);
    				}
    			}

    			heading = trackInfoView.findViewById(R.id.album_heading);
    			line = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}

    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}

    				if (albumText != null) {
    					albumText.setText(trackInfoAlbum);
    					albumText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}

    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}

    				if (albumText != null) {
    					albumText.setVisibility(View.GONE);
    				}
    			}
    			
    			heading = trackInfoView.findViewById(R.id.year_heading);
    			line = trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}

    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}

    				if (yearText != null) {
    					yearText.setText(trackInfoYear);
    					yearText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}

    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}

    				if (yearText != null) {
    					yearText.setVisibility(View.GONE);
    				}
    			}
    			
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

    			heading = trackInfoView.findViewById(R.id.description_heading);
    			line = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after layout, when the text has its size.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Opening the progress dialog starts the lookup for pendingItem: live streams fetch
			// server metadata, bundled files read tags from an asset, other tracks read remote
			// tags. With no pending item the dialog is closed and a toast shown.
			AudioItem item = pendingItem;

			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// A stream whose fetch failed last time skips the fetch and shows its info
					// without server numbers.
					if (isNewTrack(item.getUri())) {
						pendingItem = item;

						MetadataCallback metadataCallback = new MetadataCallback(Podcast12524.this, item);
						MetadataFetchTask task = new MetadataFetchTask(metadataCallback);

						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					} else {
						loadTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;

                    AssetCallback assetCallback = new AssetCallback(Podcast12524.this, item);

					if (item.isLocalFile()) {
						AssetInfoTask task = new AssetInfoTask(assetCallback);

						trackInfoTask = task;

						try {
							String filename = item.getUri();
							String folder = playlist.getFolder();
							// Bundled files sit under the playlist's folder: folder "audio" and
							// file "a.mp3" open "audio/a.mp3"; a null or empty folder opens
							// "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new AssetErrorRunnable(Podcast12524.this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(assetCallback);

						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new ClearTrackInfoRunnable(Podcast12524.this));
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list's scroll state is saved with the dialog fields; the scroll offset of the info
		// text is only read while that dialog is up.
		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View frame = trackInfoView.findViewById(R.id.scrollview);
            
            if (frame != null) {
                trackInfoScrollY = frame.getScrollY();

                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save the information displayed in the dialog too
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Keeps the bound AudioService in the screen's field and clears the pending bind.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12524 podcast;

		AudioServiceConnection(Podcast12524 podcast) {
			this.podcast = podcast;
		}

		/**
		 * The service object comes from its binder; the bind is now complete, so the pending flag
		 * is cleared.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			podcast.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			podcast.audioServiceBound = true;
			podcast.audioServiceBinding = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioService = null;
			podcast.audioServiceBound = false;
			podcast.audioServiceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		private final Podcast12524 podcast;

		CacheServiceConnection(Podcast12524 podcast) {
			this.podcast = podcast;
		}

		/**
		 * The cache service is stored before anything uses it, then handed to the rows and asked
		 * to load this screen's cache file.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			podcast.audioCacheService = ((ServiceBinder) binder).getService();
			podcast.cacheServiceBound = true;
			podcast.cacheServiceBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylistListener(podcast.audioCacheService);
			}
			podcast.audioCacheService.queueLoad(DOWNLOADS_DATASTORE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCacheService = null;
			podcast.cacheServiceBound = false;
			podcast.cacheServiceBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's progress runnable. */
	static final class ProgressTimerCallback implements Runnable {
		private final Podcast12524 podcast;

		ProgressTimerCallback(Podcast12524 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			// Each timer tick redraws the rows through the screen's shared runnable.
			podcast.progressRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class ProgressRunnable implements Runnable {
		private final Podcast12524 podcast;

		ProgressRunnable(Podcast12524 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the progress dialog and shows the track-info dialog.
	 */
	static final class TrackInfoRunnable implements Runnable {
		private final Podcast12524 podcast;
		private final AudioItem item;
		private final StreamMetadata metadata;

		TrackInfoRunnable(Podcast12524 podcast, AudioItem item, StreamMetadata metadata) {
			this.podcast = podcast;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			// The fields are filled and showingTrackInfo set before showDialog, because
			// onPrepareDialog only fills the dialog while that flag is true; the progress dialog
			// is removed first.
			podcast.setTrackInfo(item, metadata);
			podcast.removeDialog(DIALOG_PROGRESS);
			podcast.showingTrackInfo = true;
			podcast.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastBadHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12524 podcast;
		private final AudioItem item;

		MetadataCallback(Podcast12524 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			// Server data arrived; it goes to the info dialog through the UI thread.
			podcast.loadTrackInfo(item, metadata);
		}

		@Override
		public void onMetadataFailed() {
			// The uri is remembered so isNewTrack skips the fetch next time, and the dialog still
			// opens with empty metadata.
			podcast.lastBadHtml = item.getUri();
			podcast.loadTrackInfo(item, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class AssetCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12524 podcast;
		private final AudioItem item;

		AssetCallback(Podcast12524 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			// An empty or missing tag title is replaced by the track's title; the description is
			// always taken from the playlist item.
			if (tags.title == null || tags.title.length() == 0) {
				tags.title = item.getTitle();
			}
			tags.description = item.getDescription();
			podcast.loadTrackInfo(tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// A failed tag read clears the lookup and shows the playlist's own data for the track.
			podcast.trackInfoTask = null;
			podcast.pendingItem = null;
			podcast.uiHandler.post(new AssetErrorRunnable(podcast, item));
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track-info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class TrackInfoLoader extends AsyncTask<Void, Void, Void> {
		private final Podcast12524 podcast;

		TrackInfoLoader(Podcast12524 podcast) {
			this.podcast = podcast;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			podcast.metadataTask = null;
			// The progress dialog is reopened only for a pending track with no lookup running and
			// no info dialog already up.
			if (podcast.pendingItem != null && podcast.trackInfoTask == null && !podcast.showingTrackInfo) {
				podcast.showDialog(DIALOG_PROGRESS);
			}
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class AssetErrorRunnable implements Runnable {
		private final Podcast12524 podcast;
		private final AudioItem item;

		AssetErrorRunnable(Podcast12524 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void run() {
			// The runnable runs inline, since this already executes on the UI thread, with empty
			// metadata.
			new TrackInfoRunnable(podcast, item, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class ClearTrackInfoRunnable implements Runnable {
		private final Podcast12524 podcast;

		ClearTrackInfoRunnable(Podcast12524 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			// The progress dialog is removed rather than dismissed, so it is built again next
			// time.
			podcast.removeDialog(DIALOG_PROGRESS);
			Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToBottomRunnable implements Runnable {
		private final Podcast12524 podcast;
		private final ScrollView scrollView;

		ScrollToBottomRunnable(Podcast12524 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// The offset is reset to 0 after use, so the next info dialog starts at the top.
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
			podcast.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12524 podcast;

		TrackInfoOkListener(Podcast12524 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The flag is cleared before removal, so a later save does not record the dialog as
			// open.
			podcast.showingTrackInfo = false;
			podcast.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12524 podcast;

		TrackInfoCancelListener(Podcast12524 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
			podcast.removeDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12524 podcast;

		TrackInfoProgressCancelListener(Podcast12524 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The task is cancelled and the pending track dropped, so TrackInfoLoader does not
			// reopen the dialog.
			if (podcast.trackInfoTask != null) {
				podcast.trackInfoTask.cancel(true);
			}
			podcast.trackInfoTask = null;
			podcast.pendingItem = null;
		}
	}
}
