/*
 * Fills the activity's track-info fields from the audio item alone, blanking artist, album, year
 * and shoutcast text, then swaps the progress dialog for the track-info dialog.
 */
package com.mivorio.dev710560.app757509;

final class EmptyTrackInfoRunnable implements Runnable
{
	final Audio273877 audio;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio273877 activity, AudioItem item)
	{
		this.audio = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideBanner();
		audio.startShoutcastUpdates();
		// All fields are assigned before updateTrackInfoDialog so the dialog shows this item's
		// values.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
