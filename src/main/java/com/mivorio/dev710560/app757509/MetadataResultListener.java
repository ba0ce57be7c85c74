/*
 * Receives the result of a metadata fetch for one AudioItem: loaded track info is handed with the
 * item to a static helper on Audio273864, and only error codes -3 and -1 keep the returned HTML in
 * the activity's lastBadHtml; other error codes are ignored.
 */
package com.mivorio.dev710560.app757509;

final class MetadataResultListener implements MetadataFetcher.ResultListener {
	final Audio273864 activity;
	final AudioItem item;
	
	MetadataResultListener(Audio273864 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(RemoteTrackInfo trackInfo) {
		Audio273864.access$3100(this.activity, this.item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int code) {
		switch (code) {
			case -3:
			case -1:
				this.activity.lastBadHtml = html;
				break;
		}
	}
}
