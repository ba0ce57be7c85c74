/*
 * Listener that, when track info arrives, copies the item's title and description and the result's
 * artist, album and year into the owner, then marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoLoadedCallback implements TrackInfoListener
{
	final Audio273863 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio273863 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio273863.access$5100(owner);

		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio273863.access$4900(owner);

		owner.showingTrackInfo = true;

		Audio273863.access$5300(owner);
		owner.showDialog(2);
	}
}
