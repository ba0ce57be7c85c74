/*
 * Connects a TrackInfoFetcher to the owner. A result is handed to onTrackInfoFetched together with
 * the item. An error of type -1 or -3 stores its HTML in lastBadHtml, and other error types are
 * ignored.
 */
package com.mivorio.dev710560.app757509;

final class AudioTrackCallback implements TrackInfoFetcher.ResultListener {
    final AudioItem item;
    final Audio273872 owner;

    AudioTrackCallback(Audio273872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        Audio273872.onTrackInfoFetched(this.owner, this.item, info);
    }

    @Override
    public final void onError(String html, int type) {
        switch(type) {
            case -1:
            case -3:
                this.owner.lastBadHtml = html;
                break;
            default:
                break;
        }

    }
}
