package com.lanrera.murottal30juz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * Start screen: lists the podcasts of the table in resources (podcast_titles and
 * podcast_screens) and opens the tapped podcast's list screen by its class name.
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
		startActivity(new Intent().setClassName(this, screen));
	}
}
