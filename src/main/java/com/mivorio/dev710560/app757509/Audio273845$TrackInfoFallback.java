/*
 * Runnable used when no fuller info is available. It clears the owner's track info, shows the
 * panel, fills the title and description from the captured item, and leaves the artist, album,
 * year and shoutcast fields empty. It then populates the view, marks the info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273845$TrackInfoFallback implements Runnable {
	Audio273845$TrackInfoFallback(final Audio273845 owner, final AudioItem currentItem) {
		this.owner = owner;
		item = currentItem;
	}

	private final Audio273845 owner;
	private final AudioItem item;

	@Override
	public void run() {
		owner.removeDialog(3);
		Audio273845.clearTrackInfo(owner);
		Audio273845.showTrackInfoPanel(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio273845.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
