/*
 * Listener created for one AudioItem: track info from the fetch is passed with that item to
 * showTrackInfoDialog on the owning Audio273849, while an error with code -1 or -3 stores the
 * failing HTML in its lastBadHtml field and other codes are ignored.
 */
package com.mivorio.dev710560.app757509;

final class Audio273849$16 implements HtmlFetchTask.ExpandListener {
    final Audio273849 this$0;
    final AudioItem val$item;
    
    Audio273849$16(final Audio273849 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfoDialog(this.val$item, trackInfo2);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        switch (code) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
                break;
            }
        }
    }
}
