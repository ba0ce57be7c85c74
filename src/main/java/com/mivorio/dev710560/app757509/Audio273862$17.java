/*
 * Fills the activity's track fields from the item and the received TrackInfo, rebuilds and
 * refreshes the list, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Audio273862 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio273862 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
    	audio.hideRefreshProgress();
    	audio.trackTitle = item.title;
    	// A null info blanks artist, album and year, so no values are left over from an earlier
    	// track.
    	if (info != null) {
    		audio.trackArtist = info.artist;
    		audio.trackAlbum = info.album;
    		audio.trackYear = info.year;
    	} else {
    		audio.trackArtist = "";
    		audio.trackAlbum = "";
    		audio.trackYear = "";
    	}
    	audio.trackShoutcast = "";
    	audio.trackDescription = item.description;
    	audio.setupList();
    	audio.showingTrackInfo = true;
    	audio.refreshTrackList();
    	audio.showDialog(2);
	}
}
