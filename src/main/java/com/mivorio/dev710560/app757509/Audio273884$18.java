/*
 * Runnable that shows the same dialog 2 as the track-info callback, using only the item's title
 * and description and blanking every other field.
 */
package com.mivorio.dev710560.app757509;

final class Audio273884$18 implements Runnable {
	final Audio273884 owner;
	
	final AudioItem item;
	
	Audio273884$18(Audio273884 audio, AudioItem item) {
		super();
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		
		Audio273884.resetTrackInfo(this.owner);
		// The progress indicator is hidden before the fields are filled, not after the views are
		// updated.
		Audio273884.hideTrackInfoProgress(this.owner);
		
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		Audio273884.updateTrackInfoViews(this.owner);
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);

		return;
	}

}
