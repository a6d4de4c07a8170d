package com.lanrera.murottal30juz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * What Podcast 12522 does differently: a playlist it loads or expands takes the player's state,
 * so the rows' menus still offer pause for the track that plays on.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12522Test extends PodcastTestSupport
{
	@Test
	public void refreshWhilePlayingKeepsThePlayingTracksMenu() throws Exception
	{
		media(DataSource.toDataSource(host.app.getAssets().openFd("tone.ogg")), 60000);
		Podcast12522 screen = openList(Podcast12522.class);
		AudioService player = host.service(AudioService.class);
		contextItem(screen, 0, R.string.audio_context_menu_play);
		host.waitFor(player::isPlaying);

		shadowOf(host.app).clearBroadcastIntents();
		option(screen, R.id.refresh);
		host.waitFor(() -> sent("com.lanrera.murottal30juz.Podcast12522.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		contextItem(screen, 0, R.string.audio_context_menu_pause);
		host.waitFor(player::isPaused);
		assertTrue(player.isPaused());
	}
}
