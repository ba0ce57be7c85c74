/*
 * Passes a fetched result to the context together with its item. On error, only codes -3 and -1
 * store the returned html in the context's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev710560.app757509;

/**
 * Receives the track info result or error for an audio item.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	private final Audio273892 context;
	private final AudioItem item;

	TrackInfoResultListener(Audio273892 context, AudioItem item) {
		this.context = context;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		context.onTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			context.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
