/*
 * Fills the owner's track info fields for one item: title and description come from the item,
 * artist, album and year come from the results, or are empty when results are null, and the
 * Shoutcast field is cleared. It then cancels the owner's track info task, refreshes the display,
 * resets the idle timer and shows the track info dialog.
 */
package com.mivorio.dev710560.app757509;

final class AudioTrackInfoCallback implements TrackInfoListener {
	private final Audio273859 owner;
	private final AudioItem item;
	
	AudioTrackInfoCallback(final Audio273859 context, final AudioItem item) {
		owner = context;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo results) {
		// please-wait dialog
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (results == null) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = results.artist;
			owner.trackInfoAlbum = results.album;
			owner.trackInfoYear = results.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfo();
		owner.showingTrackInfo = true;
		owner.resetIdleTimer();
		// track info dialog
		owner.showDialog(2);
	}
}
