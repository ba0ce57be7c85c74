/*
 * Result listener for MetadataFetchTask that passes fetched info and its item to showTrackInfo. On
 * errors it only records lp.
 */
package com.mivorio.dev710560.app757509;

final class TrackItemCallback implements MetadataFetchTask.ResultListener {
	final Audio273856 audio;
	final AudioItem item;

	TrackItemCallback(Audio273856 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String lp, final int e) {
		// Only codes -3 and -1 store lp in lastBadHtml; every other code is ignored.
		switch (e) {
		case -3:
		case -1:
			audio.lastBadHtml = lp;
			break;
		default:
			break;
		}
	}
	
}
