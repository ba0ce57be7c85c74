/*
 * Fills the activity's track info state for one item without fetched details: it removes dialog 3,
 * ends loading and refreshes the dialog before setting the fields. Artist, album, year and
 * shoutcast are cleared, the views are updated, and dialog 2 opens.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoLoadingRunnable implements Runnable {
	private final Audio273847 audio;
	private final AudioItem item;
	
	TrackInfoLoadingRunnable(Audio273847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the dialog with only the item's own title and description.
		audio.removeDialog(3);
		audio.finishTrackInfoLoading();
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
