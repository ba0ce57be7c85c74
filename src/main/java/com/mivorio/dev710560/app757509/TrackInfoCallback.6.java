/*
 * Gets a lookup result for one item, closes dialog 3 and fills the owner's track-info fields. It
 * then refreshes the adapter and views and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

class TrackInfoCallback implements TrackInfoListener {
	final Audio273898 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio273898 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year; the title and description always come from
		// the item.
		if(trackInfo != null) {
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
		owner.refreshAdapter();
		owner.showingTrackInfo = true;
		// Views update here after the fields are set, whereas ShowTrackInfoTask updates them
		// before.
		owner.updateViews();
		owner.showDialog(2);
	}

}
