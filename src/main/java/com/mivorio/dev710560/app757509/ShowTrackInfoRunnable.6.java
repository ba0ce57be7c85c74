/*
 * Runs against the Audio273892 context to replace dialog 3 with dialog 2. It refreshes the
 * notification first, then fills the track info fields from the item's title and description, with
 * artist, album, year and shoutcast text set to empty strings.
 */
package com.mivorio.dev710560.app757509;

/**
 * Displays the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Audio273892 context;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio273892 context, AudioItem item) {
		this.context = context;
		this.item = item;
	}

	@Override
	public final void run() {
		context.removeDialog(3);
		context.cleanupOldTrackInfo();
		context.showOrUpdateTrackInfoNotification();
		context.trackInfoTitle = item.title;
		context.trackInfoArtist = "";
		context.trackInfoAlbum =  "";
		context.trackInfoYear = "";
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = item.description;
		context.updateTrackInfoIfNeeded();
		context.showingTrackInfo = true;
		context.showDialog(2);
	}
}
