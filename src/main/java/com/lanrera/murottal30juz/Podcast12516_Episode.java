/*
 * Displays one track of the current Podcast12516 playlist and drives its playback and download
 * through two bound services: AudioService plays audio, and AudioCacheService holds cached files,
 * statuses and saved positions. onStart fetches the playlist and shows the track held in
 * currentTrack or named by the intent's TRACK_INDEX. It then binds both services and registers
 * three broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so
 * audioService and cacheService are null outside that window and methods check them before use.
 * Play, pause, stop, download and delete requests go out as calls or intents, and the receivers
 * feed player state, position, download progress and cache status back into the seek bar, status
 * line, play/pause icons and menus. A play tap made before the audio service connects is held in
 * pendingPlay and replayed once the connection arrives.
 */
package com.lanrera.murottal30juz;

import android.app.Dialog;
import android.content.BroadcastReceiver;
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

public class Podcast12516_Episode extends SherlockActivity {

	/**
	 * Checked in onPrepareOptionsMenu, where false hides the download, cancel and delete items,
	 * and in onCreateContextMenu, where it gates only the two download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared by all instances and used only in onCreate to look up the "list" icon for the action
	 * bar.
	 */
	private static ThemeHelper actionBarHelper = new ThemeHelper();

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of building a share intent
	 * for the current track.
	 */
	private boolean shareEnabled = false;

	/**
	 * This and the next three menu fields are cached by onCreateOptionsMenu and stay null until
	 * the menu is first built, so each update method checks them before touching visibility.
	 */
	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	private ImageView backgroundImage;

	/**
	 * Each receiver field is non-null only between onStart, which registers it, and onStop, which
	 * unregisters and clears it; the null check in onStart keeps a receiver from being registered
	 * twice.
	 */
	private Podcast12516_Episode.FileDownloaderReceiver fileDownloaderReceiver;

	private Podcast12516_Episode.AudioServiceReceiver audioServiceReceiver;

	private Podcast12516_Episode.AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Progress and max are in milliseconds. The bar is found lazily by getSeekBar, found again on
	 * every updateSeekBar, and cleared in onStop so a restarted screen looks it up afresh.
	 */
	SeekBar seekBar;

	TextView currentTimeText;

	private TextView totalTimeText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View buttonsView;

	/**
	 * Counts kilobytes received; looked up lazily by the receivers and hidden once a download
	 * completes, is cancelled or fails.
	 */
	ProgressBar downloadProgress;

	private TextView statusText;

	/**
	 * Playlist index of the displayed track, -1 while none is shown. playTrack sets it only after
	 * finding an item there, and it is saved as "Track" in the instance state and restored in
	 * onCreate.
	 */
	int currentTrack = -1;

	/**
	 * Blinks the current time while the player prepares: each tick flips the text between visible
	 * and invisible, and stopBuffering puts it back to visible so the text never ends up hidden.
	 */
	private ProgressTimer bufferingIndicator = new ProgressTimer(new Runnable() {
		@Override
		public void run() {
			// toggles the current time text
			if (currentTimeText != null) {
				currentTimeText.setVisibility(currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE
						: View.VISIBLE);
			}
		}
	});

	/**
	 * True only between a connection callback and either onServiceDisconnected or onStop.
	 */
	boolean serviceBound;

	boolean cacheBound;

	/**
	 * Set as soon as bindService is called and cleared when the connection arrives, so onStart
	 * never binds twice while a bind is pending and onStop still unbinds a bind that has not
	 * connected yet.
	 */
	private boolean serviceBinding;

	private boolean cacheBinding;

	private Podcast12516_Episode.PlayClickListener playClickListener = new Podcast12516_Episode.PlayClickListener();

	private Podcast12516_Episode.PauseClickListener pauseClickListener = new Podcast12516_Episode.PauseClickListener();

	/**
	 * Play mode used by play taps and the context play entry, reloaded from preferences on every
	 * onStart. In STREAM mode an uncached track streams; in any other mode startPlayback starts a
	 * download that plays once finished.
	 */
	PlayMode playerMode = PlayMode.STREAM;

	/**
	 * Set by a play tap while audioService is null; onServiceConnected starts playback once and
	 * clears it.
	 */
	boolean pendingPlay;

	AudioService audioService;

	AudioCacheService cacheService;

	Playlist playlist;

	/**
	 * Theme id used for the action bar title; -1 until onCreate looks it up, and a negative result
	 * makes the title fall back to the app name.
	 */
	int titleId = -1;

	/**
	 * Runs the delayed status clear that follows a deletion broadcast.
	 */
	final Handler handler = new Handler();

