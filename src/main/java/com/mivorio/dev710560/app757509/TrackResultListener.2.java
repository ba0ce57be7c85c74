/*
 * Passes plugin track results for one AudioItem to Audio273871.updateFromPlugin and records error
 * text in lastBadHtml.
 */
package com.mivorio.dev710560.app757509;

final class TrackResultListener implements TrackInfoPlugin.ResultListener {
	private final AudioItem item;
	private final Audio273871 audio;
	
	TrackResultListener(final Audio273871 audio, final AudioItem item) { 
		this.audio = audio;
		this.item = item; 
	}
	
	@Override
	public final void onTrackInfo(final PluginTrackInfo info) {
		audio.updateFromPlugin(item, info);
	}

	@Override
	public final void onError(String array, final int code) {
		// Case -3 falls through into -1, so both codes store the same text; any other code is
		// ignored.
		switch (code) {
			case -3:
				audio.lastBadHtml = array;
			case -1:
				audio.lastBadHtml = array;
			default: 
				break;
		}
	}
}
