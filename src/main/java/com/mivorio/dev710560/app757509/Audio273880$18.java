/*
 * Runnable that shows the same track info as the loaded callback but without looked-up details:
 * title and description come from the item, while artist, album, year and the shoutcast field are
 * cleared. Unlike that callback, it refreshes the progress display before the fields are set and
 * before showingTrackInfo becomes true.
 */
package com.mivorio.dev710560.app757509;

final class Audio273880$18 implements Runnable {
	private final Audio273880 owner;
	private final AudioItem item;
	
	Audio273880$18(Audio273880 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.showStreamInfo();
		owner.updateProgressUI();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoButtons();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
	}
	
}
