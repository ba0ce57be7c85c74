/*
 * Handles a finished track info lookup for one item: it removes dialog 3, ends loading, takes the
 * title and description from the item, and takes artist, album and year from the TrackInfo, or
 * empty strings when it is null. Shoutcast is always cleared, and the views and dialog are
 * refreshed before dialog 2 opens.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoReadyListener implements TrackInfoListener {

	private final Audio273847 audio;
	private final AudioItem item;
	
	TrackInfoReadyListener(Audio273847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.finishTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
