/*
 * Applies the playlist manager service's results to the list screen. A loaded or expanded playlist
 * is taken from the manager's static current playlist, set to repeat off with the screen's shuffle
 * order, handed to the audio service and shown. A playlist that could not be loaded is expanded
 * from resources instead, and a failed expansion hides the refresh spinner.
 */
package com.lanrera.murottal30juz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12520$PlaylistManagerReceiver extends BroadcastReceiver {

    public Podcast12520$PlaylistManagerReceiver(Podcast12520 podcast) {
	    super();
	    this.podcast = podcast;
    }

    final Podcast12520 podcast;

    @Override
    public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// This is worked out before podcast.playlist is replaced, so it compares the service's
		// list with the one the screen showed until now. A service with no playlist also counts as
		// playing from it.
		boolean playFromPlaylist = podcast.audioService!=null && (podcast.audioService.getPlaylist()==null ||
			podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
		// Repeat is forced off here, whatever mode setRepeatMode last stored.
		RepeatMode repeatMode = RepeatMode.OFF;
		ShuffleMode shuffleMode = podcast.getShuffleMode();
		Playlist currentPlaylist = 
			Podcast12520_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist!=null) {
		    podcast.playlist = currentPlaylist;
		    podcast.playlist.setRepeatMode(repeatMode);
		    podcast.playlist.setShuffleMode(shuffleMode);
		    // update the playlist for the audio service
		    podcast.syncServicePlaylist(podcast.playlist);
		    
		    podcast.updateListAdapter(podcast.getListView());

		    // Only the loaded branch writes the playlist back, because the expansion intent
		    // already asks the manager to save after expanding.
		    podcast.savePlaylist();
		    if (playFromPlaylist) {
		      // do not automatically continue playback
		      // just update the audio service's playlist
		      podcast.audioService.setPlaylist(podcast.playlist);
		      podcast.audioService.reset();	        	  
		    }
		    podcast.invalidateOptionsMenu();
		}
	    } else if ("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    // Expansion shows the refresh spinner, and the EXPANDED branch or an ERROR_EXPANDING
		    // error below hides it.
		    podcast.expandPlaylist();
	    } else if ("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		// check that we are still playing the same playlist
		boolean playFromPlaylist = podcast.audioService!=null && (podcast.audioService.getPlaylist()==null ||
			podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
		RepeatMode repeatMode = RepeatMode.OFF;
		ShuffleMode shuffleMode = podcast.getShuffleMode();
		Playlist currentPlaylist = 
			Podcast12520_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist!=null) {
		    podcast.playlist = currentPlaylist;
		    podcast.playlist.setRepeatMode(repeatMode);
		    podcast.playlist.setShuffleMode(shuffleMode);
		    // update the playlist for the audio service
		    podcast.syncServicePlaylist(podcast.playlist);
    	    
		podcast.updateListAdapter(podcast.getListView());
		if (playFromPlaylist) {
		  // do not automatically continue playback
		  // just update the audio service's playlist
		  podcast.audioService.setPlaylist(podcast.playlist);
		  podcast.audioService.reset();        	  
		}
	        
		podcast.invalidateOptionsMenu();
	    }
		// The spinner is hidden even when the manager has no current playlist.
		podcast.hideRefreshProgress();
	    } else if ("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

	    } else if ("com.lanrera.murottal30juz.Podcast12520.PlaylistManager.broadcast.ERROR".equals(action)) {
		String status = intent.getStringExtra("com.lanrera.murottal30juz.PlaylistManager.extra.STATUS");
		if (status!=null) {
		    // valueOf throws IllegalArgumentException for a status name that is not a
		    // PlaylistStatus constant.
		    PlaylistStatus st = PlaylistStatus.valueOf(status);
		    switch (st) {
		    case ERROR_EXPANDING:
			podcast.hideRefreshProgress();
			break;
		    default:
			break;
		    }
		}
    	    
	    }
    }
}
