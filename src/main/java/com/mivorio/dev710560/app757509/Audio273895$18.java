/*
 * Runnable that shows dialog 2 with only the item's title and description and blanks the other
 * trackInfo fields. Unlike the TrackInfoListener, it calls expandPlaylist before filling the
 * fields and the adapter.
 */
package com.mivorio.dev710560.app757509;

final class Audio273895$18
	implements Runnable
{
	final Audio273895 this$0;
	final AudioItem audioItem;

	Audio273895$18( Audio273895 this$0, AudioItem audioItem )
	{
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		this$0.stopRefreshing();

		this$0.expandPlaylist();

		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;

		this$0.setupAdapter();

		this$0.showingTrackInfo = true;

		this$0.showDialog( 2 );
	}

}
