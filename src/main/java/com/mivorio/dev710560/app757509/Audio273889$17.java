/*
 * When track info arrives, removes dialog 3, fills the outer activity's info fields for one
 * AudioItem and shows dialog 2. Title and description come from the item; artist, album and year
 * come from trackinfo, or are blanked when it is null.
 */
package com.mivorio.dev710560.app757509;

final class Audio273889$17 implements TrackInfoListener {
	final Audio273889 outer;
	final AudioItem item;

	Audio273889$17(Audio273889 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	// Callback

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.infoTitle = item.title;
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
