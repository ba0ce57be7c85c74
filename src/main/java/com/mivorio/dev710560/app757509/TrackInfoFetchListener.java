/*
 * Relays fetch results for one item: track info goes to the outer showTrackInfo together with that
 * item.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoFetchListener implements HtmlFetchTask.ExpandListener {
	TrackInfoFetchListener(Audio273878 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	private final Audio273878 outer;
	private final AudioItem item;

	@Override
	public final void onError(String playlist, int errorCode) {		
		// Only codes -3 and -1 keep the reported string in lastErrorHtml; other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastErrorHtml = playlist;
			break;
		default:
			break;
		}
	}
}
