package com.lanrera.murottal30juz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * Start screen: lists the podcasts of the table in resources (podcast_titles and
 * podcast_screens) and opens the tapped podcast's list screen by its class name. A podcast with
 * no list screen has its episode screen in the table instead: the launcher sets that podcast's
 * playlist in its manager, as a list screen would, and opens the screen on the first track.
 */
public class PodcastLauncher extends SherlockListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
			getResources().getStringArray(R.array.podcast_titles)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		final String screen = getResources().getStringArray(R.array.podcast_screens)[position];
		if (screen.endsWith("Podcast12525_Episode"))
			Podcast12525_PlaylistManager.setCurrentPlaylist(playlist(screen, R.array.Podcast12525_track_files,
				R.array.Podcast12525_track_titles, R.array.Podcast12525_track_descriptions, R.array.Podcast12525_track_types));
		else if (screen.endsWith("Podcast12527_Episode"))
			Podcast12527_PlaylistManager.setCurrentPlaylist(playlist(screen, R.array.Podcast12527_track_files,
				R.array.Podcast12527_track_titles, R.array.Podcast12527_track_descriptions, R.array.Podcast12527_track_types));
		// A list screen ignores TRACK_INDEX; an episode screen opens on that track.
		startActivity(new Intent().setClassName(this, screen).putExtra("TRACK_INDEX", 0));
	}

	/** The playlist of an episode screen's podcast, named after it, from its track arrays. */
	private Playlist playlist(String screen, int files, int titles, int descriptions, int types)
	{
		return new PlaylistBuilder(this).setName(screen.substring(screen.lastIndexOf('.') + 1, screen.lastIndexOf('_')))
			.setTrackResources(this, files, titles, descriptions, types).setEpisodeClass(screen).build();
	}
}
