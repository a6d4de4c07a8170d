package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanrera.murottal30juz.Podcast12537.MetadataLoadTask;

/**
 * Receives events from the AudioCacheService.
 */ 
public class Podcast12537$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Registered in onStart and unregistered in onStop, so it runs only while the activity is
	 * started. It reads and writes the activity's fields directly.
	 */
	final Podcast12537 activity;
	
	
	public Podcast12537$AudioCacheServiceReceiver(Podcast12537 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.lanrera.murottal30juz.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	 	{
		 	// Update the UI for those tracks whose status may have changed.
		 	BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		 	if (adapter != null)
		 		adapter.notifyDataSetChanged();
	 	}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.lanrera.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	 	{
			// The file just downloaded was loaded into the cache.
		 	String fromUri = intent.getStringExtra(
		 		"com.lanrera.murottal30juz.extra.FROM_URI");
		 	// Events with no URI are ignored.
		 	if (fromUri != null && fromUri.length() > 0)
		 	{
			 	int trackIndex = -1;
			 	if (activity.playlist != null)
			 		trackIndex = activity.playlist.indexOfUri(fromUri);
			 	
		 		// See whether we should play it now.
			 	if (trackIndex != -1 && intent.getBooleanExtra(
		 	    		"com.lanrera.murottal30juz.extra.AUTOPLAY", 
		 	    		false))
			 	{
	 		 		if (activity.audioService != null)
	 		 		{
 			 	    		activity.audioService.setPlaylist(activity.playlist);
 			 	    		activity.audioService.reset(); 
 			 	    		activity.audioService.setAutoStart(/*userRequested=*/true);
	 		 		}
	 		 	        	
					// Ask the audio service to play the downloaded track.
					Intent serviceIntent = new Intent(
						"com.lanrera.murottal30juz.audio.action.PLAY", 
						null, 
						activity, 
						AudioService.class);
		    		serviceIntent.putExtra(
		    			"com.lanrera.murottal30juz.extra.TRACK_INDEX", 
		    			trackIndex);
		    		serviceIntent.putExtra("com.lanrera.murottal30juz.extra.PLAYER_TYPE", 2);
					activity.startService(serviceIntent);
						
					// Make sure the AudioService is running.
					activity.startAudioService();
			 	}
		 	}
	 	}
	 	else if ("com.lanrera.murottal30juz.AudioCache.broadcast.DELETED".equals(action))
	 	{
		 	String fromUri = intent.getStringExtra(
		 		"com.lanrera.murottal30juz.extra.FROM_URI");
		 	// The toast appears only for files that belong to this list.
		 	if (fromUri != null && fromUri.length() > 0 &&
		 		activity.playlist != null && activity.playlist.indexOfUri(fromUri) != -1)
		 	{
				// Tell the user that a track in this list was deleted.
				String message = activity.getString(R.string.downloaded_file_deleted);
				Toast.makeText(
					activity, 
					message, 
					Toast.LENGTH_LONG).show();
		 	}
	 	}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.LOADED".equals(action))
		{
			// The list of files in the cache is now available.  See if it is
			// the one for this list, so we can update the list.
			String filename = intent.getStringExtra(
				"com.lanrera.murottal30juz.extra.FILENAME");
			// Only the cache file named here triggers a metadata load and a redraw.
			if (filename != null && filename.equals("Podcast12537_cache.dat"))
			{	
				// The activity's onStop cancels the task stored in this field.
				if (activity.metadataTask != null)
					activity.metadataTask.cancel(true);
				activity.metadataTask = new MetadataLoadTask(activity);
				if (activity.metadataTask != null)
					activity.metadataTask.execute();
				
				// Force the list to reload its content.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		else if ("com.lanrera.murottal30juz.AudioCache.broadcast.CANCELLED".equals(action))
		{
		}
	 	else if ("com.lanrera.murottal30juz.AudioCache.broadcast.ERROR".equals(action))
	 	{
		 	String errorMessage = intent.getStringExtra("com.lanrera.murottal30juz.extra.ERROR_MESSAGE");
		 	// Error broadcasts without a message show nothing.
		 	if (errorMessage != null && errorMessage.length() > 0)
		 	{
		 		// Tell the user what went wrong.
		 		Toast.makeText(
		 			activity, 
		 			errorMessage, 
		 			Toast.LENGTH_LONG).show();
	 		}
	 	}
	}
}
