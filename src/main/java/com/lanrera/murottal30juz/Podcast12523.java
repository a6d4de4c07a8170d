/*
 * Shows the podcast's tracks as a list and drives playback, downloads, ringtones, sharing and
 * track info for them. onStart binds AudioService and AudioCacheService through PlayerConnection
 * and CacheConnection and registers four broadcast receivers; onStop undoes each. The services are
 * reached through package fields that the receivers and helper classes read and write. The
 * playlist is built at once from resource arrays or, when expandable, loaded or expanded by
 * Podcast12523_PlaylistManager, whose broadcasts bind it to the list. Track info uses two dialogs:
 * dialog 3 shows progress while a metadata task runs, then ShowInfoRunnable fills the fields and
 * shows dialog 2.
 */
package com.lanrera.murottal30juz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
 * Also the click listener for the player controls and the shuffle and repeat indicators, which
 * onClick tells apart by view id.
 */
public class Podcast12523 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * When true, the context menu offers download entries for tracks the cache could still fetch.
	 */
	private static boolean USE_TRACK_SOURCE_IMAGE = true;
	
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * The list on screen; null until built, loaded or expanded, and replaced by the playlist
	 * manager receiver.
	 */
	Playlist playlist;
	/**
	 * Result of Playlist.isExpandable over the track types and files; decides whether the playlist
	 * goes through the manager service and whether onStop and onRestart save or reload it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * List scroll state from the saved instance, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Added to each list position to get the playlist index in the click and context menu
	 * handlers.
	 */
	private int listPositionOffset;
	
	PlaylistListener playlistListener;
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * One toast reused for the shuffle and repeat messages, so each new message updates it instead
	 * of making another.
	 */
	private Toast toast = null;
	private ImageView backgroundImage;
	private TextView trackTitleView;
	SeekBar seekBar;
	TextView timeCurrentView;
	/**
	 * Scroll of the track info text, saved across recreation; ScrollToTopRunnable applies it once
	 * and resets it to zero.
	 */
	int trackInfoScrollY;
	
	/**
	 * The track info dialog's texts, filled by setTrackInfo and kept in the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The running track info lookup, or null; showTrackInfo, the failure callback and the progress
	 * dialog's cancel listener clear it.
	 */
	MetadataTask metadataTask;
	/**
	 * URI of the last live stream whose metadata fetch failed; isNewHtml makes later lookups of it
	 * skip the fetch.
	 */
	volatile String lastBadHtml;
	CacheLoadTask cacheLoadTask;
	
	/**
	 * When set, bindListAdapter plays a track once the list binds and then clears it; onCreate
	 * starts it false.
	 */
	boolean playOnLoad;
	/**
	 * Track whose info is being looked up; non-null with no running task marks a lookup that
	 * CacheLoadTask resumes after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Bound means the connection arrived; binding means bindService was called and no connection
	 * came yet. Together they stop onStart binding twice and let onStop unbind in either state.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	
	/**
	 * -1 until onCreate reads the theme id.
	 */
	int themeId = -1;
	/**
	 * The menu's refresh item while the refresh action is kept; null means the spinner cannot be
	 * shown yet.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshing runs before the menu exists; onCreateOptionsMenu then starts the
	 * spinner.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the refresh item stays in the menu; true for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should show track info; onPrepareDialog fills the dialog only when it is
	 * set.
	 */
	boolean showingTrackInfo;
	boolean playerDisconnected = false;
	/**
	 * Same bound and binding rule as the cache service flags, for the player.
	 */
	boolean playerServiceBound = false;
	private boolean playerServiceBinding = false;
	/**
	 * Gate the ringtone, notification, alarm and share choices of the context menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = false;
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * Last text put in the title line, saved so a recreated screen shows it again.
	 */
	private String statusText;
	
	/**
	 * Bound player, or null before the connection, after a disconnect and after onDestroy.
	 */
	AudioService audioService;
	private ServiceConnection playerConnection = new PlayerConnection( this );
	
	/**
	 * Bound cache service, or null; the menus and handlers fall back to intents or skip cache
	 * actions without it.
	 */
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new CacheConnection( this );
	private Podcast12523$AudioCacheServiceReceiver audioCacheServiceReceiver;
	private Podcast12523$AudioServiceReceiver audioServiceReceiver;
	private Podcast12523$SetRingtoneReceiver setRingtoneReceiver;
	private Podcast12523$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Each tick runs SessionCallback, which redraws the rows.
	 */
	private ProgressTimer progressTimer = new ProgressTimer( new SessionCallback( this ) );
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch the dialogs
	 * there.
	 */
	private final Handler handler = new Handler();
	/**
	 * The view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/** The playlist receiver's filter, built in onStart; onRestart registers with it again. */
	private IntentFilter playlistFilter;
	Runnable refreshRunnable = new RefreshRunnable( this );

	/**
	 * Builds the "listening to" text as "title (artist, album, date) uri", leaving out absent
	 * parts. For example, title "A" with album "B" and no artist or date gives "A (B) uri". An
	 * item without a title gives only its URI. A null item, or one without title or URI, gives an
	 * empty string.
	 */
	private String describeTrack(AudioItem item) {
		String description;
		
		if( item != null ) {
			String title = item.getTitle();
			if( title != null && title.length() > 0 ) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String date = item.getDate();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if( hasArtist || hasAlbum || hasDate ) {
					String text = title + " (";
					if( hasArtist ) {
						text += artist;
						if( hasAlbum ) {
							text += ", " + album;
						}
						// The date string goes through DateParser and is shown as an abbreviated
						// date.
						if( hasDate ) {
							text += ", " + DateUtils.formatDateTime(this, 
									DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if( hasAlbum ) {
						text += album;
						if( hasDate ) {
							text += ", " + DateUtils.formatDateTime(this, 
									DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if( hasDate ) {
						text += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = text + ")";
				}

				// The title here is never empty, so the URI always follows a space, e.g. "A (B)"
				// and "u" give "A (B) u".
				description = (title.length() > 0 ? title + " " : title) + item.getUri();
			}
			else {
				String uri = item.getUri();
				if( uri != null && uri.length() > 0 ) {
					description = item.getUri();
				}
				else {
					description = "";
				}
			}
		}
		else {
			description = "";
		}

		// Only a non-empty description is wrapped in the listening_to string; an empty one stays
		// empty so callers can pick a fallback.
		return description.length() > 0 ? this.getString(R.string.listening_to, description) : description;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index names an
	 * item, the item is not a live stream, and a phone ringtone is not asked of a device without
	 * telephony. The first failed check shows a toast; otherwise SetRingtoneService gets the item,
	 * the playlist folder and the ringtone type, and answers with a broadcast.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if( "mounted".equals(Environment.getExternalStorageState()) ) {
			if( this.playlist != null ) {
				AudioItem item = null;
				if( this.playlist.isValidIndex(index) ) {
					item = this.playlist.getItem(index);
				}

				if( item != null ) {
					if( item.getTrackType().isLiveStream() ) {
						String message = this.getString(R.string.unable_to_set_live_stream, 
								ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						// "phone" is Context.TELEPHONY_SERVICE.
						TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
						// A device without a phone radio cannot take a call ringtone.
						boolean noTelephony = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

						// A null TelephonyManager counts as having telephony, and notification and
						// alarm sounds are allowed either way.
						if( noTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_ITEM", 
									item);
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.AUDIO_FOLDER", 
									this.playlist.getFolder());
							intent.putExtra("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_TYPE", 
									ringtoneType);
							this.startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, 
					this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// ActivityHooks sees the back press before the default handling finishes the screen.
		ActivityHooks.onActivityBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if( view != null ) {
			int id = view.getId();
			// Play hands this screen's playlist to the player, resets it and starts the playlist's
			// current track, or track 0 with no playlist; without a bound player nothing happens.
			if( id == R.id.play ) {
				if( this.audioService != null ) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.reset();
					Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					this.startService(play);
				}
			}
			else if( id == R.id.pause ) {
				if( this.audioService != null ) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if( id == R.id.stop ) {
				if( this.audioService != null ) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if( id == R.id.prev ) {
				// While the player plays this playlist, previous and next go to the service;
				// otherwise they only move the playlist's current index and redraw the rows.
				if( this.isPlayingPlaylist() ) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if( this.playlist != null ) {
					this.playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if( id == R.id.next ) {
				if( this.isPlayingPlaylist() ) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if( this.playlist != null ) {
					this.playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if( id == R.id.indicator_shuffle_box ) {
				ShuffleMode shuffleMode;
				String shuffleText;
				// Toggles from the order in effect: SEQUENTIAL becomes SHUFFLE and any other mode
				// becomes SEQUENTIAL.
				if( this.playbackOrder() == ShuffleMode.SEQUENTIAL ) {
					shuffleMode = ShuffleMode.SHUFFLE;
					shuffleText = this.getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					shuffleText = this.getString(R.string.audio_shuffle_is_off);
				}
				if( this.playlist != null ) {
					this.playlist.setShuffleMode(shuffleMode);
				}
				// The player only gets the reshuffled list when it is playing this one.
				if( this.isPlayingPlaylist() ) {
					this.audioService.setPlaylist(this.playlist);
				}
				if( this.toast == null ) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				this.toast.setText(shuffleText);
				this.toast.show();
			}
			else if( id == R.id.indicator_repeat_box ) {
				// The next repeat mode follows the one stored in the shared preferences, not the
				// playlist's: OFF, ONE_TRACK, ALL_TRACKS, then OFF again. For example a stored
				// ONE_TRACK gives ALL_TRACKS, and setRepeatMode stores it for the next click. A
				// stored name outside RepeatMode makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(this.getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch( repeatMode ) {
					case OFF: {
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Shuffle mode in effect: the playlist's, else the bound player's, else SEQUENTIAL when
	 * neither exists.
	 */
	final ShuffleMode playbackOrder() {
		ShuffleMode order = null;
		if( order == null ) {
			if( this.playlist != null ) {
				order = this.playlist.getShuffleMode();
			}
			else if( this.audioService != null ) {
				order = this.audioService.getShuffleMode();
			}
			else {
				order = ShuffleMode.SEQUENTIAL;
			}
		}

		return order;
	}
	
	/**
	 * Context items carry the row position as item id and the action as group id, as
	 * onCreateContextMenu adds them; the playlist index is the position plus listPositionOffset.
	 * Known groups return true, while unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem ctxItem) {
		int itemId = ctxItem.getItemId();
		if( itemId != -1 ) {
			int index = itemId + this.listPositionOffset;
			Intent shareIntent = null;
			switch( ctxItem.getGroupId() ) {
				// Groups 1 to 3 act only when their can-set flag is on.
				case 1: {
					if( this.canSetRingtone ) {
						this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}

					break;
				}
				case 2:
				{
					if( this.canSetNotification ) {
						this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}

					break;
				}
				case 3:
				{
					if( this.canSetAlarm ) {
						this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}

					break;
				}
				case 4:
				{
					// An item with no describable text is shared as listening to the theme's name.
					if( this.canShare ) {
						if( this.playlist != null ) {
							AudioItem item = this.playlist.getItem(index);
							if( item != null ) {
								String text = this.describeTrack(item);
								if( text.length() == 0 ) {
									text = this.getString(R.string.listening_to, 
											UiHelper.getThemeName(this, this.themeId));
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if( shareIntent != null ) {
							this.startActivity(shareIntent);
						}
					}

					break;
				}
				// Remembers the item and opens progress dialog 3; its onPrepareDialog starts the
				// lookup.
				case 6:
				{
					if( this.playlist != null ) {
						AudioItem item = this.playlist.getItem(index);
						if( item != null ) {
							item.getTrackType().isLiveStream();
							this.trackInfoItem = item;
							this.showDialog(3);
						}
					}

					break;
				}
				// Group 11 downloads and then plays, group 12 only downloads; the two differ in
				// the download call's third argument and in the AUTOPLAY extra. Without a bound
				// cache service a DOWNLOAD intent goes to the service, and the cache receiver's
				// DOWNLOADED broadcast then starts playback when AUTOPLAY is set.
				case 11:
				{
					if( this.playlist != null ) {
						AudioItem item = this.playlist.getItem(index);
						if( item != null && item.isDownloadable() && !item.getTrackType().isLiveStream() ) {
							if( this.audioCacheService != null ) {
								this.audioCacheService.download(item.getUri(), false, true);
							}
							else {
								Intent download = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", 
										null, this.getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
								download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
								this.startService(download);
							}
						}
					}

					break;
				}
				case 12:
				{
					if( this.playlist != null ) {
						AudioItem item = this.playlist.getItem(index);
						if( item != null && item.isDownloadable() && !item.getTrackType().isLiveStream() ) {
							if( this.audioCacheService != null ) {
								this.audioCacheService.download(item.getUri(), false, false);
							}
							else {
								Intent download = new Intent(
										"com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, 
										this.getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", 
										item.getUri());
								download.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
								this.startService(download);
							}
						}
					}

					break;
				}
				// Cancelling needs the bound cache service; there is no intent for it here.
				case 13:
				{
					if( this.playlist == null || this.audioCacheService == null ) {
						break;
					}
					AudioItem item = this.playlist.getItem(index);
					if( item != null ) {
						this.audioCacheService.cancelDownload(item.getUri());
					}
					break;
				}
				// Stream and play both start the track through playTrack.
				case 14:
				{
					this.playTrack(index);
					break;
				}
				case 15:
				{
					this.playTrack(index);
					break;
				}
				// Pause and stop act only on the playlist's current track while the player plays
				// this playlist; the player is reset with autostart on before the request.
				case 16:
				{
					if( this.audioService != null && this.playlist != null ) {
						boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) 
								&& this.playlist.isCurrentIndex(index);

						if( isCurrent ) {
							this.audioService.reset();
							this.audioService.setAutoStart(true);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}

					break;
				}
				case 17:
				{
					if( this.audioService != null && this.playlist != null ) {
						boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) 
								&& this.playlist.isCurrentIndex(index);

						if( isCurrent ) {
							this.audioService.reset();
							this.audioService.setAutoStart(true);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}

					break;
				}
				// Rewind: for the playing track the player seeks to 0 and the cache's saved
				// progress is set to 0; for any other track only the saved progress is cleared,
				// which needs the cache service. The rows redraw only when something was rewound.
				case 18:
				{
					if( this.playlist != null ) {
						boolean rewound = false;
						if( this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index) ) {
							this.audioService.reset();
							this.audioService.setAutoStart(true);
							this.audioService.seekTo(0);
							if( this.audioCacheService != null ) {
								this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
							}

							rewound = true;
						}
						else if( this.audioCacheService != null ) {
							this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
							rewound = true;
						}

						if( rewound ) {
							BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
							if( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				// Without a bound cache service a DELETE intent is sent; its DELETED broadcast
				// then shows a toast if the track is in the playlist.
				case 19:
				{
					if( this.playlist != null ) {
						AudioItem item = this.playlist.getItem(index);
						if( item != null ) {
							if( this.audioCacheService != null ) {
								this.audioCacheService.deleteItem(item.getUri());
							}
							else {
								Intent delete = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", 
										null, this.getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", item.getUri());
								this.startService(delete);
							}
						}
					}

					break;
				}
				default:
					return super.onContextItemSelected(ctxItem);
			}
		}
		else {
			return super.onContextItemSelected(ctxItem);
		}
		
		return true;
	}
	
	/**
	 * Sets up the layout, theme, background and context menu, restores track info and refresh
	 * state, then gets the playlist. When the manager is neither loading nor expanding, a plain
	 * playlist is built and bound now and an expandable one is loaded; otherwise the running job's
	 * broadcast binds it later and only the refresh state is set here.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.setContentView(R.layout.audio_list);
		if( this.themeId == -1 ) {
			this.themeId = UiHelper.getThemeId(this);
		}
		
		boolean restoringTrackInfo = false;
		ActionBar actionBar = this.getSupportActionBar();
		if( actionBar != null ) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getIconId(this, "list"));
			UiHelper.applyTheme(this, actionBar, this.themeId);
		}

		ListView listView = this.getListView();
		this.registerForContextMenu(listView);
		
		this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
		if( this.backgroundImage != null ) {
			int backgroundResId = R.drawable.podcast12523_background_image;
			ImageLoader.loadImage(this.backgroundImage, this.getResources(), backgroundResId);
		}

		View frosting = this.findViewById(R.id.background_frosting);
		if( frosting != null ) {
			frosting.setBackgroundColor(2134061875);
		}

		// The keys read here must match those written in onSaveInstanceState.
		if( savedState != null ) {
			this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = this.showingTrackInfo;
			this.lastBadHtml = savedState.getString("LastBad7Html");
			this.trackInfoItem = ((AudioItem)savedState.getParcelable("GettingTrackInfo"));
			// A saved lookup item marks track info as being restored even when the dialog was not
			// showing.
			if( this.trackInfoItem != null ) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedState.getString("TrackInfoArtist");
			this.trackInfoYear = savedState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedState.getString("StatusText");
			if( this.statusText != null ) {
				this.showTitle(this.statusText);
			}

			this.startProgressWhenActionReady = savedState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		this.playOnLoad = false;
		if( !Podcast12523_PlaylistManager.isLoadingOrExpanding(this) ) {
			this.playlistIsExpandable = Playlist.isExpandable(this, 
					R.array.Podcast12523_track_types, 
					R.array.Podcast12523_track_files);
			if( this.playlistIsExpandable ) {
				this.needRefreshAction = true;
				// Track info showing or being restored passes a max age of 0 to the load;
				// otherwise the fixed max age is used.
				long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				this.loadPlaylist(maxAge);
			}
			else {
				// Built from the resource arrays with manual advance, repeat off and the current
				// shuffle order; the name and episode class are the same as in expandPlaylist.
				this.playlist = new PlaylistBuilder(this).setName("Podcast12523/podcast_playlist_477679_495624_12523").setTrackResources(this, 
					R.array.Podcast12523_track_files, R.array.Podcast12523_track_titles, 
					R.array.Podcast12523_track_descriptions, R.array.Podcast12523_track_types).setAdvanceMode(AdvanceMode.MANUAL).setShuffleMode(this.playbackOrder()).setRepeatMode(RepeatMode.OFF).setEpisodeClass("com.lanrera.murottal30juz.Podcast12523_Episode").build();
				this.bindListAdapter(listView);
			}
		}
		else {
			// A restored instance keeps the expandable and refresh flags it saved.
			if( savedState == null ) {
				this.playlistIsExpandable = Playlist.isExpandable(this, 
						R.array.Podcast12523_track_types, 
						R.array.Podcast12523_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}

			// Only an expansion shows the spinner; a load in progress does not.
			if( Podcast12523_PlaylistManager.isExpanding(this) ) {
				this.showRefreshing();
			}
		}

		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys set the media volume.
		this.setVolumeControlStream(3);
		ActivityHooks.attachToLayout(this, (LinearLayout)this.findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);
		// "window" is Context.WINDOW_SERVICE; the rotation is read once when the screen is made.
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if( display != null ) {
			this.displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Builds the menu for one row, adding each entry under the group id that onContextItemSelected
	 * dispatches on, with the row position as item id. With no playlist or an invalid index the
	 * menu gets no entries at all, and without a bound cache service only share and track info are
	 * added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = adapterInfo.position;
		int index = this.listPositionOffset + position;
		if( this.playlist == null || !this.playlist.isValidIndex(index) ) {
			return;
		}
		
		AudioItem item = this.playlist.getItem(index);
		if( item != null ) {
			contextMenu.setHeaderTitle(item.getTitle());
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// An item the cache could still fetch (downloadable, not a local file, no cached file yet)
		// gets download, cancel, stream, pause, stop and rewind entries; any other item gets play,
		// pause, stop, rewind and, when the file is cached, delete.
		if( this.audioCacheService != null ) {
			if( item != null && item.isDownloadable() && !item.isLocalFile() 
					&& !this.audioCacheService.hasFile(item.getUri()) ) {
				if( USE_TRACK_SOURCE_IMAGE ) {
					boolean canDownload = false;
					String uri = item.getUri();
					if( this.audioCacheService != null ) {
						CacheStatus status = this.audioCacheService.getStatus(uri);
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing; download-and-play is also left out while it streams.
						canDownload = status != CacheStatus.QUEUED 
								&& status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED 
								&& status != CacheStatus.PLAYING;
					}

					if( canDownload ) {
						if( this.audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING ) {
							contextMenu.add(11, adapterInfo.position, 0, 
									R.string.audio_context_menu_download_and_play);
						}

						contextMenu.add(12, adapterInfo.position, 0, 
								R.string.audio_context_menu_download);
					}
				}

				String uri = item.getUri();
				boolean isDownloading = false;
				if( this.audioCacheService != null && this.audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING ) {
					isDownloading = true;
				}

				if( isDownloading ) {
					contextMenu.add(13, adapterInfo.position, 0, 
							R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = false;
				String streamUri = item.getUri();
				if( this.audioCacheService != null ) {
					CacheStatus status = this.audioCacheService.getStatus(streamUri);
					// Stream follows the same rule, with STREAMING in place of QUEUED.
					canStream = status != CacheStatus.STREAMING 
							&& status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED 
							&& status != CacheStatus.PLAYING;
				}

				if( canStream ) {
					contextMenu.add(14, adapterInfo.position, 0, 
							R.string.audio_context_menu_stream);
				}

				// isCurrent implies a bound player, so the calls on audioService after it need no
				// null check.
				boolean samePlaylist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				boolean isCurrent = samePlaylist && this.playlist.isCurrentIndex(index);
				if( isCurrent && this.audioService.isPlaying() ) {
					contextMenu.add(16, adapterInfo.position, 0, 
							R.string.audio_context_menu_pause);
				}

				// Stop appears for the current track while it plays or is paused, with rewind when
				// its position is past 0; for other tracks rewind appears when the cache holds
				// progress above 0.
				if( isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused()) ) {
					contextMenu.add(17, adapterInfo.position, 0, 
							R.string.audio_context_menu_stop);
					if( this.audioService != null && this.audioService.getPosition() > 0 ) {
						contextMenu.add(18, adapterInfo.position, 0, 
								R.string.audio_context_menu_rewind);
					}
				}
				else if( this.audioCacheService.getProgress(item.getUri()) > 0 ) {
					contextMenu.add(18, adapterInfo.position, 0, 
							R.string.audio_context_menu_rewind);
				}
			}
			else {
				boolean samePlaylist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				boolean isCurrent = samePlaylist && this.playlist.isCurrentIndex(index);

				PlayerState playState = this.playlist.getPlayerState();
				// Play is offered unless this is the current track of the playing list and the
				// player state is Playing.
				if( !isCurrent || playState != PlayerState.Playing ) {
					contextMenu.add(15, adapterInfo.position, 0, 
							R.string.audio_context_menu_play);
				}

				if( isCurrent ) {
					if( playState == PlayerState.Playing || playState == PlayerState.Preparing ) {
						contextMenu.add(16, adapterInfo.position, 0, 
								R.string.audio_context_menu_pause);
					}

					if( playState != PlayerState.Stopped ) {
						contextMenu.add(17, adapterInfo.position, 0, 
								R.string.audio_context_menu_stop);
					}

					if( this.audioService != null && this.audioService.getPosition() > 0 ) {
						contextMenu.add(18, adapterInfo.position, 0, 
								R.string.audio_context_menu_rewind);
					}
				}
				else if( this.audioCacheService.getProgress(item.getUri()) > 0 ) {
					contextMenu.add(18, adapterInfo.position, 0, 
							R.string.audio_context_menu_rewind);
				}

				if( item != null && this.audioCacheService.hasFile(item.getUri()) ) {
					contextMenu.add(19, adapterInfo.position, 0, 
							R.string.audio_context_menu_delete);
				}
			}
		}

		if( this.canShare ) {
			contextMenu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
		}
		// Track info, which onContextItemSelected handles as group 6.
		contextMenu.add(6, adapterInfo.position, 0, R.string.track_info_dialog_title);
	}
	
	/**
	 * Dialog ids: 0 is the about dialog, 2 the track info and 3 the progress of a lookup; the view
	 * of dialog 2 is kept in trackInfoView for onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch( id ) 
		{
		case 0: {
			ret = DialogFactory.createAboutDialog( this );
			break;
		}
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			ret = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new InfoOkListener(this)).setOnCancelListener(new InfoCancelListener(this)).create();
			break;
		}
		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			ret = progress;
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new ProgressCancelListener(this));
			break;
		}
		default: {
			ret = super.onCreateDialog(id);
			break;
		}
		}

		return ret;
	}
	
	/**
	 * The share item's provider gets an intent built now, so it describes the track at the time
	 * the menu is made; without the share action the item is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if( this.showShareAction ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null ) {
				ShareActionProvider share = (ShareActionProvider)shareItem.getActionProvider();
				if( share != null ) {
					share.setShareHistoryFileName("share_history.xml");
					share.setShareIntent(this.buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		UiHelper.addCommonMenuItems(inflater, menu, true);
		// The refresh item is kept only for an expandable playlist, and a spinner asked for before
		// the menu existed starts here.
		if( this.needRefreshAction ) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if( this.startProgressWhenActionReady ) {
				this.showRefreshing();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels a running metadata lookup, forgets the lookup item and the player reference, and
	 * releases the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		super.onDestroy();
		AudioService service = this.audioService;
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Opens the episode screen for the tapped index. The playlist travels through the manager's
	 * static current playlist rather than the intent, and FLAG_ACTIVITY_CLEAR_TOP brings back an
	 * episode screen already in the task instead of stacking another.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = position + this.listPositionOffset;
		if( index >= 0 ) {
			Intent episode = new Intent(this, Podcast12523_Episode.class);
			episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episode.putExtra("TRACK_INDEX", index);
			Podcast12523_PlaylistManager.setCurrentPlaylist(this.playlist);
			ActivityHooks.runWhenReady(this, new EpisodeLaunchRunnable(this, episode));
		}

		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Items not handled here go on to the common menu items and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch( item.getItemId() ) {
		case R.id.preferences: {
			this.startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, 
						this.audioService.getClass()));
			}

			handled = true;
			break;
		}
		case R.id.refresh: {
			// The list position is saved before the playlist is rebuilt.
			this.savePlaybackState();
			this.expandPlaylist();
			handled = true;
			break;
		}
		case R.id.share: {
			this.startActivity(this.buildShareIntent());
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			handled = false;
			if( this.playlist != null ) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}

			break;
		}
		case R.id.repeat_mode_single: {
			handled = false;
			if( this.playlist != null ) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;
		}
		case R.id.repeat_mode_all: {
			handled = false;
			if( this.playlist != null ) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;
		}
		case R.id.goto_current_track: {
			// Opens the episode screen for the current index only while the player plays this
			// playlist and it has a current track; otherwise a toast says there is none.
			if( this.playlist == null || this.audioService == null ) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if( !samePlaylist || currentIndex == -1 ) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else {
					Intent episode = new Intent(this, Podcast12523_Episode.class);
					episode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episode.putExtra("TRACK_INDEX", currentIndex);
					Podcast12523_PlaylistManager.setCurrentPlaylist(this.playlist);
					this.startActivity(episode);
				}
			}

			handled = true;
			break;
		}
		default: {
			handled = false;
		}
		}
		return handled || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}
	
	/**
	 * Dialog 2 shows each info row with its text or hides it when the text is empty, and a missing
	 * title falls back to a no-title string; dialog 3 starts the lookup that fits the track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Prepare dialog for track info
		if( id == 2 ) {
			if( this.showingTrackInfo && this.trackInfoView != null ) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if( titleText != null ) {
					if( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ) {
						titleText.setText(this.trackInfoTitle);
					}
					else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				// Each field's heading, line and text views share one visibility, so a hidden
				// field leaves no empty row.
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 ) {
					if( artistHeading != null ) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if( artistLine != null ) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if( artistText != null ) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if( artistHeading != null ) {
						artistHeading.setVisibility(View.GONE);
					}

					if( artistLine != null ) {
						artistLine.setVisibility(View.GONE);
					}

					if( artistText != null ) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 ) {
					if( albumHeading != null ) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if( albumLine != null ) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if( albumText != null ) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if( albumHeading != null ) {
						albumHeading.setVisibility(View.GONE);
					}

					if( albumLine != null ) {
						albumLine.setVisibility(View.GONE);
					}

					if( albumText != null ) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if( this.trackInfoYear != null && this.trackInfoYear.length() > 0 ) {
					if( yearHeading != null ) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if( yearLine != null ) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if( yearText != null ) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if( yearHeading != null ) {
						yearHeading.setVisibility(View.GONE);
					}

					if( yearLine != null ) {
						yearLine.setVisibility(View.GONE);
					}

					if( yearText != null ) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 ) {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if( shoutcastText != null ) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if( shoutcastText != null ) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 ) {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if( descriptionLine != null ) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if( descriptionText != null ) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the text is laid out; it restores the
						// saved scroll once.
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if( scrollView != null ) {
							scrollView.post(new ScrollToTopRunnable(this, scrollView));
						}
					}
				}
				else {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if( descriptionLine != null ) {
						descriptionLine.setVisibility(View.GONE);
					}

					if( descriptionText != null ) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		// Prepare dialog for getting track info
		else 
		{
			// Three lookups by track kind: a live stream's server metadata unless its URI failed
			// before, a bundled asset's tags through its file descriptor, or a remote file's tags
			// by URI. The loaded and failed callbacks all end by closing this dialog and showing
			// dialog 2.
			if( id == 3 ) {
				final AudioItem item = this.trackInfoItem;
				// Without an item the progress dialog is closed from a post, after this prepare
				// has returned.
				if( item == null ) {
					if( this.handler != null ) {
						this.handler.post( new NoItemRunnable(this) );
					}
					
					return;
				}

				if( item.getTrackType().isLiveStream() ) {
					if( this.isNewHtml(item.getUri()) ) {
						this.trackInfoItem = item;
						CacheTaskCallback callback = new CacheTaskCallback(this, item);
						
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						metadataTask = fetchTask;
						
						fetchTask.execute(new String[] {item.getUri()});
						
					}
					else {
						// A URI equal to lastBadHtml skips the fetch and shows empty stream
						// metadata.
						this.showTrackInfo(item, StreamMetadata.empty());
					}

				}
				else {
					this.trackInfoItem = item;
					TrackCallback callback = new TrackCallback(this, item);
					if( item.isLocalFile() ) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.metadataTask = assetTask;
						try {
							String path = item.getUri();
							// Bundled files are opened from the assets under the playlist folder;
							// for example folder "a" and uri "b.mp3" give "a/b.mp3", and an empty
							// folder leaves the uri as it is.
							String folder = this.playlist.getFolder();
							if( folder != null && !"".equals(folder) ) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor descriptor = this.getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] {descriptor});
						}
						catch(IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							this.trackInfoItem = null;
							if( this.handler != null ) {
								this.handler.post( new IoErrorRunnable(this, item) );
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						this.metadataTask = remoteTask;
						remoteTask.execute(new String[] {item.getUri()});
					}

				}

			}
		}
	}
	
	/**
	 * The go-to item shows only while the player plays this playlist and the playlist has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if( gotoItem != null ) {
			if( this.playlist != null && this.audioService != null ) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				gotoItem.setVisible(samePlaylist && currentIndex != -1);
			}
			else {
				gotoItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For an expandable playlist, picks up what the manager left while the screen was stopped: an
	 * EXPANDED status expands again and a SAVED status reloads with the fixed max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if( this.playlistIsExpandable ) {
			ActivityHooks.onActivityRestart();
			PlaylistStatus status = Podcast12523_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED ) {
				this.expandPlaylist();
			}
			else if( status == PlaylistStatus.SAVED ) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied to the list in onResume.
		this.listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if( this.listState != null ) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		ActivityHooks.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves what onCreate reads back under the same keys; the scroll position is taken from the
	 * dialog only while track info shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		if( this.trackInfoItem != null ) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if( this.showingTrackInfo && this.trackInfoView != null ) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if( scrollView != null ) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	/**
	 * Binds both services and registers the four receivers, each only when not already bound,
	 * binding or registered, so a repeated onStart does not double them; onStop releases each and
	 * clears its field.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);
		UiHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
		// onStop drops the seek bar; the service receiver moves it while it is set.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		this.bindPlayer();
		if( !this.cacheServiceBound && !this.cacheServiceBinding ) {
			this.cacheServiceBinding = true;
			Intent cacheIntent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, this, 
					AudioCacheService.class);
			// Flag 1 is Context.BIND_AUTO_CREATE, so the service is created for the binding.
			this.bindService(cacheIntent, this.cacheConnection, 1);
		}

		if( this.audioCacheServiceReceiver == null ) {
			IntentFilter cacheFilter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new Podcast12523$AudioCacheServiceReceiver(this);
			if( this.audioCacheServiceReceiver != null ) {
				this.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
			}
		}

		if( this.audioServiceReceiver == null ) {
			IntentFilter audioFilter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Podcast12523$AudioServiceReceiver(this);
			if( this.audioServiceReceiver != null ) {
				this.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}

		if( this.setRingtoneReceiver == null ) {
			IntentFilter ringtoneFilter = new IntentFilter("com.lanrera.murottal30juz.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lanrera.murottal30juz.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Podcast12523$SetRingtoneReceiver(this);
			if( this.setRingtoneReceiver != null ) {
				this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}

		if( this.playlistManagerReceiver == null ) {
			playlistFilter = new IntentFilter("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Podcast12523$PlaylistManagerReceiver(this);
			if( this.playlistManagerReceiver != null ) {
				this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
	 * cache load, unbinds both services, detaches the cache service from the adapter, unregisters
	 * the receivers and drops the view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if( playlistIsExpandable ) {
			if( !Podcast12523_PlaylistManager.isSavingOrExpanding(this) ) {
				this.savePlaylist();
			}
		}
		
		if( cacheLoadTask != null ) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		
		// Unbinding is done while a bind is still pending too, since bindService was already
		// called; both flags are cleared so the next onStart binds anew.
		if( this.playerServiceBound || this.playerServiceBinding ) {
			this.unbindService(this.playerConnection);
			this.playerServiceBound = false;
			this.playerServiceBinding = false;
		}
		
		// The adapter is the PlaylistAdapter that bindListAdapter sets.
		PlaylistAdapter listAdapter = (PlaylistAdapter)this.getListAdapter();
		if( listAdapter != null ) {
			listAdapter.setPlaylistListener( null );
		}
		if( this.cacheServiceBound || this.cacheServiceBinding ) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheServiceBinding = false;
		}

		if( this.audioCacheServiceReceiver != null ) {
			this.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		if( this.audioServiceReceiver != null ) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if( this.setRingtoneReceiver != null ) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if( this.playlistManagerReceiver != null ) {
			this.unregisterReceiver( this.playlistManagerReceiver );
			this.playlistManagerReceiver = null;
		}

		trackTitleView = null;
		// The seek bar stays null until the next onStart, and the title view is looked up again by
		// the next showTitle.
		seekBar = null;
		this.hideRefreshing();
		ActivityHooks.onActivityStopped(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}
	
	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName = null;
		
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = this.getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = this.getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = this.getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return typeName;
	}
	
	/**
	 * Makes index the playlist's current track and asks the player to start it; a saved cache
	 * progress of 0 or more goes as SEEK_TO, so the track resumes where it stopped. Without a
	 * bound player only the index moves. The item comes from the list adapter, so the adapter must
	 * already be set.
	 */
	void playTrack(int index) {
		if( playlist != null ) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
		if( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", index);
			if( audioCacheService != null ) {
				int progress = audioCacheService.getProgress(item.getUri());
				if( progress >= 0 ) {
					play.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", progress);
				}
			}
			
			this.startService(play);
			
			// The title view is looked up again by the next showTitle.
			trackTitleView = null;
			if( !playerServiceBound ) { 
				playerServiceBinding = true;
				bindService(play, playerConnection, 1);
			}
			
		}
	}
	
	/**
	 * Binds the player unless it is bound or a bind is pending; PlayerConnection clears the
	 * pending flag when it connects.
	 */
	final void bindPlayer() {
		if( !playerServiceBound && !playerServiceBinding ) {
			this.playerServiceBinding = true;
			Intent audio = new Intent("com.lanrera.murottal30juz.audio.action.START", null, this, 
					AudioService.class);
			audio.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			this.bindService( audio, playerConnection, 1 );
		}

	}
		
	/**
	 * The text is kept in statusText for the saved state even when the title view is missing.
	 */
	void showTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}
	
	/**
	 * While the player is active the text is listening_to with its current name, unless that is
	 * the no-track string, followed by a space and the current item's URI; otherwise the
	 * playlist's current track through describeTrack. When both give nothing, the text is
	 * listening_to with the theme's name.
	 */
	private Intent buildShareIntent() {
		String trackName = "";
		
		if( this.audioService != null && this.audioService.isActive() ) {
			String title = this.audioService.getCurrentName();
			if( title != null && title.length() > 0 && !title.equals(
					this.getString(R.string.no_track)) ) {
				trackName = this.getString(R.string.listening_to, title);
			}

			AudioItem item = this.audioService.getCurrentItem();
			if( item != null ) {
				if (trackName.length() > 0) {
					trackName += " ";
				}
				trackName += item.getUri();
			}
		}
		else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
			trackName = this.describeTrack(playlist.getCurrentItem());
		}
		
		if (trackName.length() == 0) {
			trackName = this.getString(R.string.listening_to, UiHelper.getThemeName(this, themeId));
		}

		Intent share = new Intent("android.intent.action.SEND");
		share.setType("text/plain");
		share.putExtra("android.intent.extra.TEXT", trackName);
		
		return share;
	}

	/**
	 * Applies the mode to the player and the playlist and stores its name under REPEAT_MODE, where
	 * the repeat indicator reads it next time; a null or empty message shows no toast, as the menu
	 * items pass.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if( this.audioService != null ) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if( this.playlist != null ) {
			this.playlist.setRepeatMode(repeatMode);
		}

		String themePrefs = "com.lanrera.murottal30juz.SoundBoardActivity";
		SharedPreferences prefs = this.getSharedPreferences(themePrefs, MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if( prefsEditor != null ) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if( message != null && message.length() > 0 ) {
			if( message != null && message.length() > 0 ) {
				if( this.toast == null ) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if( this.toast != null ) {
					this.toast.setText(message);
					this.toast.show();
				}
			}
		}
	}
	
	/**
	 * False for null and for the URI last stored in lastBadHtml.
	 */
	boolean isNewHtml(String html) {
		if (html == null || html.equals(this.lastBadHtml)) {
			return false;
		}
		else 
		{
			return true;
		}
	}
	
	/**
	 * Ends the lookup: clears the task and item, so CacheLoadTask will not resume it, and posts
	 * ShowInfoRunnable so the dialogs are touched on the main thread.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		this.metadataTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post( new ShowInfoRunnable(this, item, metadata));
		}
	}
	
	/**
	 * Fills the track info fields from the item and, when available, from the stream metadata.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Compared by reference with StreamMetadata.empty().
		if( metadata != null && metadata != StreamMetadata.empty() ) {
			String separator = System.getProperty("line.separator");
			if( metadata.getCurrentSong().length() > 0 ) {
				// A song now playing goes under the title after a blank line; for example title
				// "Radio" and song "S" give "Radio", an empty line, then "S".
				this.trackInfoTitle = item.getTitle() + separator + separator + metadata.getCurrentSong();
			}
			else {
				this.trackInfoTitle = item.getTitle();
			}
			// Online unless the stream status is 0, then the current and unique listeners, the
			// peak, the maximum and the bitrate, one per line.
			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? this.getString(R.string.metadata_status_online)
					: this.getString(R.string.metadata_status_offline)).append(separator)
					.append(this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.getPeakListeners()))).append(separator)
					.append(this.getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.getMaxListeners()))).append(separator)
					.append(this.getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.getBitrate()))).toString();
		}
		else {
			this.trackInfoTitle = item.getTitle();
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year come from the item; playlist items carry none, so their dialog
		// rows are hidden for stream info.
		this.trackInfoArtist = item.getArtist();
		this.trackInfoAlbum = item.getAlbum();
		this.trackInfoYear = item.getYear();
		this.trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the service's current track when it plays the same list.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if( this.audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if( servicePlaylist != null ) {
				Playlist.reset();
				// When the player already holds this screen's playlist object, the current index
				// is left as it is and only the repeat mode is copied.
				if( !servicePlaylist.isSameInstance( this.playlist ) ) {
					// A player holding another playlist keeps it: the method returns without
					// handing the new list over.
					if( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					
					// The player list's index is used only when its item is the player's current
					// item; otherwise that item is searched in the new list, first as an item and
					// then by URI, giving -1 when absent.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if( currentIndex == -1 || !AudioItem.isSame( servicePlaylist.getItem( currentIndex ), 
							this.audioService.getCurrentItem() ) ) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if( currentItem != null ) {
							currentIndex = newPlaylist.indexOfItem( currentItem );
							if( currentIndex == -1 ) {
								currentIndex = newPlaylist.indexOfUri( currentItem.getUri() );
							}
						}
						else {
							currentIndex = -1;
						}
					}
					
					// An index that was not found leaves the new list's current index unchanged.
					if( newPlaylist.isValidIndex( currentIndex ) ) {
						newPlaylist.setCurrentIndex( currentIndex );
					}
				}
				
				newPlaylist.setRepeatMode( this.audioService.getRepeatMode() );
			}
			
			// A player with no playlist also gets the new one here.
			this.audioService.setPlaylist( newPlaylist );
			this.audioService.reset();
		}
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache's path for it.
	 */
	boolean isFileCached(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0 
				&& new File(this.audioCacheService.getFilePath(uri)).exists();
	}
	
	void setCurrentTimeText(String text) {
		if( this.timeCurrentView == null ) {
			this.timeCurrentView = (TextView)this.findViewById( R.id.time_current );
		}
		if( this.timeCurrentView != null ) {
			this.timeCurrentView.setText( text );
		}
	}
	
	/**
	 * Cancels a running CacheLoadTask before starting a new one, so only the newest resumes a
	 * pending lookup.
	 */
	void startCacheLoad() {
		if( this.cacheLoadTask != null ) {
			this.cacheLoadTask.cancel( true );
		}
		this.cacheLoadTask = new CacheLoadTask( this );
		if( this.cacheLoadTask != null ) {
			this.cacheLoadTask.execute( new Void[0] );
		}
	}
	
	/**
	 * Puts the progress view into the refresh item, or, before the menu exists, sets the flag that
	 * onCreateOptionsMenu acts on.
	 */
	private void showRefreshing() {
		if( refreshItem != null ) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		}
		else {
			startProgressWhenActionReady = true;
		}
	}
	
	final void hideRefreshing() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		this.startProgressWhenActionReady = false;
	}

	/**
	 * Expand the playlist
	 */
	final void expandPlaylist() {
		Intent expand = new Intent("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.action.EXPAND", 
				null, this.getApplicationContext(), Podcast12523_PlaylistManager.class);
		// An empty playlist with this screen's name and modes is handed to the manager through its
		// static current playlist, together with the resource ids and file name in the intent; the
		// PLAYLIST_EXPANDED broadcast later brings the result.
		Playlist podcast = new PlaylistBuilder(this)
				.setName("Podcast12523/podcast_playlist_477679_495624_12523")
				.setAdvanceMode( AdvanceMode.MANUAL )
				.setShuffleMode( playbackOrder() )
				.setRepeatMode( RepeatMode.OFF )
				.setEpisodeClass( "com.lanrera.murottal30juz.Podcast12523_Episode" )	
				.build();
		if( podcast != null ) {
			Podcast12523_PlaylistManager.setCurrentPlaylist( podcast );
			expand.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Podcast12523_track_files );
			expand.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Podcast12523_track_titles );
			expand.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Podcast12523_track_descriptions );
			expand.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Podcast12523_track_types );
			expand.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", 
					"Podcast12523_playlist.json" );
			expand.putExtra( "com.lanrera.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					true );
			this.startService(expand);
			this.showRefreshing();
		}
		else {
			// When no playlist could be built, the list is bound to whatever playlist the screen
			// has.
			Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
			this.bindListAdapter( this.getListView() );
		}

	}

	/**
	 * Save the playlist
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.action.SAVE", 
				null, this, Podcast12523_PlaylistManager.class);
		intent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", 
				"Podcast12523_playlist.json");
		// The manager reads the playlist from its static current playlist, so it is set before the
		// service starts.
		Podcast12523_PlaylistManager.setCurrentPlaylist( this.playlist );
		this.startService(intent);
	}
	
	/**
	 * launch playlist manager
	 * @param maxAgeMillis
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.action.LOAD", 
				null, this, Podcast12523_PlaylistManager.class);
		loadIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.FILENAME", 
				"Podcast12523_playlist.json");
		loadIntent.putExtra("com.lanrera.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the
		// receiver expands the playlist instead.
		this.startService(loadIntent);
	}
	
	/**
	 * Attaches or refreshes the list adapter and restores the saved list position.
	 * 
	 * @param list View
	 */
	void bindListAdapter(ListView list) {
		if( list != null ) {
			if( this.getListAdapter() == null ) {
				PlaylistAdapter adapter = new PlaylistAdapter( this, playlist, audioCacheService, 
						R.layout.podcast_list_row_podcast12523 );
				this.setListAdapter(adapter);
			}
			else 
			{
				PlaylistAdapter podcastPA = (PlaylistAdapter)this.getListAdapter();
				if( podcastPA != null ) {
					podcastPA.setPlaylist(playlist);
					if( audioCacheService != null ) {
						podcastPA.setPlaylistListener( audioCacheService );
					}
				}
			}
			
			SharedPreferences prefs = this.getPreferences(0);
			if( prefs != null ) {
				int index = prefs.getInt( "listIndex", 0 );
				int top = prefs.getInt( "listTop", 0 );
				this.getListView().setSelectionFromTop(index, top);
			}
			
			if( playOnLoad && playlist != null && audioService != null ) {
				boolean selectedTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				// Read as stopped, or paused on another playlist: a player paused on this playlist
				// is left paused.
				if( audioService.isStopped() || audioService.isPaused() && !selectedTrack ) {
					playTrack(0);
				}

				playOnLoad = false;
			}

		}
	}
	
	/**
	 * Stores the first visible row and its top offset, plus the player state and current index, in
	 * this activity's preferences; bindListAdapter reads the first two back.
	 */
	private void savePlaybackState() {
		int pos = this.getListView().getFirstVisiblePosition();
		View firstChild = this.getListView().getChildAt(0);
		// With no rows shown the offset is 0.
		int listTop = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences prefs = this.getPreferences(0);
		if( prefs != null ) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if( prefsEd != null ) {
				prefsEd.putInt("listIndex", pos);
				prefsEd.putInt("listTop", listTop);
				if( playlist != null ) {
					prefsEd.putString("playerState", playlist.getPlayerState().name());
					prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * True only when a player is bound and isSamePlaylist matches its playlist with this screen's;
	 * false when either is missing.
	 */
	final boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;
		if( audioService != null && playlist != null ) {
			playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return playingPlaylist;
	}

	/** Keeps the bound AudioService in the screen's field and clears the pending bind. */
	static final class PlayerConnection implements ServiceConnection {
		private final Podcast12523 activity;

		PlayerConnection( Podcast12523 activity ) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			activity.audioService = ((AudioService.AudioServiceBinder)binder).getService();
			activity.playerServiceBound = true;
			activity.playerServiceBinding = false;
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			// Clearing both flags lets the next onStart or bindPlayer bind again.
			activity.audioService = null;
			activity.playerServiceBound = false;
			activity.playerServiceBinding = false;
		}
	}

	/**
	 * Keeps the bound AudioCacheService in the screen's field, hands it to the rows, and asks it
	 * for this screen's cache file, whose LOADED broadcast the cache receiver waits for.
	 */
	static final class CacheConnection implements ServiceConnection {
		private final Podcast12523 activity;

		CacheConnection( Podcast12523 activity ) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			activity.audioCacheService = ((ServiceBinder)binder).getService();
			activity.cacheServiceBound = true;
			activity.cacheServiceBinding = false;
			PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
			if( adapter != null ) {
				adapter.setPlaylistListener( activity.audioCacheService );
			}
			// The LOADED broadcast for this file makes the cache receiver call startCacheLoad.
			activity.audioCacheService.queueLoad( "Podcast12523_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			activity.audioCacheService = null;
			activity.cacheServiceBound = false;
			activity.cacheServiceBinding = false;
		}
	}

	/** The progress timer's tick: redraws the rows through the screen's refresh runnable. */
	static final class SessionCallback implements Runnable {
		private final Podcast12523 activity;

		SessionCallback( Podcast12523 activity ) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.refreshRunnable.run();
		}
	}

	/** Redraws the rows, so their overlays follow the cache and the player. */
	static final class RefreshRunnable implements Runnable {
		private final Podcast12523 activity;

		RefreshRunnable( Podcast12523 activity ) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on the main thread once a track's metadata is ready: fills the track info fields,
	 * closes the progress dialog and shows the track info dialog.
	 */
	static final class ShowInfoRunnable implements Runnable {
		private final Podcast12523 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		ShowInfoRunnable( Podcast12523 activity, AudioItem item, StreamMetadata metadata ) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.setTrackInfo( item, metadata );
			// The progress dialog is removed, not just dismissed, so the next showDialog(3)
			// creates it anew.
			activity.removeDialog( 3 );
			// Set before showDialog, because onPrepareDialog fills dialog 2 only while it is true.
			activity.showingTrackInfo = true;
			activity.showDialog( 2 );
		}
	}

	/**
	 * Hears the stream server's metadata. A stream whose page could not be read is remembered in
	 * lastBadHtml, so it is not fetched again, and its info shows without the server's numbers.
	 */
	static final class CacheTaskCallback implements MetadataTaskListener<StreamMetadata> {
		private final Podcast12523 activity;
		private final AudioItem item;

		CacheTaskCallback( Podcast12523 activity, AudioItem item ) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded( StreamMetadata metadata ) {
			activity.showTrackInfo( item, metadata );
		}

		@Override
		public void onMetadataFailed() {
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
	static final class TrackCallback implements MetadataTaskListener<AudioItem> {
		private final Podcast12523 activity;
		private final AudioItem item;

		TrackCallback( Podcast12523 activity, AudioItem item ) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded( AudioItem tags ) {
			if( tags.title == null || tags.title.length() == 0 ) {
				tags.title = item.getTitle();
			}
			// The tags object is what gets shown, and its description always comes from the
			// playlist item.
			tags.description = item.getDescription();
			activity.showTrackInfo( tags, StreamMetadata.empty() );
		}

		@Override
		public void onMetadataFailed() {
			activity.metadataTask = null;
			activity.trackInfoItem = null;
			activity.handler.post( new IoErrorRunnable( activity, item ) );
		}

		@Override
		public void onMetadataCancelled() {
		}
	}

	/**
	 * Started when this screen's cache file has loaded: resumes a track info lookup that was
	 * pending when the screen was recreated, by showing the progress dialog that starts it.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12523 activity;

		CacheLoadTask( Podcast12523 activity ) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground( Void... params ) {
			// No background work; onPostExecute runs on the main thread once the task has passed
			// through the executor.
			return null;
		}

		@Override
		protected void onPostExecute( Void result ) {
			activity.cacheLoadTask = null;
			// Resumes only a lookup that has an item, no running task and no info dialog already
			// showing.
			if( activity.trackInfoItem != null && activity.metadataTask == null && !activity.showingTrackInfo ) {
				activity.showDialog( 3 );
			}
		}
	}

	/** A track's tags could not be read: its info shows what the playlist knows of it. */
	static final class IoErrorRunnable implements Runnable {
		private final Podcast12523 activity;
		private final AudioItem item;

		IoErrorRunnable( Podcast12523 activity, AudioItem item ) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Runs ShowInfoRunnable directly, since this runnable is itself posted to the handler.
			new ShowInfoRunnable( activity, item, StreamMetadata.empty() ).run();
		}
	}

	/** There was no track to look up: closes the progress dialog and says so. */
	static final class NoItemRunnable implements Runnable {
		private final Podcast12523 activity;

		NoItemRunnable( Podcast12523 activity ) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog( 3 );
			Toast.makeText( activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
		}
	}

	/** Puts the track info text at its saved scroll position, the top unless one was restored. */
	static final class ScrollToTopRunnable implements Runnable {
		private final Podcast12523 activity;
		private final ScrollView scroller;

		ScrollToTopRunnable( Podcast12523 activity, ScrollView scroller ) {
			this.activity = activity;
			this.scroller = scroller;
		}

		@Override
		public void run() {
			scroller.scrollTo( 0, activity.trackInfoScrollY );
			// Reset so later showings start at the top.
			activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * The track info dialog's OK button: the dialog is closed and dropped, so the next track's
	 * info gets a dialog made and filled afresh.
	 */
	static final class InfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12523 activity;

		InfoOkListener( Podcast12523 activity ) {
			this.activity = activity;
		}

		@Override
		public void onClick( DialogInterface dialog, int which ) {
			activity.showingTrackInfo = false;
			activity.removeDialog( 2 );
		}
	}

	/** The track info dialog was cancelled: it is dropped, as its OK button does. */
	static final class InfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12523 activity;

		InfoCancelListener( Podcast12523 activity ) {
			this.activity = activity;
		}

		@Override
		public void onCancel( DialogInterface dialog ) {
			activity.showingTrackInfo = false;
			activity.removeDialog( 2 );
		}
	}

	/** The progress dialog was cancelled: the pending metadata lookup is dropped. */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12523 activity;

		ProgressCancelListener( Podcast12523 activity ) {
			this.activity = activity;
		}

		@Override
		public void onCancel( DialogInterface dialog ) {
			if( activity.metadataTask != null ) {
				activity.metadataTask.cancel( true );
			}
			// Clearing trackInfoItem keeps CacheLoadTask from restarting the cancelled lookup.
			activity.metadataTask = null;
			activity.trackInfoItem = null;
		}
	}
}
