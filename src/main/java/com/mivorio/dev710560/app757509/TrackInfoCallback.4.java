/*
 * Receives track info for one AudioItem and copies it into the Audio273886 fields before showing
 * dialog 2, after removing dialog 3.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoCallback
    implements TrackInfoListener {

	final Audio273886 this$0;
	final AudioItem item;

    TrackInfoCallback(Audio273886 audio273886, AudioItem item) {
        this$0 = audio273886;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audio273886.access$5100(this$0);
        this$0.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty strings in place of artist, album and
        // year; title and description always come from the item.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        Audio273886.access$4900(this$0);
        this$0.showingTrackInfo = true;
        // Here access$5300 runs after the fields and showingTrackInfo are set, whereas
        // ShowTrackInfoTask calls it before filling them.
        Audio273886.access$5300(this$0);
        this$0.showDialog(2);
    }
}
