/*
 * Removes dialog 3 and resets the outer activity's track-info fields to the item's title and
 * description, with artist, album, year and shoutcast left blank. It then refreshes the view,
 * hides the sleep dialog and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(Audio273878 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	final public void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.hideSleepDialog();		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio273878 outer;
	final AudioItem item;
}
