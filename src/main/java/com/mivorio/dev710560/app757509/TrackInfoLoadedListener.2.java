/*
 * Handles a finished track-info lookup: it removes dialog 3, copies the item's title and
 * description and the result's artist, album and year into the activity's fields, calls helpers on
 * Audio273864, then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio273864 activity;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio273864 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio273864.access$5100(this.activity);
		
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio273864.access$4900(this.activity);
		
		this.activity.showingTrackInfo = true;
		Audio273864.access$5300(this.activity);
		this.activity.showDialog(2);
	}
}
