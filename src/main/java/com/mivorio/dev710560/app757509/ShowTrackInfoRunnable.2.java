/*
 * Copies an AudioItem's title and description into Audio273871's track-info fields and blanks
 * artist, album, year and shoutcast. It then refreshes the ticker and shows dialog 2 after
 * removing dialog 3 and the loading indicators.
 */
package com.mivorio.dev710560.app757509;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audio273871 audio;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio273871 audio, final AudioItem item) { 
		this.audio = audio;
		this.item = item; 
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelLoadingDialogCountdown();
		audio.hideLoadingIndicator();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;		
		audio.refreshTicker();
		audio.showingTrackInfo = true;
		audio.showDialog(2);	
	} 
}
