/*
 * Fills the activity's track-info fields for one item from a track-info result, then shows dialog
 * 2 in place of dialog 3.
 */
package com.mivorio.dev710560.app757509;

final class AudioInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio273873 audio;

	AudioInfoCallback(final Audio273873 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.closeCursor();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings,
		// so values left from an earlier track are overwritten.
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
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoDialog();
		audio.showDialog(2);
	}
}