	/**
	 * Reposted by updateSeekBar one second later while the service is playing this track, so the
	 * bar keeps moving without a broadcast; the chain ends when a run finds the player idle or on
	 * another track.
	 */
	Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			updateSeekBar();
		}
	};

	@Override
	public void onBackPressed() {
		// Lets ActivityHooks see the back press, then finishes the activity directly instead of
		// calling super.
		ActivityHooks.onActivityBackPressed(this);
		this.finish();
	}

	final void startBuffering() {
		// Does nothing until the time view has been found; the text is made visible right after
		// the blink starts so each blink begins from a shown state.
		if (bufferingIndicator != null && currentTimeText != null) {
			bufferingIndicator.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The playlist is handed over before any track is shown, so the service's current item
			// and track index refer to the same list this screen indexes into.
			audioService = ((AudioService.AudioServiceBinder) service).getService();
			serviceBound = true;
			serviceBinding = false;
			if (playlist != null) {
				audioService.setPlaylist(playlist);
			}

			// A track already shown wins; otherwise the launching intent's TRACK_INDEX picks one,
			// for example 3 shows the fourth item, and -1 means nothing is shown yet.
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
			// Runs after the track is chosen so startPlayback finds a valid currentTrack; if none
			// was chosen it returns at its index check and the pending tap is dropped, since the
			// flag is cleared anyway.
			if (pendingPlay) {
				startPlayback(playerMode);
				pendingPlay = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Every visibility check in updateDownloadMenu needs cacheService, so the download
			// menu is recomputed as soon as the cache connects.
			cacheService = ((ServiceBinder) service).getService();
			cacheBound = true;
			cacheBinding = false;
			updateDownloadMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}

	};

	/**
	 * Maps a cache status to the status line: STOPPED and READY blank it and every other status
	 * shows its label, which is how ClearStatusRunnable empties the line.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) this.findViewById(R.id.status_text);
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
	 * Called on every state change and from onDestroy; leaves the time text visible whatever phase
	 * the blink was in.
	 */
	final void stopBuffering() {
		if (bufferingIndicator != null) {
			bufferingIndicator.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	final boolean isCurrentFile(String uri) {
		// Null and empty are rejected first because getCurrentUri returns "" when no track is
		// shown, which would otherwise match an empty broadcast extra.
		if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
			return true;
		}
		return false;
	}

	final String getCurrentUri() {
		// Returns "" rather than null when there is no playlist or currentTrack has no item, so
		// callers compare it without null checks.
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * True only when the service's current item belongs to this playlist and its track index is
	 * the one on screen; isPlaylistTrackActive drops the index check and is true for any track of
	 * this playlist.
	 */
	private boolean isCurrentTrackActive() {
		if (audioService != null && playlist != null && playlist.containsItem(audioService.getCurrentItem())
				&& audioService.getTrackIndex() == currentTrack) {
			return true;
		}
		return false;
	}

	private boolean isPlaylistTrackActive() {
		if (audioService != null && playlist != null && playlist.containsItem(audioService.getCurrentItem())) {
			return true;
		}
		return false;
	}

	/**
	 * Pauses only the displayed track: its cache entry is marked PAUSED first, then the PAUSE
	 * action goes to AudioService as a started-service intent.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playing = playlist.containsItem(audioService.getCurrentItem())
					&& audioService.getTrackIndex() == currentTrack;

			if (playing) {
				if (cacheService != null) {
					cacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null,
						this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Shows free text such as download progress or error messages, bypassing the status labels
	 * that setStatusText uses.
	 */
	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Skips ids already in the menu, so building the context menu more than once never adds the
	 * same entry twice.
	 */
	static private void addMenuItem(ContextMenu menu, int id, int text) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, text);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated items are cached right after, so the update methods can toggle visibility
		// later without rebuilding the whole menu.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// cache menu items
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider sap = (ShareActionProvider) item.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");

					// The share text is the title, an optional parenthesised part, a space and the
					// uri. For title "Ep 5", artist "A", no publisher and a readable date it
					// becomes "Ep 5 (A, short date) uri", and a date DateParser cannot read is
					// left out. With no playlist the activity title is shared; with a playlist but
					// no item at currentTrack the text stays empty.
					String toShare = "";
					String defaultShareText = this.getTitle().toString();

					if (playlist != null) {
						AudioItem current = playlist.getItem(currentTrack);
						if (current != null) {
							String desc = current.getTitle();
							String artist = current.getArtist();
							String publisher = current.getAlbum();
							String pubDate = current.getDate();

							boolean haveArtist = artist != null && artist.length() > 0;
							boolean havePublisher = publisher != null && publisher.length() > 0;
							boolean havePubDate = pubDate != null && pubDate.length() > 0;

							if (haveArtist || havePublisher || havePubDate) {

								desc += " (";
								if (haveArtist) {
									desc += artist;
									if (havePublisher) {
										desc += ", " + publisher;
									}
									if (havePubDate) {
										Date d = DateParser.parse(pubDate);
										if (d != null) {
											desc += ", "
													+ DateUtils.formatDateTime(this, d.getTime(),
															DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (havePublisher) {
									desc += publisher;
									if (havePubDate) {
										Date d = DateParser.parse(pubDate);
										if (d != null) {
											desc += ", "
													+ DateUtils.formatDateTime(this, d.getTime(),
															DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (havePubDate) {
									Date d = DateParser.parse(pubDate);
									if (d != null) {
										desc += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								desc += ")";
							}

							desc += " ";
							desc += current.getUri();

							toShare = desc;
						}
					} else {
						toShare = defaultShareText;
					}

					// The composed text goes through the listening_to string resource and is sent
					// as plain text.
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, toShare));

					sap.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Common items are added after the share handling, so they appear whether or not the share
		// item was removed.
		UiHelper.addCommonMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps the screen to the track the playlist marks as current; -1 means nothing is
				// current, and a toast says so instead.
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					playTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.stop:
			// Stop is sent only while the service is on some track of this playlist, so playback
			// from another playlist is left running.
			if (isPlaylistTrackActive()) {
				intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.download:
			// download(uri, false, false) only stores the file; the third argument matches the
			// AUTOPLAY extra that the fallback DOWNLOAD intent sends when the cache is not bound.
			if (cacheService != null) {
				cacheService.download(this.getCurrentUri(), false, false);
			} else {
				intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			// Cancel has no fallback intent, so it does nothing while the cache is unbound.
			if (cacheService != null) {
				cacheService.cancelDownload(this.getCurrentUri());
			}
			return true;

		case R.id.rewind:
			// Seeks the service to 0 and clears the saved position of the playlist's current item,
			// which may differ from the track on screen; the visible bar is reset only when that
			// playing track is the displayed one.
			if (isPlaylistTrackActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						cacheService.setProgress(current.getUri(), 0);
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(this.getCurrentUri());
			} else {
				intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
				startService(intent);
			}
			return true;
		}

		// Items not handled above go to the shared handler first, then to the default handling.
		if (UiHelper.handleCommonMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows "go to current track" when the service plays a track of this playlist other than the
	 * one on screen. Only a change of visibility triggers invalidateOptionsMenu, so repeated calls
	 * from broadcasts don't rebuild the menu each time.
	 */
	final void updateGotoMenu() {
		if (gotoTrackItem != null) {
			boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null && currentTrack != -1 && isPlaylistTrackActive()
					&& !(playlist != null && playlist.getCurrentIndex() == currentTrack);
			if (oldVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the three cache items. "downloadable" means the item can be downloaded and no
	 * file is cached yet; download also needs a status isDownloadable accepts, cancel needs
	 * DOWNLOADING, and delete needs a cached file. Without cache or playlist all three are hidden,
	 * and changes are collected so the menu is invalidated once.
	 */
	final void updateDownloadMenu() {
		boolean changed = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = item != null && item.isDownloadable() && !cacheService.hasFile(uri);
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = downloadable && isDownloadable(uri);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = downloadable
						&& (cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isDownloadable() && cacheService.hasFile(this.getCurrentUri());
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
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

	/**
	 * False while the cache is unbound; otherwise true for every status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so for example NONE, PAUSED, CANCELLED or ERROR allow a
	 * new download.
	 */
	private boolean isDownloadable(String file) {
		boolean downloadable = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(file);

			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * Used where cancel should also be offered for a file still waiting in the queue, not only one
	 * already downloading.
	 */
	private boolean isQueuedOrDownloading(String file) {
		boolean queued = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(file);

			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				queued = true;
			}
		}
		return queued;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown and recomputes visibility from scratch rather than from
		// the cached state; here cancel shows for QUEUED as well as DOWNLOADING, and
		// downloadEnabled can hide all three cache items.
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean isCurrentTrack = playlist.containsItem(audioService.getCurrentItem());
				int currentPlaying = playlist.getCurrentIndex();
				boolean showGotoTrack = isCurrentTrack && currentPlaying != -1 && currentPlaying != currentTrack;
				gotoTrackItem.setVisible(showGotoTrack);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = item != null && item.isDownloadable() && !cacheService.hasFile(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasFile(this.getCurrentUri()));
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

	final void updateCacheStatus(String uri) {
		// Shows whatever status the cache holds for the uri; with no cache bound the status line
		// is left unchanged.
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			this.setStatusText(status);
		}
	}

	/**
	 * Returns the cache's status unless it is NONE or the cache is unbound, in which case
	 * defaultStatus is used; for example a stream with no cache entry, passed PLAYING, shows
	 * PLAYING.
	 */
	final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;

		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}

		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}

		return status;
	}

	/**
	 * Views are looked up lazily so this works before onCreate's lookups and after onStop. The
	 * shared buttons area gets the listener matching the visible icon: pause while playing, play
	 * otherwise.
	 */
	private void setPlayPauseVisible(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Picks how to play the displayed track, in this order: a local file or live stream plays at
	 * once, unavailable or non-downloadable items stop here, a cached file plays from the cache,
	 * STREAM mode streams, and any other mode starts a download that plays when done. Each PLAY
	 * intent carries the track index, player type 2 and the bar's position as SEEK_TO, and that
	 * position is also stored in the cache.
	 */
	private void startPlayback(PlayMode requestedPlayMode) {
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		Intent intent = null;

		if (audioService != null) {
			// Reset and auto-start are applied only when the service is already bound; otherwise
			// startPlayerService binds it after the intent has been sent.
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoStart(true);
		}

		AudioItem item = playlist.getItem(currentTrack);

		if (item == null) {
			return;
		}

		// Local files and live items play directly
		if (item.isLocalFile()) {
			intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			int seekPosition = this.getSeekPosition();
			intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.setProgress(item.getUri(), seekPosition);
			}
			setStatusText(CacheStatus.PLAYING);
			startPlayerService(intent);
			return;
		} else if (item.isLiveStream()) {
			intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, this.getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			int seekPosition = this.getSeekPosition();
			intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.setProgress(item.getUri(), seekPosition);
			}
			setStatusText(CacheStatus.PLAYING);
			startPlayerService(intent);
			return;
		}

		// Unavailable or non-downloadable remote items return without any message to the user.
		if (item.isUnavailable()) {
			return;
		}

		if (!item.isDownloadable()) {
			return;
		}

		if (cacheService != null) {
			// play from local if file already exists
			if (cacheService.hasFile(item.getUri())) {
				intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
						this.getApplicationContext(), AudioService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
				int seekPosition = this.getSeekPosition();
				intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.getUri(), seekPosition);
				if (!(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService
						.isPlayingLocalFile())) {
					setStatusText(CacheStatus.PLAYING);
				} else {
					setStatusText(CacheStatus.STREAMING);
				}
				startPlayerService(intent);
				return;
			}

			if (requestedPlayMode == PlayMode.STREAM) {
				intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
						this.getApplicationContext(), AudioService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
				int seekPosition = this.getSeekPosition();
				intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", seekPosition);
				cacheService.setProgress(item.getUri(), seekPosition);
				if (!(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService
						.isStreaming())) {
					setStatusText(CacheStatus.STREAMING);
				} else {
					setStatusText(CacheStatus.PLAYING);
				}
				startPlayerService(intent);
				return;
			} else if (isDownloadable(item.getUri())) {
				String downloadFrom = item.getUri();

				if (downloadFrom != null && downloadFrom.length() > 0) {
					// The bar's position is stored before the download so restoreSeekPosition
					// shows it again; the third argument true asks for playback on completion,
					// like the download-and-play context entry.
					if (StorageUtils.isStorageWritable()) {
						cacheService.setProgress(item.getUri(), this.getSeekPosition());
						if (!cacheService.download(downloadFrom, false, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						// external storage not available
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		} else {
			// no cache
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Used when the player stops or another track's state arrives, putting the bar and time text
	 * back to the start.
	 */
	final void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Reads the bar's progress in milliseconds; 0 when the bar can't be found.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	final void restoreSeekPosition(String url) {
		// Only positive saved positions are applied, so a track with nothing saved keeps whatever
		// the bar already shows.
		if (cacheService != null) {
			int newPosition = cacheService.getProgress(url);
			if (newPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.formatMillis(newPosition));
				}
			}
		}
	}

	/**
	 * Two sources: while the service has this track prepared, position and duration come from the
	 * player and the method reposts itself after one second if playing; otherwise the bar shows
	 * the position saved in the cache. A new listener is attached on each call, and the play/pause
	 * icons follow whether this track is playing.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null) {
			return;
		}

		AudioItem item = null;

		boolean thisItemPlaying = playlist != null && playlist.containsItem(audioService.getCurrentItem())
				&& audioService.getTrackIndex() == currentTrack;
		if (audioService.isPrepared() && thisItemPlaying) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration;
			duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormatter.formatMillis(duration));
			} else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		} else {
			item = playlist != null ? playlist.getItem(currentTrack) : null;

			if (cacheService != null && item != null) {
				int progress = cacheService.getProgress(item.getUri());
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

		seekBar.setOnSeekBarChangeListener(new Podcast12516_Episode.SeekBarListener());

		setPlayPauseVisible(audioService.isPlaying() && thisItemPlaying);
	}

	/**
	 * An index with no item is ignored, so currentTrack keeps its old value for -1 or an
	 * out-of-range index. Otherwise the method fills title, position, date, description, cache
	 * status, duration and saved position, refreshes both menus and, when bound, mirrors the
	 * service's player state into icons, blink and status line.
	 */
	private void playTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item == null) {
			return;
		}

		currentTrack = trackIndex;

		String title = item.getTitle();
		String date = "";
		String description = item.getDescription();

		// A date DateParser can read becomes a relative span against now, counted in minute steps
		// with abbreviated units and month; an unreadable date is shown as its raw text.
		if (item.getDate() != null && item.getDate().length() > 0) {
			// parse and format date
			Date d = DateParser.parse(item.getDate());
			Date now = new Date();
			if (d != null) {
				date = android.text.format.DateUtils.getRelativeTimeSpanString(
						d.getTime(),
						now.getTime(),
						android.text.format.DateUtils.MINUTE_IN_MILLIS,
						android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
								| android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.getDate();
			}
		}

		TextView title_tv = (TextView) this.findViewById(R.id.title_text);
		if (title_tv != null) {
			title_tv.setText(title);
		}

		TextView track_tv = (TextView) this.findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// currentTrack is zero-based, so index 0 in a 12-item playlist passes 1 and 12 to the
			// x_of_y string.
			String trackText = this.getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (track_tv != null) {
				track_tv.setText(trackText);
				track_tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (track_tv != null) {
				track_tv.setVisibility(View.GONE);
			}
		}

		TextView date_tv = (TextView) this.findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (date_tv != null) {
				date_tv.setText(date);
				date_tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (date_tv != null) {
				date_tv.setVisibility(View.GONE);
			}
		}

		TextView desc_tv = (TextView) this.findViewById(R.id.description_text);
		if (desc_tv != null) {
			if (description != null) {
				desc_tv.setText(description);
			} else {
				desc_tv.setText(this.getString(R.string.no_description));
			}

		}

		String artist = "";
		TextView artist_heading_tv = (TextView) this.findViewById(R.id.artist_heading);
		View artist_line_v = (View) this.findViewById(R.id.artist_line);
		TextView artist_tv = (TextView) this.findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0) {
			if (artist_heading_tv != null) {
				artist_heading_tv.setVisibility(View.VISIBLE);
			}
			if (artist_line_v != null) {
				artist_line_v.setVisibility(View.VISIBLE);
			}
			if (artist_tv != null) {
				artist_tv.setText(artist);
				artist_tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (artist_heading_tv != null) {
				artist_heading_tv.setVisibility(View.GONE);
			}
			if (artist_line_v != null) {
				artist_line_v.setVisibility(View.GONE);
			}
			if (artist_tv != null) {
				artist_tv.setVisibility(View.GONE);
			}
		}
		updateCacheStatus(item.getUri());

		// The item's duration is in seconds while the bar works in milliseconds, so 90 seconds
		// gives a max of 90000; a duration of 0 leaves the total time and max as they were.
		if (item.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
			if (this.getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		// Runs after the max is set, because SeekBar clamps progress to its max and a saved
		// position beyond an older, smaller max would be cut short.
		restoreSeekPosition(item.getUri());

		updateGotoMenu();
		updateDownloadMenu();

		if (audioService != null) {
			this.setPlayPauseVisible(audioService.isPlaying());

			PlayerState state = audioService.getPlayerState();

			// Same state mapping as the STATE_CHANGED receiver, read straight from the bound
			// service when a track is shown.
			if (state == PlayerState.Playing) {
				updateSeekBar();
				this.stopBuffering();
				this.setStatusText(resolveStatus(this.getCurrentUri(), CacheStatus.PLAYING));
			} else if (state == PlayerState.Paused) {
				this.stopBuffering();
				this.setStatusText(CacheStatus.PAUSED);
			} else if (state == PlayerState.Stopped) {
				this.resetSeekBar();
				this.stopBuffering();
				this.setStatusText(resolveStatus(this.getCurrentUri(), CacheStatus.STOPPED));
			} else if (state == PlayerState.Preparing) {
				this.startBuffering();
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
					if (item != null && item.isDownloadable()) {
						// The buffering message is shown only for downloadable items without a
						// cached file; a cached file plays without it.
						if (cacheService == null || !cacheService.hasFile(item.getUri())) {
							this.setStatusMessage(this.getString((R.string.buffering)));
						}
					}
				}
			}
		}

		String analyticsTitle = "Podcast";
		String episodeTitle = UiHelper.getThemeName(this, titleId);
		analyticsTitle += " (" + episodeTitle + ")";
	}

	/**
	 * The service is started before binding so it keeps running after onStop unbinds; when already
	 * bound the seek bar is refreshed at once instead.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast12516);

		TextView statusText = (TextView) this.findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				int color = ColorParser.parseColor("#bebebe");
				statusText.setTextColor(color);
			} catch (IllegalArgumentException ex) {

			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			this.registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			this.registerForContextMenu(buttonsView);
		}

		// The theme id is looked up by the list activity's class name, built from the package and
		// "Podcast12516".
		if (titleId == -1) {
			String activityClassName = "com.lanrera.murottal30juz." + "Podcast12516";
			titleId = UiHelper.getThemeId(this, activityClassName);
		}

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, true,
					actionBarHelper.getIconId(this, "list"));

			if (titleId >= 0) {
				UiHelper.setActionBarTitle(actionBar, UiHelper.getThemeName(this, titleId));
			} else {
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) this.findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast12516_background_image);
		}

		View frost = this.findViewById(R.id.background_frosting);
		if (frost != null) {
			frost.setBackgroundColor(0x7F333333);
		}

		if (savedInstanceState != null) {
			// Restores the index saved by onSaveInstanceState; onStart then shows that track
			// because currentTrack is no longer -1.
			currentTrack = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrack != -1) {
				playTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1) {
			Intent i = this.getIntent();
			if (i != null) {
				int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12516_PlaylistManager
						.getCurrentPlaylist();
				playTrack(trackIndex);
			}
		}

		ActivityHooks.onActivityCreated(this);
		// Volume keys adjust media volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onActivityDestroyed(this);
		// The blink is stopped before teardown, and after super the background drawables and the
		// view reference are dropped.
		stopBuffering();
		super.onDestroy();

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the stored one, so later onStart and onServiceConnected calls
		// read its TRACK_INDEX; the playlist is replaced only when the manager has one.
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast12516_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				playTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onPause() {
		ActivityHooks.onActivityPaused(this);
		super.onPause();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onActivityResumed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onActivityStarted(this);

		if (playlist == null) {
			playlist = Podcast12516_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12516_PlaylistManager.getCurrentPlaylist();
		}

		// The remembered track wins over the intent's TRACK_INDEX. This runs before the services
		// are bound, so menus and player state are filled in again once the connections arrive.
		if (playlist != null) {
			if (currentTrack != -1) {
				playTrack(currentTrack);
			} else {
				Intent i = this.getIntent();
				if (i != null) {
					int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						playTrack(trackIndex);
					}
				}
			}
		}

		// Reloaded on every start so a mode changed in the preferences screen applies on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START action with player type 2 is only bound here, not started; BIND_AUTO_CREATE
		// creates the service if it isn't running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.START", null,
					this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered on every start and unregistered on every stop, so broadcasts
		// only reach this screen while it is started.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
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
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		// Returns right away while the audio service is still unbound; otherwise draws the bar
		// from the player or the cache.
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved to "Podcast12516_cache.dat" before it is unbound, through a
		// SAVE_CACHE intent when it isn't bound; the cache receiver matches this same name in
		// LOADED broadcasts.
		if (cacheService != null) {
			cacheService.startSave("Podcast12516_cache.dat");
		} else {
			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null,
					this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12516_cache.dat");
			startService(intent);
		}

		// Unbinds a pending bind as well as a live one and clears the flags and reference, so
		// onStart binds afresh and no method uses a stale service.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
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

		// These two views are cleared so they are looked up again after a restart; the other view
		// fields keep their references.
		statusText = null;
		seekBar = null;

		ActivityHooks.onActivityStopped(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				boolean downloadable = item != null && item.isDownloadable() && !cacheService.hasFile(getCurrentUri());

				if (downloadable) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String file = this.getCurrentUri();
					boolean showStreamMenuItem = true;

					CacheStatus status = null;
					if (cacheService != null) {
						status = cacheService.getStatus(file);
					}

					// Stream is hidden once the file is streaming, downloading, downloaded,
					// playing or paused.
					showStreamMenuItem = !(status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING
							|| status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED);

					if (showStreamMenuItem) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (this.isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (this.isCurrentTrackActive() && (audioService.isPlaying() || audioService.isLoading())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!this.isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (this.isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (this.isCurrentTrackActive() && (audioService.isPlaying() || audioService.isLoading())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!this.isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Uses the seekBar field as it stands, so rewind is offered only when the bar has
				// been found and has moved from 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (cacheService.hasFile(this.getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Intent intent = null;

		switch (item.getItemId()) {

		// 15 plays in the preferred mode; 14 forces a stream even when the preferred mode would
		// download.
		case 15:
			this.startPlayback(playerMode);
			return true;

		case 14:
			this.startPlayback(PlayMode.STREAM);
			return true;

		case 16:
			if (this.isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;

		case 17:
			if (this.isPlaylistTrackActive()) {
				intent = new Intent("com.lanrera.murottal30juz.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		// 11 and 12 differ only in the autoplay flag: 11 plays the file once downloaded, 12 only
		// stores it.
		case 11:
			if (cacheService != null) {
				cacheService.download(this.getCurrentUri(), false, true);
			} else {
				intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
				startService(intent);
			}
			return true;

		case 12:
			if (cacheService != null) {
				cacheService.download(this.getCurrentUri(), false, false);
			} else {
				intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(this.getCurrentUri());
			}
			return true;

		// Same rewind steps as the options menu: the service goes to 0, the playlist's current
		// item loses its saved position, and the bar resets only when the displayed track is the
		// playing one.
		case 18:
			if (isPlaylistTrackActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						cacheService.setProgress(current.getUri(), 0);
					}
				}

				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

		case 19:
			if (cacheService != null) {
				cacheService.deleteItem(this.getCurrentUri());
			} else {
				intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", this.getCurrentUri());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog id 0 builds the about dialog; other ids go to the default handling.
		case 0:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Finds the bar lazily; callers then use the seekBar field directly once this returns
	 * non-null.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Pause acts only when the service is on the displayed track, so tapping pause while another
	 * track plays does nothing.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
		}
	}

	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// remember the request until the audio service is bound
			if (audioService == null) {
				pendingPlay = true;
			} else {
				startPlayback(playerMode);
			}
		}
	}

	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
			// Only user drags are handled, because setProgress calls from updateSeekBar and the
			// receivers also fire this callback. The player is moved only when it plays or loads
			// this track; otherwise the position is shown and saved in the cache, and
			// startPlayback later sends it as SEEK_TO.
			if (fromUser) {
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isLoading())) {
					audioService.seekTo(position);
				}
				setCurrentTime(TimeFormatter.formatMillis(position));
				if (cacheService != null) {
					cacheService.setProgress(getCurrentUri(), position);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Each downloader broadcast is applied only when its FROM_URI is the displayed track's
			// uri; downloads of other tracks are ignored.
			if ("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long received = intent.getLongExtra("com.lanrera.murottal30juz.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.lanrera.murottal30juz.extra.TOTAL_BYTES", 0);

					// With a known total the bar is set in kilobytes and hidden once the received
					// count reaches the total; a total of 0 means an unknown size, and then only
					// the received byte count is shown.
					if (total > 0) {
						String status = TimeFormatter.formatDownloadProgress(context, received, total,
								context.getString(R.string.downloading_x_of_y_bytesize));
						Podcast12516_Episode.this.setStatusMessage(status);

						int kbDownload = TimeFormatter.toKilobytes(received);
						int kbTotal = TimeFormatter.toKilobytes(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) Podcast12516_Episode.this.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(kbTotal);
							downloadProgress.setProgress(kbDownload);
							downloadProgress.setVisibility(kbDownload < kbTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						String status = TimeFormatter.formatDownloadedBytes(context, received,
								context.getString(R.string.downloading_x_bytesize));
						Podcast12516_Episode.this.setStatusMessage(status);
					}
					updateDownloadMenu();
				}
			} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					Podcast12516_Episode.this.setStatusText(CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) Podcast12516_Episode.this.findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			} else if ("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					// A message carried by the broadcast is shown when present; otherwise the
					// generic ERROR label.
					if (error != null && error.length() > 0) {
						Podcast12516_Episode.this.setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						Podcast12516_Episode.this.setStatusText(CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) Podcast12516_Episode.this.findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
				int playertype = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");
				// The state applies here only for player type 2, when the playlist's current index
				// is the displayed track and the broadcast's item is the playlist's current item.
				// Any other state change resets the bar and icons and stops the blink.
				boolean refresh = playertype == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == currentTrack && AudioItem.isSame(item, playlist.getCurrentItem());
				if (refresh) {
					// The STATE extra must be the exact name of a PlayerState constant, since
					// Enum.valueOf throws for null or unknown names.
					PlayerState playerState = PlayerState.valueOf(state);
					Podcast12516_Episode.this.setPlayPauseVisible(playerState == PlayerState.Playing);
					if (playerState == PlayerState.Playing) {
						updateSeekBar();
						stopBuffering();
						setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						stopBuffering();
						setStatusText(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						resetSeekBar();
						stopBuffering();
						setStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						startBuffering();
						if (playlist != null) {
							AudioItem current = playlist.getItem(currentTrack);
							if (current != null && current.isDownloadable()
									&& (cacheService == null || !cacheService.hasFile(current.getUri()))) {
								setStatusMessage(getString((R.string.buffering)));
							}
						}
					}

					// The goto item is refreshed only when playback begins, not on pause or stop.
					PlayerState newState = PlayerState.valueOf(state);
					if (newState == PlayerState.Playing) {
						updateGotoMenu();
					}
				} else {
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBuffering();
					// if not the current item reset seek bar and reset the playing and paused icons
				}
			} else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
				// Positions for the displayed file are also stored in the cache, so the bar shows
				// them again after the service is unbound or the screen returns.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);

					if (Podcast12516_Episode.this.getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (cacheService != null) {
						cacheService.setProgress(file, position);
					}
				}
			} else if ("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now playing text is not shown on this screen
			} else if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
				// The service moved to another track, so the screen follows it; an index with no
				// item leaves the screen unchanged.
				if (trackIndex != currentTrack) {
					playTrack(trackIndex);
				}
			} else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILENAME");
				// Only loads of this playlist's cache file, the one saved in onStop, refresh the
				// menu.
				if (filename != null && filename.equals("Podcast12516_cache.dat")) {
					Podcast12516_Episode.this.updateDownloadMenu();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom.equals(getCurrentUri())) {
					Podcast12516_Episode.this.updateDownloadMenu();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// ALREADY_IN_CACHE is handled like a finished download. With autoplay the status
				// becomes PLAYING and a PLAY intent for the displayed track goes out; without it
				// the status becomes DOWNLOADED.
				String downloadFrom = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom.equals(getCurrentUri())) {

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) Podcast12516_Episode.this.findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();

					// AUTOPLAY defaults to false, so a broadcast without it only marks the item
					// downloaded. The position stays -1 while the audio service is unbound or on
					// another track, and then only the status is recorded.
					boolean autoPlay = intent.getBooleanExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent playIntent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null,
								Podcast12516_Episode.this.getApplicationContext(), AudioService.class);
						setStatusText(CacheStatus.PLAYING);

						if (downloadFrom != null && cacheService != null && playlist != null) {
							int position = -1;
							if (audioService != null && AudioItem.isSame(audioService.getCurrentItem(), playlist.getItem(currentTrack))) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setItemProgressStatus(downloadFrom, position, CacheStatus.PLAYING);
							} else {
								cacheService.setItemStatus(downloadFrom, CacheStatus.PLAYING);
							}
						}

						// Unlike the intents built in startPlayback, this one carries no SEEK_TO
						// extra.
						playIntent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", currentTrack);
						playIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
						startPlayerService(playIntent);
					} else {
						setStatusText(CacheStatus.DOWNLOADED);
						if (downloadFrom != null && cacheService != null && playlist != null) {
							int position = -1;
							if (audioService != null && AudioItem.isSame(audioService.getCurrentItem(), playlist.getItem(currentTrack))) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setItemProgressStatus(downloadFrom, position, CacheStatus.DOWNLOADED);
							} else {
								cacheService.setItemStatus(downloadFrom, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom.equals(getCurrentUri())) {
					Podcast12516_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));

					// The deleted message stays for 4500 ms before ClearStatusRunnable blanks the
					// status line.
					if (handler != null) {
						handler.postDelayed(new AudioCacheServiceReceiver.ClearStatusRunnable(), 4500);
					}
					Toast.makeText(Podcast12516_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					updateDownloadMenu();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom.equals(getCurrentUri())) {
					Podcast12516_Episode.this.setStatusText(CacheStatus.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.lanrera.murottal30juz.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && downloadFrom.equals(getCurrentUri())) {
					String error = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Podcast12516_Episode.this.setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						Podcast12516_Episode.this.setStatusText(CacheStatus.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					String statusStr = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATUS");
					if (statusStr != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant, since
						// Enum.valueOf throws for unknown names.
						CacheStatus status = CacheStatus.valueOf(statusStr);
						Podcast12516_Episode.this.setStatusText(status);
						updateDownloadMenu();
					}
				}
			}
		}

		/**
		 * Posted after a deletion; STOPPED maps to an empty status line in setStatusText.
		 */
		class ClearStatusRunnable implements Runnable {
			@Override
			public void run() {
				Podcast12516_Episode.this.setStatusText(CacheStatus.STOPPED);
			}
		}
	}
}
