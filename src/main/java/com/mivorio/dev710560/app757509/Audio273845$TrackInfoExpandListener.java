/*
 * Handles the result of an HTML fetch: a parsed TrackInfo2 opens the owner's track info dialog for
 * the captured item, and the raw HTML is saved on the owner for certain statuses.
 */
package com.mivorio.dev710560.app757509;

final class Audio273845$TrackInfoExpandListener implements HtmlFetchTask.ExpandListener {
	Audio273845$TrackInfoExpandListener(final Audio273845 owner, final AudioItem currentItem) {
		this.owner = owner;
		item = currentItem;
	}

	private final Audio273845 owner;
	private final AudioItem item;

	@Override
	public void onTrackInfoParsed(final TrackInfo2 t2) {
		Audio273845.showTrackInfoDialog(owner, item, t2);
	}

	@Override
	public void onParseResult(final String html, final int status) {
		// remember the html for these status codes
		switch (status) {
		// Only statuses -3 and -1 store the HTML. Other statuses keep whatever lastBadHtml held
		// before.
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
