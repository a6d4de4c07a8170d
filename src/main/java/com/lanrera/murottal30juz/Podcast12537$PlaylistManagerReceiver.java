/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is read
 * from the manager's shared current playlist, given the old list's shuffle and repeat modes,
 * synced with the player service and shown. A failed load starts an expansion, and an expansion
 * error clears the refresh spinner. Only the load path saves the playlist again, and only the
 * expansion path hides the spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A class that receives events from the playlist manager.
 */ 
public class Podcast12537$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Podcast12537 activity;
	
	public Podcast12537$PlaylistManagerReceiver(Podcast12537 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// This is checked before activity.playlist is replaced, while the comparison is still
		// against the old list; a service with no playlist also counts as playing this one.
		if ("com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
	 	{
			// See if AudioService was playing this list.
    		boolean wasPlayingThisPlaylist = 
	    			activity.audioService != null &&
	    			(activity.audioService.getPlaylist() == null || 
	    			activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    		
    		// Save the shuffle and repeat modes for later.
    		RepeatMode repeatMode = activity.getRepeatMode();
    		// The modes are read before the swap because getShuffleMode and getRepeatMode take
    		// them from activity.playlist whenever it is set.
    		ShuffleMode shuffleMode = activity.getShuffleMode();
		
        	Playlist loadedPlaylist = Podcast12537_PlaylistManager.getCurrentPlaylist();
        	// A null result leaves the old playlist, list, service and menu untouched.
        	if (loadedPlaylist != null)
        	{
        		activity.playlist = loadedPlaylist;
        		
        		// Restore the shuffle and repeat modes.
        		activity.playlist.setRepeatMode(repeatMode);
        		activity.playlist.setShuffleMode(shuffleMode);
        		
        		// Bring the audio service's playlist up to date.
        		activity.syncServicePlaylist(activity.playlist);

            	// Update the list adapter.
            	activity.updateListView(activity.getListView());
                // savePlaylist hands activity.playlist to the manager as its current playlist and
                // queues a SAVE of the same file.
                activity.savePlaylist();

	            if (wasPlayingThisPlaylist)
	            {
                	activity.audioService.setPlaylist(activity.playlist);
                	activity.audioService.reset();
	            }
	            
	    		// Rebuilding the menu makes onPrepareOptionsMenu check the go-to-current-track
	    		// item again.
	    		activity.invalidateOptionsMenu();
        	}
	 	}
		else if ("com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
	 	{
			// Build the playlist anew.
			activity.expandPlaylist();
	 	}
		else if ("com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
	 	{
			boolean wasPlayingThisPlaylist = 
    			activity.audioService != null &&
    			(activity.audioService.getPlaylist() == null || 
    			activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    		
    		// Save the shuffle and repeat modes for later.
    		RepeatMode repeatMode = activity.getRepeatMode();
    		ShuffleMode shuffleMode = activity.getShuffleMode();
        	Playlist loadedPlaylist = Podcast12537_PlaylistManager.getCurrentPlaylist();
        	if (loadedPlaylist != null)
        	{
        		activity.playlist = loadedPlaylist;
        		
        		// Restore the shuffle and repeat modes.
        		activity.playlist.setRepeatMode(repeatMode);
        		activity.playlist.setShuffleMode(shuffleMode);
        		
        		// Bring the audio service's playlist up to date.
        		activity.syncServicePlaylist(activity.playlist);
	 	
            	// Update the list adapter.
            	activity.updateListView(activity.getListView());

	            if (wasPlayingThisPlaylist)
	            {
                	activity.audioService.setPlaylist(activity.playlist);
                	activity.audioService.reset();
	            }
	            
	    		activity.invalidateOptionsMenu();
        	}
        	// This runs even when no playlist came back, ending the spinner that expandPlaylist
        	// started.
        	activity.hideRefreshProgress();
	 	}
		else if ("com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
	 	{
	 	}
		else if ("com.lanrera.murottal30juz.Podcast12537.PlaylistManager.broadcast.ERROR".equals(action)) 
	 	{ 
	 		String statusString = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
	 		if (statusString != null)
	 		{
	 			PlaylistStatus status;
	 			try
	 			{
	 				// A status string that names no PlaylistStatus constant makes valueOf throw,
	 				// and the broadcast is then ignored.
	 				status = PlaylistStatus.valueOf(statusString);
	 			}
	 			catch (IllegalArgumentException e)
	 			{
	 				return;
	 			}
	 			switch (status)
	 			{
	 				// Only an expansion error stops the spinner; every other status leaves the
	 				// screen as it is.
	 				case ERROR_EXPANDING:
	 					activity.hideRefreshProgress();
	 					break;
	 				
	 				default:
	 					break;
	 			}
	 		}
	 	}
	}

}
