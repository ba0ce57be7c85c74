/*
 * When track details arrive for the captured item, it removes dialog 3, fills the owner's
 * trackInfo fields, sets showingTrackInfo and shows dialog 2. Title and description come from the
 * item, while artist, album and year come from trackInfo, or are empty strings when it is null;
 * the Shoutcast field is always cleared.
 */
package com.mivorio.dev710560.app757509;

final class Audio273849$17 implements TrackInfoListener
{
    final Audio273849 this$0;
    final AudioItem val$item;
    
    Audio273849$17(final Audio273849 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onDetailsLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio273849.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, only with blank details.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio273849.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio273849.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
