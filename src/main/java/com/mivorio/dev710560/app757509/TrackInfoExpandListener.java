/*
 * Handles the outcome of an HtmlFetchTask expansion for one item: success passes the item and its
 * TrackInfo2 to the activity to display, and an error shows nothing, keeping the message for
 * statuses -3 and -1 only.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoExpandListener implements HtmlFetchTask.ExpandListener {
	private final Audio273847 audio;
	private final AudioItem item;
	
	TrackInfoExpandListener(Audio273847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onExpanded(TrackInfo2 trackInfo) {
		audio.showExpandedTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String error, int status) {
		// Only these two statuses keep the returned text.
		switch (status) {
			case -3:
				audio.lastBadHtml = error;
				break;
			case -1:
				audio.lastBadHtml = error;
				break;
			default:
				break;
		}
	}
}
