/*
 * Fills the player's track info fields from the fetched TrackInfo, or with empty artist, album and
 * year when it is null, then refreshes views and player state and shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev710560.app757509;

final class Audio273879$17 implements TrackInfoListener{

	Audio273879$17(Audio273879 audioPlayer, AudioItem audioItem)
	{
		owner = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are assigned before this call so the views read the new values.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshPlayerState();
		owner.showDialog(2);
	}
	final Audio273879 owner;
	final AudioItem item;
}
