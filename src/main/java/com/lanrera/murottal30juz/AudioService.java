package com.lanrera.murottal30juz;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * The player: a started and bound service that plays its playlist's tracks with one MediaPlayer.
 * A bundled track plays from its asset, a downloaded one from its file in the audio cache, any
 * other from its URL. Screens send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents and follow it
 * through its broadcasts, all with CATEGORY_DEFAULT. It binds AudioCacheService itself and keeps
 * each track's cache status there at PLAYING, STREAMING, PAUSED or STOPPED.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public static final String ACTION_START = "com.lanrera.murottal30juz.audio.action.START";
	public static final String ACTION_PLAY = "com.lanrera.murottal30juz.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.lanrera.murottal30juz.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.lanrera.murottal30juz.audio.action.STOP";
	public static final String ACTION_NEXT = "com.lanrera.murottal30juz.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.lanrera.murottal30juz.audio.action.PREVIOUS";

	public static final String BROADCAST_STATE_CHANGED = "com.lanrera.murottal30juz.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.lanrera.murottal30juz.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.lanrera.murottal30juz.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_ERROR = "com.lanrera.murottal30juz.broadcast.ERROR";

	public static final String EXTRA_TRACK_INDEX = "com.lanrera.murottal30juz.extra.TRACK_INDEX";
	/** Where to start the track, in milliseconds. */
	public static final String EXTRA_SEEK_TO = "com.lanrera.murottal30juz.extra.SEEK_TO";
	/** Sent back unchanged in STATE_CHANGED; the screens send 2 and ignore any other value. */
	public static final String EXTRA_PLAYER_TYPE = "com.lanrera.murottal30juz.extra.PLAYER_TYPE";
	public static final String EXTRA_STATE = "com.lanrera.murottal30juz.extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = "com.lanrera.murottal30juz.extra.CURRENT_ITEM";
	public static final String EXTRA_FILE = "com.lanrera.murottal30juz.extra.FILE";
	public static final String EXTRA_SEEK_POSITION = "com.lanrera.murottal30juz.extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = "com.lanrera.murottal30juz.extra.ERROR_MESSAGE";

	/** How often POSITION_CHANGED goes out while a track plays. */
	static final int POSITION_INTERVAL_MILLIS = 1000;

	/** What onBind returns: the screens take the service from it. */
	public class AudioServiceBinder extends Binder
	{
		public AudioService getService()
		{
			return AudioService.this;
		}
	}

	private final IBinder binder = new AudioServiceBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			broadcastPosition();
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};
	/** Stores AudioCacheService, once bound, as the playlist listener. */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			playlistListener = ((ServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			playlistListener = null;
		}
	};

	private MediaPlayer player;
	private Playlist playlist;
	private PlaylistListener playlistListener;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private boolean prepared;
	/** True while the current track comes from the network rather than an asset or a cached file. */
	private boolean streaming;
	/** Where the track being prepared starts, in milliseconds; -1 for its beginning. */
	private int pendingSeek = -1;
	private int playerType;
	private boolean autoStart;

	@Override
	public void onCreate()
	{
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (action == null)
			return Service.START_NOT_STICKY;
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (action.equals(ACTION_PLAY))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, getTrackIndex());
			int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
			// The track in hand carries on from where it is, or from SEEK_TO; any other one starts.
			if (prepared && index != -1 && index == getTrackIndex())
			{
				if (seekTo >= 0)
					player.seekTo(seekTo);
				if (state == PlayerState.Paused)
					startPlayer();
			}
			else
				playTrack(index, seekTo);
		}
		else if (action.equals(ACTION_PAUSE))
			pause();
		else if (action.equals(ACTION_STOP))
			stop();
		else if (action.equals(ACTION_NEXT) || action.equals(ACTION_PREVIOUS))
		{
			if (playlist != null)
			{
				int before = playlist.getCurrentIndex();
				if (action.equals(ACTION_NEXT))
					playlist.moveToNext(AdvanceReason.MANUAL);
				else
					playlist.moveToPrevious();
				if (playlist.getCurrentIndex() != before)
					playTrack(playlist.getCurrentIndex(), -1);
			}
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(positionUpdater);
		player.release();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Makes the playlist's track at the index current and prepares it; it starts once prepared,
	 * at seekTo milliseconds when that is 0 or more. A source that cannot be opened ends in ERROR.
	 */
	void playTrack(int index, int seekTo)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		handler.removeCallbacks(positionUpdater);
		AudioItem item = playlist.getItem(index);
		if (state != PlayerState.Stopped && currentItem != null && !AudioItem.isSame(currentItem, item))
			setCacheStatus(CacheStatus.STOPPED);
		playlist.setCurrentIndex(index);
		currentItem = item;
		prepared = false;
		pendingSeek = seekTo;
		player.reset();
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		String uri = item.getUri();
		try
		{
			if (item.isLocalFile())
			{
				String folder = playlist.getFolder();
				String path = folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						player.setDataSource(afd);
					else
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
				streaming = false;
			}
			else if (playlistListener != null && playlistListener.hasFile(uri)
					&& new File(playlistListener.getFilePath(uri)).exists())
			{
				player.setDataSource(playlistListener.getFilePath(uri));
				streaming = false;
			}
			else
			{
				player.setDataSource(uri);
				streaming = true;
			}
		}
		catch (IOException e)
		{
			fail(e.getMessage());
			return;
		}
		setState(PlayerState.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		if (pendingSeek > 0)
			player.seekTo(pendingSeek);
		pendingSeek = -1;
		// A PAUSE that came while the track was preparing keeps it paused.
		if (state == PlayerState.Preparing)
			startPlayer();
	}

	/**
	 * At the end of a track: ONE_TRACK plays it again. Otherwise MANUAL advance stops and waits
	 * for the user, unless the user asked for autostart; then the playlist moves on, and the
	 * player stops where it stays (the end of the list with OFF).
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		int index = getTrackIndex();
		if (playlist.getRepeatMode() == RepeatMode.ONE_TRACK)
			playTrack(index, 0);
		else if (playlist.getAdvanceMode() == AdvanceMode.MANUAL && !autoStart)
			stop();
		else
		{
			playlist.setCurrentIndex(index);
			playlist.moveToNext(AdvanceReason.MANUAL);
			if (playlist.getCurrentIndex() != index)
				playTrack(playlist.getCurrentIndex(), 0);
			else
				stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	private void fail(String reason)
	{
		stop();
		String name = currentItem != null ? currentItem.getTitle() : "";
		broadcast(new Intent(BROADCAST_ERROR)
				.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_cannot_play, name, reason)));
	}

	private void startPlayer()
	{
		player.start();
		setState(PlayerState.Playing);
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	private void pause()
	{
		if (state == PlayerState.Playing)
			player.pause();
		if (state == PlayerState.Playing || state == PlayerState.Preparing)
		{
			handler.removeCallbacks(positionUpdater);
			setState(PlayerState.Paused);
		}
	}

	private void stop()
	{
		handler.removeCallbacks(positionUpdater);
		player.reset();
		prepared = false;
		if (state != PlayerState.Stopped)
			setState(PlayerState.Stopped);
	}

	/** Records the state in the playlist and the track's cache status, and broadcasts it. */
	private void setState(PlayerState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.setPlayerState(newState);
		if (newState == PlayerState.Playing)
			setCacheStatus(streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
		else if (newState == PlayerState.Paused)
			setCacheStatus(CacheStatus.PAUSED);
		else if (newState == PlayerState.Stopped)
			setCacheStatus(CacheStatus.STOPPED);
		broadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType)
				.putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	private void setCacheStatus(CacheStatus status)
	{
		if (playlistListener != null && currentItem != null)
			playlistListener.setItemStatus(currentItem.getUri(), status);
	}

	private void broadcastPosition()
	{
		if (currentItem != null)
			broadcast(new Intent(BROADCAST_POSITION_CHANGED)
					.putExtra(EXTRA_FILE, currentItem.getUri())
					.putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The playlist that PLAY's TRACK_INDEX, NEXT and PREVIOUS refer to. The track in hand plays
	 * on; its modes come from the playlist from now on.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** Clears the autostart that the last request set; the screens call it after setPlaylist. */
	public void reset()
	{
		autoStart = false;
	}

	/**
	 * Set by the screens when the user starts playback: the player then moves on by itself at the
	 * end of a track.
	 */
	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	/** The audio cache (AudioCacheService) once the service has bound it, else null. */
	public PlaylistListener getPlaylistListener()
	{
		return playlistListener;
	}

	public PlayerState getPlayerState()
	{
		return state;
	}

	/** Whether the player has a track in hand: preparing, playing or paused. */
	public boolean isActive()
	{
		return state != PlayerState.Stopped;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isLoading()
	{
		return state == PlayerState.Preparing;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/** Whether the track in hand is ready, so that its position and duration are known. */
	public boolean isPrepared()
	{
		return prepared;
	}

	/** Whether the track in hand comes from the network. */
	public boolean isStreaming()
	{
		return isActive() && streaming;
	}

	/** Whether the track in hand comes from an asset or from a file in the audio cache. */
	public boolean isPlayingLocalFile()
	{
		return isActive() && !streaming;
	}

	/** The track last played, or the playlist's current one before any; null without either. */
	public AudioItem getCurrentItem()
	{
		if (currentItem == null && playlist != null)
			return playlist.getCurrentItem();
		return currentItem;
	}

	/** The now-playing text: the track's title, or R.string.no_track while the player is idle. */
	public String getCurrentName()
	{
		return isActive() && currentItem != null ? currentItem.getTitle() : getString(R.string.no_track);
	}

	/** The index of the track last played in the playlist, or -1. */
	public int getTrackIndex()
	{
		return playlist != null && currentItem != null ? playlist.indexOfItem(currentItem) : -1;
	}

	/** In milliseconds; 0 before the track is prepared. */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : 0;
	}

	/** In milliseconds; 0 before the track is prepared. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : 0;
	}

	/**
	 * Moves the track in hand to the position in milliseconds, or starts the one being prepared
	 * there.
	 */
	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
			broadcastPosition();
		}
		else
			pendingSeek = millis;
	}

	public ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.getShuffleMode() : getDefaultShuffleMode();
	}

	/** The order the player takes without a playlist. */
	public ShuffleMode getDefaultShuffleMode()
	{
		return ShuffleMode.SEQUENTIAL;
	}

	/** The repeat mode of the player's playlist, OFF without one. */
	public RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	/** Sets the repeat mode of the player's playlist. */
	public void setRepeatMode(RepeatMode mode)
	{
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}
}
