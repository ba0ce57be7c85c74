/*
 * TrackInfoListener that fills the track info fields once info has loaded. Title and description
 * always come from the item, and the dialog is prepared before dialog 2 is shown.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio273856 audio;
	final AudioItem item;

	TrackInfoCallback(Audio273856 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshSpinner();
		audio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings instead of null.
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
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

}
