/*
 * Once track info arrives, closes dialog 3, fills the activity's trackInfo fields from the item
 * and the result, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273882$17 implements TrackInfoListener
{
	final Audio273882 outer;
	final AudioItem item;

	Audio273882$17(Audio273882 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audio273882.access$5100(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year blank, so only the
		// item's title and description are shown.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio273882.access$4900(this.outer);
		this.outer.showingTrackInfo = true;
		Audio273882.access$5300(this.outer);
		this.outer.showDialog(2);
	}
}
