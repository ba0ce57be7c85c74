/*
 * Receives a loaded TrackInfo and copies its artist, album and year onto the activity beside the
 * item's title and description. It then refreshes and shows the track-info dialog and starts
 * shoutcast updates.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio273877 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio273877 activity, AudioItem item)
	{
		this.audio = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.hideBanner();
		audio.trackInfoTitle = item.title;

		// A null result blanks artist, album and year rather than leaving the previous track's
		// values showing.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// Shoutcast text is always cleared here, and the updates started below fill it in.
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		
		audio.showingTrackInfo = true;
		audio.startShoutcastUpdates();
		audio.showDialog(2);
	}
}
