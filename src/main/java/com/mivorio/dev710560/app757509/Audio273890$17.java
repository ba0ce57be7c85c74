/*
 * Fills the activity's track-info fields for the stored item from a TrackInfo, refreshes the list
 * and action bar, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273890$17 implements TrackInfoListener {
	final Audio273890 activity;
	final AudioItem item;

	Audio273890$17(Audio273890 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. Title and description always come from
		// the item, and shoutcast is always cleared.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.updateActionBar();
		activity.showDialog(2);
	}
}
