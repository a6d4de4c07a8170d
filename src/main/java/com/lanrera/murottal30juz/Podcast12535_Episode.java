/*
 * Activity that shows one track of a playlist with play, pause and seek controls, a status line
 * and download, cancel and delete options. onStart fetches the playlist from
 * Podcast12535_PlaylistManager, binds AudioService and AudioCacheService, and registers the three
 * broadcast receivers; onStop saves the cache to Podcast12535_cache.dat, unbinds and unregisters.
 * Playback is requested by PLAY intents to AudioService carrying the track index, player type 2
 * and the seek bar position. Remote tracks need the cache service, which either plays a cached
 * file, streams, or starts a download. Playback position is kept per URI in the cache service and
 * read back whenever the service is not playing the shown track. Services, playlist and views can
 * all be null, so nearly every method checks them first.
 */
package com.lanrera.murottal30juz;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast12535_Episode extends SherlockActivity
{
	/**
	 * Null until AudioConnection connects, and reset to null on disconnect and in onStop.
	 */
	AudioService audioService;
	/**
	 * Null until CacheConnection connects, and reset to null on disconnect and in onStop; the
	 * download and delete actions fall back to service intents while it is null.
	 */
	AudioCacheService cacheService;
	private static ThemeHelper actionBarHelper = new ThemeHelper();
	/**
	 * Shared playlist from Podcast12535_PlaylistManager. isSamePlaylist against the service's
	 * playlist decides whether the service is playing this screen's content.
	 */
	Playlist playlist;
	/**
	 * Timer whose tick toggles the current-time text. hideLoadingIndicator starts it and
	 * showLoadingIndicator stops it.
	 */
	private ProgressTimer loadingIndicator = new ProgressTimer(new ProgressTimerListener(this));
	private ImageView backgroundImage;
	/**
	 * Resolved in onCreate through UiHelper.getThemeId; a negative id makes the action bar show
	 * the app name instead.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown track in the playlist, with -1 meaning none. It is saved under "Track"
	 * and restored in onCreate.
	 */
	int currentTrack = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareMenuEnabled = false;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	TextView currentTimeText;
	private TextView totalTimeText;
	ProgressBar downloadProgress;
	/**
	 * Each bound flag is set by its connection callback. Each binding flag is set just before
	 * bindService, so onStart does not bind a second time before the callback arrives. onStop
	 * clears both.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	boolean cacheFlag;

	private Podcast12535_Episode$AudioServiceReceiver audioReceiver;
	private Podcast12535_Episode$FileDownloaderReceiver downloadReceiver;
	private Podcast12535_Episode$AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Default play mode until onStart reads the user's preference.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * Looked up in onCreateOptionsMenu; null until the options menu has been created.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Created with the activity, so it posts to the thread that constructed it; it is used for the
	 * position updater and the delayed status restore.
	 */
	final Handler handler = new Handler();

	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs once a second and reposts itself; it can be queued on either the seek bar or the
	 * handler, so removers cancel both.
	 */
	Runnable positionUpdater = new PositionUpdater();

	private class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Plays using the preferred mode, unlike the context-menu stream action, which forces
			// STREAM.
			Podcast12535_Episode.this.startPlayback(Podcast12535_Episode.this.playMode);
		}
	}

	private class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Pauses only when the service is on this playlist and on the shown track, so a tap
			// cannot pause unrelated playback.
			if ((Podcast12535_Episode.this.audioService != null) && (Podcast12535_Episode.this.isServicePlayingCurrent()))
			{
				Podcast12535_Episode.this.pausePlayback();
			}
		}
	}

	private class PositionUpdater implements Runnable
	{
		public void run()
		{
			// onStop nulls seekBar, so a post still pending at that point runs once, finds null
			// and stops reposting.
			if (Podcast12535_Episode.this.seekBar != null)
			{
				if (Podcast12535_Episode.this.audioService != null)
				{
					if (Podcast12535_Episode.this.audioService.isPrepared())
					{
						int position = Podcast12535_Episode.this.audioService.getPosition();

						boolean updated = false;

						// A position of 0 counts as not started, so the cached progress for the
						// shown track is tried before the bar falls back to 0.
						if (position > 0)
						{
							Podcast12535_Episode.this.seekBar.setProgress(position);
							Podcast12535_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
							updated = true;
						}
						if ((!updated) && (Podcast12535_Episode.this.cacheService != null))
						{
							AudioItem i = null;

							if (Podcast12535_Episode.this.playlist != null)
							{
								i = Podcast12535_Episode.this.playlist.getItem(Podcast12535_Episode.this.currentTrack);
							}

							if (i != null)
							{
								updated = false;
								// Reads the cached progress of the shown track, not of the item
								// the service is playing.
								position = Podcast12535_Episode.this.cacheService.getProgress(i.getUri());
								if (position > 0)
								{
									Podcast12535_Episode.this.seekBar.setProgress(position);
									Podcast12535_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
									updated = true;
								}
							}
						}
						if (!updated)
						{
							Podcast12535_Episode.this.seekBar.setProgress(0);
							Podcast12535_Episode.this.setCurrentTimeText("0:00");
						}

					}
					else
					{
						Podcast12535_Episode.this.seekBar.setProgress(0);
						Podcast12535_Episode.this.setCurrentTimeText("0:00");
					}

				}
				else
				{
					Podcast12535_Episode.this.seekBar.setProgress(0);
					Podcast12535_Episode.this.setCurrentTimeText("0:00");
				}

				if (Podcast12535_Episode.this.seekBar != null)
				{
					Podcast12535_Episode.this.seekBar.postDelayed(this, 1000L);
				}
			}
		}
	}

	private class SeekChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		public SeekChangeListener()
		{}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only drags by the user while the service is prepared on this playlist and track
			// count. The updater is removed so it does not overwrite the dragged position, and
			// only the time text follows the finger.
			if ((fromUser) && (Podcast12535_Episode.this.audioService != null) && (Podcast12535_Episode.this.playlist != null) && (Podcast12535_Episode.this.playlist.isSamePlaylist(Podcast12535_Episode.this.audioService.getPlaylist())) && (Podcast12535_Episode.this.audioService.getTrackIndex() == Podcast12535_Episode.this.currentTrack) && (Podcast12535_Episode.this.audioService.isPrepared()))
			{
				seekBar.removeCallbacks(Podcast12535_Episode.this.positionUpdater);
				Podcast12535_Episode.this.handler.removeCallbacks(Podcast12535_Episode.this.positionUpdater);

				Podcast12535_Episode.this.currentTimeText.setText(TimeFormatter.formatMillis(progress));
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar)
		{}

		/**
		 * On release the service seeks, the position is stored for the playlist's current item,
		 * and the updater resumes after one second through the handler.
		 */
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if ((Podcast12535_Episode.this.audioService != null) && (Podcast12535_Episode.this.playlist != null) && (Podcast12535_Episode.this.playlist.isSamePlaylist(Podcast12535_Episode.this.audioService.getPlaylist())) && (Podcast12535_Episode.this.audioService.getTrackIndex() == Podcast12535_Episode.this.currentTrack) && (Podcast12535_Episode.this.audioService.isPrepared()))
			{
				int position = seekBar.getProgress();
				AudioItem i;

				Podcast12535_Episode.this.audioService.seekTo(position);
				if (Podcast12535_Episode.this.cacheService != null)
				{
					i = Podcast12535_Episode.this.playlist.getCurrentItem();
					if (i != null)
					{
						Podcast12535_Episode.this.cacheService.setProgress(i.getUri(), position);
					}
				}
				Podcast12535_Episode.this.handler.postDelayed(Podcast12535_Episode.this.positionUpdater, 1000L);
			}
		}
	}

	/**
	 * Lazy lookup; onStop clears the field, so the view is found again after a restart.
	 */
	final SeekBar getSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		return this.seekBar;
	}

	/**
	 * The cache status wins unless it is NONE or no cache service is bound. Example: while
	 * playing, a DOWNLOADED file shows DOWNLOADED, but NONE shows the PLAYING fallback.
	 */
	final CacheStatus statusOrDefault(String uri, CacheStatus cacheStatus)
	{
		CacheStatus status;
		if (this.cacheService != null)
		{
			status = this.cacheService.getStatus(uri);
		}
		else
		{
			status = CacheStatus.NONE;
		}

		if (status == CacheStatus.NONE)
		{
			status = cacheStatus;
		}
		return status;
	}

	private void loadTrack(int trackIndex)
	{
		// Does nothing if there is no playlist or no item at trackIndex, leaving currentTrack
		// unchanged.
		if (this.playlist != null)
		{
			AudioItem item = this.playlist.getItem(trackIndex);

			if (item != null)
			{
				this.currentTrack = trackIndex;

				String title = item.getTitle();
				String description = item.getDescription();
				String publicationDate = "";

				if ((item.getDate() != null) && (item.getDate().length() > 0))
				{
					// If DateParser cannot parse the date, the raw string is shown instead of a
					// relative time.
					Date date = DateParser.parse(item.getDate());
					Date now = new Date();
					if (date != null)
					{
						// Relative to now at minute resolution, with abbreviated relative units
						// and month names.
						publicationDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						publicationDate = item.getDate();
					}
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}
				TextView trackText = (TextView)findViewById(R.id.track_text);

				if ((this.currentTrack != -1) && (this.playlist != null))
				{
					// The shown index is one-based: currentTrack 0 in a 12-item playlist passes 1
					// and 12 to x_of_y.
					String trackInfo = getString(R.string.x_of_y, new Object[] { Integer.valueOf(this.currentTrack + 1), Integer.valueOf(this.playlist.size()) });
					if (trackText != null) 
					{
						trackText.setText(trackInfo);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}

				TextView publishedText = (TextView)findViewById(R.id.date_text);
				if ((publicationDate != null) && (publicationDate.length() > 0))
				{
					if (publishedText != null)
					{
						publishedText.setText(publicationDate);
						publishedText.setVisibility(View.VISIBLE);
					}
				}
				else if (publishedText != null)
				{
					publishedText.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					if (description != null)
					{
						descriptionText.setText(description);
					}
					else 
					{
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);

				View artistLine = findViewById(R.id.artist_line);

				TextView artistText = (TextView)findViewById(R.id.artist_text);

				String artist = "";

				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				// Status and stored progress come from the cache first; the player-state block
				// below may then override them when the service is bound.
				updateStatus(item.getUri());
				updateProgressFromCache(item.getUri());
				// Item durations are in seconds while service positions are in milliseconds, so
				// the max is scaled: 300 s becomes 300000. A duration of 0 leaves the max
				// unchanged.
				if (item.getDuration() > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null)
					{
						this.seekBar.setMax(item.getDuration() * 1000);
					}
				}

				updateMenuVisibility();
				updateDownloadMenuItems();

				// The same state mapping as applyPlayerState, applied directly when a track is
				// loaded.
				if (this.audioService != null)
				{
					updatePlayPauseButtons(this.audioService.isPlaying());

					PlayerState ps = this.audioService.getPlayerState();

					if (ps == PlayerState.Playing)
					{
						updateSeekBar();
						showLoadingIndicator();

						setStatus(statusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if (ps == PlayerState.Paused)
					{
						hideLoadingIndicator();

						setStatus(CacheStatus.PAUSED);
					}
					else if (ps == PlayerState.Stopped)
					{
						resetSeekBar();
						showLoadingIndicator();

						setStatus(statusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if (ps == PlayerState.Preparing)
					{
						showLoadingIndicator();

						if (this.playlist != null)
						{
							AudioItem i = this.playlist.getItem(this.currentTrack);

							// Buffering is shown only for remote items not already in the cache.
							if ((i != null) && (i.isRemote()) && ((this.cacheService == null) || (!this.cacheService.hasFile(i.getUri()))))
							{
								setStatusText(getString(R.string.buffering));
							}
						}

					}

				}

				String podcastTitle = "Podcast (" + UiHelper.getThemeName(this, this.podcastId) + ")";
			}
		}
	}

	private void startAudioIntent(Intent i)
	{
		// Started as well as bound, so the service keeps running after onStop unbinds. If it is
		// already bound, no connection callback will come, so the seek bar is refreshed here
		// instead.
		startService(i);

		if (!this.audioServiceBound)
		{
			this.audioServiceBinding = true;
			bindService(i, this.audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		// Skips ids that are already present, so repeated calls do not add duplicate entries.
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, titleId);
		}
	}

	// Static helpers give the separate receiver classes access to private members.
	static void showTrack(Podcast12535_Episode episode, int trackIndex)
	{
		episode.loadTrack(trackIndex);
	}

	static void showDownloadProgress(Podcast12535_Episode episode, int progress, int max)
	{
		if (episode.downloadProgress == null)
		{
			episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
		}
		if (episode.downloadProgress != null)
		{
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			// The bar hides once progress reaches max, for example 100 of 100, and is visible
			// while progress is below max.
			episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	static void playIntent(Podcast12535_Episode episode, Intent intent)
	{
		episode.startAudioIntent(intent);
	}

	static void applyPlayerState(Podcast12535_Episode episode, PlayerState ps)
	{
		// Only Playing shows the pause button; every other state shows play.
		episode.updatePlayPauseButtons(ps == PlayerState.Playing);
		if (ps == PlayerState.Playing)
		{
			episode.updateSeekBar();
			episode.showLoadingIndicator();
			episode.setStatus(episode.statusOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
		}
		else if (ps == PlayerState.Paused)
		{
			episode.hideLoadingIndicator();
			episode.setStatus(CacheStatus.PAUSED);
		}
		else if (ps == PlayerState.Stopped)
		{
			episode.resetSeekBar();
			episode.showLoadingIndicator();
			episode.setStatus(episode.statusOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
		}
		else if (ps == PlayerState.Preparing)
		{
			episode.showLoadingIndicator();
			if (episode.playlist != null)
			{
				AudioItem i = episode.playlist.getItem(episode.currentTrack);

				if ((i != null) && (i.isRemote()) && ((episode.cacheService == null) || (!episode.cacheService.hasFile(i.getUri()))))
				{
					episode.setStatusText(episode.getString(R.string.buffering));
				}
			}
		}
	}

	static void showStatus(Podcast12535_Episode episode, CacheStatus status)
	{
		episode.setStatus(status);
	}

	static void play(Podcast12535_Episode episode, PlayMode playMode)
	{
		episode.startPlayback(playMode);
	}

	/**
	 * Requires a URI, a cache service and a playlist. The position is stored with the status only
	 * when the service's current item is the shown track; otherwise only the status is stored.
	 */
	static void saveItemStatus(Podcast12535_Episode episode, String uri, CacheStatus status)
	{
		if ((uri != null) && (episode.cacheService != null) && (episode.playlist != null))
		{
			int position;
			if (episode.audioService != null && AudioItem.isSame(episode.audioService.getCurrentItem(), episode.playlist.getItem(episode.currentTrack)))
			{
				position = episode.audioService.getPosition();
			}
			else
			{
				position = -1;
			}
			if (position != -1)
			{
				episode.cacheService.setItemProgressStatus(uri, position, status);
			}
			else
			{
				episode.cacheService.setItemStatus(uri, status);
			}
		}
	}

	private void setStatus(CacheStatus status)
	{
		if (this.statusText == null)
		{
			this.statusText = ((TextView)findViewById(R.id.status_text));
		}
		if (this.statusText != null)
		{
			// STOPPED and READY show an empty label instead of their text.
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
			{
				this.statusText.setText("");
			}
			else
			{
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	private void startPlayback(PlayMode playMode)
	{
		// Requires a valid current track. A bound service is given the playlist, reset and set to
		// auto-start before the PLAY intent is sent.
		if ((this.playlist != null) && (this.playlist.isValidIndex(this.currentTrack)))
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.reset();
				this.audioService.setAutoStart(true);
			}

			AudioItem current = this.playlist.getItem(this.currentTrack);

			if (current != null)
			{
				if (!current.isLocalFile() && !current.isLocalFile())
				{
					// Among non-local items, only remote non-live items reach the cache; any other
					// item starts no playback here.
					if ((!current.isLiveStream()) && (current.isRemote()))
					{
						if (this.cacheService != null)
						{
							if (this.cacheService.hasFile(current.getUri()))
							{
								Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", this.currentTrack);
								intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
								// The seek bar position is both sent as SEEK_TO and stored, so
								// playback resumes where the bar shows.
								int position = getSeekProgress();
								intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", position);
								this.cacheService.setProgress(current.getUri(), position);

								// The label stays STREAMING if the service is already streaming
								// this track, even though a cached file exists.
								if ((this.audioService != null) && (isCurrentTrack(this.audioService.getCurrentItem().getUri())) && (this.audioService.isStreaming()))
								{
									setStatus(CacheStatus.STREAMING);
								}
								else
								{
									setStatus(CacheStatus.PLAYING);
								}
								startAudioIntent(intent);
							}
							else if (playMode == PlayMode.STREAM)
							{
								Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", this.currentTrack);
								intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
								int position = getSeekProgress();
								intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", position);
								this.cacheService.setProgress(current.getUri(), position);

								if ((this.audioService != null) && (isCurrentTrack(this.audioService.getCurrentItem().getUri())) && (this.audioService.isPlayingLocalFile()))
								{
									setStatus(CacheStatus.PLAYING);
								}
								else
								{
									setStatus(CacheStatus.STREAMING);
								}
								startAudioIntent(intent);
							}
							else if (isDownloadable(current.getUri()))
							{
								String uri = current.getUri();

								if ((uri != null) && (uri.length() > 0))
								{
									// A download needs writable storage; otherwise a toast is
									// shown and nothing starts.
									if (StorageUtils.isStorageWritable())
									{
										this.cacheService.setProgress(current.getUri(), getSeekProgress());

										if (!this.cacheService.download(uri, false, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local files go straight to the service; the cache service is only used to
					// store the start position.
					Intent intent = new Intent("com.lanrera.murottal30juz.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", this.currentTrack);
					intent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					int position = getSeekProgress();
					intent.putExtra("com.lanrera.murottal30juz.extra.SEEK_TO", position);
					if (this.cacheService != null)
					{
						this.cacheService.setProgress(current.getUri(), position);
					}
					setStatus(CacheStatus.PLAYING);
					startAudioIntent(intent);
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		if (this.playButton == null)
		{
			this.playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (this.buttonsView == null)
		{
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null)
		{
			// The whole button area acts as a toggle: it pauses while playing and plays otherwise.
			this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null)
		{
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isDownloadable(String uri)
	{
		boolean downloadable = false;

		if (this.cacheService != null)
		{
			CacheStatus status = this.cacheService.getStatus(uri);
			// False when queued, downloading, downloaded or playing, and also when no cache
			// service is bound.
			if ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING))
			{
				downloadable = true;
			}

		}

		return downloadable;
	}

	private boolean isServicePlayingPlaylist()
	{
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		boolean queuedOrDownloading = false;

		if (this.cacheService != null)
		{
			CacheStatus status = this.cacheService.getStatus(uri);
			if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING))
			{
				queuedOrDownloading = true;
			}

		}

		return queuedOrDownloading;
	}

	static void hideDownloadProgress(Podcast12535_Episode episode)
	{
		if (episode.downloadProgress == null)
		{
			episode.downloadProgress = ((ProgressBar)episode.findViewById(R.id.download_progress));
		}
		if (episode.downloadProgress != null)
		{
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}

	private boolean isServicePlayingCurrent()
	{
		// Matches playlist and track index only; it does not check whether the service is actually
		// playing.
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.getTrackIndex() == this.currentTrack);
	}

	final boolean isCurrentTrack(String uri)
	{
		return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()));
	}

	final void pausePlayback()
	{
		if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.getTrackIndex() == this.currentTrack))
		{
			if (this.cacheService != null)
			{
				// PAUSED is recorded in the cache before the PAUSE intent so the status survives
				// the screen being rebuilt.
				this.cacheService.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.lanrera.murottal30juz.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	final void setStatusText(String text)
	{
		if (this.statusText == null)
		{
			this.statusText = ((TextView)findViewById(R.id.status_text));
		}
		if (this.statusText != null)
		{
			this.statusText.setText(text);
		}
	}

	private int getSeekProgress()
	{
		return (getSeekBar() != null) ? this.seekBar.getProgress() : 0;
	}

	final void updateStatus(String uri)
	{
		if (this.cacheService != null)
		{
			CacheStatus status = this.cacheService.getStatus(uri);

			setStatus(status);
		}
	}

	final String getCurrentUri()
	{
		AudioItem item = this.playlist != null ? this.playlist.getItem(this.currentTrack) : null;
		// Returns an empty string when there is no playlist or no item; the receivers reject empty
		// URIs, so it never matches a broadcast.
		return item != null ? item.getUri() : "";
	}

	final void updateProgressFromCache(String uri)
	{
		if (this.cacheService != null)
		{
			int position = this.cacheService.getProgress(uri);

			// Only positive stored positions are applied; 0 leaves the bar and the time text as
			// they are.
			if ((position > 0) && (getSeekBar() != null))
			{
				this.seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			}
		}
	}

	final void updateMenuVisibility()
	{
		if (this.gotoCurrentTrackItem != null)
		{
			boolean isVis = this.gotoCurrentTrackItem.isVisible();

			// Visible when the service plays this playlist at an index other than the shown track.
			// The menu is invalidated only when visibility actually changes.
			boolean shouldBeVis = (this.audioService != null) && (this.currentTrack != -1) && (isServicePlayingPlaylist()) && ((this.playlist != null) && (this.playlist.getCurrentIndex() != this.currentTrack));

			if (isVis != shouldBeVis)
			{
				this.gotoCurrentTrackItem.setVisible(shouldBeVis);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String currentTime)
	{
		if (this.totalTimeText == null)
		{
			this.totalTimeText = ((TextView)findViewById(R.id.time_total));
		}
		if (this.totalTimeText != null)
		{
			this.totalTimeText.setText(currentTime);
		}
	}

	final void updateDownloadMenuItems()
	{
		boolean invalidate = false;

		if ((this.cacheService != null) && (this.playlist != null))
		{
			String uri = getCurrentUri();
			AudioItem item = this.playlist.getItem(this.currentTrack);

			// Download-related items apply only to remote items that are not yet cached.
			boolean downloadCurrentlyEnabled = (item != null) && (item.isRemote()) && (!this.cacheService.hasFile(uri));

			if (this.downloadItem != null)
			{
				boolean isVis = this.downloadItem.isVisible();

				boolean downloadable = (downloadCurrentlyEnabled) && (isDownloadable(uri));

				if (isVis != downloadable)
				{
					this.downloadItem.setVisible(downloadable);
					invalidate = true;
				}
			}

			if (this.cancelDownloadItem != null)
			{
				boolean isVis = this.cancelDownloadItem.isVisible();

				// Cancel here requires DOWNLOADING exactly; onPrepareOptionsMenu also shows it
				// while QUEUED.
				boolean downloadable = (downloadCurrentlyEnabled) && ((this.cacheService != null) && (this.cacheService.getStatus(uri) == CacheStatus.DOWNLOADING));

				if (isVis != downloadable)
				{
					this.cancelDownloadItem.setVisible(downloadable);
					invalidate = true;
				}
			}

			if (this.deleteItem != null)
			{
				boolean isVis = this.deleteItem.isVisible();

				boolean deletable = (item != null) && (item.isRemote()) && (this.cacheService.hasFile(uri));

				if (isVis != deletable)
				{
					this.deleteItem.setVisible(deletable);
					invalidate = true;
				}
			}
		}
		else
		{
			if ((this.downloadItem != null) && (this.downloadItem.isVisible()))
			{
				this.downloadItem.setVisible(false);
				invalidate = true;
			}
			if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible()))
			{
				this.cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if ((this.deleteItem != null) && (this.deleteItem.isVisible()))
			{
				this.deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		// The changes are collected and the menu is invalidated once at the end.
		if (invalidate)
		{
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String currentTime)
	{
		if (this.currentTimeText == null)
		{
			this.currentTimeText = ((TextView)findViewById(R.id.time_current));
		}
		if (this.currentTimeText != null)
		{
			this.currentTimeText.setText(currentTime);
		}
	}

	final void resetSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	final void updateSeekBar()
	{
		// Always looks the view up again instead of reusing the field.
		this.seekBar = ((SeekBar)findViewById(R.id.seekbar));

		if ((this.seekBar != null) && (this.audioService != null))
		{
			boolean currentSong = (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.getTrackIndex() == this.currentTrack);

			// When the service is prepared on the shown track, its millisecond duration and
			// position drive the bar, and the updater is started if it is playing. Otherwise the
			// cached progress is shown.
			if ((this.audioService.isPrepared()) && (currentSong))
			{
				this.seekBar.setMax(this.audioService.getDuration());
				int progress = this.audioService.getPosition();

				if (progress > 0)
				{
					this.seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
				else
				{
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalDuration = this.audioService.getDuration();
				if (totalDuration > 0) 
				{
					setTotalTimeText(TimeFormatter.formatMillis(totalDuration));
				}
				else 
				{
					setTotalTimeText("0:00");
				}
				if (this.audioService.isPlaying())
				{
					this.seekBar.postDelayed(this.positionUpdater, 1000L);
				}

			}
			else
			{
				AudioItem item = null;

				if (this.playlist != null)
				{
					item = this.playlist.getItem(this.currentTrack);
				}

				if ((this.cacheService != null) && (item != null))
				{
					int progress = this.cacheService.getProgress(item.getUri());

					if (progress > 0)
					{
						this.seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					else
					{
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

				}
				else
				{
					// Without a cache service or item, the bar is zeroed but the time text is left
					// as it was.
					this.seekBar.setProgress(0);
				}
			}

			// A fresh listener is installed on each refresh; the play or pause button reflects
			// playback of this track only.
			this.seekBar.setOnSeekBarChangeListener(new SeekChangeListener());

			updatePlayPauseButtons((this.audioService.isPlaying()) && (currentSong));
		}
	}

	final void hideLoadingIndicator()
	{
		if (this.loadingIndicator != null)
		{
			// Starting the timer makes the current time blink through ProgressTimerListener.
			this.loadingIndicator.start();
		}
	}

	final void showLoadingIndicator()
	{
		if ((this.loadingIndicator != null) && (this.currentTimeText != null))
		{
			// Stopping the timer and forcing VISIBLE leaves the time steady, even if the last tick
			// hid it.
			this.loadingIndicator.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	static void showPlayButton(Podcast12535_Episode episode)
	{
		episode.updatePlayPauseButtons(false);
	}

	public void onBackPressed()
	{
		ActivityHooks.onActivityBackPressed(this);

		finish();
	}

	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result = true;

		// The ids match those added in onCreateContextMenu, where each is paired with its label
		// string.
		switch (item.getItemId())
		{
		case 14:
			// Id 14, labelled stream, forces STREAM regardless of the preferred mode.
			startPlayback(PlayMode.STREAM);
			break;
		case 16:
			if (isServicePlayingCurrent())
			{
				pausePlayback();
			}
			break;
		case 15:
			startPlayback(this.playMode);
			break;
		case 17:
			if (isServicePlayingPlaylist())
			{
				startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		case 18:
			if (isServicePlayingPlaylist())
			{
				this.audioService.seekTo(0);

				if ((this.cacheService != null) && (this.playlist != null))
				{
					AudioItem i = this.playlist.getCurrentItem();

					if (i != null)
					{
						this.cacheService.setProgress(i.getUri(), 0);
					}
				}

				if ((getSeekBar() != null) && (isServicePlayingCurrent()))
				{
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		case 11:
			if (this.cacheService != null)
			{
				// Id 11, download and play. The fallback intent sets AUTOPLAY so the cache
				// receiver starts playback once the download finishes.
				this.cacheService.download(getCurrentUri(), false, true);
			}
			else
			{
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case 12:
			if (this.cacheService != null)
			{
				this.cacheService.download(getCurrentUri(), false, false);
			}
			else
			{
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 19:
			if (this.cacheService != null)
			{
				this.cacheService.deleteItem(getCurrentUri());
			}
			else
			{
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		case 13:
			if (this.cacheService != null)
			{
				// Cancel has no intent fallback and needs a bound cache service.
				this.cacheService.cancelDownload(getCurrentUri());
			}
			break;
		default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.podcast_episode_podcast12535);

		TextView statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			try
			{
				// An IllegalArgumentException from the color parser is ignored, so the layout's
				// color stays.
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException ex)
			{}
		}

		if (this.playButton == null)
		{
			this.playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}
		if (this.buttonsView == null)
		{
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null)
		{
			registerForContextMenu(this.buttonsView);
		}
		if (this.podcastId == -1)
		{
			this.podcastId = UiHelper.getThemeId(this, "com.lanrera.murottal30juz.Podcast12535");
		}
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null)
		{
			UiHelper.setupActionBar(supportActionBar, true, this.actionBarHelper.getIconId(this, "list"));
			if (this.podcastId >= 0)
			{
				UiHelper.setActionBarTitle(supportActionBar, UiHelper.getThemeName(this, this.podcastId));
			}
			else
			{
				UiHelper.setActionBarTitle(supportActionBar, getString(R.string.app_name));
			}
		}
		this.backgroundImage = ((ImageView)findViewById(R.id.background_image));
		if (this.backgroundImage != null)
		{
			ImageLoader.loadImage(this.backgroundImage, getResources(), R.drawable.podcast12535_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			backgroundFrosting.setBackgroundColor(2134061875);
		}

		// On a fresh instance playlist is still null here, so loading the restored track is left
		// to onStart, which uses the restored currentTrack.
		if (icicle != null)
		{
			this.currentTrack = icicle.getInt("Track");

			if ((this.playlist != null) && (this.currentTrack != -1))
			{
				loadTrack(this.currentTrack);
			}
		}
		if ((this.playlist != null) && (this.currentTrack == -1))
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				this.playlist = Podcast12535_PlaylistManager.getPlaylist();
				loadTrack(trackIndex);
			}
		}
		ActivityHooks.onActivityCreated(this);
		setVolumeControlStream(3);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without a cache service and a playlist, only the header is set and no items are
			// added.
			if ((this.cacheService != null) && (this.playlist != null))
			{
				AudioItem item = this.playlist.getItem(this.currentTrack);

				boolean downloadCurrentlyEnabled = (item != null) && (item.isRemote()) && (!this.cacheService.hasFile(getCurrentUri()));

				// Remote and not cached: offer download, cancel, stream, pause and stop as their
				// states allow.
				if (downloadCurrentlyEnabled)
				{
					if ((downloadEnabled) && (isDownloadable(getCurrentUri())))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri()))
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					boolean streamable = false;

					if (this.cacheService != null)
					{
						CacheStatus status = this.cacheService.getStatus(getCurrentUri());
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded, playing or paused.
						if ((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED))
						{
							streamable = true;
						}
						if (streamable)
						{
							addMenuItem(menu, 14, R.string.audio_context_menu_stream);
						}
					}
					if ((isServicePlayingCurrent()) && (this.audioService.isPlaying()))
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if ((isServicePlayingCurrent()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (this.audioService != null)
				{
					// Cached or local items: play unless this track is playing, pause while
					// playing, stop while playing or paused.
					if (!(isServicePlayingCurrent() && this.audioService.isPlaying()))
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					
					if (isServicePlayingCurrent() && (this.audioService.isPlaying()))
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						
					if (isServicePlayingCurrent() && (this.audioService.isPlaying() || this.audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					
				}
				else 
					if (!(isServicePlayingCurrent() && this.audioService.isPlaying()))
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
						

				if ((this.seekBar != null) && (this.seekBar.getProgress() > 0))
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// The cache service was checked for null above, so this check for a cached file is
				// reached only with a bound service.
				if (this.cacheService.hasFile(getCurrentUri()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 0:
		{
			dialog = DialogFactory.createAboutDialog(this);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Kept so that updateDownloadMenuItems and onPrepareOptionsMenu can change visibility
		// later.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (this.shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (actionProvider != null)
				{
					actionProvider.setShareHistoryFileName("share_history.xml");

					String text = "";
					String title = getTitle().toString();
					if (this.playlist != null)
					{
						AudioItem currentItem = this.playlist.getItem(this.currentTrack);

						if (currentItem != null)
						{
							String trackTitle = currentItem.getTitle();
							String artist = currentItem.getArtist();
							String album = currentItem.getAlbum();
							String date = currentItem.getDate();

							boolean hasArtist = (artist != null) && (artist.length() > 0);
							boolean hasAlbum = (album != null) && (album.length() > 0);
							boolean hasDate = (date != null) && (date.length() > 0);

							// Builds "title (artist, album, date)" from whichever parts exist, for
							// example "Track (Artist, date) uri". A date that cannot be parsed is
							// left out.
							if ((hasArtist) || (hasAlbum) || (hasDate))
							{
								trackTitle = trackTitle + " (";
								if (hasArtist)
								{
									trackTitle = trackTitle + artist;
									if (hasAlbum)
									{
										trackTitle = trackTitle + ", " + album;
									}
									if (hasDate)
									{
										Date d = DateParser.parse(date);

										if (d != null)
										{
											trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}

									}

								}
								else if (hasAlbum)
								{
									trackTitle = trackTitle + album;

									if (hasDate)
									{
										Date d = DateParser.parse(date);

										if (d != null)
										{
											trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}

									}

								}
								else if (hasDate)
								{
									Date d = DateParser.parse(date);

									if (d != null)
									{
										trackTitle = trackTitle + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}

								}

								trackTitle = trackTitle + ")";
							}
							text = trackTitle + " ";
							text = text + currentItem.getUri();
						}
					}
					else
					{
						// Without a playlist the activity title is shared instead.
						text = title;
					}
					Intent shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("text/plain");
					shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] { text }));
					actionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		UiHelper.addCommonMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy()
	{
		ActivityHooks.onActivityDestroyed(this);

		// Stops the blink timer so no tick runs after the activity is gone.
		if (this.loadingIndicator != null)
		{
			this.loadingIndicator.stop();
		}

		super.onDestroy();
		if (this.backgroundImage != null)
		{
			// Clears the image drawables so the background image is released with the activity.
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast12535_PlaylistManager.getPlaylist();

			// Keeps the current playlist if the manager has none; a TRACK_INDEX of -1 keeps the
			// shown track.
			if (newPlaylist != null)
			{
				this.playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
		case R.id.download:
			if (this.cacheService != null)
			{
				// The options-menu download never autoplays, unlike context-menu id 11.
				this.cacheService.download(getCurrentUri(), false, false);
			}
			else
			{
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.lanrera.murottal30juz.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.preferences:
		{
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);

			break;
		}
		case R.id.cancel_download:
			if (this.cacheService != null)
			{
				this.cacheService.cancelDownload(getCurrentUri());
			}
			break;
		case R.id.delete:
			if (this.cacheService != null)
			{
				this.cacheService.deleteItem(getCurrentUri());
			}
			else
			{
				Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lanrera.murottal30juz.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		case R.id.rewind:
			if (isServicePlayingPlaylist())
			{
				this.audioService.seekTo(0);

				if ((this.cacheService != null) && (this.playlist != null))
				{
					AudioItem i = this.playlist.getCurrentItem();

					if (i != null)
					{
						this.cacheService.setProgress(i.getUri(), 0);
					}
				}

				if ((getSeekBar() != null) && (isServicePlayingCurrent()))
				{
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		case R.id.stop:
			if (isServicePlayingPlaylist())
			{
				startService(new Intent("com.lanrera.murottal30juz.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		case R.id.goto_current_track:
			if (this.playlist != null)
			{
				int position = this.playlist.getCurrentIndex();
				// -1 means the playlist has no current track, so a toast is shown instead.
				if (position != -1)
				{
					loadTrack(position);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			break;
		default:
			// Returns false only when neither the common menu handler nor the superclass handles
			// the item.
			if ((!UiHelper.handleCommonMenuItem(this, item)) && (!super.onOptionsItemSelected(item)))
				result = false;
		}

		return result;
	}

	protected void onPause()
	{
		ActivityHooks.onActivityPaused(this);

		super.onPause();
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (this.gotoCurrentTrackItem != null)
		{
			if ((this.playlist != null) && (this.audioService != null))
			{
				// Visible only when the service plays this playlist at a different, valid index.
				boolean enabled = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.getCurrentIndex() != -1) && (this.playlist.getCurrentIndex() != this.currentTrack);

				this.gotoCurrentTrackItem.setVisible(enabled);
			}
			else
			{
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Recomputed each time the menu is shown; here cancel is visible while QUEUED as well as
		// DOWNLOADING.
		if ((downloadEnabled) && (this.cacheService != null) && (this.playlist != null))
		{
			String uri = getCurrentUri();
			AudioItem item = this.playlist.getItem(this.currentTrack);

			boolean downloadCurrentlyEnabled = (item != null) && (item.isRemote()) && (!this.cacheService.hasFile(uri));

			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible((downloadCurrentlyEnabled) && (isDownloadable(uri)));
			}
			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible((downloadCurrentlyEnabled) && (isQueuedOrDownloading(uri)));
			}
			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible((item != null) && (item.isRemote()) && (this.cacheService.hasFile(uri)));
			}

		}
		else
		{
			if (this.downloadItem != null)
			{
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null)
			{
				this.deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	protected void onRestoreInstanceState(Bundle icicle)
	{
		super.onRestoreInstanceState(icicle);
	}

	protected void onResume()
	{
		super.onResume();

		ActivityHooks.onActivityResumed(this);
	}

	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate so the same track is shown after recreation.
		outState.putInt("Track", this.currentTrack);
	}

	protected void onStart()
	{
		super.onStart();

		ActivityHooks.onActivityStarted(this);
		if (this.playlist == null)
		{
			this.playlist = Podcast12535_PlaylistManager.getPlaylist();
			this.playlist = Podcast12535_PlaylistManager.getPlaylist();
		}
		if (this.playlist != null)
		{
			// A remembered track wins; otherwise the launching intent's TRACK_INDEX is used, and
			// -1 loads nothing.
			if (this.currentTrack != -1)
			{
				loadTrack(this.currentTrack);
			}
			else
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The binding flag blocks a duplicate bind until onServiceConnected or onStop clears it.
		if ((!this.audioServiceBound) && (!this.audioServiceBinding))
		{
			this.audioServiceBinding = true;
			Intent i = new Intent("com.lanrera.murottal30juz.audio.action.START", null, getApplicationContext(), AudioService.class);

			i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
			bindService(i, this.audioConnection, BIND_AUTO_CREATE);
		}
		if ((!this.cacheServiceBound) && (!this.cacheServiceBinding))
		{
			this.cacheServiceBinding = true;
			Intent i = new Intent("com.lanrera.murottal30juz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			bindService(i, this.cacheConnection, BIND_AUTO_CREATE);
		}
		// onStop nulls the receivers, so each start creates and registers new ones exactly once.
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.murottal30juz.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new Podcast12535_Episode$AudioServiceReceiver(this);
			if (this.audioReceiver != null)
			{
				registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloadReceiver = new Podcast12535_Episode$FileDownloaderReceiver(this);
			if (this.downloadReceiver != null)
			{
				registerReceiver(this.downloadReceiver, filter);
			}
		}
		if (this.cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new Podcast12535_Episode$AudioCacheServiceReceiver(this);
			if (this.cacheReceiver != null)
			{
				registerReceiver(this.cacheReceiver, filter);
			}
		}

		// The services may not be connected yet; both connection callbacks call this again once
		// they are.
		updateSeekBar();
	}

	protected void onStop()
	{
		super.onStop();

		// Saving happens before unbinding; without a bound service a SAVE_CACHE intent asks the
		// service to save.
		if (this.cacheService != null)
		{
			this.cacheService.startSave("Podcast12535_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12535_cache.dat");
			startService(intent);
		}

		// Unbinds also while a bind is still pending, so a late connection does not outlive the
		// stop.
		if (this.audioServiceBound || this.audioServiceBinding)
		{
			unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
			this.audioService = null;
		}
		if (this.cacheServiceBound || this.cacheServiceBinding)
		{
			unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheServiceBinding = false;
			this.cacheService = null;
		}
		if (this.audioReceiver != null)
		{
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.downloadReceiver != null)
		{
			unregisterReceiver(this.downloadReceiver);
			this.downloadReceiver = null;
		}
		if (this.cacheReceiver != null)
		{
			unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		// Cleared so views are looked up again after a restart, and so a pending position update
		// stops reposting.
		this.statusText = null;
		this.seekBar = null;

		ActivityHooks.onActivityStopped(this);
	}

	private ServiceConnection audioConnection = new AudioConnection();

	/**
	 * Stores the bound service. If the service has no playlist, an empty one, or one that differs
	 * from this screen's, it sends START with player type 2 and the playlist's class name.
	 */
	private class AudioConnection implements ServiceConnection
	{
		AudioConnection()
		{}

		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			Podcast12535_Episode.this.audioService = ((AudioService.AudioServiceBinder)binder).getService();
			Podcast12535_Episode.this.audioServiceBound = true;
			Podcast12535_Episode.this.audioServiceBinding = false;

			if (Podcast12535_Episode.this.audioService != null)
			{
				// && binds tighter than ||, so the playlist comparison only counts when this
				// screen has a playlist.
				if ((Podcast12535_Episode.this.audioService.getPlaylist() == null) || (Podcast12535_Episode.this.audioService.getPlaylist().size() == 0) || (Podcast12535_Episode.this.playlist != null) && (!Podcast12535_Episode.this.playlist.isSamePlaylist(Podcast12535_Episode.this.audioService.getPlaylist())))
				{
					Intent i = new Intent("com.lanrera.murottal30juz.audio.action.START", null, Podcast12535_Episode.this.getApplicationContext(), AudioService.class);

					i.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					if (Podcast12535_Episode.this.playlist != null)
					{
						i.putExtra("com.lanrera.murottal30juz.extra.PLAYLIST_TYPE", Podcast12535_Episode.this.playlist.getClass().getSimpleName());
					}
					Podcast12535_Episode.this.startService(i);
				}

			}

			Podcast12535_Episode.this.updateSeekBar();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			Podcast12535_Episode.this.audioService = null;
			Podcast12535_Episode.this.audioServiceBound = false;
			Podcast12535_Episode.this.audioServiceBinding = false;
		}
	}

	private ServiceConnection cacheConnection = new CacheConnection();

	/**
	 * Stores the bound cache service and asks it to load Podcast12535_cache.dat; the LOADED
	 * broadcast for that file later refreshes the menu again.
	 */
	private class CacheConnection implements ServiceConnection
	{
		CacheConnection()
		{}

		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			Podcast12535_Episode.this.cacheService = ((ServiceBinder)binder).getService();
			Podcast12535_Episode.this.cacheServiceBound = true;
			Podcast12535_Episode.this.cacheServiceBinding = false;

			Intent intent = new Intent("com.lanrera.murottal30juz.AudioCache.action.LOAD_CACHE", null, Podcast12535_Episode.this.getApplicationContext(), AudioCacheService.class);

			intent.putExtra("com.lanrera.murottal30juz.extra.FILENAME", "Podcast12535_cache.dat");

			Podcast12535_Episode.this.startService(intent);
			// Refreshed right away so the stored progress and menu state appear without waiting
			// for LOADED.
			Podcast12535_Episode.this.updateSeekBar();
			Podcast12535_Episode.this.updateDownloadMenuItems();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			Podcast12535_Episode.this.cacheService = null;
			Podcast12535_Episode.this.cacheServiceBound = false;
			Podcast12535_Episode.this.cacheServiceBinding = false;
		}
	}

	/** The loading indicator's tick: blinks the current time. */
	static final class ProgressTimerListener implements Runnable
	{
		private final Podcast12535_Episode episode;

		ProgressTimerListener(Podcast12535_Episode episode)
		{
			this.episode = episode;
		}

		public void run()
		{
			// INVISIBLE rather than GONE keeps the text's space in the layout, so the controls do
			// not shift while it blinks.
			if (episode.currentTimeText != null)
				episode.currentTimeText.setVisibility(
					episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/** Replaces the "deleted" label with the track's cache status. */
	static final class ClearStatusRunnable implements Runnable
	{
		/**
		 * Holds the receiver that posted it and reaches the episode through it.
		 */
		private final Podcast12535_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusRunnable(Podcast12535_Episode$AudioCacheServiceReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void run()
		{
			// Reads the current URI when it runs, so if the user switched tracks during the delay,
			// the new track's status is shown.
			receiver.episode.updateStatus(receiver.episode.getCurrentUri());
		}
	}
}
