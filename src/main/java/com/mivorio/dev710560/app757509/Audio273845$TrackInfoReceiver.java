/*
 * Receives a finished track info lookup. The owner's trackInfo fields get the item's title and
 * description plus the result's artist, album and year. It then populates them, flags them as
 * showing, reveals the panel and opens dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273845$TrackInfoReceiver implements TrackInfoListener {
	Audio273845$TrackInfoReceiver(final Audio273845 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio273845 owner;
	private final AudioItem item;

	@Override
	public void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		Audio273845.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// When the lookup returns null, artist, album and year become empty strings and the dialog
		// is still shown.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio273845.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio273845.showTrackInfoPanel(owner);
		owner.showDialog(2);
	}
}
