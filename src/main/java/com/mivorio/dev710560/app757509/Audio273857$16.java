/*
 * Listener that passes fetched track info to the audio object's showTrackInfo for its item, and on
 * failure keeps the HTML in lastBadHtml only for codes -3 and -1, ignoring any other code.
 */
package com.mivorio.dev710560.app757509;

final class Audio273857$16 implements MetadataFetchTask.ResultListener {
	final Audio273857 audio;

	final AudioItem item;

	Audio273857$16(Audio273857 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onFailure(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
