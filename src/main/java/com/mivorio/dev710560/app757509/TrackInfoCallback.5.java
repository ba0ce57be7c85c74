/*
 * Listener that, once track info arrives, removes dialog 3 and the progress dialog, fills the
 * owner's track info fields from the item and the fetched info, clears the image and marks the
 * info as showing. It then prepares and opens dialog 2, so here the fields are set before
 * prepareTrackInfoDialog runs.
 */
package com.mivorio.dev710560.app757509;

/**
 * 
 * <p>Shows the track info dialog of {@link Audio273888} once track info has been fetched.</p>
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio273888 owner;
	final AudioItem item;
	
	TrackInfoCallback(final Audio273888 the_owner, final AudioItem audio_item) {
		this.owner = the_owner;
		this.item = audio_item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo track_info) {
		this.owner.removeDialog(3);
		this.owner.dismissProgressDialog();
		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year blank, the same as when only the item is
		// shown.
		if (track_info != null) {
			this.owner.trackInfoArtist = track_info.artist;
			this.owner.trackInfoAlbum = track_info.album;
			this.owner.trackInfoYear = track_info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.clearTrackInfoImage();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
