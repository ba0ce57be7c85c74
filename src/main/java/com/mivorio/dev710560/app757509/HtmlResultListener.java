/*
 * Passes a lookup result for one item to the owner's showTrackInfo; on error codes −1 or −3 it
 * keeps the HTML in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev710560.app757509;

class HtmlResultListener implements TrackInfoLookup.ResultListener {
	final Audio273898 owner;
	final AudioItem item;
	
	HtmlResultListener(Audio273898 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfoResult info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		switch(errorCode) {
		case -1:
		case -3:
			owner.lastBadHtml = html;
			break;
		}
	}

}
