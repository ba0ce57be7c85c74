/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast left empty.
 */
package com.mivorio.dev710560.app757509;

final class Audio273865$18 implements Runnable {
    final /* synthetic */ Audio273865 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio273865$18(Audio273865 audio273865, AudioItem audioItem) {
        this$0 = audio273865;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio273865.processUpdateTimerCaption(this$0);
        // Visibility is applied here before showingTrackInfo is set, the reverse of the order used
        // in Audio273865$17.
        Audio273865.setTrackInfoDialogVisibility(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio273865.autoplayDialogTimeout(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
