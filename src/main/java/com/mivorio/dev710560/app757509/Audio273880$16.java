/*
 * Listener bound to one owner and one audio item: a result is passed to owner.trackInfo with that
 * item. For error types -1 and -3 the HTML is kept in owner.lastBadHtml, and other error types are
 * ignored.
 */
package com.mivorio.dev710560.app757509;

final class Audio273880$16 implements HtmlFetchTask.ExpandListener {
	private final Audio273880 owner;
	private final AudioItem item;
	
	Audio273880$16(Audio273880 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.trackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int errorType) {
    	switch (errorType) {
			case -1:
			case -3: {
				owner.lastBadHtml = html;
				break;
			}
		}
	}
	
}
