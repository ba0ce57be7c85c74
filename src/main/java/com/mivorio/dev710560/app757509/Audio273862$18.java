/*
 * Shows the item's title and description with artist, album, year and shoutcast left blank,
 * closing dialog 3 and opening dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class ShowTrackInfoTask implements Runnable { 

	final Audio273862 audio;
    final AudioItem item;
    
    ShowTrackInfoTask(Audio273862 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void run() {
    	audio.removeDialog(3);
    	audio.hideRefreshProgress();
    	// Here the list is refreshed before the fields are set and before setupList runs, the
    	// reverse of the order in TrackInfoReadyListener.
    	audio.refreshTrackList();
    	audio.trackTitle = item.title;
    	audio.trackArtist = "";
    	audio.trackAlbum = "";
    	audio.trackYear = "";
    	audio.trackShoutcast = "";
    	audio.trackDescription = item.description;
    	audio.setupList();
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
	}
}
