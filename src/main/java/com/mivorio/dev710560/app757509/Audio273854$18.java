/*
 * Runnable for when no track info is available. It removes dialog 3, keeps only the item's title
 * and link, blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273854$18 implements Runnable {
    final Audio273854 audio;
    final AudioItem item;

    Audio273854$18(Audio273854 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio273854.access$5100(this.audio);
        // Unlike the listener path, access$5300 runs here before the fields are filled, not after.
        Audio273854.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoLink = this.item.link;
        Audio273854.access$4900(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }

}
