/*
 * Sends the outcome of a metadata fetch for one item to the activity, where a result goes to
 * displayProgressThenShowDetails.
 */
package com.mivorio.dev710560.app757509;

final class AudioInfoListener implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Audio273873 audio;

	AudioInfoListener(final Audio273873 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo2) {
		audio.displayProgressThenShowDetails(item, trackInfo2);
	}

	@Override
	public final void onError(final String htmlText, final int responseCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is ignored.
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastBadHtml = htmlText;
			break;
		default:
		}
	}
}
