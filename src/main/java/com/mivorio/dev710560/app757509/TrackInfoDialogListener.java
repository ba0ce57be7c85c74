/*
 * Handles a track info result by removing dialog 3 and clearing the old info. It then fills the
 * context's fields: title and description come from the item, and artist, album and year come from
 * the info, or are empty strings when the info is null. Finally it marks info as showing,
 * refreshes the notification and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

/**
 * Displays TrackInfoDialog.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
	private final Audio273892 context;
	private final AudioItem item;

	TrackInfoDialogListener(Audio273892 context, AudioItem item) {
		this.context = context;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		context.removeDialog(3);
		context.cleanupOldTrackInfo();
		context.trackInfoTitle = item.title;
		if (info != null) {
			context.trackInfoArtist = info.artist;
			context.trackInfoAlbum = info.album;
			context.trackInfoYear = info.year;
		} else {
			context.trackInfoArtist = "";
			context.trackInfoAlbum = "";
			context.trackInfoYear = "";
		}
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = item.description;
		context.updateTrackInfoIfNeeded();
		context.showingTrackInfo = true;
		context.showOrUpdateTrackInfoNotification();
		context.showDialog(2);
	}
}
