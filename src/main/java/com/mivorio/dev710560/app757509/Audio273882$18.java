/*
 * Shows dialog 2 for an item without fetched info: it closes dialog 3, clears artist, album, year
 * and shoutcast, and takes the title and description from the item.
 */
package com.mivorio.dev710560.app757509;

final class Audio273882$18 implements Runnable
{
	final Audio273882 outer;
	final AudioItem item;

	Audio273882$18(Audio273882 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio273882.access$5100(this.outer);
		Audio273882.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio273882.access$4900(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
