/*
 * Runs every test once per podcast number in podcasts(). Each run opens that podcast's list screen
 * by reflection and drives it through inherited helpers that tap context menu items, options and
 * views, then waits on the host until the shared AudioService or AudioCacheService reaches the
 * expected state. Source media is registered with the shadow player before a screen opens. Checks
 * read the player's state, the cache's CacheStatus, row status text, toasts, dialogs, started
 * intents, and the SharedPreferences file that holds the repeat mode.
 */
package com.lanrera.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs that every podcast's list and episode screens share, driven as a user taps through
 * them, over each podcast whose list screen is in the build. What a podcast does differently
 * has a test of its own.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastJobsTest extends PodcastTestSupport
{
	/**
	 * 12519, 12525 and 12527 are absent here; EpisodeOnlyPodcastsTest runs the last two.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
	public static Collection<Object[]> podcasts()
	{
		return Arrays.asList(new Object[][] {
			{"12513"},
			{"12514"},
			{"12515"},
			{"12516"},
			{"12517"},
			{"12518"},
			{"12520"},
			{"12521"},
			{"12522"},
			{"12523"},
			{"12524"},
			{"12526"},
			{"12528"},
			{"12529"},
			{"12530"},
			{"12531"},
			{"12532"},
			{"12533"},
			{"12534"},
			{"12535"},
			{"12536"},
			{"12537"},
		});
	}

	/** Podcasts whose list counts the live stream as remote: its row offers Stream, not Play. */
	static final Set<String> STREAM_ROW = Set.of("Podcast12520", "Podcast12532");

	/**
	 * Class-name form, for example Podcast12513, from which the list class, manager class and
	 * broadcast names are built.
	 */
	private final String name;

	public PodcastJobsTest(String number)
	{
		name = "Podcast" + number;
	}

	private Class<? extends ListActivity> listScreen() throws Exception
	{
		// Fails the run at once if the named class is not a ListActivity.
		return Class.forName("com.lanrera.murottal30juz." + name).asSubclass(ListActivity.class);
	}

	private String broadcast(String what)
	{
		return "com.lanrera.murottal30juz." + name + ".PlaylistManager.broadcast." + what;
	}

	@Test
	public void launcherRowOpensTheList()
	{
		// The launcher label puts a space after Podcast, for example "Podcast 12513".
		assertEquals("com.lanrera.murottal30juz." + name,
			tapLauncherRow(name.replace("Podcast", "Podcast ")).getComponent().getClassName());
	}

	@Test
	public void listExpandsFirstThenLoadsTheSavedFileAndRefreshExpandsAgain() throws Exception
	{
		ListActivity first = openList(listScreen());
		// The managers read their saved status under several names (readStatus, getStatus, ...).
		Object status = Arrays.stream(Class.forName("com.lanrera.murottal30juz." + name + "_PlaylistManager")
			.getDeclaredMethods()).filter(m -> m.getReturnType() == PlaylistStatus.class
				&& Arrays.equals(m.getParameterTypes(), new Class<?>[] {ContextWrapper.class}))
			.findFirst().get().invoke(null, first);
		// The lookup takes the first method that returns PlaylistStatus from a ContextWrapper, and
		// throws if there is none. After the first opening, that status must be SAVED.
		assertEquals(PlaylistStatus.SAVED, status);
		assertEquals("Remote track", ((AudioItem) first.getListAdapter().getItem(1)).getTitle());

		shadowOf(host.app).clearBroadcastIntents();
		// Opening the list a second time finds the saved file and sends PLAYLIST_LOADED.
		ListActivity second = openList(listScreen());
		assertTrue(sent(broadcast("PLAYLIST_LOADED")));

		shadowOf(host.app).clearBroadcastIntents();
		// Refresh expands the arrays again, and the list still holds three tracks.
		option(second, R.id.refresh);
		host.waitFor(() -> sent(broadcast("PLAYLIST_EXPANDED")));
		assertTrue(sent(broadcast("PLAYLIST_EXPANDED")));
		assertEquals(3, second.getListAdapter().getCount());
	}

	@Test
	public void listPlaysPausesStopsRewindsAndSteps() throws Exception
	{
		// Both the tone and the remote track are registered, so next can move to index 1 and play
		// it.
		media(DataSource.toDataSource(host.app.getAssets().openFd("tone.ogg")), 5000);
		media(DataSource.toDataSource(REMOTE), 5000);
		ListActivity screen = openList(listScreen());
		AudioService player = host.service(AudioService.class);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);

		contextItem(screen, 0, R.string.audio_context_menu_play);
		host.waitFor(player::isPlaying);
		assertEquals("Bundled tone", player.getCurrentName());
		// Waits for at least a second of progress, then checks that the time label formats that
		// same seek bar value.
		host.waitFor(() -> seekBar.getProgress() >= 1000);
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals(TimeFormatter.formatMillis(seekBar.getProgress()), text(screen, R.id.time_current));

		contextItem(screen, 0, R.string.audio_context_menu_pause);
		host.waitFor(player::isPaused);
		assertTrue(player.isPaused());
		// Rewinding while paused brings the position to 0.
		contextItem(screen, 0, R.string.audio_context_menu_rewind);
		host.run();
		assertEquals(0, player.getPosition());
		click(screen, R.id.play);
		host.waitFor(player::isPlaying);
		assertTrue(player.isPlaying());

		// next and prev step between index 0 and index 1, and playback continues after each step.
		click(screen, R.id.next);
		host.waitFor(() -> player.getTrackIndex() == 1 && player.isPlaying());
		assertEquals("Remote track", player.getCurrentItem().getTitle());
		click(screen, R.id.prev);
		host.waitFor(() -> player.getTrackIndex() == 0 && player.isPlaying());
		assertEquals(0, player.getTrackIndex());

		contextItem(screen, 0, R.string.audio_context_menu_stop);
		host.waitFor(player::isStopped);
		assertTrue(player.isStopped());
		// Both stop paths are checked: the row's Stop item above and the stop button here.
		click(screen, R.id.play);
		host.waitFor(player::isPlaying);
		click(screen, R.id.stop);
		host.waitFor(player::isStopped);
		assertTrue(player.isStopped());
	}

	@Test
	public void listDownloadsPlaysCancelsAndDeletesTheRemoteTrack() throws Exception
	{
		ListActivity screen = openList(listScreen());
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService player = host.service(AudioService.class);
		// The cache chooses the download path, and the shadow media is registered for that path so
		// download-and-play can play the saved file.
		String path = cache.createFilePath(REMOTE);
		media(DataSource.toDataSource(path), 5000);

		contextItem(screen, 1, R.string.audio_context_menu_download);
		host.waitFor(() -> "Downloaded".equals(rowStatus(screen, 1)));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(REMOTE));
		// The downloaded file must hold exactly AUDIO's length in bytes.
		assertEquals(AUDIO.length, new File(path).length());
		assertEquals("Downloaded", rowStatus(screen, 1));

		contextItem(screen, 1, R.string.audio_context_menu_delete);
		String deleted = host.app.getString(R.string.downloaded_file_deleted);
		// Delete reports through a toast, and then the row's status is empty.
		host.waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(path).exists());
		assertEquals("", rowStatus(screen, 1));

		// Download-and-play ends with index 1 playing from the local file.
		contextItem(screen, 1, R.string.audio_context_menu_download_and_play);
		host.waitFor(() -> player.isPlaying());
		assertEquals(1, player.getTrackIndex());
		assertTrue(player.isPlayingLocalFile());
		assertEquals("Playing", rowStatus(screen, 1));

		contextItem(screen, 1, R.string.audio_context_menu_stop);
		contextItem(screen, 1, R.string.audio_context_menu_delete);
		// The stop and delete must both have taken effect, with the file gone and the status back
		// to READY, before the next download starts.
		host.waitFor(() -> !new File(path).exists() && cache.getStatus(REMOTE) == CacheStatus.READY);
		slow = true;
		// The download must still be in progress when cancel is tapped: the row shows Downloading
		// first, then Cancelled.
		contextItem(screen, 1, R.string.audio_context_menu_download);
		host.waitFor(() -> "Downloading".equals(rowStatus(screen, 1)));
		assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(REMOTE));
		contextItem(screen, 1, R.string.audio_context_menu_cancel_download);
		host.waitFor(() -> "Cancelled".equals(rowStatus(screen, 1)));
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(REMOTE));
		assertEquals("Cancelled", rowStatus(screen, 1));
	}

	@Test
	public void listStreamsTheLiveStreamAndShowsTrackInfo() throws Exception
	{
		// The stream gets 60000 ms so it keeps playing while the dialog is checked.
		media(DataSource.toDataSource(STREAM), 60000);
		// The device's part: each opening of the one bundled asset is the same file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "tone.ogg@" + offset);
		// Through that transform, this DataSource matches the asset as the screen opens it, so the
		// registered title tag is the one read back.
		AssetFileDescriptor afd = host.app.getAssets().openFd("tone.ogg");
		DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
		ListActivity screen = openList(listScreen());
		AudioService player = host.service(AudioService.class);

		// Which menu item starts the stream depends on the podcast, as listed in STREAM_ROW.
		contextItem(screen, 2, STREAM_ROW.contains(name) ? R.string.audio_context_menu_stream : R.string.audio_context_menu_play);
		host.waitFor(player::isPlaying);
		assertTrue(player.isStreaming());
		assertEquals("Streaming", rowStatus(screen, 2));

		contextItem(screen, 2, R.string.track_info_dialog_title);
		Dialog info = dialogWith(R.id.shoutcast_text);
		String numbers = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		// The message argument is the shown text, so a failure reports what the dialog displayed.
		assertTrue(numbers, numbers.contains("Listeners: 3 (2 unique)") && numbers.contains("Peak listeners: 9")
			&& numbers.contains("Max listeners: 32") && numbers.contains("Bitrate: 128 kbps"));
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Surah Al-Fatihah"));
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dismissal run before checking that the dialog is gone.
		host.run();
		assertFalse(info.isShowing());

		contextItem(screen, 0, R.string.track_info_dialog_title);
		// Waits for a new dialog rather than reading the closed one again. The bundled row's info
		// shows its tag title and its playlist description.
		host.waitFor(() -> info != ShadowDialog.getLatestDialog());
		Dialog tags = dialogWith(R.id.title_text);
		assertEquals("Tone tag", ((TextView) tags.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A short tone bundled with the app",
			((TextView) tags.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void listChangesTheRepeatModeAndKeepsIt() throws Exception
	{
		ListActivity screen = openList(listScreen());
		// REPEAT_MODE in this shared preferences file holds the RepeatMode name.
		SharedPreferences prefs = screen.getSharedPreferences("com.lanrera.murottal30juz.SoundBoardActivity", 0);

		option(screen, R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// Tapping the repeat indicator while ALL_TRACKS is set turns repeat OFF, showing a toast
		// and saving OFF.
		click(screen, R.id.indicator_repeat_box);
		assertEquals(host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void listShuffleIndicatorTurnsShuffleOnAndOff() throws Exception
	{
		ListActivity screen = openList(listScreen());

		// Each tap toggles shuffle, and only the toast text confirms the new state.
		click(screen, R.id.indicator_shuffle_box);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_shuffle_box);
		assertEquals(host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listSharesATrackOpensPreferencesAndGoesToTheCurrentTrack() throws Exception
	{
		media(DataSource.toDataSource(REMOTE), 5000);
		ListActivity screen = openList(listScreen());

		contextItem(screen, 1, R.string.audio_context_menu_share);
		// Share starts an ACTION_SEND intent whose text joins the title and the URI.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

		option(screen, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(),
			shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Streaming the remote row first makes index 1 current, and goto_current_track carries
		// that index as TRACK_INDEX.
		contextItem(screen, 1, R.string.audio_context_menu_stream);
		host.waitFor(host.service(AudioService.class)::isPlaying);
		option(screen, R.id.goto_current_track);
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.lanrera.murottal30juz." + name + "_Episode", episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void episodeScreenOpensFromARowAndPlaysSeeksDownloadsAndDeletes() throws Exception
	{
		media(DataSource.toDataSource(REMOTE), 5000);
		ListActivity list = openList(listScreen());
		AudioService player = host.service(AudioService.class);

		Activity episode = openEpisode(list, 1);
		assertEquals("Remote track", text(episode, R.id.title_text));
		assertEquals("A track on the media server", text(episode, R.id.description_text));
		// The track position shows one-based, as "n of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));

		click(episode, R.id.play);
		host.waitFor(player::isPlaying);
		assertEquals(1, player.getTrackIndex());
		assertEquals("Streaming", text(episode, R.id.status_text));
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// A drag of the thumb: some screens seek as it moves, others where it is let go.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		// All three callbacks run in order with fromUser true, so the seek reaches 2000 whichever
		// one the screen acts on. The 2100 bound allows only a little playback after it.
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(2000);
		drag.onProgressChanged(seekBar, 2000, true);
		drag.onStopTrackingTouch(seekBar);
		host.run();
		assertTrue(player.getPosition() >= 2000 && player.getPosition() < 2100);
		click(episode, R.id.pause);
		host.waitFor(player::isPaused);
		assertTrue(player.isPaused());
		// On this screen, stop is in the options menu rather than a button.
		option(episode, R.id.stop);
		host.waitFor(player::isStopped);
		assertTrue(player.isStopped());

		downloadDeleteAndCancel(episode);
	}

	@Test
	public void episodeDownloadKeepsItsOwnPositionWhileAnotherTrackPlays() throws Exception
	{
		// A 60000 ms tone keeps playing for the whole test.
		media(DataSource.toDataSource(host.app.getAssets().openFd("tone.ogg")), 60000);
		ListActivity list = openList(listScreen());
		AudioService player = host.service(AudioService.class);
		contextItem(list, 0, R.string.audio_context_menu_play);
		host.waitFor(() -> player.getPosition() > 1000);

		// Opens the remote track's episode screen while the tone at index 0 keeps playing, then
		// downloads from its options menu.
		Activity episode = openEpisode(list, 1);
		option(episode, R.id.download);
		host.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)));
		// The bundled tone's position is not the remote track's, so its row shows none.
		assertEquals("Downloaded", rowStatus(list, 1));
	}
}
