/*
 * Passes fetched track info for the item given at construction on to the activity's showTrackInfo,
 * and stores the html in lastBadHtml for status codes -3 and -1 only.
 */
package com.mivorio.dev710560.app757509;

// track info
final class Audio273890$16 implements MetadataFetchTask.ResultListener {
	final Audio273890 activity;
	final AudioItem item;

	Audio273890$16(Audio273890 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
