/*
 * Opens the track info dialog for the captured item without looked-up details: it removes dialog
 * 3, takes the title and description from the item, sets artist, album, year and Shoutcast to
 * empty strings, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273849$18 implements Runnable
{
    final Audio273849 this$0;
    final AudioItem val$item;
    
    Audio273849$18(final Audio273849 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio273849.access$5100(this.this$0);
        Audio273849.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio273849.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
