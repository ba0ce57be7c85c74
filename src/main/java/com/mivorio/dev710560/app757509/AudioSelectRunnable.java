/*
 * Shows the track-info dialog for one item using only its own title and description, with artist,
 * album, year and shoutcast blanked.
 */
package com.mivorio.dev710560.app757509;

final class AudioSelectRunnable implements Runnable {
	final AudioItem item;
	final Audio273873 audio;

	AudioSelectRunnable(final Audio273873 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	public final void run() {
		audio.removeDialog(3);
		audio.closeCursor();
		// The dialog is cleared here before the fields are set and prepared, not after as in
		// AudioInfoCallback.
		audio.clearTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
