/*
 * Runnable that fills the Audio273888 track info dialog from the AudioItem alone. It removes
 * dialog 3 and the progress dialog, prepares the dialog, and takes title and description from the
 * item. Artist, album, year and shoutcast are left blank and the image is cleared, then it marks
 * the info as showing and opens dialog 2.
 */
package com.mivorio.dev710560.app757509;

/**
 * <p>Shows the track info dialog of {@link Audio273888} with the item's own title and description only.</p>
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio273888 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio273888 the_owner, final AudioItem audio_item) {
		this.owner = the_owner;
		this.item = audio_item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.dismissProgressDialog();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.clearTrackInfoImage();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
