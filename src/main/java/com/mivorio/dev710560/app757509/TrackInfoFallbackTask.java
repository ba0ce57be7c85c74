/*
 * Runnable that fills the owner's track-info fields from the item alone, then marks track info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio273863 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Audio273863 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio273863.access$5100(owner);
		Audio273863.access$5300(owner);

		owner.trackInfoTitle = item.title;
		// Only title and description come from the item; the other fields are set to empty strings
		// so that no earlier values remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio273863.access$4900(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
