/*
 * Shows track info for an item without any lookup: it removes dialog 3, fills the activity's
 * track-info fields from the item's title and description while blanking artist, album, year and
 * shoutcast, calls helpers on Audio273864, then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class ShowLocalTrackInfoRunnable implements Runnable {
	final Audio273864 activity;
	final AudioItem item;
	
	ShowLocalTrackInfoRunnable(Audio273864 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio273864.access$5100(this.activity);
		
		Audio273864.access$5300(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio273864.access$4900(this.activity);
		
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
