/*
 * Forwards a successful expansion for one audio item to the outer activity, and on failure keeps
 * the returned HTML only for error codes -1 and -3.
 */
package com.mivorio.dev710560.app757509;

final class Audio273846$16
implements HtmlFetchTask.ExpandListener {
    final /* synthetic */ Audio273846 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio273846$16(Audio273846 audio273846, AudioItem audioItem) {
        this.this$0 = audio273846;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        Audio273846.access$3100(this.this$0, this.val$item, info);
    }

    @Override
    public final void onFailed(String html, int errorCode) {
        // Both listed codes fall through to the same assignment; any other code is ignored.
        switch (errorCode) {
            case -1: 
            case -3: {
                this.this$0.lastBadHtml = html;
            }
        }
    }
}
