/*
 * Listener bound to one AudioItem that passes expanded track info to Audio273870.showTrackInfo.
 * For error codes -1 and -3 it stores the returned HTML in lastBadHtml, and it ignores other
 * codes.
 */
package com.mivorio.dev710560.app757509;

final class Audio273870$16 implements TrackInfoRequest.ExpandListener {
	final Audio273870 this$0;
	final AudioItem val$item;

	Audio273870$16(final Audio273870 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo2) {
		this.this$0.showTrackInfo(this.val$item, trackInfo2);
	}

	@Override
	public final void onError(final String lastBadHtml, final int code) {
		switch (code) {
		case -1: {
			this.this$0.lastBadHtml = lastBadHtml;
			break;
		}
		case -3: {
			this.this$0.lastBadHtml = lastBadHtml;
			break;
		}
		}
	}
}
