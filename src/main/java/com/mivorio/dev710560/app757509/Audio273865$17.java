/*
 * Once track info loads for one AudioItem, removes dialog 3, refreshes the timer caption, fills
 * this$0's track info fields and then shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273865$17 implements TrackInfoListener {
    final /* synthetic */ Audio273865 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio273865$17(Audio273865 audio273865, AudioItem audioItem) {
        this$0 = audio273865;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio273865.processUpdateTimerCaption(this$0);
        // The title and description always come from the item, whether or not trackInfo is null.
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // item are not shown.
        if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio273865.autoplayDialogTimeout(this$0);
        this$0.showingTrackInfo = true;
        Audio273865.setTrackInfoDialogVisibility(this$0);
        this$0.showDialog(2);
    }
}
