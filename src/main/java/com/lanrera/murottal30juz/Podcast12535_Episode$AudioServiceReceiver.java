/*
 * Mirrors audio-service broadcasts on the episode screen. A player state is applied only when it
 * comes from player type 2 for the playlist item the screen shows; otherwise the controls are
 * reset to their idle look. Position updates move the seek bar and are also stored in the cache
 * service per URI. A track change reloads the screen when the service moved to a track other than
 * the shown one. NOW_PLAYING_TEXT_CHANGED is in the filter but is skipped by the final else-if.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12535_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	public Podcast12535_Episode$AudioServiceReceiver(Podcast12535_Episode episode)
	{
		super();
		this.episode = episode;
	}

	final Podcast12535_Episode episode;

	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.lanrera.murottal30juz.broadcast.STATE_CHANGED".equals(action))
		{
			String state = intent.getStringExtra("com.lanrera.murottal30juz.extra.STATE");
			int playerType = intent.getIntExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 0);
			AudioItem item = (AudioItem)intent.getParcelableExtra("com.lanrera.murottal30juz.extra.CURRENT_ITEM");

			// Any of these means the state belongs to other content: another player type, no
			// playlist, the service's current index differing from the shown track, or a different
			// item. In that case the screen shows a zeroed bar and the play button.
			if ((playerType != 2) || (episode.playlist == null) || (item == null) || (episode.playlist.getCurrentIndex() != episode.currentTrack) || (!AudioItem.isSame(item, episode.playlist.getCurrentItem())))
			{
				episode.resetSeekBar();
				Podcast12535_Episode.showPlayButton(episode);
				// showLoadingIndicator stops the blinking timer and leaves the current time
				// visible.
				episode.showLoadingIndicator();

			}
			else
			{
				// valueOf throws on a null or unknown state name, so STATE must carry a
				// PlayerState constant name.
				Podcast12535_Episode.applyPlayerState(episode, PlayerState.valueOf(state));
				if (PlayerState.valueOf(state) == PlayerState.Playing)
				{
					// Entering Playing can change whether the go-to-current-track menu item should
					// be visible.
					episode.updateMenuVisibility();
				}

			}

		}
		else if ("com.lanrera.murottal30juz.broadcast.POSITION_CHANGED".equals(action))
		{
			String uri = intent.getStringExtra("com.lanrera.murottal30juz.extra.FILE");

			// isCurrentTrack is false for a null or empty URI, so position broadcasts without a
			// FILE extra are ignored.
			if (episode.isCurrentTrack(uri))
			{
				int position = intent.getIntExtra("com.lanrera.murottal30juz.extra.SEEK_POSITION", 0);

				if (episode.getSeekBar() != null)
				{
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				if (episode.cacheService != null)
				{
					// Storing the position per URI lets the seek bar be restored from the cache
					// when the service is no longer playing this track.
					episode.cacheService.setProgress(uri, position);
				}
			}

		}
		else if (!"com.lanrera.murottal30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			if ("com.lanrera.murottal30juz.broadcast.TRACK_CHANGED".equals(action))
			{
				int currentIndex = intent.getIntExtra("com.lanrera.murottal30juz.extra.TRACK_INDEX", -1);
				
				// An equal index means the screen already shows that track, so no reload is
				// needed.
				if (currentIndex != episode.currentTrack)
				{
					Podcast12535_Episode.showTrack(episode, currentIndex);
				}
			}
			else if ("com.lanrera.murottal30juz.broadcast.ERROR".equals(action))
			{
				// The error label is only shown while the audio service is bound.
				if (episode.audioService != null)
				{
					Podcast12535_Episode.showStatus(episode, CacheStatus.ERROR);
				}
			}

		}

	}

}
