/*
 * Passes an HtmlFetchTask's results for one AudioItem to the outer Audio273889: track info goes to
 * showTrackInfo, and error codes -3 and -1 store the HTML in lastBadHtml.
 */
package com.mivorio.dev710560.app757509;

final class Audio273889$16 implements HtmlFetchTask.ExpandListener {
	final Audio273889 outer;
	final AudioItem item;

	Audio273889$16(Audio273889 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	// Callback

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {
		outer.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String html, int exception) {
		// Other error codes are ignored.
		switch (exception) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
		}
	}
}
