/*
 * Passes fetched track info for its item to the owner's showTrackInfo, and keeps the HTML reported
 * with status -3 or -1 in owner.lastBadHtml; it ignores all other statuses.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoExpandListener implements TrackInfoFetcher.ExpandListener {
    final Audio273874 owner;
    final AudioItem  item;

    TrackInfoExpandListener (Audio273874 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo2 trackInfo) {
        owner.showTrackInfo (item, trackInfo);
    }

    @Override
    public final void onStatus (String html, int status) {
        switch (status) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
