/*
 * Callback for one item's track info that removes dialog 3, fills the owner's track info fields
 * from the item and the result, refreshes the buttons and progress display, and then shows dialog
 * 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273880$17 implements TrackInfoListener {
	private final Audio273880 owner;
	private final AudioItem item;
	
	Audio273880$17(Audio273880 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.showStreamInfo();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// left on screen.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoButtons();
		owner.showingTrackInfo = true;
		owner.updateProgressUI();
		owner.showDialog(2);
		
	}
	
}
