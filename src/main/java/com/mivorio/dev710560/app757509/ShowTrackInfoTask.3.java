/*
 * Closes dialog 3, stops the refresh animation and fills the owner's track-info fields from the
 * item alone, blanking artist, album, year and shoutcast. It then refreshes the adapter and shows
 * dialog 2.
 */
package com.mivorio.dev710560.app757509;

class ShowTrackInfoTask implements Runnable {
	final Audio273898 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio273898 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.updateViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
