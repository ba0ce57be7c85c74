/*
 * Listener that fills the owner's track info fields when a lookup finishes. The title and
 * description come from the captured item, and the artist, album and year come from the result. It
 * then populates the panel, sets showingTrackInfo, shows the panel and opens dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273844$TrackInfoReceiver implements TrackInfoListener {
	Audio273844$TrackInfoReceiver(final Audio273844 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio273844 owner;
	private final AudioItem item;

	@Override
	public void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		Audio273844.clearTrackInfo(owner);
		owner.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio273844.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio273844.showTrackInfoPanel(owner);
		owner.showDialog(2);
	}
}
