package com.mivorio.dev710560.app757509;

// Listener used when fetching track info for an audio item
final class Audio273876$16 implements HtmlFetchTask.ExpandListener {
    // Container class
    final Audio273876 owner;

    // References and variables local to this listener
    final AudioItem item;

    Audio273876$16(Audio273876 owner, AudioItem item) {
        // Save references
        this.owner = owner;
        this.item = item;
    }

    // Display the track info
    @Override
    public final void onResult(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    // Save the HTML for error codes -3 and -1
    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML. Every other code is ignored and leaves lastBadHtml
        // as it was.
        switch (errorCode) {
            case -3:  // Fall through on purpose
            case -1:
                // This replaces any HTML kept from an earlier error.
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
