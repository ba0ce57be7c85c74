/*
 * Closes the please-wait dialog, cancels the owner's track info task and resets the idle timer. It
 * then shows the track info dialog with only the item's title and description, with artist, album,
 * year and Shoutcast cleared.
 */
package com.mivorio.dev710560.app757509;

final class AudioTrackRefreshRunnable implements Runnable {
	private final Audio273859 owner;
	private final AudioItem item;
	
	AudioTrackRefreshRunnable(final Audio273859 context, final AudioItem item) {
		owner = context;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// please-wait dialog
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.resetIdleTimer();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfo();
		owner.showingTrackInfo = true;
		// track info dialog
		owner.showDialog(2);
	}
}
