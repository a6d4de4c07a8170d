/*
 * Shows one podcast playlist as a list and drives playback, caching and track info for it through
 * two bound services and four broadcast receivers. onStart binds the player (AudioService) and the
 * cache service (AudioCacheService) and registers the receivers. onStop saves, cancels, unbinds
 * and unregisters them, so the service fields may be null at many points and the code checks them
 * before use. The playlist is built straight from bundled track resources or, when expandable,
 * comes from the playlist manager service, whose broadcasts replace the playlist field. Track info
 * goes through a progress dialog whose preparation starts a background metadata task, and the
 * task's result is posted back to open the info dialog.
 */
package com.lanrera.murottal30juz;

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

/**
 * UI for a Playlist of Audio files.
 *
 */
public class Podcast12532 extends SherlockListActivity implements View.OnClickListener {

	//Context menu groups.
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	/**
	 * Group ids tell onContextItemSelected which action a context item stands for. The item id
	 * carries the row's list position.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOADING = 13;
	private static final int MENU_GROUP_STREAM_TRACK = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOADED_FILE = 19;

	//Dialog ids.
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Ids for showDialog and removeDialog. Both track dialogs are removed after use, so
	 * onCreateDialog builds them again on the next showDialog call.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	//Saved instance state keys.
	private static final String LIST_STATE_BUNDLE_KEY = "listState";
	private static final String GETTING_TRACK_INFO_SIS_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_SIS_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_SIS_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_SIS_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_SIS_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_SIS_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_SIS_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_SIS_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_SIS_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_SIS_KEY = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY_SIS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_SIS_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_SIS_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_SIS_KEY = "StatusText";

	/**
	 * A single shared instance for every screen of this class. It supplies the action bar icon.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Static gate for the download entries that onCreateContextMenu adds.
	 */
	private static boolean downloadMenuEnabled = true;

    /**
     * Stays -1 until onCreate reads the theme through UiHelper. The share text and the action bar
     * both use it.
     */
    int themeId = -1;

	/**
	 * The text last put in the track title line. It is saved in the instance state and shown again
	 * by onCreate.
	 */
	private String statusText;

	/**
	 * Set by the cache receiver when this screen's cache file has loaded. It is cleared when the
	 * task finishes or when onStop cancels it.
	 */
	CacheFileLoadTask cacheLoadTask;

	/**
	 * The display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;

	AudioService audioService;
    /**
     * serviceBound is set by the connection callback. serviceBinding stays true from bindService
     * until that callback, so onStart, playTrack and the cache receiver do not bind twice. onStop
     * unbinds when either flag is set.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection( this );
    /**
     * Each receiver field is non-null only while that receiver is registered, from onStart to
     * onStop.
     */
    private Podcast12532$AudioServiceReceiver audioServiceReceiver;

	AudioCacheService audioCacheService;
    /**
     * These flags work the same way as the player's bind flags, but for the cache service.
     */
    boolean audioCacheBound = false;
    private boolean audioCacheBinding = false;
    private ServiceConnection audioCacheConnection = new AudioCacheConnection( this );
    private Podcast12532$AudioCacheServiceReceiver audioCacheServiceReceiver;
	private Podcast12532$SetRingtoneReceiver setRingtoneReceiver;
	private Podcast12532$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each tick runs pendingRunnable, which redraws the rows.
     */
    private ProgressTimer trackStatusNotifier = new ProgressTimer( new ProgressUpdater( this ) );

	/**
	 * The playlist on screen. It may be null until the manager's broadcast delivers one, and the
	 * manager receiver replaces it.
	 */
	Playlist playlist;
	PlaylistListener playlistAdapterSource;
	/**
	 * True when the track resources need expanding by the playlist manager. It decides between
	 * loading and building in onCreate, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	/**
	 * These flags gate the ringtone, notification, alarm and share context entries and the share
	 * action provider. They are checked when the menus are built and when items are chosen.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = false;

	/**
	 * Set in onStart from the podcast preferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * List scroll state carried to the next onResume, which applies it once and clears it.
	 */
	private Parcelable savedListState;

	/**
	 * Null before the options menu is built or when the menu has no refresh action. Until it
	 * exists, a spinner request waits in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Set by onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private boolean needRefreshAction;

    /**
     * When true, the next updateListAdapter call with a playlist and a bound player may start
     * track 0 and then clears it. onCreate sets it false.
     */
    boolean needsInitialSeek;
	boolean lastTrackIndexSet = false;

    /**
     * Created with the activity on the main thread, so everything posted to it runs on the main
     * thread.
     */
    private final Handler uiHandler = new Handler();
	/**
	 * True while the track info dialog is up. onPrepareDialog fills the dialog only when this is
	 * set.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog and filled by onPrepareDialog. Its scroll position is saved with
	 * the instance state.
	 */
	private View trackInfoView;
    /**
     * The saved scroll offset of the info text. TrackInfoScrollRunnable applies it once and then
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is wanted. It is non-null while a lookup is pending or waiting to
     * resume, and it is saved in the instance state so a recreated screen can resume the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The info dialog's texts, filled by setTrackInfo and saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The running metadata lookup, or null when none runs. The progress cancel listener and
	 * CacheFileLoadTask use it to tell whether a lookup is pending.
	 */
	MetadataTask metadataLoader;
	/**
	 * The URI of the last stream whose metadata could not be read. hasNewHtml stops it from being
	 * fetched again. It is volatile so a write from another thread is seen.
	 */
	volatile String lastBadHtml;

    /**
     * Looked up on first use by the player receiver.
     */
    TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * Found in onStart and set to null in onStop. The player receiver moves it only while it is
     * non-null.
     */
    SeekBar seekBar;

    /**
     * One toast is reused for shuffle and repeat messages, so each new message replaces the text
     * of the last.
     */
    private Toast toast = null;

    /**
     * Added to a list position to get the playlist index in the context menus and list clicks.
     */
    private int listOffset;

    /**
     * Redraws the rows. The progress timer's ticks run it.
     */
    Runnable pendingRunnable = new PendingRunnable( this );

