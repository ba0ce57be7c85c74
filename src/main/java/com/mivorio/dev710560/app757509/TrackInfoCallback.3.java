/*
 * Shows the result of a track-info lookup for one AudioItem on Audio273871. Title and description
 * always come from the item. Artist, album and year come from the lookup result.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoCallback implements TrackInfoListener {
    private final AudioItem item;
	private final Audio273871 audio;
	
	TrackInfoCallback(final Audio273871 audio, final AudioItem item) { 
		this.audio = audio;
		this.item = item; 
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
    	audio.removeDialog(3);
    	audio.cancelLoadingDialogCountdown();

		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;		
		audio.refreshTicker();
		audio.showingTrackInfo = true;
		audio.hideLoadingIndicator();
		audio.showDialog(2);	
	}
}
