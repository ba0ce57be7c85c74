package com.mivorio.dev710560.app757509;

/**
 * Passes expanded track info to the activity. Failure codes -3 and -1 keep the raw response in
 * lastBadHtml.
 */
final class ShowTrackInfoListener implements TrackInfoExpander.ExpandListener {
	private final Audio273897 activity;
	private final AudioItem item;
	ShowTrackInfoListener(Audio273897 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onSuccess(TrackInfo2 data) {
		activity.showTrackInfo(this.item, data);
	}
	@Override
	public final void onFailure(String raw, int code) {
		switch (code) {
			case -3:
			case -1:
				// Keep the raw response for these failure codes
				activity.lastBadHtml = raw;
				break;
			default:
				// Nothing to do in other cases
				break;
		}
	}
}
