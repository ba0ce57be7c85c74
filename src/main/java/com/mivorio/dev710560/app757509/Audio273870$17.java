/*
 * When track info arrives for the captured AudioItem, removes dialog 3 and fills Audio273870's
 * trackInfo fields from the result and the item. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273870$17 implements TrackInfoListener {
	final Audio273870 this$0;
	final AudioItem val$item;

	Audio273870$17(final Audio273870 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio273870.access$5100(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result blanks artist, album and year, so no values from an earlier lookup
			// remain in these fields.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio273870.access$4900(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio273870.access$5300(this.this$0);
		this.this$0.showDialog(2);
	}
}
