/*
 * Shows the track-info dialog for one item without any lookup result: dialog 3 is removed, every
 * field but the item's title and description is blanked, and dialog 2 is shown.
 */
package com.mivorio.dev710560.app757509;

final class Audio273846$18
implements Runnable {
    final /* synthetic */ Audio273846 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio273846$18(Audio273846 audio273846, AudioItem audioItem) {
        this.this$0 = audio273846;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio273846.access$5100(this.this$0);
        // Here access$5300 runs before the fields are set, while the listener path calls it after
        // them.
        Audio273846.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio273846.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
