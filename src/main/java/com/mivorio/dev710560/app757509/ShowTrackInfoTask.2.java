/*
 * Fills the Audio273886 track info fields from the item alone, with title and description set and
 * artist, album, year and shoutcast set to empty strings. It removes dialog 3, calls access$5100,
 * access$5300 and access$4900, sets showingTrackInfo, then shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class ShowTrackInfoTask implements Runnable {
	
    final Audio273886 this$0;
    final AudioItem item;

    ShowTrackInfoTask(Audio273886 audio273886, AudioItem item) {
        this$0 = audio273886;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio273886.access$5100(this$0);
        Audio273886.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio273886.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
