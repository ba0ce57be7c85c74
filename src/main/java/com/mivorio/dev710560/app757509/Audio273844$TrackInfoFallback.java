/*
 * Fallback Runnable that shows track info built only from the captured item. The title and
 * description come from the item, the artist, album, year and shoutcast fields are blanked, and
 * then the panel is populated, marked as showing and dialog 2 is opened.
 */
package com.mivorio.dev710560.app757509;

final class Audio273844$TrackInfoFallback implements Runnable {
	Audio273844$TrackInfoFallback(final Audio273844 owner, final AudioItem currentItem) {
		this.owner = owner;
		item = currentItem;
	}

	private final Audio273844 owner;
	private final AudioItem item;

	@Override
	public void run() {
		owner.removeDialog(3);
		Audio273844.clearTrackInfo(owner);
		Audio273844.showTrackInfoPanel(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio273844.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
