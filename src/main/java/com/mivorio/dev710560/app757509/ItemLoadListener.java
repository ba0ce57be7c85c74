/*
 * Passes expansion results for one AudioItem back to Audio273886. Loaded info goes to access$3100
 * together with the item; failures with code -1 or -3 store their text in lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev710560.app757509;

final class ItemLoadListener implements ExpandListener {
    final Audio273886 this$0;
    final AudioItem item;

    ItemLoadListener(Audio273886 audio, AudioItem audioitem) {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        Audio273886.access$3100(this$0, item, trackinfo2);
    }

    @Override
    public final void onFailed(String s, int i) {
        switch (i) {
        default:
            return;

        case -1: 
        case -3: 
        	this$0.lastBadHtml = s;
            break;
        }
    }
}
