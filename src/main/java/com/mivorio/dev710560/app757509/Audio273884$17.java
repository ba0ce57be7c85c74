/*
 * Track-info callback for one item: it fills the owner's track-info fields from the item and the
 * optional TrackInfo, refreshes the views, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273884$17 implements TrackInfoListener {
	final Audio273884 owner;
	
	final AudioItem item;
	
	Audio273884$17(Audio273884 audio, AudioItem item) {
		super();
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		
		Audio273884.resetTrackInfo(this.owner);
		
		this.owner.trackInfoTitle = this.item.title;

		// Title and description always come from the item; with no info, artist, album and year
		// become empty strings.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		// Always cleared here, whatever info holds.
		this.owner.trackInfoShoutcast = "";		
		this.owner.trackInfoDescription = this.item.description;
		
		Audio273884.updateTrackInfoViews(this.owner);
		
		this.owner.showingTrackInfo = true;
		Audio273884.hideTrackInfoProgress(this.owner);
		
		this.owner.showDialog(2);

		return;
	}
}
