/*
 * When track info arrives, dismisses dialog 3, stops refreshing and fills the owner's trackInfo
 * fields from the AudioItem and the TrackInfo. It then rebuilds the adapter, marks track info as
 * showing, expands the playlist and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273895$17
	implements TrackInfoListener
{
	final Audio273895 this$0;
	final AudioItem audioItem;

	Audio273895$17( Audio273895 this$0, AudioItem audioItem )
	{
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		this$0.removeDialog( 3 );
		this$0.stopRefreshing();

		this$0.trackInfoTitle = audioItem.title;
		// With a null TrackInfo, the artist, album and year are set to empty strings, so values
		// from an earlier item are not carried over.
		if ( trackInfo != null )
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;

		this$0.setupAdapter();

		this$0.showingTrackInfo = true;

		this$0.expandPlaylist();

		this$0.showDialog( 2 );
	}

}
