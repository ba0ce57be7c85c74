/*
 * Fills the outer activity's track-info fields from the item and the loaded info, then shows
 * dialog 2 in place of dialog 3.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoLoadedListener implements TrackInfoListener {
	TrackInfoLoadedListener(Audio273878 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	final public void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.hideSleepDialog();
		outer.showDialog(2);
	}

	final Audio273878 outer;
	final AudioItem item;
}
