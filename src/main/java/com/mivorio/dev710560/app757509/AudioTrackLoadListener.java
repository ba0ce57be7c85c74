/*
 * Hands fetched info for one item to the owner's showTrackInfoDialog. For error codes -3 and -1 it
 * keeps the fetched HTML in the owner's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev710560.app757509;

final class AudioTrackLoadListener implements HtmlFetchTask.ExpandListener {
	private final Audio273859 owner;
	private final AudioItem item;
	
	AudioTrackLoadListener(final Audio273859 context, final AudioItem item) {
		owner = context;
		this.item = item;
	}
	
	@Override
	public final void onItemInfo(final TrackInfo2 results) {
		owner.showTrackInfoDialog(item, results);
	}

	@Override
	public final void onItemError(final String html, final int error) {
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