	/**
	 * Builds the share text for an item as "Title (Artist, Album, date) fileName", leaving out
	 * missing parts. For example, title "Juz 1", artist "Reader", no album or year, and file
	 * "001.mp3" give "Juz 1 (Reader) 001.mp3". An untitled item uses only its file name, and a
	 * null item gives an empty name. A non-empty name is wrapped in R.string.listening_to.
	 */
	private String describeItem( AudioItem audioItem ) {
		String name = "";

		if ( audioItem != null ) {
			String title = audioItem.getTitle();
			if ( title != null && title.length() > 0 ) {
				name = title;
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String yearString = audioItem.getYear();
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasYearString = ( yearString != null && yearString.length() > 0 );
				if ( hasArtist || hasAlbum || hasYearString ) {
					// The parentheses are added only when at least one of artist, album or year is
					// present. For example, album "A" with year "2001" gives " (A, <formatted
					// date>)".
					name += " (";
					if ( hasArtist ) {
						name += artist;
						if ( hasAlbum ) {
							name += ", " + album;
						}
						if ( hasYearString ) {
							// DateParser turns the year text into a date, which is then written as
							// a short, abbreviated date in the device's locale.
							name += ", " + DateUtils.formatDateTime( this, DateParser.parse( yearString ).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
					} else if ( hasAlbum ) {
						name += album;
						if ( hasYearString ) {
							name += ", " + DateUtils.formatDateTime( this, DateParser.parse( yearString ).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
					} else if ( hasYearString ) {
						name += DateUtils.formatDateTime( this, DateParser.parse( yearString ).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
					}
					name += ")";
				}
				if ( name.length() > 0 ) {
					name += " ";
				}
				// The URI always follows the title. For example, "Juz 1" with no details and
				// "001.mp3" gives "Juz 1 001.mp3".
				name += audioItem.getUri();
			} else {
				// An untitled item uses its URI alone. A null or empty URI gives an empty name.
				name = audioItem.getUri();
				if ( name != null && name.length() > 0 ) {
					name = audioItem.getUri();
				} else {
					name = "";
				}
			}
		}

		// An empty result stays empty, so callers can fall back to the theme name.
		return name.length() > 0 ? getString( R.string.listening_to, name ) : name;
	}

	/**
	 * Asks SetRingtoneService to use a playlist track as the ringtone, notification or alarm
	 * sound. The checks run in order: external storage is mounted, a playlist exists, the index
	 * gives an item, the track is not a live stream, and for ringtones the device has a phone.
	 * Each failed check shows its own toast instead. The service's result comes back to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound( int listIndex, int soundType ) {
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			AudioItem audioItem = null;
			if ( playlist != null ) {
				if ( playlist.isValidIndex( listIndex ) ) {
					audioItem = playlist.getItem( listIndex );
				}
				if ( audioItem != null ) {
					if ( audioItem.getTrackType().isLiveStream() ) {
						String message = getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
						// A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE
						// blocks, and only for the ringtone type.
						boolean phoneCapable = ( telephonyManager == null
								|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
						if ( !phoneCapable && soundType == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						} else {
							Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
							ringtoneIntent.putExtra( "com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", audioItem );
							// The playlist's folder goes with the item and the sound type.
							ringtoneIntent.putExtra( "com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
							ringtoneIntent.putExtra( "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", soundType );
							startService( ringtoneIntent );
						}
					}
				} else {
					String message = getString( R.string.error_could_not_get_selected_item );
					Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
				}
			} else {
				String message = getString( R.string.error_no_playlist );
				Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			}
		} else {
			String message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
	 * onCreate passes 0 while track info is shown, and onRestart passes one day.
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylist( long maxAge ) {

		Intent intent = new Intent( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast12532_PlaylistManager.class );

		intent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12532_playlist.json" );
		intent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

		startService( intent );
	}

	/**
	 * The first call creates the adapter with the playlist and the cache service. Later calls
	 * point the existing adapter at the current playlist and, when one is bound, the cache
	 * service. Then the saved scroll position is restored, and the first track may be started
	 * once. A null list view does nothing.
	 */
	void updateListAdapter( ListView listView ) {

		if ( listView != null ) {

			if ( getListAdapter() == null ) {
				setListAdapter( new PlaylistAdapter( this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12532 ) );
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if ( playlistAdapter != null ) {
					playlistAdapter.setPlaylist( playlist );
					if ( audioCacheService != null ) {
						playlistAdapter.setPlaylistListener( audioCacheService );
					}
				}
			}

			SharedPreferences settings = getPreferences( 0 );
			if ( settings != null ) {
				// This is the position written by savePosition. With no saved values, 0 and 0 put
				// the list at the top.
				int index = settings.getInt( "listIndex", 0 );
				int top = settings.getInt( "listTop", 0 );
	    		listView.setSelectionFromTop( index, top );
			}

			if ( needsInitialSeek && playlist != null && audioService != null ) {
				boolean playlistActive = playlist.isSamePlaylist( audioService.getPlaylist() );

				// The condition reads as isStopped() || (isPaused() && !playlistActive). A stopped
				// player always starts track 0. A paused one starts track 0 only when it is paused
				// on another playlist, so a pause on this playlist is kept.
				if ( audioService.isStopped() || audioService.isPaused() && !playlistActive ) {
					playTrack( 0 );
				}
				// Cleared whether or not a track started, so the start happens at most once each
				// time the flag is set.
				needsInitialSeek = false;
			}
		}
	}

	/**
	 * Clears the loader and the pending item before posting, so onSaveInstanceState no longer
	 * saves a lookup and CacheFileLoadTask does not start another one. The dialog work is posted
	 * to uiHandler so it runs on the main thread whatever thread the callback uses.
	 */
	private void showTrackInfo( AudioItem item, StreamMetadata metadata ) {
		metadataLoader = null;
		trackInfoItem = null;
		if ( uiHandler != null ) {
			uiHandler.post( new TrackInfoRunnable( this, item, metadata ) );
		}
	}

	/**
	 * Fills the track info fields from the item and, for a live stream, its server metadata.
	 */
	final void setTrackInfo( AudioItem item, StreamMetadata metadata ) {
		// StreamMetadata.empty() marks the absence of server data and is compared by identity.
		if ( metadata != null && metadata != StreamMetadata.empty() ) {
			String newline = System.getProperty( "line.separator" );
			if ( metadata.getCurrentSong().length() > 0 ) {
				// The current song goes two lines below the title. For example, "Station" and
				// "Song" give "Station", a blank line, then "Song".
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getCurrentSong();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append( metadata.getStreamStatus() != 0 ? getString( R.string.metadata_status_online )
							: getString( R.string.metadata_status_offline ) ).append( newline )
					.append( getString( R.string.metadata_current_listeners,
							Integer.valueOf( metadata.getCurrentListeners() ),
							Integer.valueOf( metadata.getUniqueListeners() ) ) ).append( newline )
					.append( getString( R.string.metadata_peak_listeners,
							Integer.valueOf( metadata.getPeakListeners() ) ) ).append( newline )
					.append( getString( R.string.metadata_max_listeners,
							Integer.valueOf( metadata.getMaxListeners() ) ) ).append( newline )
					.append( getString( R.string.metadata_bitrate,
							Integer.valueOf( metadata.getBitrate() ) ) ).toString();
		} else {
			trackInfoTitle = item.getTitle();
			// An empty text makes onPrepareDialog hide the server rows, so figures from an earlier
			// stream are not shown.
			trackInfoShoutcast = "";
		}
		// Artist, album and year come from the item; playlist items carry none, so onPrepareDialog
		// hides those rows for stream info.
		trackInfoArtist = item.getArtist();
		trackInfoAlbum = item.getAlbum();
		trackInfoYear = item.getYear();
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the player and to the playlist, then stores its name under REPEAT_MODE
	 * in the shared SoundBoardActivity preferences, where the repeat indicator reads it back to
	 * pick the next mode. A null or empty message shows no toast.
	 */
	private void setRepeatMode( RepeatMode newMode, String message ) {

		if ( audioService != null ) {
			audioService.setRepeatMode( newMode );
		}

		if ( playlist != null ) {
			playlist.setRepeatMode( newMode );
		}

		SharedPreferences settings = this.getSharedPreferences( "com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE );
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", newMode.name() );
				// commit writes the preference before returning, so the next press of the
				// indicator reads the new mode.
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			if ( message != null && message.length() > 0 ) {
				if ( toast == null ) {
					toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				}
				if ( toast != null ) {
					toast.setText( message );
					toast.show();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound and the cached file for that name exists on disk.
	 * While unbound, every file counts as not downloaded.
	 */
	final boolean isDownloaded( String fileName ) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getFilePath( fileName ) ).exists();
	}

	private boolean hasNewHtml( String filename ) {
        // True for any URI other than the last stream that failed, and false for null.
        return (filename != null && !filename.equals( lastBadHtml ) );
	}

	/**
	 * Makes the position the playlist's current index, hands the playlist to the player with
	 * auto-start, and sends the play action with the track index. When the cache has a stored
	 * progress of 0 or more for the file, a SEEK_TO offset is sent too. Nothing is sent while the
	 * player is unbound.
	 */
	private void playTrack( int position ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( position );
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem( position );

		if ( audioItem != null && audioService != null ) {

            audioService.setPlaylist( playlist );
            audioService.reset();
            audioService.setAutoStart( true );

			Intent startIntent = new Intent( audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );

			startIntent.putExtra( "com.lanrera.murottal30juz.extra.TRACK_INDEX", position );

			if ( audioCacheService != null ) {
				int offset = audioCacheService.getProgress( audioItem.getUri() );
				// Only a non-negative progress is sent. A rewound track stores 0, so it starts
				// from the beginning.
				if ( offset >= 0 ) {
					startIntent.putExtra( "com.lanrera.murottal30juz.extra.SEEK_TO", offset );
				}
			}

			startService( startIntent );

			// Dropped so that the next showTrackTitle call looks the view up again.
			trackTitleView = null;

			if ( !serviceBound ) {
				// serviceBinding is set before bindService, so bindAudioService does not start a
				// second bind while this one is pending.
				serviceBinding = true;
                bindService( startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			}
		}
	}

	/**
	 * Hands the new playlist to the AudioService, keeping the service's current track selected.
	 */
	final void syncWithAudioService( Playlist newPlaylist ) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if ( audioServicePlaylist != null ) {
				Playlist.reset();

				// When the player holds the screen's own playlist instance, only the player state
				// is copied onto the new playlist.
				if ( !audioServicePlaylist.isSameInstance( playlist ) ) {
					if ( !audioServicePlaylist.isSamePlaylist( newPlaylist ) ) {
						// The player is on some other playlist. Returning here leaves that
						// playlist in the player untouched.
						return;
					}

					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// The player's stored index is trusted only while it still points at the
					// player's current item. Otherwise the item is looked up in the new playlist,
					// first as an item and then by URI. For example, if the playing track was at
					// index 3 and one track was added before it, the lookup gives 4.
					if ( currentIndex == -1 || !AudioItem.isSame( audioServicePlaylist.getItem( currentIndex ),
							audioService.getCurrentItem() ) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							currentIndex = newPlaylist.indexOfItem( currentItem );
							if ( currentIndex == -1 ) {
								currentIndex = newPlaylist.indexOfUri( currentItem.getUri() );
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1, or one out of range, leaves the new playlist's own current
					// index in place.
					if ( newPlaylist.isValidIndex( currentIndex ) ) {
						newPlaylist.setCurrentIndex( currentIndex );
					}
				}

				newPlaylist.setPlayerState( audioService.getPlayerState() );
			}

			// Reached when the player has no playlist or holds the same one. The player then
			// always gets the new instance.
			audioService.setPlaylist( newPlaylist );
			audioService.reset();
		}
	}

	void showTrackTitle( String title ) {
		// Kept so the title can be saved and restored across recreation.
		statusText = title;

		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, and this class only passes the three handled types.
	 */
	private String getSoundTypeName( int soundType ) {
		String retVal = "";

		switch ( soundType ) {
			case RingtoneManager.TYPE_ALARM:
				retVal = getString( R.string.alarm_sound );
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				retVal = getString( R.string.notification_sound );
				break;
			case RingtoneManager.TYPE_RINGTONE:
				retVal = getString( R.string.ringtone );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + soundType );
		}

		return retVal;
	}

    /**
     * Builds a playlist with this screen's name, manual advance, the current shuffle order and
     * repeat off, but without track resources. It publishes the playlist through the manager's
     * static current playlist and asks the manager to fill it from the four track arrays and save
     * it afterwards. PLAYLIST_EXPANDED or an ERROR status clears the spinner shown here.
     */
    final void expandPlaylist() {

        Intent serviceIntent = new Intent( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast12532_PlaylistManager.class );

        Playlist newPlaylist = new PlaylistBuilder( this )
                .setName( "Podcast12532/podcast_playlist_477679_495624_12532" )
                .setAdvanceMode( AdvanceMode.MANUAL )
                .setShuffleMode( getPlaybackOrder() )
                .setRepeatMode( RepeatMode.OFF )
				.setEpisodeClass( "com.lanrera.murottal30juz.Podcast12532_Episode" )
                .build();

        if ( newPlaylist != null ) {

			// Published through the manager's static field before the request is sent.
			Podcast12532_PlaylistManager.setCurrentPlaylist( newPlaylist );

			serviceIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12532_track_files );
            serviceIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12532_track_titles );
            serviceIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12532_track_descriptions );
            serviceIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12532_track_types );
            serviceIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12532_playlist.json" );
            serviceIntent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
            startService( serviceIntent );

            this.showRefreshProgress();
        } else {
            // The builder gave no playlist, so the screen stays on the playlist it already has.
            Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            //Make sure we display what we have.
            updateListAdapter( getListView() );
        }
    }

    /**
     * Finds the current ShuffleMode.
     * @return - SEQUENTIAL by default; the current Playlist's or the AudioService's mode is only
     *  consulted when there is no default.
     */
    final ShuffleMode getPlaybackOrder() {
        ShuffleMode retVal = null;

        if ( retVal == null ) {
            // The sources are tried in order: the screen's playlist, then the player's mode, then
            // SEQUENTIAL. A playlist whose mode is null gives null.
            if ( playlist != null ) {
                retVal = playlist.getShuffleMode();
            } else if ( audioService != null ) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    /**
     * Stores the first visible row and its pixel offset under listIndex and listTop for
     * updateListAdapter. With a playlist, it also stores the player state name and the current
     * index.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt( 0 );
        // The first child's top is negative when that row is partly scrolled off. For example, row
        // 5 scrolled up by 20 pixels stores 5 and -20.
        int top = ( v == null ) ? 0 : v.getTop();

        SharedPreferences settings = getPreferences( 0 );
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putInt( "listIndex", index );
                editor.putInt( "listTop", top );
                if ( playlist != null ) {
                    editor.putString( "playerState", playlist.getPlayerState().name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }
                editor.commit();
            }
        }
    }

	final boolean isPlayingThisPlaylist() {
		// True only when a player is bound, the screen has a playlist, and the player holds the
		// same playlist.
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
    }

    /**
     * Builds the share text. An active player is used first: its current name, unless that is the
     * no-track text, followed by its current item's URI. Otherwise the playlist's current item is
     * described. When neither gives any text, the share falls back to the theme name.
     */
    private Intent createShareIntent() {
		String listeningTo = "";

		if ( audioService != null && audioService.isActive() ) {
			String nowPlayingText = audioService.getCurrentName();
			if ( nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals( getString( R.string.no_track ) ) ) {
				listeningTo = getString( R.string.listening_to, nowPlayingText );
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if ( audioItem != null ) {
				if ( listeningTo.length() > 0 ) {
					listeningTo += " ";
				}
				listeningTo += audioItem.getUri();
			}
		} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
			AudioItem audioItem = playlist.getCurrentItem();
			listeningTo = describeItem( audioItem );
		}

		if ( listeningTo.length() == 0 ) {
			String podcastTitle = UiHelper.getThemeName( this, themeId );
			listeningTo = getString( R.string.listening_to, podcastTitle );
		}

		Intent shareIntent = new Intent( Intent.ACTION_SEND );
		shareIntent.setType( "text/plain" );
		shareIntent.putExtra( Intent.EXTRA_TEXT, listeningTo );
		return shareIntent;
	}

    private void showRefreshProgress() {
		// Before the options menu exists, the request is kept in startProgressWhenReady.
		// onCreateOptionsMenu acts on it, and the instance state carries it across recreation.
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
            startProgressWhenReady = false;
		} else {
            startProgressWhenReady = true;
        }
    }

    final void hideRefreshProgress() {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView( null );
        }
        // Clearing the flag also cancels a spinner request that is still waiting for the menu.
        startProgressWhenReady = false;
    }

	/**
	 * Publishes the screen's playlist through the manager's static field, then asks the manager to
	 * write Podcast12532_playlist.json.
	 */
	final void savePlaylist() {

		Intent intent = new Intent( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast12532_PlaylistManager.class );

		intent.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", "Podcast12532_playlist.json" );

		Podcast12532_PlaylistManager.setCurrentPlaylist( playlist );

		startService( intent );
	}

    final void bindAudioService() {
        // Binds without starting a track. The flags make repeated calls do nothing while a bind is
        // pending or held.
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent playerIntent = new Intent( "com.lanrera.murottal30juz.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            playerIntent.putExtra( "com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2 );
            bindService( playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
    }

	@Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
    }

	@Override
	public void onBackPressed() {
		// ActivityHooks is told before the default back handling runs.
		ActivityHooks.onActivityBackPressed( this );
		super.onBackPressed();
	}

	@Override
	public void onClick( View view ) {

		if ( view != null ) {
			switch ( view.getId() ) {
				// Sends a play for the playlist's current index, or index 0 when there is no
				// playlist, after handing the playlist to the player.
				case R.id.play:
					if ( audioService != null ) {
						audioService.setPlaylist( playlist );
						audioService.reset();

                        Intent playIntent = new Intent( audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass() );
                        playIntent.putExtra( "com.lanrera.murottal30juz.extra.TRACK_INDEX",
                                ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
                        playIntent.putExtra( "com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2 );

                        startService( playIntent );
					}
					break;
				case R.id.pause:
					if ( audioService != null ) {
                        Intent pauseIntent = new Intent( audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass() );

                        startService( pauseIntent );
					}
					break;
				case R.id.stop:
					if ( audioService != null ) {
                        Intent stopIntent = new Intent( audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass() );

                        startService( stopIntent );
					}
					break;
				case R.id.prev:
					// When the player is on this playlist, the player moves back. Otherwise only
					// the screen's playlist cursor moves, and the rows redraw to show it.
					if ( isPlayingThisPlaylist() ) {
                        Intent previousIntent = new Intent( audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass() );

                        startService( previousIntent );
					} else {
						if ( playlist != null ) {
							playlist.moveToPrevious();
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if ( listAdapter != null ) {
								listAdapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					// This works the same way as previous, with a manual advance when only the
					// screen's cursor moves.
					if ( isPlayingThisPlaylist() ) {
						Intent intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass() );

                        startService( intent );
					} else {
						if ( playlist != null ) {
							playlist.moveToNext( AdvanceReason.MANUAL );
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if ( listAdapter != null ) {
								listAdapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
					}
					break;
                case R.id.indicator_shuffle_box:
                    // Toggles between SEQUENTIAL and SHUFFLE, and any other mode becomes
                    // SEQUENTIAL. The player gets the playlist again only when it already holds
                    // this one.
                    ShuffleMode shuffleMode = getPlaybackOrder();
                    String message;

                    if ( shuffleMode == ShuffleMode.SEQUENTIAL ) {
                        shuffleMode = ShuffleMode.SHUFFLE;
                        message = getString( R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = ShuffleMode.SEQUENTIAL;
                        message = getString( R.string.audio_shuffle_is_off );
                    }
                    if ( playlist != null ) {
                        playlist.setShuffleMode( shuffleMode );
                        if ( audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) {
                            audioService.setPlaylist( playlist );
                        }
                    }
                    if ( toast == null ) {
                        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                    }
                    toast.setText( message );
                    toast.show();
                    break;
                case R.id.indicator_repeat_box:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
                    // preference, which defaults to OFF. valueOf throws if the stored name is not
                    // a RepeatMode.
                    RepeatMode repeatMode = RepeatMode.valueOf( getSharedPreferences( "com.lanrera.murottal30juz.SoundBoardActivity", Context.MODE_PRIVATE )
                            .getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );

                    switch ( repeatMode ) {
                        case OFF:
                            repeatMode = RepeatMode.ONE_TRACK;
                            setRepeatMode( repeatMode, getString( R.string.repeating_current_song ) );
                            break;
                        case ONE_TRACK:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            setRepeatMode( repeatMode, getString( R.string.repeating_all_songs ) );
                            break;
                        case ALL_TRACKS:
                            repeatMode = RepeatMode.OFF;
                            setRepeatMode( repeatMode, getString( R.string.repeat_is_off ) );
                            break;
                    }

                    break;
            }
		}
	}

	@Override
	public boolean onContextItemSelected( android.view.MenuItem item ) {
		boolean retVal = true;
		// The item id is the list position given when the menu was built. Adding listOffset gives
		// the playlist index.
		final int index = item.getItemId();

		// Items with id -1 are not this screen's and go to the default handling.
		if ( index != -1 ) {
            final int listIndex = index + listOffset;
			switch ( item.getGroupId() ) {
				case MENU_GROUP_RINGTONE:
					if ( ringtoneMenuEnabled ) {
						setAsSound( listIndex, RingtoneManager.TYPE_RINGTONE );
					}
					break;
				case MENU_GROUP_NOTIFICATION:
					if ( notificationMenuEnabled ) {
						setAsSound( listIndex, RingtoneManager.TYPE_NOTIFICATION );
					}
					break;
				case MENU_GROUP_ALARM:
					if ( alarmMenuEnabled ) {
						setAsSound( listIndex, RingtoneManager.TYPE_ALARM );
					}
					break;
				case MENU_GROUP_PLAY:
                    playTrack( listIndex );
					break;
                case MENU_GROUP_PAUSE:
                    // Pause, stop and rewind act on the player only when this row is the current
                    // track of the player's playlist. On other rows, pause and stop do nothing.
                    if ( audioService != null && playlist != null ) {
                        boolean isThisPlaying = (
                            playlist.isSamePlaylist( audioService.getPlaylist() )
                                && playlist.isCurrentIndex( listIndex ) );
                        if ( isThisPlaying ) {
                            // The player is reset and set to auto-start before the action is sent,
                            // as playTrack does.
                            audioService.reset();
                            audioService.setAutoStart( true );

                            Intent pauseIntent = new Intent( audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass() );

                            startService( pauseIntent );
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ( audioService != null && playlist != null ) {
                        boolean isThisPlaying = (
                                playlist.isSamePlaylist( audioService.getPlaylist() )
                                        && playlist.isCurrentIndex( listIndex ) );

                        if ( isThisPlaying ) {
                            audioService.reset();
                            audioService.setAutoStart( true );

                            Intent stopIntent = new Intent( audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass() );

                            startService( stopIntent );
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    if ( audioService != null && playlist != null ) {
                        boolean isThisPlaying = (
                                playlist.isSamePlaylist( audioService.getPlaylist() )
                                        && playlist.isCurrentIndex( listIndex ) );

                        // On the playing row, the player seeks to 0 and the stored progress is
                        // cleared. On any other row, only the stored progress is cleared, so its
                        // next playTrack sends SEEK_TO 0.
                        if ( isThisPlaying ) {
                            audioService.reset();
                            audioService.setAutoStart( true );
                            audioService.seekTo( 0 );

                            if ( audioCacheService != null ) {
                                String fileName = playlist.getItemUri( listIndex );
                                audioCacheService.setProgress( fileName, 0 );
                            }

                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if ( audioCacheService != null ) {
                            String fileName = playlist.getItemUri( listIndex );
                            audioCacheService.setProgress( fileName, 0 );

                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
				case MENU_GROUP_SHARE:
					if ( shareMenuEnabled ) {
						Intent shareIntent = null;

						if ( playlist != null ) {
							AudioItem audioItem = playlist.getItem( listIndex );
							if ( audioItem != null ) {
								String listeningTo = describeItem( audioItem );

								// An item that gives no description falls back to the theme name,
								// as createShareIntent does.
								if ( listeningTo.length() == 0 ) {
									String podcastTitle = UiHelper.getThemeName( this, themeId );
									listeningTo = getString( R.string.listening_to, podcastTitle );
								}

								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, listeningTo );
							} else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if ( shareIntent != null ) {
							startActivity( shareIntent );
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( listIndex );
						// Only remote tracks that are not live streams can be cached.
						if ( audioItem != null
								&& audioItem.isRemote()
								&& !audioItem.getTrackType().isLiveStream() ) {

							// With the cache service bound, it is called directly. Otherwise a
							// DOWNLOAD intent starts it, and its AUTOPLAY extra makes the cache
							// receiver start the track when DOWNLOADED or ALREADY_IN_CACHE
							// arrives.
							if ( audioCacheService != null ) {
                                audioCacheService.download( audioItem.getUri(), false, true );
							} else {
                                Intent cacheServiceIntent = new Intent(
										"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );

								cacheServiceIntent.putExtra( "com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri() );
                                cacheServiceIntent.putExtra( "com.lanrera.murottal30juz.extra.AUTOPLAY", true );

                                startService( cacheServiceIntent );
							}
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( listIndex );
						if ( audioItem != null
								&& audioItem.isRemote()
								&& !audioItem.getTrackType().isLiveStream() ) {

							if ( audioCacheService != null ) {
                                // A plain download. Through the intent path, AUTOPLAY is false, so
                                // the cache receiver does not start playback.
                                audioCacheService.download( audioItem.getUri(), false, false );
							} else {
                                Intent cacheServiceIntent = new Intent(
										"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );

								cacheServiceIntent.putExtra(
										"com.lanrera.murottal30juz.extra.FROM_URI",
										audioItem.getUri() );

                                cacheServiceIntent.putExtra(
										"com.lanrera.murottal30juz.extra.AUTOPLAY",
										false );

                                startService( cacheServiceIntent );
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOADING:
					// Cancelling needs the bound service. There is no intent fallback here.
					if ( playlist != null && audioCacheService != null ) {
						AudioItem audioItem = playlist.getItem( listIndex );
						if ( audioItem != null ) {
							audioCacheService.cancelDownload( audioItem.getUri() );
						}
					}
					break;
				case MENU_GROUP_STREAM_TRACK:
					playTrack( listIndex );
					break;
				case MENU_GROUP_SHOW_TRACK_INFO:
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( listIndex );
						if ( audioItem != null ) {
							// The item is remembered and the progress dialog shown.
							// onPrepareDialog starts the lookup for trackInfoItem.
							trackInfoItem = audioItem;
							showDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
					break;
				case MENU_GROUP_DELETE_DOWNLOADED_FILE:
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( listIndex );
						if ( audioItem != null ) {
							// When the cache reports DELETED for a playlist track, the cache
							// receiver shows a toast.
							if ( audioCacheService != null ) {
								audioCacheService.deleteItem( audioItem.getUri() );
							} else {
                                Intent cacheServiceIntent = new Intent(
										"com.lanrera.murottal30juz.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );

								cacheServiceIntent.putExtra( "com.lanrera.murottal30juz.extra.FROM_URI", audioItem.getUri() );

                                startService( cacheServiceIntent );
							}
						}
					}
					break;
				default:
					retVal = super.onContextItemSelected( item );
					break;
			}
		} else {
			retVal = super.onContextItemSelected( item );
		}

		return retVal;
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.audio_list );

        // Read once per instance, before the action bar is themed.
        if ( themeId == -1 ) {
            themeId = UiHelper.getThemeId( this );
        }

        ActionBar actionBar = this.getSupportActionBar();
        if ( actionBar != null ) {
            UiHelper.setupActionBar( actionBar, false, themeHelper.getIconId( this, "list" ) );
            UiHelper.applyTheme( this, actionBar, themeId );
        }

        ListView listView = getListView();
        // Long presses on rows open the menu that onCreateContextMenu builds.
        registerForContextMenu( listView );

		backgroundImage = (ImageView) findViewById( R.id.background_image );
		if ( backgroundImage != null ) {
			ImageLoader.loadImage( backgroundImage, getResources(), R.drawable.podcast12532_background_image );
		}

		View frostingView = findViewById( R.id.background_frosting );
		if ( frostingView != null ) {
			frostingView.setBackgroundColor( 0x7f333333 );
		}

    	boolean wasShowingTrackInfo = false;
        if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO_SIS_KEY );
			lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML_SIS_KEY );
			trackInfoItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO_SIS_KEY );
			// A pending lookup counts as showing track info, so the playlist reload below does not
			// replace the list underneath it.
			wasShowingTrackInfo = ( trackInfoItem != null ? true : showingTrackInfo );
			trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE_SIS_KEY );
			trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM_SIS_KEY );
			trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST_SIS_KEY );
			trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR_SIS_KEY );
			trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST_SIS_KEY );
			trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION_SIS_KEY );
            trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y_SIS_KEY, 0 );

			statusText = savedInstanceState.getString( STATUS_TEXT_SIS_KEY );
			// The saved title is shown again. showTrackTitle stores it back into statusText.
			if ( statusText != null ) {
				showTrackTitle( statusText );
			}

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_SIS_KEY);
			needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION_SIS_KEY );
			playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_EXPANDABLE_SIS_KEY );
		}

		needsInitialSeek = false;
		// When the manager is already loading or expanding, no new request is sent. A fresh start
		// only works out whether the playlist is expandable, and the busy request's broadcast
		// fills the list. The spinner is shown only for an expand.
		if ( Podcast12532_PlaylistManager.isLoadingOrExpanding( this ) ) {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Podcast12532_track_types, R.array.Podcast12532_track_files );
				needRefreshAction = playlistExpandable;
			}
			if ( Podcast12532_PlaylistManager.isExpanding( this ) ) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast12532_track_types, R.array.Podcast12532_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS; //One day in milliseconds.

				if ( showingTrackInfo || wasShowingTrackInfo ) {
					maxAge = 0L;  //Don't let a reload change the playlist while track info is being shown.
				}
				loadPlaylist( maxAge );
			} else {
				//Build the playlist straight from the bundled track resources.
				playlist = new PlaylistBuilder( this )
                                .setName( "Podcast12532/podcast_playlist_477679_495624_12532" )
                                .setTrackResources( this, R.array.Podcast12532_track_files, R.array.Podcast12532_track_titles,
                                        R.array.Podcast12532_track_descriptions, R.array.Podcast12532_track_types )
                                .setAdvanceMode( AdvanceMode.MANUAL )
                                .setShuffleMode( getPlaybackOrder() )
                                .setRepeatMode( RepeatMode.OFF )
								.setEpisodeClass( "com.lanrera.murottal30juz.Podcast12532_Episode" )
                                .build();

				// A non-expandable playlist is shown at once. No manager broadcast is involved.
				updateListAdapter( listView );
			}
		}

        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        ActivityHooks.attachToLayout( this,
				(LinearLayout) findViewById( R.id.contentLayout ) );

        ThemeHelper.apply( this );

 	    WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
 	    Display display = wm.getDefaultDisplay();
 	    if ( display != null ) {
    	  // The rotation is kept from the default display.
    	  lastRotation = display.getRotation();
    	}
	}

	@Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        // Builds a row's menu from the cache and player state. With the cache service bound, a
        // remote track not yet cached gets download, cancel, stream, pause, stop and rewind
        // entries, and a local or cached track gets play, pause, stop, rewind and delete entries.
        // Share and track info are added for every valid row, and each item's id is the row's list
        // position.
        super.onCreateContextMenu( menu, v, menuInfo );
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemIndex = info.position;
        final int listIndex = itemIndex + listOffset;
        if ( playlist != null && playlist.isValidIndex( listIndex ) ) {
			AudioItem audioItem = playlist.getItem( listIndex );

			if ( audioItem != null ) {
				menu.setHeaderTitle( audioItem.getTitle() );
			} else {
				menu.setHeaderTitle ( R.string.audio_context_menu_title );
			}

			if ( audioCacheService != null ) {

                // This asks whether the track is remote, not a local file, and not yet in the
                // cache.
                if ( audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.hasFile( audioItem.getUri() ) ) {

					if ( downloadMenuEnabled ) {
						String fileName = audioItem.getUri();
						boolean shouldDisplayDownload = false;
						if ( audioCacheService != null ) {
							CacheStatus status = audioCacheService.getStatus( fileName );
							// Download is hidden while the track is queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while it is
							// streaming.
							shouldDisplayDownload = ( status != CacheStatus.QUEUED
									&& status != CacheStatus.DOWNLOADING
									&& status != CacheStatus.DOWNLOADED
									&& status != CacheStatus.PLAYING );
						}
						if ( shouldDisplayDownload ) {
							if ( audioCacheService.getStatus( audioItem.getUri() ) != CacheStatus.STREAMING ) {
								menu.add( MENU_GROUP_DOWNLOAD_AND_PLAY, info.position, 0,
										R.string.audio_context_menu_download_and_play );
	                        }
	                        menu.add( MENU_GROUP_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					//Show option to cancel downloading the file if it's in progress.
                    boolean isDownloading = false;
                    String fileName = audioItem.getUri();

                    if ( audioCacheService != null ) {
                        isDownloading = ( audioCacheService.getStatus( fileName ) == CacheStatus.DOWNLOADING ? true : false );
                    }
                    if ( isDownloading ) {
                        menu.add( MENU_GROUP_CANCEL_DOWNLOADING, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

					boolean shouldDisplayStream = false;
                    if ( audioCacheService != null ) {
                        CacheStatus status = audioCacheService.getStatus( audioItem.getUri() );
                        // Stream is hidden while the track is streaming, downloading, downloaded
                        // or playing.
                        shouldDisplayStream = ( status != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING );
                    }
					if ( shouldDisplayStream ) {
						menu.add( MENU_GROUP_STREAM_TRACK, info.position, 0,
								R.string.audio_context_menu_stream);
					}
					boolean isThisPlaying = ( ( audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) && playlist.isCurrentIndex( listIndex ) );
					// Pause needs the player to be playing this row. Stop also accepts paused, and
					// rewind needs a position above 0.
					if ( isThisPlaying && audioService.isPlaying() ) {
						menu.add( MENU_GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause );
					}
					if ( isThisPlaying && ( audioService.isPlaying() || audioService.isPaused() ) ) {
						menu.add( MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop );
						if ( audioService != null && audioService.getPosition() > 0 ) {
							menu.add( MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind );
						}
					} else {
                        // On a row that is not current, rewind appears only when the cache has
                        // stored progress above 0.
                        if ( audioCacheService.getProgress( audioItem.getUri() ) > 0 ) {
							menu.add( MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind );
                        }
					}
				} else {
					//The file is local or already cached, so offer the player actions directly.
					boolean isThisPlaying = ( ( audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) && playlist.isCurrentIndex( listIndex ) );
					PlayerState playerState = playlist.getPlayerState();

					// Play is offered unless this row is the current track and the playlist's
					// state is Playing.
					if (  !isThisPlaying || playerState != PlayerState.Playing ) {
						menu.add( MENU_GROUP_PLAY, info.position, 0, R.string.audio_context_menu_play );
					}
					if ( isThisPlaying ) {
						// This branch reads the playlist's player state, which
						// syncWithAudioService copies from the player, not the player itself.
						if ( playerState == PlayerState.Playing || playerState == PlayerState.Preparing ) {
							menu.add( MENU_GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
						}

						if ( playerState != PlayerState.Stopped ) {
							menu.add( MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop );
						}

						if ( audioService != null && audioService.getPosition() > 0 ) {
							menu.add( MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind );
						}
					} else {
                        if ( audioCacheService.getProgress( audioItem.getUri() ) > 0 ) {
							menu.add( MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind );
                        }
					}
					// Delete appears only when the cache holds the file.
					if ( audioItem != null && audioCacheService.hasFile( audioItem.getUri() ) ) {
						menu.add( MENU_GROUP_DELETE_DOWNLOADED_FILE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if ( shareMenuEnabled ) {
				menu.add( MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share );
			}
			// Track info, which onContextItemSelected handles as MENU_GROUP_SHOW_TRACK_INFO.
			menu.add( MENU_GROUP_SHOW_TRACK_INFO, info.position, 0, R.string.track_info_dialog_title );
		}
    }

    @Override
    protected Dialog onCreateDialog( int id ) {

		// Dialogs are built once per id and kept until removeDialog. Removing them after each use
		// makes the next showDialog build and prepare them fresh.
		Dialog dialog = null;

		switch ( id ) {
			case  DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage(
						getString( R.string.getting_track_info ) );

				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops the pending lookup.
				progressDialog.setOnCancelListener(
						new ProgressCancelListener( this ) );

				dialog = progressDialog;

				break;
			case DIALOG_TRACK_INFO:
		 		LayoutInflater factory = LayoutInflater.from( this );
		 		// onPrepareDialog fills this view.
		 		trackInfoView = factory.inflate( R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok,
							new TrackInfoOkListener( this ) )
					.setOnCancelListener(
						new TrackInfoCancelListener( this ) )
					.create();

				break;
				case DIALOG_ABOUT:
				dialog = DialogFactory.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
    	MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate( R.menu.podcast_list_options_menu, menu );

	    //Set up the ActionProvider.
		if ( shareActionEnabled ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if ( actionProvider != null ) {
					actionProvider.setShareHistoryFileName( "share_history.xml" );
					actionProvider.setShareIntent( createShareIntent() );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		UiHelper.addCommonMenuItems( inflater, menu, true );

	    // The refresh action exists only for an expandable playlist. A spinner requested before
	    // the menu existed starts here.
	    if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
                showRefreshProgress();  //We can safely do this here now that we have a reference to the refresh action menu item.
            }
	    } else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
	    }

        boolean retVal = super.onCreateOptionsMenu( menu );
        return retVal;
    }

	@Override
	protected void onDestroy() {
		// ActivityHooks is told before the default teardown.
		ActivityHooks.onActivityDestroyed( this );
		super.onDestroy();

    	AudioService theAudioService = audioService;

		if ( metadataLoader != null ) {
			// A lookup still running is cancelled and dropped together with the pending item.
			metadataLoader.cancel( true );
			metadataLoader = null;
		}

		trackInfoItem = null;
		audioService = null;

		if ( backgroundImage != null ) {
			// The background images are released with the screen.
			backgroundImage.setImageDrawable( null );
			backgroundImage.setBackgroundDrawable( null );
			backgroundImage = null;
		}

	}

    @Override
    protected void onListItemClick( ListView l, View v, int position, long id ) {

    	// A tap opens the episode screen at that playlist index, after the playlist is published
    	// through the manager's static field. The launch waits on ActivityHooks.runWhenReady, and
    	// CLEAR_TOP reuses an episode screen already in the task.
    	final int listIndex = position + listOffset;
    	if ( listIndex >= 0 ) {
			Intent episodeIntent = new Intent( this, Podcast12532_Episode.class );
			episodeIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            episodeIntent.putExtra( "TRACK_INDEX", listIndex );
			Podcast12532_PlaylistManager.setCurrentPlaylist( playlist );

			ActivityHooks.runWhenReady( this,
					new EpisodeLaunchRunnable( this, episodeIntent ) );
		}

        super.onListItemClick( l, v, position, id );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
		// Items not handled here return false and go on to UiHelper's common items, then to the
		// default handling. The shuffle items always do.
		boolean retVal = true;

		switch ( item.getItemId() ) {
			case R.id.preferences:
		        startActivity( new Intent( this, PodcastPreferences.class ) );
				break;
			case R.id.share:
				startActivity( createShareIntent() );
				break;
    		case R.id.stop:
    			if ( audioService != null ) {
                    Intent stopIntent = new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );

                    startService( stopIntent );
    			}
    			break;
			case R.id.refresh:
				// The list position is saved first, so updateListAdapter can restore it once the
				// expanded playlist arrives.
				savePosition();
				expandPlaylist();
				break;
			case R.id.shuffle_mode_on:
				retVal = false;
                break;
			case R.id.shuffle_mode_off:
				retVal = false;
                break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.OFF, null );
				} else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
				} else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( RepeatMode.ONE_TRACK, null );
				} else {
					retVal = false;
				}
				break;
			case R.id.goto_current_track:
				// The same test as onPrepareOptionsMenu: the player holds this playlist and it has
				// a current track.
				if ( playlist != null && audioService != null ) {
					boolean usingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					int index = playlist.getCurrentIndex();

					if ( usingThisPlaylist && index != -1 ) {
                        Intent episodeIntent = new Intent(this, Podcast12532_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", index);

                        Podcast12532_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity( episodeIntent );
                    } else {
                        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                    }

				} else {
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				}
				break;
			default:
				retVal = false;
				break;
		}
        retVal = retVal || UiHelper.handleCommonMenuItem( this, item );

        retVal = retVal || super.onOptionsItemSelected( item );
        return retVal;
    }

	@Override
    protected void onPause() {

		ActivityHooks.onActivityPaused( this );

        super.onPause();
        // The scroll position and the playlist state are saved each time the screen pauses.
        savePosition();
        retainingConfig = false;
    }

	@Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
    	if ( id == DIALOG_TRACK_INFO ) {
    		// The info view is filled only while showingTrackInfo is set. Every row other than the
    		// title is hidden when its text is empty.
    		if ( showingTrackInfo && trackInfoView != null ) {
				TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleView != null ) {
					// A missing title shows the no-title text instead of an empty line.
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
				    	titleView.setText( trackInfoTitle );
					} else {
						titleView.setText( getString( R.string.track_has_no_title ) );
					}
				}

	    		View heading = trackInfoView.findViewById( R.id.artist_heading );
	    		View bar = trackInfoView.findViewById( R.id.artist_line );
				TextView textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoArtist );
						textView.setVisibility (View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.album_heading );
				bar = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.VISIBLE );
					}
					if ( textView != null )	{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.year_heading );
				bar = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				bar = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( heading != null )
					{
						heading.setVisibility( View.VISIBLE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.description_heading );
				bar = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.VISIBLE );
					}
					if ( textView != null ) {
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
				        if ( scrollView != null ) {
				        	// Posted, so the scroll happens after the text has been laid out.
				        	scrollView.post( new TrackInfoScrollRunnable( this, scrollView ) );
				        }
					}
				} else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( bar != null ) {
						bar.setVisibility( View.GONE );
					}
					if ( textView != null ) {
						textView.setVisibility( View.GONE );
					}
				}
    		}
    	} else if ( id == DIALOG_GETTING_TRACK_INFO ) {
			// The lookup depends on the track type. A live stream is fetched from its URI unless
			// it is the last stream that failed, which shows at once without server figures. A
			// bundled file is read from its asset descriptor, and any other track from its URI.
			AudioItem item = trackInfoItem;
			if ( item != null ) {
                if ( item.getTrackType().isLiveStream() ) {
					if ( hasNewHtml( item.getUri() ) ) {
						trackInfoItem = item;
						StreamInfoCallback listener = new StreamInfoCallback( this, item );
						MetadataFetchTask fetchTask = new MetadataFetchTask( listener );
						metadataLoader = fetchTask;
						fetchTask.execute( item.getUri() );
					} else {
						StreamMetadata readyMetadata = StreamMetadata.empty();
						showTrackInfo( item, readyMetadata );
					}
				} else {
					trackInfoItem = item;
					AssetCallback listener = new AssetCallback( this, item );
					if ( item.isLocalFile() ) {
						AssetInfoTask assetTask = new AssetInfoTask( listener );
						metadataLoader = assetTask;
						try {
							String fileName = item.getUri();
							String folder = playlist.getFolder();
							if ( folder != null && !"".equals( folder ) ) {
								// The playlist folder is prefixed. For example, folder "audio" and
								// file "001.mp3" open "audio/001.mp3".
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd( fileName );
							assetTask.execute( fd );
						} catch ( IOException e ) {
							e.printStackTrace();
							metadataLoader = null;
							trackInfoItem = null;
							if ( uiHandler != null ) {
								uiHandler.post( new IoErrorRunnable( this, item ) );
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask( listener );
						metadataLoader = remoteTask;
						remoteTask.execute( item.getUri() );
					}
				}
			} else {
                if ( uiHandler != null )
                {
                    // With no item to look up, the progress dialog is closed and a toast explains
                    // it.
                    uiHandler.post( new NoTrackRunnable( this ) );
                }
			}
		}
	}

	@Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

	    // Go-to-current-track is visible only when the player holds this playlist and it has a
	    // current index.
	    MenuItem menuItem = menu.findItem( R.id.goto_current_track );
	    if ( menuItem != null ) {
			if ( playlist != null && audioService != null ) {
				boolean usingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				int index = playlist.getCurrentIndex();

				menuItem.setVisible( usingThisPlaylist && index != -1 );
			} else {
				menuItem.setVisible( false );
			}
	    }

        return super.onPrepareOptionsMenu( menu );
    }

	@Override
    protected void onRestart() {
        super.onRestart();

		// Only an expandable playlist is read again. An EXPANDED status expands it again, SAVED
		// reloads it with a one-day maximum age, and any other status leaves the list alone.
		if ( playlistExpandable ) {
			ActivityHooks.onActivityRestart();

			PlaylistStatus status = Podcast12532_PlaylistManager.readStatus( this );

			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
    protected void onRestoreInstanceState( Bundle state ) {
        super.onRestoreInstanceState( state );
        // Kept until onResume, which applies it after the list is shown.
        savedListState = state.getParcelable( LIST_STATE_BUNDLE_KEY );
    }

	@Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            // Applied once and then dropped, so a later resume does not jump back.
            getListView().onRestoreInstanceState( savedListState );
            savedListState = null;
        }

        ActivityHooks.onActivityResumed( this );
    }

	@Override
    public Object onRetainNonConfigurationInstance() {
    	// Marks that the screen is being recreated for a configuration change. onPause clears it.
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }

	@Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // The list state is also kept in the field, so the next onResume restores it even without
        // recreation.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable( LIST_STATE_BUNDLE_KEY, savedListState );

        if ( trackInfoItem != null ) {
			// Only a pending lookup is saved. On restore, its presence counts as showing track
			// info.
			outState.putParcelable( GETTING_TRACK_INFO_SIS_KEY, trackInfoItem );
		}

		outState.putString( LAST_BAD_HTML_SIS_KEY, lastBadHtml );
		outState.putBoolean( SHOWING_TRACK_INFO_SIS_KEY, showingTrackInfo );

		//If we're showing track info and there's a scroll view, save off the scroll position.
		if ( showingTrackInfo && trackInfoView != null ) {
			View view = trackInfoView.findViewById( R.id.scrollview);
			if ( view != null ) {
				// The scroll offset is saved only while the info dialog is up.
				trackInfoScrollY = view.getScrollY();
				outState.putInt( TRACK_INFO_SCROLL_Y_SIS_KEY, trackInfoScrollY );
			}
		}

		outState.putString( TRACK_INFO_TITLE_SIS_KEY, trackInfoTitle );
		outState.putString( TRACK_INFO_ALBUM_SIS_KEY, trackInfoAlbum );
		outState.putString( TRACK_INFO_ARTIST_SIS_KEY, trackInfoArtist );
		outState.putString( TRACK_INFO_YEAR_SIS_KEY, trackInfoYear );
		outState.putString( TRACK_INFO_SHOUTCAST_SIS_KEY, trackInfoShoutcast );
		outState.putString( TRACK_INFO_DESCRIPTION_SIS_KEY, trackInfoDescription );

        outState.putBoolean( START_PROGRESS_WHEN_ACTION_READY_SIS_KEY, startProgressWhenReady );
		outState.putBoolean( NEED_REFRESH_ACTION_SIS_KEY, needRefreshAction );
		outState.putBoolean( PLAYLIST_EXPANDABLE_SIS_KEY, playlistExpandable );
		outState.putString( STATUS_TEXT_SIS_KEY, statusText );
	}

	@Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onActivityStarted( this );

        UiHelper.updateActionBar( getSupportActionBar(), themeId );
        // onStop drops the seek bar; the service receiver moves it while it is set.
        seekBar = (SeekBar) findViewById( R.id.seekbar );

    	// Read again at each start, so a preference change is picked up.
    	playMode = PodcastPreferences.getDefaultPlayMode( this );

        bindAudioService();

        // When the cache service connects, it is asked to load this screen's cache file. Its
        // LOADED broadcast then reaches the cache receiver registered below.
        if ( !audioCacheBound && !audioCacheBinding ) {
            audioCacheBinding = true;

			Intent cacheIntent = new Intent(
					"com.lanrera.murottal30juz.AudioCache.action.START",
                    null,
                    this,
					AudioCacheService.class );

            bindService( cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE );
        }

		// Each receiver is registered once per start. Its field stays non-null until onStop
		// unregisters it.
		if ( audioCacheServiceReceiver	== null ) {
			IntentFilter filter = new IntentFilter(	"com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.lanrera.murottal30juz.AudioCache.broadcast.ERROR" );
            // Broadcasts that carry CATEGORY_DEFAULT also match. One without any category matches
            // regardless.
            filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheServiceReceiver = new Podcast12532$AudioCacheServiceReceiver( this );
			if ( audioCacheServiceReceiver != null ) {
				registerReceiver( audioCacheServiceReceiver, filter );
			}
		}

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.lanrera.murottal30juz.broadcast.STATE_CHANGED" );
            filter.addAction( "com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.lanrera.murottal30juz.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.lanrera.murottal30juz.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.lanrera.murottal30juz.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new Podcast12532$AudioServiceReceiver( this );
            if ( audioServiceReceiver != null ) {
                registerReceiver( audioServiceReceiver, filter );
            }
        }

		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.lanrera.murottal30juz.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver	= new Podcast12532$SetRingtoneReceiver( this );
			if ( setRingtoneReceiver != null ) {
				registerReceiver( setRingtoneReceiver, filter );
			}
		}

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.lanrera.murottal30juz.Podcast12532.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new Podcast12532$PlaylistManagerReceiver( this );
            if ( playlistManagerReceiver != null ) {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }
    }

	@Override
    protected void onStop() {
        super.onStop();

		if ( playlistExpandable ) {
			// An expandable playlist is saved unless the manager is already saving or expanding.
			if ( !Podcast12532_PlaylistManager.isSavingOrExpanding( this ) )	{
				savePlaylist();
			}
		}

        if ( cacheLoadTask != null ) {
            // A task still pending is cancelled, so it does not open a dialog after the stop.
            cacheLoadTask.cancel( true );
            cacheLoadTask = null;
        }

        // Unbinding also covers a bind that is still pending. Both flags are reset so the next
        // onStart binds again.
        if ( serviceBound || serviceBinding ) {
        	unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
        if ( listAdapter != null ) {
			// The adapter drops its cache listener before the cache service is unbound.
			listAdapter.setPlaylistListener( null );
        }

		if ( audioCacheBound || audioCacheBinding ) {
            unbindService( audioCacheConnection );
            audioCacheBound = false;
            audioCacheBinding = false;
        }

		if ( audioCacheServiceReceiver != null ) {
			unregisterReceiver( audioCacheServiceReceiver );
			audioCacheServiceReceiver = null;
		}

        if ( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

		if ( setRingtoneReceiver != null ) {
			unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver	= null;
		}

        if ( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, and the spinner and any waiting spinner request are
        // cleared.
        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();

        ActivityHooks.onActivityStopped( this );
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService player = this.audioService;
	}

	/**
	 * Keeps the bound AudioService in the screen's field and clears the pending bind.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast12532 activity;

		AudioServiceConnection( final Podcast12532 activity ) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected( final ComponentName name, final IBinder binder ) {
			// The binder must be AudioService's binder type. Any other type throws
			// ClassCastException.
			activity.audioService = ( (AudioService.AudioServiceBinder) binder ).getService();
			activity.serviceBound = true;
			activity.serviceBinding = false;
		}

		@Override
		public void onServiceDisconnected( final ComponentName name ) {
			// Clearing both flags lets bindAudioService bind again at the next call.
			activity.audioService = null;
			activity.serviceBound = false;
			activity.serviceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast12532 activity;

		AudioCacheConnection( final Podcast12532 activity ) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected( final ComponentName name, final IBinder binder ) {
			activity.audioCacheService = ( (ServiceBinder) binder ).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if ( adapter != null ) {
				// An adapter made before the bind gets the service here. updateListAdapter gives
				// it to adapters made afterwards.
				adapter.setPlaylistListener( activity.audioCacheService );
			}
			// Queued on every connect, so each start reloads this screen's cache file.
			activity.audioCacheService.queueLoad( "Podcast12532_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( final ComponentName name ) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
			activity.audioCacheBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's pending runnable. */
	static final class ProgressUpdater implements Runnable {
		private final Podcast12532 activity;

		ProgressUpdater( final Podcast12532 activity ) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.pendingRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class PendingRunnable implements Runnable {
		private final Podcast12532 activity;

		PendingRunnable( final Podcast12532 activity ) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track-info fields,
	 * closes the progress dialog and shows the track-info dialog.
	 */
	static final class TrackInfoRunnable implements Runnable {
		private final Podcast12532 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		TrackInfoRunnable( final Podcast12532 activity, final AudioItem item, final StreamMetadata metadata ) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.setTrackInfo( item, metadata );
			// removeDialog, not dismiss, so the next lookup gets a new progress dialog.
			// showingTrackInfo is set before showDialog because onPrepareDialog fills the info
			// only while it is true.
			activity.removeDialog( DIALOG_GETTING_TRACK_INFO );
			activity.showingTrackInfo = true;
			activity.showDialog( DIALOG_TRACK_INFO );
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastBadHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class StreamInfoCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12532 activity;
		private final AudioItem item;

		StreamInfoCallback( final Podcast12532 activity, final AudioItem item ) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded( final StreamMetadata metadata ) {
			activity.showTrackInfo( item, metadata );
		}

		@Override
		public void onMetadataFailed() {
			// The URI is recorded before the info is shown, so a later lookup skips fetching this
			// stream.
			activity.lastBadHtml = item.getUri();
			activity.showTrackInfo( item, StreamMetadata.empty() );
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
		private final Podcast12532 activity;
		private final AudioItem item;

		AssetCallback( final Podcast12532 activity, final AudioItem item ) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded( final AudioItem tags ) {
			// A tag with no title takes the playlist's title. The description always comes from
			// the playlist item.
			if ( tags.title == null || tags.title.length() == 0 ) {
				tags.title = item.getTitle();
			}
			tags.description = item.getDescription();
			activity.showTrackInfo( tags, StreamMetadata.empty() );
		}

		@Override
		public void onMetadataFailed() {
			activity.metadataLoader = null;
			activity.trackInfoItem = null;
			// As with an unreadable asset, the lookup is cleared and the playlist's info is shown.
			activity.uiHandler.post( new IoErrorRunnable( activity, item ) );
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class IoErrorRunnable implements Runnable {
		private final Podcast12532 activity;
		private final AudioItem item;

		IoErrorRunnable( final Podcast12532 activity, final AudioItem item ) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Already on the main thread through uiHandler, so the info is shown directly rather
			// than posted again.
			new TrackInfoRunnable( activity, item, StreamMetadata.empty() ).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoTrackRunnable implements Runnable {
		private final Podcast12532 activity;

		NoTrackRunnable( final Podcast12532 activity ) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog( DIALOG_GETTING_TRACK_INFO );
			Toast.makeText( activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
		}
	}

	/** Puts the track-info text at its saved scroll position, the top unless one was restored. */
	static final class TrackInfoScrollRunnable implements Runnable {
		private final Podcast12532 activity;
		private final ScrollView scrollView;

		TrackInfoScrollRunnable( final Podcast12532 activity, final ScrollView scrollView ) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo( 0, activity.trackInfoScrollY );
			// Reset after use, so a later info dialog starts at the top.
			activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track-info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12532 activity;

		TrackInfoOkListener( final Podcast12532 activity ) {
			this.activity = activity;
		}

		@Override
		public void onClick( final DialogInterface dialog, final int which ) {
			activity.showingTrackInfo = false;
			activity.removeDialog( DIALOG_TRACK_INFO );
		}
	}

	/** The track-info dialog was cancelled: it is dropped, as its OK button does. */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12532 activity;

		TrackInfoCancelListener( final Podcast12532 activity ) {
			this.activity = activity;
		}

		@Override
		public void onCancel( final DialogInterface dialog ) {
			activity.showingTrackInfo = false;
			activity.removeDialog( DIALOG_TRACK_INFO );
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12532 activity;

		ProgressCancelListener( final Podcast12532 activity ) {
			this.activity = activity;
		}

		@Override
		public void onCancel( final DialogInterface dialog ) {
			if ( activity.metadataLoader != null ) {
				activity.metadataLoader.cancel( true );
			}
			// Clearing the pending item stops CacheFileLoadTask from starting the lookup again.
			activity.metadataLoader = null;
			activity.trackInfoItem = null;
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track-info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class CacheFileLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12532 activity;

		CacheFileLoadTask( final Podcast12532 activity ) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground( final Void... params ) {
			// There is no background work. The task only brings onPostExecute onto the main
			// thread.
			return null;
		}

		@Override
		protected void onPostExecute( final Void result ) {
			activity.cacheLoadTask = null;
			// Resumes only when an item is pending, no loader is running and the info dialog is
			// not up. For example, after a rotation during a lookup, onCreate restores
			// trackInfoItem while metadataLoader is null in the new instance, so the progress
			// dialog opens and restarts the lookup.
			if ( activity.trackInfoItem != null && activity.metadataLoader == null && !activity.showingTrackInfo ) {
				activity.showDialog( DIALOG_GETTING_TRACK_INFO );
			}
		}
	}
}
