/*
 * Callback that hands loaded track info to the activity's showTrackInfo for the given item, and
 * keeps the HTML reported with status -3 or -1 in lastBadHtml.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoLoadListener implements TrackInfoLoader.Callback {

	final Audio273862 audio;
    final AudioItem item;
    
    TrackInfoLoadListener(Audio273862 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void onLoaded(TrackInfoResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String html, int status) {
		switch (status) {
			case -3: 
			case -1: 
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
