/*
 * Runnable that fills the track info fields from the AudioItem alone, with title and description
 * set and artist, album, year and shoutcast left blank. It removes dialog 3, hides the spinner and
 * then shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoApplier implements Runnable {
	final Audio273856 audio;
	final AudioItem item;
	
	TrackInfoApplier(Audio273856 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshSpinner();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
