/*
 * Shows one podcast's playlist as a list and drives the player and cache services from it. onStart
 * binds both services and registers four receivers; onStop undoes all of that, so the service
 * fields are null whenever the screen is stopped or not yet bound. The playlist is either built
 * from string-array resources or arrives from Podcast12533_PlaylistManager, which answers LOAD,
 * EXPAND and SAVE intents with broadcasts. Track info runs as a chain: a context item sets
 * pendingTrackInfoItem and shows a progress dialog, onPrepareDialog starts a task, and its
 * listener posts PostTrackInfoRunnable, which fills the trackInfo fields and shows the info
 * dialog.
 */
package com.lanrera.murottal30juz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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

public class Podcast12533 extends SherlockListActivity implements OnClickListener {
    /**
     * Static and shared by every instance; onCreate asks it for the action bar's list icon.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Content of the track-info dialog, kept when onCreateDialog inflates it; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog is up. PostTrackInfoRunnable sets it, the dialog's OK and
	 * cancel listeners clear it, and the bundle keeps it across recreation.
	 */
	boolean showingTrackInfo;
    /**
     * Static, so it gates the Download items of the context menu for every instance at once.
     */
    private static boolean downloadOptionsEnabled = true;
	PlaylistListener playlistListener;
	Playlist playlist;
	/**
	 * Added to a list position to get a playlist index, in the context menu, in item clicks and in
	 * context actions.
	 */
	private int listOffset;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu then starts the spinner and clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes from the playlist manager rather than from built-in resources;
	 * onStop saves and onRestart reloads only when it is set.
	 */
	private boolean playlistExpandable;
    /**
     * List scroll state from the saved bundle; onResume applies it once and then clears it.
     */
    private Parcelable savedListState;
    /**
     * When true, the next updateListView that has both a playlist and a bound player may start
     * track 0; the flag is cleared there and in onCreate.
     */
    boolean pendingAutoScroll;
	private ImageView backgroundImage;
	/**
	 * -1 means not looked up yet; onCreate fills it once from UiHelper.
	 */
	int themeId = -1;
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One toast is reused for shuffle and repeat messages, so a new message replaces the one
	 * showing instead of queueing behind it.
	 */
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	private Podcast12533$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Looked up again in each onStart and nulled in onStop; the player receiver moves it only
	 * while it is set.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last text put in the track-title view, saved in the bundle so onCreate can show it again.
	 */
	private String statusText;
    /**
     * Created when this screen's cache file has loaded; onStop cancels it, and its onPostExecute
     * clears the field.
     */
    CacheLoadTask cacheLoadTask;
    private Podcast12533$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12533$PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    private Podcast12533$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound becomes true once PlayerConnection connects. bindRequested covers the gap
     * between bindService and that callback, so neither bindAudioService nor playTrack binds
     * twice, and onStop unbinds in either state.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The same pair for the cache service: cacheServiceBinding is true between bindService and
     * CacheConnection's callback.
     */
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * These three gate the ringtone, notification and alarm groups in onContextItemSelected; they
     * start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled adds Share to every row's context menu. shareMenuEnabled keeps the share action
     * provider in the options menu; without it, that item is removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
	/**
	 * Set by the connection callbacks and null while unbound, so each use checks it first.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
    boolean infoRequested = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * where views and dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Scroll offset of the track-info text, kept in the bundle. ScrollToEndRunnable applies it
     * once and then sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up. It is saved in the bundle as GettingTrackInfo, so
     * CacheLoadTask can resume the lookup after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch failed, written by MetadataListener;
     * onPrepareDialog does not fetch that URI again. It is saved under the key LastBad7Html.
     */
    volatile String lastTrackHtml;
    /**
     * These texts feed the track-info dialog. fillTrackInfo fills them, and they are saved in the
     * bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Display rotation read at creation, -1 until onCreate reads it.
     */
    private int lastRotation = -1;

    // Accessors used by the broadcast receivers and the listener classes

    static String formatTime(int position) {
    	return TimeFormatter.formatMillis(position);
    }

    /**
     * Lets the receivers redraw the list through updateListView, which also restores the saved
     * scroll position.
     */
    static void refreshListView(Podcast12533 activity, ListView listView) {
    	activity.updateListView(listView);
    }

