/*
 * Shows track info for the stored item with only its title and description, blanking artist,
 * album, year and shoutcast, then refreshes the list and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273890$18 implements Runnable {
	final Audio273890 activity;
	final AudioItem item;

	Audio273890$18(Audio273890 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.updateActionBar();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
