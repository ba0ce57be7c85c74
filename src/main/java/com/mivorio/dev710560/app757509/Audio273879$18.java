/*
 * Runnable that shows the track info dialog with only the item's title and description, every
 * other field empty, after removing dialog 3 and hiding the spinner.
 */
package com.mivorio.dev710560.app757509;

final class Audio273879$18 implements Runnable{

	Audio273879$18(Audio273879 audioPlayer, AudioItem audioItem)
	{
		owner = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.refreshPlayerState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio273879 owner;
	final AudioItem item;
}