    static void fillTrackInfo(Podcast12533 activity, AudioItem audioItem, StreamMetadata metadata) {
    	// Stream metadata other than the shared empty instance adds the current song to the title
    	// and builds the server block. Anything else empties the block, which makes
    	// onPrepareDialog hide the Shoutcast section. Example: title T with current song S gives
    	// T, a blank line, then S.
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String lineSeparator = System.getProperty("line.separator");
    		if (metadata.getCurrentSong().length() > 0)
    			activity.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getCurrentSong();
    		else
    			activity.trackInfoTitle = audioItem.getTitle();
    		// Five lines joined by the platform line separator with none after the last: online or
    		// offline, current and unique listeners, peak listeners, maximum listeners, and
    		// bitrate.
    		activity.trackInfoShoutcast = new StringBuilder()
    				.append(metadata.getStreamStatus() != 0 ? activity.getString(R.string.metadata_status_online)
    						: activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
    				.append(activity.getString(R.string.metadata_current_listeners,
    						Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
    				.append(activity.getString(R.string.metadata_peak_listeners,
    						Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
    				.append(activity.getString(R.string.metadata_max_listeners,
    						Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
    				.append(activity.getString(R.string.metadata_bitrate,
    						Integer.valueOf(metadata.getBitrate()))).toString();
    	} else {
    		activity.trackInfoTitle = audioItem.getTitle();
    		activity.trackInfoShoutcast = "";
    	}
    	// These four always come from the item passed in, so a tags item from TrackInfoListener
    	// supplies its own artist, album and year.
    	activity.trackInfoArtist = audioItem.getArtist();
    	activity.trackInfoAlbum = audioItem.getAlbum();
    	activity.trackInfoYear = audioItem.getYear();
    	activity.trackInfoDescription = audioItem.getDescription();
    }

    static boolean isDebugLogging() {
    	return false;
    }

    static boolean cachedFileExists(Podcast12533 activity, String uri) {
    	// False without a bound cache service or without a non-empty URI; otherwise it asks the
    	// service for the URI's local path and checks that the file exists.
    	return activity.audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    static void showTrackInfo(Podcast12533 activity, AudioItem audioItem, StreamMetadata metadata) {
    	activity.postTrackInfo(audioItem, metadata);
    }

    /**
     * Hands a loaded playlist to the player and keeps the player's place in it. When the player
     * holds another instance of the same playlist, the player's current track is looked up in the
     * loaded one, by item and then by URI, and made current there. If the player holds a different
     * playlist, it is left alone. Example: the player is on track 7 of the old copy, found at
     * index 7 in the new one, so the new playlist's current index becomes 7.
     */
    static void syncServicePlaylist(Podcast12533 activity, Playlist loadedPlaylist) {
    	if (activity.audioService != null && loadedPlaylist != null) {
    		Playlist audioServicePlaylist = activity.audioService.getPlaylist();
    		if (audioServicePlaylist != null) {
    			Playlist.reset();
    			// Callers assign the loaded playlist to activity.playlist first, so this is false
    			// only when the player still holds an older instance.
    			if (!audioServicePlaylist.isSameInstance(activity.playlist)) {
    				if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist))
    					return;
    				int oldAudioItemPosition = audioServicePlaylist.getCurrentIndex();
    				// The stored index is trusted only if it still points at the item the player
    				// reports; otherwise the search below runs.
    				if (oldAudioItemPosition == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(oldAudioItemPosition), activity.audioService.getCurrentItem())) {
    					// Find the track the service is actually playing in the loaded playlist
    					AudioItem oldAudioItem = activity.audioService.getCurrentItem();
    					if (oldAudioItem != null) {
    						oldAudioItemPosition = loadedPlaylist.indexOfItem(oldAudioItem);
    						if (oldAudioItemPosition == -1)
    							oldAudioItemPosition = loadedPlaylist.indexOfUri(oldAudioItem.getUri());
    					} else
    						oldAudioItemPosition = -1;
    				}
    				// A track that is not found leaves -1, which isValidIndex rejects, so the
    				// loaded playlist keeps its own current index.
    				if (loadedPlaylist.isValidIndex(oldAudioItemPosition))
    					loadedPlaylist.setCurrentIndex(oldAudioItemPosition);
    			}
    			// The player's state is copied in every case where the player already had a
    			// playlist, so the rows show the right play state.
    			loadedPlaylist.setPlayerState(activity.audioService.getPlayerState());
    		}
    		// Also reached when the player had no playlist yet; the loaded one is then handed over
    		// as it is.
    		activity.audioService.setPlaylist(loadedPlaylist);
    		activity.audioService.reset();
    	}
    }

    static boolean isNowPlayingLogging() {
    	return false;
    }

    static boolean checkNewTrackHtml(Podcast12533 activity, String html) {
    	return activity.isNewTrackHtml(html);
    }

    /**
     * A constant true; the cache receiver passes it to setAutoStart before an autoplay download
     * starts.
     */
    static boolean isUserInitiated() {
    	return true;
    }

    static int resetTrackInfoScrollY(Podcast12533 activity) {
    	activity.trackInfoScrollY = 0;
    	return 0;
    }

    static RepeatMode getDefaultRepeatMode() {
    	return RepeatMode.OFF;
    }

    /**
     * The clear helpers here return the value they store, always null, 0 or false.
     */
    static AudioItem clearPendingTrackInfoItem(Podcast12533 activity) {
    	activity.pendingTrackInfoItem = null;
    	return null;
    }

    static boolean isLoadLogging() {
    	return false;
    }

    static MetadataTask clearPendingTask(Podcast12533 activity) {
    	activity.pendingTask = null;
    	return null;
    }

    /**
     * The view is looked up lazily, so this works even if the view was not yet found when the
     * field was last read.
     */
    static void setTimeCurrentText(Podcast12533 activity, String timeStr) {
    	if (activity.timeCurrentView == null)
    		activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
    	if (activity.timeCurrentView != null)
    		activity.timeCurrentView.setText(timeStr);
    }

    /**
     * Going through setTrackTitle also stores the text in statusText, so an error message survives
     * recreation.
     */
    static void setStatusText(Podcast12533 activity, String text) {
    	activity.setTrackTitle(text);
    }

    /**
     * Each call starts a new task and keeps it so onStop can cancel it; the task clears the field
     * itself when it finishes.
     */
    static void startCacheLoadTask(Podcast12533 activity) {
    	activity.cacheLoadTask = new CacheLoadTask(activity);
    	if (activity.cacheLoadTask != null)
    		activity.cacheLoadTask.execute();
    }

    static void playFirstTrack(Podcast12533 activity) {
    	// Plays adapter row 0, so the list adapter must already be set.
    	activity.playTrack(0);
    }

    static boolean clearPendingAutoScroll(Podcast12533 activity) {
    	activity.pendingAutoScroll = false;
    	return false;
    }

    static PlaylistListener clearPlaylistListener(Podcast12533 activity) {
    	activity.playlistListener = null;
    	return null;
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // Only held here; onResume applies it to the list.
        savedListState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Builds the "listening to" text for sharing. For example, title "T", artist "A", album "B"
	 * and no date give "T (A, B) <uri>". With only a date it is "T (<abbreviated date>) <uri>". An
	 * empty title gives just the URI, and a null item or empty URI gives an empty string.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String date = audioItem.getDate();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasDate) {
							// The date is shown abbreviated and after a comma when an artist or
							// album comes before it.
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							Date d = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				if (title.length() > 0) 
					nowPlaying += title + " ";
				else
					nowPlaying += title;
				nowPlaying += audioItem.getUri();
			} else {
		    	String name = audioItem.getUri();
				if (name != null && name.length() > 0) {
			    	nowPlaying += audioItem.getUri();
				}
			}
		}
		// The text is wrapped in the listening_to string. An empty result stays empty so callers
		// can supply their own default.
		return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

	/**
	 * Asks SetRingtoneService to make a playlist track the ringtone, notification or alarm sound;
	 * the result comes back to Podcast12533$SetRingtoneReceiver. Each failed check shows a toast
	 * and sends nothing.
	 */
	private void setAsSound(int playlistIndex, int soundType) {
        // Check that we can write to SD card
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Get audio item at context menu position
        AudioItem audioItem = null;
        // An invalid index leaves audioItem null and ends in the could-not-get-item toast below;
        // only a missing playlist returns here.
        if (playlist != null) {
        	if (playlist.isValidIndex(playlistIndex)) {
        		audioItem = playlist.getItem(playlistIndex);
        	}
        } else {
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
        }
        // Set audio item as ringtone
        if (audioItem != null) {
        	// Live streams are refused for every sound type.
        	if (audioItem.getTrackType().isLiveStream()) {
        		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        		return;
        	}
            // A device without phone service cannot use a ringtone
            boolean isWifi = false;
            TelephonyManager phoneInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (phoneInfo != null) {
            	if (phoneInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) 
            		isWifi = true;
            	else
            		isWifi = false;
            }
            // Only the ringtone is refused on a device without phone service; notification and
            // alarm sounds go ahead. Without a TelephonyManager, isWifi stays false.
            if (isWifi && soundType == RingtoneManager.TYPE_RINGTONE) {
        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
	            // The item, the playlist's folder and the RingtoneManager type go to the service
	            // as extras.
	            Intent intent = new Intent(this, SetRingtoneService.class);
	            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
	            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	            intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
	            startService(intent);
            }
        } else {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file. maxAgeMillis is one day from
	 * onRestart and from onCreate, or 0 from onCreate when the track-info dialog is being
	 * restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * Podcast12533$PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.action.LOAD", null, this, Podcast12533_PlaylistManager.class);
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12533_playlist.json");
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
    /**
     * Shows the current playlist, restores the saved scroll position and runs a pending autoplay;
     * used for both the built-in and the loaded playlist.
     */
    private void updateListView(ListView listView) {
        if (listView != null) {
        	// Create or refresh list adapter
    		if (this.getListAdapter() == null) {
                ListAdapter audioListAdapter = new PlaylistAdapter(this, playlist, this.audioCacheService, R.layout.podcast_list_row_podcast12533);
                this.setListAdapter(audioListAdapter);
        	} else {
        		PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.getListAdapter();
        		if (audioListAdapter != null) {
            		audioListAdapter.setPlaylist(playlist);
            		if (audioCacheService != null)
            			audioListAdapter.setPlaylistListener(audioCacheService);
        		}
        	}

            // Set list position based on persisted preference
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex and listTop are written by saveListPosition, so a refresh or restart
                // returns to the same row and pixel offset; both default to 0, the top of the
                // list.
                int restoreIndex = prefs.getInt("listIndex", 0);
                int restoreTop = prefs.getInt("listTop", 0);
                ListView lv = getListView();
                lv.setSelectionFromTop(restoreIndex, restoreTop);
            }
            
            // Automatically start playing if requested
            if (pendingAutoScroll && playlist != null && audioService != null) {
            	boolean audioServicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	if (audioService.isStopped())
            		this.playTrack(0);
            	else if (audioService.isPaused() && !audioServicePlayingThisPlaylist)
            		this.playTrack(0);
            	pendingAutoScroll = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	// The hooks run before super, which by default finishes the activity.
    	ActivityHooks.onActivityBackPressed(this);
    	super.onBackPressed();
    }

	@Override
	public void onClick(View v) {
		if (v != null) {
	        switch (v.getId()) {
			case R.id.play: {
		        // Play hands this playlist to the player before starting it, so this list plays
		        // even if the player held another. It starts at the playlist's current index, or 0
		        // with no playlist.
		        if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.reset();
		            
			        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
			        playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
			    	playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			        startService(playIntent);
		        }
			}
				break;
			case R.id.pause: {
				if (audioService != null) {
			        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        startService(pauseIntent);
				}
			}
				break;
			case R.id.stop: {
				if (audioService != null) {
			        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(stopIntent);
				}
			}
				break;
			case R.id.prev: {
		    	// When the player holds this playlist, the command goes to the player. Otherwise
		    	// only the playlist's current index moves, and the rows redraw to show it.
		    	if (isPlayingThisPlaylist()) {
			        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			        startService(previousIntent);
		    	} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter audioListAdapter = ((BaseAdapter) this.getListAdapter());
					if (audioListAdapter != null)
						audioListAdapter.notifyDataSetChanged();
	        	} else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
			}
				break;
			case R.id.next: {
		    	if (isPlayingThisPlaylist()) {
			        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			        startService(nextIntent);
		    	} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter audioListAdapter = ((BaseAdapter) this.getListAdapter());
					if (audioListAdapter != null)
						audioListAdapter.notifyDataSetChanged();
	        	} else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
			}
				break;
	        case R.id.indicator_shuffle_box: {
	            ShuffleMode shuffleMode = getShuffleMode();
	            String toastText = "";
	            // SEQUENTIAL turns into SHUFFLE, and any other mode turns into SEQUENTIAL.
	            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
	            	shuffleMode = ShuffleMode.SHUFFLE;
	            	toastText = getString(R.string.audio_shuffle_is_on);
	            } else {
	            	shuffleMode = ShuffleMode.SEQUENTIAL;
	            	toastText = getString(R.string.audio_shuffle_is_off);
	            }
	            if (playlist != null) {
	            	playlist.setShuffleMode(shuffleMode);
	            	// The player gets the change only when it holds this same playlist.
	            	if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
	            		audioService.setPlaylist(playlist);
	            }
	            if (toast == null)
	            	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	            toast.setText(toastText);
	            toast.show();
	        }
	        	break;
	        case R.id.indicator_repeat_box:
	            // The current mode is read from preferences, not from the playlist, and defaults
	            // to OFF. Each tap steps OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	            RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE)
	            		.getString("REPEAT_MODE", getDefaultRepeatMode().name()));
	            switch (repeatMode) {
	            case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    			break;
	            case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    			break;
	            case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	                break;
	            default:
	            	break;
	            }
	            break;
	        }
		}
	}
	
    /**
     * Writes the mode to the player, to the playlist and to the preference the repeat button
     * reads. toastText then shows through the shared toast; the options menu passes null and so
     * shows none.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (this.audioService != null)
    		this.audioService.setRepeatMode(repeatMode);
        if (playlist != null)
        	playlist.setRepeatMode(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null) {
	    		prefsEditor.putString("REPEAT_MODE", repeatMode.name());
	    		prefsEditor.commit();
        	}
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null)
        			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        		if (toast != null) {
	        		toast.setText(toastText);
	        		toast.show();
        		}
            }
        }
    }
	
	/**
	 * True for any non-null value that differs from the last failed stream URI, which is every
	 * value while lastTrackHtml is null; null gives false.
	 */
	private boolean isNewTrackHtml(String html) {
		return (html != null && !html.equals(lastTrackHtml));
	}

	private void setTrackTitle(String s) {
        // The text is stored even when the view cannot be found, so it can be shown again after
        // recreation.
        statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void postTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		// Clearing the pending item and task first stops CacheLoadTask from starting the lookup
		// again. The dialog work is posted to uiHandler, so it runs on the main thread whichever
		// thread calls this.
		pendingTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
			uiHandler.post(new PostTrackInfoRunnable(this, audioItem, metadata));
	}

	/**
	 * Makes playlistIndex current, hands the playlist to the player with autostart on, and sends
	 * PLAY with that index. The item is read from the list adapter, so the adapter must exist.
	 */
	private void playTrack(int playlistIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(playlistIndex);
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(playlistIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", playlistIndex);
			// Resume from the saved position of a cached track
			if (audioCacheService != null) {
				// A saved cache position of 0 or more is sent as SEEK_TO; a negative value sends
				// no seek.
				int seekTo = audioCacheService.getProgress(audioItem.getUri());
				if (seekTo >= 0)
					playIntent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekTo);
			}
			startService(playIntent);
			// Dropping the view makes setTrackTitle look it up again.
			trackTitleView = null;
			// Binding with the same intent lets the screen reach the player it just started, if it
			// was not bound yet.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

		// themeId stays as it is if already set; otherwise it is read once here.
		if (themeId == -1)
			themeId = UiHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, themeHelper.getIconId(this, "list"));
    		UiHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        // Background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12533_background_image);
        // Frosting for text readability
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        	frosting.setBackgroundColor(0x7f333333);
        
        boolean restoredShowingTrack = false;
        // Restoring the dialog fields lets onPrepareDialog and CacheLoadTask show the same info or
        // resume the lookup. A saved GettingTrackInfo item also counts as showing track info for
        // the load decision below.
        if (savedInstanceState != null) {
        	// Restore track info dialog state
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	restoredShowingTrack = showingTrackInfo;
			lastTrackHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem savedTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (savedTrack != null) {
                restoredShowingTrack = true;
				pendingTrackInfoItem = savedTrack;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	// Restore activity state
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        		setTrackTitle(statusText);
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        pendingAutoScroll = false;
	    
        // With the manager idle, an expandable playlist is loaded from its saved file with a
        // maxAgeMillis of one day, or 0 while track info is shown or restored. Otherwise the
        // built-in playlist is built here and shown at once.
        if (!Podcast12533_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12533_track_types, R.array.Podcast12533_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
            	long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
            	if (showingTrackInfo || restoredShowingTrack)
            		maxAgeMillis = 0;
            	loadPlaylist(maxAgeMillis);
        	} else {
        		// No expanded playlist, show built-in playlist
		        playlist = new PlaylistBuilder(this)
					.setName("Podcast12533/podcast_playlist_477679_495624_12533")
		            .setTrackResources(this, R.array.Podcast12533_track_files, R.array.Podcast12533_track_titles, R.array.Podcast12533_track_descriptions, R.array.Podcast12533_track_types)
					.setAdvanceMode(AdvanceMode.MANUAL)
		            .setShuffleMode(getShuffleMode())
		            .setRepeatMode(RepeatMode.OFF)
                    .setEpisodeClass("com.lanrera.murottal30juz.Podcast12533_Episode")
		            .build();
		        updateListView(listView);
        	}
        } else {
        	// The playlist manager is still loading or expanding the playlist and will
        	// broadcast it again, so only find out whether it is expandable.
        	if (savedInstanceState == null) {
        		// After recreation, the flags restored from the bundle are kept instead.
        		playlistExpandable = needRefreshAction = 
        				Playlist.isExpandable(this, R.array.Podcast12533_track_types, R.array.Podcast12533_track_files);
        	}
        	if (Podcast12533_PlaylistManager.isExpanding(this)) {
	        	// Ensure the refresh action icon starts its progress indicator
	        	showRefreshProgress();
        	}
        }

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.attachToLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        ThemeHelper.apply(this);
        
		// Remember the current display rotation
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
	    	lastRotation = display.getRotation();
    }

    /**
     * True only when both the player and the playlist exist and the player holds this same
     * playlist.
     */
    final boolean isPlayingThisPlaylist() {
    	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        // Each item id is the row's list position, which onContextItemSelected turns back into a
        // playlist index by adding listOffset. The group id names the action.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo; 
        int playlistIndex = listOffset + info.position;
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            // Set header title
            if (audioItem != null)
            	menu.setHeaderTitle(audioItem.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
	        // Add menu items
	        if (audioCacheService != null) {
		        boolean isPlayingThisTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(playlistIndex);
	        	
		        // Remote downloadable tracks not yet in the cache get download, cancel and stream
		        // items driven by the cache status. Local or cached tracks get play controls
		        // driven by the playlist's player state.
		        if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.hasFile(audioItem.getUri())) {
		        	// Download
	                if (downloadOptionsEnabled) {
	                	CacheStatus downloadStatus = audioCacheService.getStatus(audioItem.getUri());
	        	        // Download is offered only when the URI is not queued, downloading,
	        	        // downloaded or playing; Download and play is also left out while
	        	        // streaming. Example: a STREAMING track gets only Download here.
	        	        if (downloadStatus != CacheStatus.QUEUED && downloadStatus != CacheStatus.DOWNLOADING
	        	        		&& downloadStatus != CacheStatus.DOWNLOADED && downloadStatus != CacheStatus.PLAYING) {
	        	        	if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING)
	        	        		menu.add(11, info.position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
	        	        	menu.add(12, info.position, ContextMenu.NONE, R.string.audio_context_menu_download);
	        	        }
	    	        }
	                // Cancel download
	    	        if (audioCacheService.getStatus(audioItem.getUri()) == CacheStatus.DOWNLOADING) {
	    	    		menu.add(13, info.position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
	    	        }
		        	// Stream
	    	        CacheStatus streamStatus = audioCacheService.getStatus(audioItem.getUri());
	    	        // Stream is offered only when the URI is not already streaming, downloading,
	    	        // downloaded or playing.
	    	        if (streamStatus != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING
	    	        		&& streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING)
	    	        	menu.add(14, info.position, ContextMenu.NONE, R.string.audio_context_menu_stream);
	            	// Pause
	            	if (isPlayingThisTrack && audioService.isPlaying())
				        menu.add(16, info.position, ContextMenu.NONE, R.string.audio_context_menu_pause);
	            	// For the current track, Rewind depends on the player's position above 0; for
	            	// any other track, it depends on the cache's saved progress above 0.
	            	if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
		            	// Stop
				        menu.add(17, info.position, ContextMenu.NONE, R.string.audio_context_menu_stop);
		            	// Rewind
		        		if (this.audioService != null && this.audioService.getPosition() > 0)
		        			menu.add(18, info.position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
	        		} else if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
	        			menu.add(18, info.position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
		            }
		        } else {
		        	// Play is left out only when this row is the current track of a playing
		        	// playlist. Pause needs Playing or Preparing, and Stop needs any state but
		        	// Stopped.
		        	PlayerState trackPlayerState = playlist.getPlayerState();
		        	// Play
		        	if (!(isPlayingThisTrack && trackPlayerState == PlayerState.Playing))
				        menu.add(15, info.position, ContextMenu.NONE, R.string.audio_context_menu_play);
		        	if (isPlayingThisTrack) {
			        	// Pause
			        	if (trackPlayerState == PlayerState.Playing || trackPlayerState == PlayerState.Preparing)
					        menu.add(16, info.position, ContextMenu.NONE, R.string.audio_context_menu_pause);
			        	// Stop
				        if (trackPlayerState != PlayerState.Stopped)
					        menu.add(17, info.position, ContextMenu.NONE, R.string.audio_context_menu_stop);
			        	// Rewind
	            		if (this.audioService != null && this.audioService.getPosition() > 0)
	            			menu.add(18, info.position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
		        	} else if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
		            	// Rewind
	            		menu.add(18, info.position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
		        	}
		        	// Delete
		        	if (audioItem != null && audioCacheService.hasFile(audioItem.getUri()))
	    				menu.add(19, info.position, ContextMenu.NONE, R.string.audio_context_menu_delete);
		        }
	        }
	        // Share
	        if (shareEnabled) {
	        	menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
	        }
	        // Track info, which onContextItemSelected handles as group 6.
	        menu.add(6, info.position, ContextMenu.NONE, R.string.track_info_dialog_title);
        }
	}
	
	/**
	 * Names a RingtoneManager type for the toasts; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = "";
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
        	soundTypeName = getString(R.string.ringtone);
        	break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
        	break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
        	break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + soundType);
	    }
        return soundTypeName;
	}

	
	/**
	 * Dialog ids for showDialog; id 0 is the about dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			// About dialog
			dialog = DialogFactory.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this)
	    	.setTitle(R.string.track_info_dialog_title)
	    	.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new OkClickListener(this))
			.setOnCancelListener(new CancelListener(this))
	    	.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
	        // An indeterminate spinner; cancelling it runs DialogCancelListener, which cancels the
	        // lookup.
	        dialog = new ProgressDialog(this);
	        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
	        ((ProgressDialog) dialog).setIndeterminate(true);
	        ((ProgressDialog) dialog).setOnCancelListener(new DialogCancelListener(this));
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
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // The provider keeps its share ranking in its own history file and gets an intent
                // built now, from what is playing when the menu is created.
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		UiHelper.addCommonMenuItems(inflater, menu, true);

        // The refresh item stays only for an expandable playlist, and a spinner requested before
        // the menu existed starts here.
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			// Go to current track is visible only while the player holds this playlist and the
			// playlist has a current index.
			if (playlist != null && audioService != null) {
				boolean audioServicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(audioServicePlayingThisPlaylist && playlistIndex != -1);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Tries an active player's current name and URI first, then the playlist's current item
     * through formatNowPlaying, then a listening_to text with the theme name. The no_track text
     * counts as no name, so then only the URI is shared. Example: name N and URI U give the
     * listening_to text for N, a space, then U.
     */
    private Intent createShareIntent() {
        String shareMsg;
        if (this.audioService != null && this.audioService.isActive()) {
    		// Get track description if available
    		String trackDescription = this.audioService.getCurrentName();
    		if (trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(getString(R.string.no_track)))
    			shareMsg = this.getString(R.string.listening_to, trackDescription);
    		else
    			shareMsg = "";
    		// Add track URI if available
    		AudioItem audioItem = this.audioService.getCurrentItem();
    		if (audioItem != null) {
    			if (shareMsg.length() > 0)
    				shareMsg += " ";
    			shareMsg += audioItem.getUri();
    		}
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareMsg = formatNowPlaying(playlist.getCurrentItem());
        } else
        	shareMsg = "";
		// Create default share message if no specific message to be shared
		if (shareMsg.length() == 0)
			shareMsg = this.getString(R.string.listening_to, UiHelper.getThemeName(this, this.themeId));
        // Create share intent
		Intent i = new Intent(Intent.ACTION_SEND);
	    i.setType("text/plain");
	    i.putExtra(Intent.EXTRA_TEXT, shareMsg);
            
        return i;
    }

    @Override
	protected void onListItemClick(ListView listView, View listItem, int position, long id) {
		// Get audio item at list view position
        int playlistIndex = listOffset + position;
        
        // Start episode activity
        if (playlistIndex >= 0) {
            // The episode screen gets the index in the intent and the playlist through the
            // manager's static current playlist. CLEAR_TOP clears any screens above an episode
            // screen already in the task.
            Intent intent = new Intent(this, Podcast12533_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", playlistIndex);
            Podcast12533_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, intent));
        }

        super.onListItemClick(listView, listItem, position, id);
    }
    
	/**
	 * If the refresh item exists, the spinner starts now; otherwise the request is remembered for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * Also clears a remembered request, so a spinner requested before the menu existed will not
	 * start later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to build the playlist from the track resource arrays and save it
	 * to the playlist file. The result comes back as PLAYLIST_EXPANDED or as an ERROR with
	 * ERROR_EXPANDING, and both stop the spinner started here.
	 */
	final void expandPlaylist() {
    	Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.action.EXPAND", null, 
        		getApplicationContext(), Podcast12533_PlaylistManager.class);

        // The template carries a name and modes but no track resources; the resource ids go in the
        // intent instead.
        Playlist expandPlaylistTemplate =  new PlaylistBuilder(this)
				.setName("Podcast12533/podcast_playlist_477679_495624_12533")
				.setAdvanceMode(AdvanceMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeClass("com.lanrera.murottal30juz.Podcast12533_Episode")
				.build();
    	
    	if (expandPlaylistTemplate != null) {
    		// The template is set as the manager's current playlist before the service starts,
    		// because the intent does not carry it.
    		Podcast12533_PlaylistManager.setCurrentPlaylist(expandPlaylistTemplate);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12533_track_files);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12533_track_titles);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12533_track_descriptions);
            intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12533_track_types);
    		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12533_playlist.json");
    		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
    		showRefreshProgress();
    	} else {
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		// Show original (unexpanded) playlist
    		updateListView(getListView());
    	}
	}

	/**
	 * Taken from the playlist first, then from the player, else SEQUENTIAL.
	 */
	final ShuffleMode getShuffleMode() {
    	ShuffleMode shuffleMode = null;
    	if (shuffleMode == null) {
        	if (playlist != null)
                shuffleMode = playlist.getShuffleMode();
            else if (audioService != null)
        		shuffleMode = audioService.getShuffleMode();
            else
            	shuffleMode = ShuffleMode.SEQUENTIAL;
    	}
    	return shuffleMode;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Handle item selection
		Intent i = null;
		switch (item.getItemId()) {
		case R.id.stop:
	        if (audioService != null) {
		        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(stopIntent);
	        }
	        handled = true;
			break;
		case R.id.preferences:
	        i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
	        handled = true;
			break;
		case R.id.refresh:
            // The position is saved first, so updateListView returns to it once the expanded
            // playlist arrives.
            saveListPosition();
        	expandPlaylist();
	        handled = true;
			break;
		case R.id.share:
            i = createShareIntent();
            startActivity(i);
            handled = true;
			break;
		case R.id.goto_current_track:
	        // The same test as onPrepareOptionsMenu, made again at selection time; failing it
	        // shows the no-current-track toast.
	        if (playlist != null && audioService != null) {
	        	boolean audioServicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int playlistIndex = playlist.getCurrentIndex();
		        if (audioServicePlayingThisPlaylist && playlistIndex != -1) {
				    Intent intent = new Intent(this, Podcast12533_Episode.class);
				    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playlistIndex);
	                Podcast12533_PlaylistManager.setCurrentPlaylist(playlist);
				    startActivity(intent);
        		} else {
            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
	        } else {
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	}
	        handled = true;
    		break;
        // These two leave handled false, so the item goes on to the common handler and the
        // superclass.
        case R.id.shuffle_mode_on: {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
        }
        case R.id.shuffle_mode_off: {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
        }
		// The repeat items act only with a playlist, and pass null so no toast shows.
		case R.id.repeat_mode_off:
	        if (playlist != null) {
	            setRepeatMode(RepeatMode.OFF, null);
		        handled = true;
	        }
			break;
		case R.id.repeat_mode_single:
	        if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
		        handled = true;
	        }
			break;
		case R.id.repeat_mode_all:
	        if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
		        handled = true;
	        }
			break;
		}
		// Unhandled items go to UiHelper's common items, then to the superclass.
		return handled || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		
		super.onDestroy();

		AudioService svc = audioService;
        // Cancels a running metadata lookup and drops the pending item and the player reference.
        if (pendingTask != null) {
	        pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;
        audioService = null;
        // Both drawables are dropped, so the view no longer holds the background image.
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		
		super.onPause();

		// Remember scroll position
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Stores the first visible row and its top offset in pixels, which updateListView reads back,
	 * plus the playlist's player state and current index. With no child view, the offset is 0.
	 */
	private void saveListPosition() {
    	int restoreIndex = getListView().getFirstVisiblePosition();
    	View view = getListView().getChildAt(0);
    	int restoreTop = (view == null ? 0 : view.getTop());
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
        	// Activity state
        	SharedPreferences.Editor e = prefs.edit();
        	if (e != null) {
        		// List position
				e.putInt("listIndex", restoreIndex);
				e.putInt("listTop", restoreTop);
				// Last played episode and playlist state
				if (playlist != null) {
					e.putString("playerState", playlist.getPlayerState().name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}
            	e.commit();
        	}
        }
	}
	
	/**
	 * The SAVE intent carries only the file name, so the playlist goes through setCurrentPlaylist
	 * before the service starts.
	 */
	final void savePlaylist() {
        Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.action.SAVE", null, this, Podcast12533_PlaylistManager.class);
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12533_playlist.json");
		Podcast12533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Binds only once; a bind that is already done or pending makes this do nothing. The START
	 * intent is used only for binding here.
	 */
	final void bindAudioService() {
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
	    	Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
    }
	
	/**
	 * One connection object each for the life of the screen, so unbindService gets the same
	 * instance that bindService did.
	 */
	private ServiceConnection playerConnection = new PlayerConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);
	/**
	 * A timer whose ticks redraw the rows through refreshRunnable.
	 */
	private ProgressTimer statusListener = new ProgressTimer(new ProgressListener(this)); 
    Runnable refreshRunnable = new RefreshRunnable(this);

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed. An EXPANDED status expands again, a SAVED
		// status reloads with a one-day maxAgeMillis, and other statuses do nothing.
		if (playlistExpandable) {
			ActivityHooks.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast12533_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then dropped, so a later resume keeps the user's own scrolling.
		if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
		ActivityHooks.onActivityResumed(this);
    }	

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Also kept in the field, so a later onResume of this same instance applies it.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog only while it shows; otherwise the bundle has no
        // TrackInfoScrollY.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
	            trackInfoScrollY = scrollView.getScrollY();
	            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    protected void onStart() {
	    super.onStart();

	    ActivityHooks.onActivityStarted(this);
	    
        ActionBar actionBar = getSupportActionBar();
        UiHelper.updateActionBar(actionBar, themeId);
        // onStop drops the seek bar; the service receiver moves it while it is set.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
	    
		playerType = PodcastPreferences.getDefaultPlayMode(this);

	    // Start service
	    bindAudioService();
		
		// Bind cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			// cacheServiceBinding blocks a second bind until CacheConnection reports back.
			cacheServiceBinding = true;
			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
        // Each receiver is registered once and its field cleared in onStop, so the next onStart
        // registers it again.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new Podcast12533$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver!= null)
	            this.registerReceiver(audioCacheReceiver, filter);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Podcast12533$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null)
	            this.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Podcast12533$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				this.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrera.murottal30juz.Podcast12533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Podcast12533$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
	            this.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown. Each section's
     * heading, line and text show together when its field is non-empty, and all three are hidden
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {                
        		TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        		if (titleTextView != null) {
	        		// An empty title shows the no-title text instead.
	        		if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	        			titleTextView.setText(trackInfoTitle);
	        		else
	        			titleTextView.setText(this.getString(R.string.track_has_no_title));
        		}
                
                // Artist
        		View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (artistHeadingView != null)
        				artistHeadingView.setVisibility(View.VISIBLE);
        			if (artistLineView != null)
        				artistLineView.setVisibility(View.VISIBLE);
        			if (artistTextView != null) {
                		artistTextView.setText(trackInfoArtist);
        				artistTextView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (artistHeadingView != null)
        				artistHeadingView.setVisibility(View.GONE);
        			if (artistLineView != null)
        				artistLineView.setVisibility(View.GONE);
        			if (artistTextView != null)
        				artistTextView.setVisibility(View.GONE);
        		}
                // Album
        		View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
        		TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (albumHeadingView != null)
        				albumHeadingView.setVisibility(View.VISIBLE);
        			if (albumLineView != null)
        				albumLineView.setVisibility(View.VISIBLE);
        			if (albumTextView != null) {
                		albumTextView.setText(trackInfoAlbum);
        				albumTextView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (albumHeadingView != null)
        				albumHeadingView.setVisibility(View.GONE);
        			if (albumLineView != null)
        				albumLineView.setVisibility(View.GONE);
        			if (albumTextView != null)
        				albumTextView.setVisibility(View.GONE);
        		}
                // Year
        		View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
        		TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (yearHeadingView != null)
        				yearHeadingView.setVisibility(View.VISIBLE);
        			if (yearLineView != null)
        				yearLineView.setVisibility(View.VISIBLE);
        			if (yearTextView != null) {
                		yearTextView.setText(trackInfoYear);
        				yearTextView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (yearHeadingView != null)
        				yearHeadingView.setVisibility(View.GONE);
        			if (yearLineView != null)
        				yearLineView.setVisibility(View.GONE);
        			if (yearTextView != null)
        				yearTextView.setVisibility(View.GONE);
        		}
                // Shoutcast
        		View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (shoutcastHeadingView != null)
        				shoutcastHeadingView.setVisibility(View.VISIBLE);
        			if (shoutcastLineView != null)
        				shoutcastLineView.setVisibility(View.VISIBLE);
        			if (shoutcastTextView != null) {
                		shoutcastTextView.setText(trackInfoShoutcast);
        				shoutcastTextView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (shoutcastHeadingView != null)
        				shoutcastHeadingView.setVisibility(View.GONE);
        			if (shoutcastLineView != null)
        				shoutcastLineView.setVisibility(View.GONE);
        			if (shoutcastTextView != null)
        				shoutcastTextView.setVisibility(View.GONE);
        		}
                // Description
        		View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (descriptionHeadingView != null)
        				descriptionHeadingView.setVisibility(View.VISIBLE);
        			if (descriptionLineView != null)
        				descriptionLineView.setVisibility(View.VISIBLE);
        			if (descriptionTextView != null) {
                		descriptionTextView.setText(trackInfoDescription);
        				descriptionTextView.setVisibility(View.VISIBLE);
        				ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        				// Posting waits until the text is laid out, then restores the saved scroll
        				// offset.
        				if (scrollView != null)
        					scrollView.post(new ScrollToEndRunnable(this, scrollView));
        			}
        		} else {
        			if (descriptionHeadingView != null)
        				descriptionHeadingView.setVisibility(View.GONE);
        			if (descriptionLineView != null)
        				descriptionLineView.setVisibility(View.GONE);
        			if (descriptionTextView != null)
        				descriptionTextView.setVisibility(View.GONE);
        		}
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
        	AudioItem audioItem = this.pendingTrackInfoItem;
        	if (audioItem != null) {
	        	// Starts the lookup for pendingTrackInfoItem. A live stream's metadata is fetched
	        	// unless its URI is the one that failed last, in which case the info shows at once
	        	// without server numbers. A bundled track's tags are read from the asset and a
	        	// remote track's from its URI; with no item, ResetRunnable closes the dialog.
	        	if (audioItem.getTrackType().isLiveStream()) {
	    			if (isNewTrackHtml(audioItem.getUri())) {	
	    				pendingTrackInfoItem = audioItem;
	                	MetadataListener listener = new MetadataListener(this, audioItem);
	                	MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
	                	pendingTask = fetchTask;
	                	fetchTask.execute(audioItem.getUri());
	    			} else {
	                   	postTrackInfo(audioItem, StreamMetadata.empty());
	    			}
	            } else {
	    			pendingTrackInfoItem = audioItem;
	            	TrackInfoListener listener = new TrackInfoListener(this, audioItem);
					if (audioItem.isLocalFile()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
		            	pendingTask = assetTask;
			        	try {
		        			String trackUri = audioItem.getUri();
		        			String folder = playlist.getFolder();
		        			// A non-empty folder is put in front of the asset path. Example:
		        			// folder F and URI a.mp3 open F/a.mp3.
		        			if (folder != null && !"".equals(folder)) 
		        				trackUri = folder + "/" + trackUri;
			        		AssetFileDescriptor afd = this.getAssets().openFd(trackUri);
			        		assetTask.execute(afd);
		    		    } catch (IOException e) {
		    		    	// Asset file not found
		    		    	e.printStackTrace();
		    				// The pending state is cleared so nothing resumes this lookup, and the
		    				// info shows what the playlist knows.
		    				pendingTask = null;
		    		    	pendingTrackInfoItem = null;
		                    if (uiHandler != null)
		                    	uiHandler.post(new FileErrorRunnable(this, audioItem));
		    		    }
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
		            	pendingTask = remoteTask;
		        		remoteTask.execute(audioItem.getUri());
					}
	            }
        	} else {
	            if (uiHandler != null)
                	uiHandler.post(new ResetRunnable(this));
        	}
        }
    }
    
    @Override
	protected void onStop() {
    	super.onStop();

        // Only an expandable playlist is saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast12533_PlaylistManager.isSavingOrExpanding(this))
        	savePlaylist();
        
        // Cancel load task and unbind service
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
        // Unbinds when bound or when a bind is still pending, since bindService was called in
        // either case.
        if (this.serviceBound || this.bindRequested) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		// The adapter stops listening to the cache service before that service is unbound.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
		if (playlistAdapter != null)
			playlistAdapter.setPlaylistListener(null);
		// Stop cache service
        if (this.cacheServiceBound || this.cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		// Unregister receivers
		if (this.audioCacheReceiver != null) {
			unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Remove user interface components
		trackTitleView = null;
		// onStart looks the seek bar up again; the title view is looked up lazily.
		seekBar = null;
		hideRefreshProgress();
		
		ActivityHooks.onActivityStopped(this);
	}

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = this.audioService;
    }
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
        // The item id is the list position set in onCreateContextMenu; adding listOffset turns it
        // into a playlist index.
        int playlistIndex = item.getItemId();
        if (playlistIndex != -1) {
            playlistIndex += listOffset;
            switch (item.getGroupId()) {
            // Groups 1 to 3 act only when their enabled flag is set; otherwise they are still
            // reported handled.
            case 1: // Ringtone
            	if (ringtoneEnabled)
            		setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
            	break;
            case 2: // Notification sound
            	if (notificationSoundEnabled)
            		setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case 3: // Alarm sound
            	if (alarmSoundEnabled)
            		setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
            	break;
            case 4: // Share
				if (shareEnabled) {
					Intent i = null;
					if (playlist != null) {
			            AudioItem audioItem = playlist.getItem(playlistIndex);
						if (audioItem != null) {
							String shareMsg = formatNowPlaying(audioItem);
							if (shareMsg.length() == 0)
								shareMsg = this.getString(R.string.listening_to, UiHelper.getThemeName(this, this.themeId));
							i = new Intent(Intent.ACTION_SEND);
						    i.setType("text/plain");
						    i.putExtra(Intent.EXTRA_TEXT, shareMsg);
						} else {
				    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    	}
					} else {
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null)
					    startActivity(i);
				}
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // lookup.
            case 6: { // Track info
        		if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
        		}
            }
    			break;
            // A bound cache service downloads directly. Without it, a DOWNLOAD intent starts the
            // service with AUTOPLAY true, and the cache receiver plays the track when DOWNLOADED
            // comes back. Live streams are not downloaded.
            case 11: { // Download and play
    			if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
    		        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
			        	if (audioCacheService != null)
			   				audioCacheService.download(audioItem.getUri(), false, true);
		        		else {
							Intent cacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", 
									null, 
    								getApplicationContext(), AudioCacheService.class);
	    					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
	    		    		cacheIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
        					startService(cacheIntent);
		        		}
    				}
    			}
            }
                break;
            // The same as group 11, but without autoplay.
            case 12: { // Download
    			if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
    		        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
			        	if (audioCacheService != null)
			   				audioCacheService.download(audioItem.getUri(), false, false);
		        		else {
							Intent cacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", 
									null, 
    								getApplicationContext(), AudioCacheService.class);
	    					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
	    		    		cacheIntent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
        					startService(cacheIntent);
		        		}
    				}
    			}
            }
                break;
            case 13: { // Cancel download
            	if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
    				if (audioItem != null)
    					audioCacheService.cancelDownload(audioItem.getUri());
    			}
            }
                break;
            case 14: // Stream
                playTrack(playlistIndex);
            	break;
            case 15: // Play
                playTrack(playlistIndex);
            	break;
            // Pause and Stop act only on the current track of the playlist the player holds; other
            // rows do nothing.
            case 16: // Pause
		        if (audioService != null && playlist != null) {
		    		boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
		    		if (isPlayingThisTrack) {
		    			audioService.reset();
		    			audioService.setAutoStart(true);
		    	        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    	        startService(pauseIntent);
		        	}
		        }
		        break;
            case 17: // Stop
		        if (audioService != null && playlist != null) {
		    		boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
		    		if (isPlayingThisTrack) {
		    			audioService.reset();
		    			audioService.setAutoStart(true);
		    	        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	        startService(stopIntent);
		        	}
		        }
		        break;
            // For the current track the player seeks to 0, and with a cache service the saved
            // progress becomes 0. Either change redraws the rows. A row that is not current, with
            // no cache service, changes nothing and is not redrawn.
            case 18: // Rewind
		        if (audioService != null && playlist != null) {
	            	boolean saved;
		    		boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
		    		if (isPlayingThisTrack) {
		    			audioService.reset();
		    			audioService.setAutoStart(true);
            			audioService.seekTo(0);
            			if (audioCacheService != null)
            				audioCacheService.setProgress(playlist.getItemUri(playlistIndex), 0);
            			saved = true;
		        	} else if (audioCacheService != null) {
            			audioCacheService.setProgress(playlist.getItemUri(playlistIndex), 0);
            			saved = true;
            		} else
            			saved = false;
					if (saved) {
						BaseAdapter audioListAdapter = (BaseAdapter) getListAdapter();
						if (audioListAdapter != null)
							audioListAdapter.notifyDataSetChanged();
                	}
                }
            	break;
            // Deletes through the bound service or a DELETE intent; the cache receiver shows a
            // toast when the DELETED broadcast names a track of this playlist.
            case 19: { // Delete
    			if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
    		        if (audioItem != null) {
        	        	if (audioCacheService != null)
    	        			audioCacheService.deleteItem(audioItem.getUri());
        	        	else {
							Intent cacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, 
    								getApplicationContext(), AudioCacheService.class);
	    					cacheIntent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri());
        					startService(cacheIntent);
    					}
                    }
    			}
            }
                break;
            default:
            	// Unknown groups are left to the superclass.
            	return super.onContextItemSelected(item);
            } 
            handled = true;
        } else
        	handled = super.onContextItemSelected(item);
        return handled;
    }

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class PlayerConnection implements ServiceConnection {
		private final Podcast12533 activity;

		PlayerConnection(Podcast12533 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to AudioService's binder. Clearing bindRequested ends the pending
			// state set by bindAudioService or playTrack.
			activity.audioService = ((AudioService.AudioServiceBinder) binder).getService();
			activity.serviceBound = true;
			activity.bindRequested = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A disconnect clears both flags, so the next bindAudioService binds again.
			activity.audioService = null;
			activity.serviceBound = false;
			activity.bindRequested = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheConnection implements ServiceConnection {
		private final Podcast12533 activity;

		CacheConnection(Podcast12533 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = ((ServiceBinder) binder).getService();
			activity.cacheServiceBound = true;
			activity.cacheServiceBinding = false;
			// The adapter exists only once updateListView has run; if it does not exist yet,
			// updateListView attaches the service later.
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.setPlaylistListener(activity.audioCacheService);
			activity.audioCacheService.queueLoad("Podcast12533_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.cacheServiceBound = false;
			activity.cacheServiceBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's refresh runnable. */
	static final class ProgressListener implements Runnable {
		private final Podcast12533 activity;

		ProgressListener(Podcast12533 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.refreshRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class RefreshRunnable implements Runnable {
		private final Podcast12533 activity;

		RefreshRunnable(Podcast12533 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the progress dialog and shows the track-info dialog.
	 */
	static final class PostTrackInfoRunnable implements Runnable {
		private final Podcast12533 activity;
		private final AudioItem audioItem;
		private final StreamMetadata metadata;

		PostTrackInfoRunnable(Podcast12533 activity, AudioItem audioItem, StreamMetadata metadata) {
			this.activity = activity;
			this.audioItem = audioItem;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			// The fields are filled first so onPrepareDialog fills the new dialog from them;
			// removeDialog discards the progress dialog instead of just hiding it.
			fillTrackInfo(activity, audioItem, metadata);
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
			activity.showingTrackInfo = true;
			activity.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastTrackHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class MetadataListener implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12533 activity;
		private final AudioItem audioItem;

		MetadataListener(Podcast12533 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			showTrackInfo(activity, audioItem, metadata);
		}

		@Override
		public void onMetadataFailed() {
			activity.lastTrackHtml = audioItem.getUri();
			showTrackInfo(activity, audioItem, StreamMetadata.empty());
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Hears a bundled or remote track's tags. The info shows the tagged title, with the track's
	 * own title and description where the tags have none.
	 */
	static final class TrackInfoListener implements MetadataTaskListener<AudioItem> {
		private final Podcast12533 activity;
		private final AudioItem audioItem;

		TrackInfoListener(Podcast12533 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onMetadataLoaded(AudioItem tags) {
			// An empty tag title falls back to the playlist title, and the description always
			// comes from the playlist item.
			if (tags.title == null || tags.title.length() == 0)
				tags.title = audioItem.getTitle();
			tags.description = audioItem.getDescription();
			showTrackInfo(activity, tags, StreamMetadata.empty());
		}

		@Override
		public void onMetadataFailed() {
			// Clears the pending state, then shows the playlist's data through FileErrorRunnable
			// on the main thread.
			clearPendingTask(activity);
			clearPendingTrackInfoItem(activity);
			activity.uiHandler.post(new FileErrorRunnable(activity, audioItem));
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class FileErrorRunnable implements Runnable {
		private final Podcast12533 activity;
		private final AudioItem audioItem;

		FileErrorRunnable(Podcast12533 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void run() {
			// Run directly, since this runnable is itself always posted to uiHandler.
			new PostTrackInfoRunnable(activity, audioItem, StreamMetadata.empty()).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class ResetRunnable implements Runnable {
		private final Podcast12533 activity;

		ResetRunnable(Podcast12533 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToEndRunnable implements Runnable {
		private final Podcast12533 activity;
		private final ScrollView scrollView;

		ScrollToEndRunnable(Podcast12533 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
			// Reset after use, so the next dialog starts at the top.
			resetTrackInfoScrollY(activity);
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class OkClickListener implements DialogInterface.OnClickListener {
		private final Podcast12533 activity;

		OkClickListener(Podcast12533 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
			activity.removeDialog(TRACK_INFO_DIALOG);
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class CancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12533 activity;

		CancelListener(Podcast12533 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
			activity.removeDialog(TRACK_INFO_DIALOG);
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class DialogCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12533 activity;

		DialogCancelListener(Podcast12533 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.pendingTask != null)
				activity.pendingTask.cancel(true);
			clearPendingTask(activity);
			clearPendingTrackInfoItem(activity);
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track-info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12533 activity;

		CacheLoadTask(Podcast12533 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No background work; the task only moves the check below to a main-thread callback.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.cacheLoadTask = null;
			// The lookup resumes only when an item is pending, no task is running and the info
			// dialog is not up. Example: after a rotation during a lookup, the restored item with
			// no task reopens the progress dialog, and its onPrepareDialog starts a new task.
			if (activity.pendingTrackInfoItem != null && activity.pendingTask == null && !activity.showingTrackInfo)
				activity.showDialog(GETTING_TRACK_INFO_DIALOG);
		}
	}
}
