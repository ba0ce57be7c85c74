/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, with artist,
 * album, year and shoutcast blanked. prepareTrackInfoDialog runs before the fields are set here,
 * whereas the loaded-info callback calls it after.
 */
package com.mivorio.dev710560.app757509;

final class Audio273889$18 implements Runnable {
	final Audio273889 outer;
	final AudioItem item;

	Audio273889$18(Audio273889 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	// Runnable

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
