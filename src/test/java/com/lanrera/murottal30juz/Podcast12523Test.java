package com.lanrera.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * What Podcast 12523 does differently: a playlist it loads or expands takes the player's repeat
 * mode, so the mode chosen in the menu outlives a refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12523Test extends PodcastTestSupport
{
	@Test
	public void refreshKeepsThePlayersRepeatMode() throws Exception
	{
		media(DataSource.toDataSource(host.app.getAssets().openFd("tone.ogg")), 60000);
		Podcast12523 screen = openList(Podcast12523.class);
		AudioService player = host.service(AudioService.class);
		contextItem(screen, 0, R.string.audio_context_menu_play);
		host.waitFor(player::isPlaying);
		option(screen, R.id.repeat_mode_all);

		shadowOf(host.app).clearBroadcastIntents();
		option(screen, R.id.refresh);
		host.waitFor(() -> sent("com.lanrera.murottal30juz.Podcast12523.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}
}
