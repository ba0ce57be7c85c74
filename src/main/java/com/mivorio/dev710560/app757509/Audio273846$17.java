/*
 * Once track info arrives, removes dialog 3, fills the outer activity's track-info fields for one
 * item and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273846$17
implements TrackInfoListener {
    final /* synthetic */ Audio273846 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio273846$17(Audio273846 audio273846, AudioItem audioItem) {
        this.this$0 = audio273846;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio273846.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio273846.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio273846.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
