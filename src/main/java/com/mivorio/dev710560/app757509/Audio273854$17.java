/*
 * When track info arrives, it removes dialog 3, fills the track-info fields on audio for this item
 * and shows dialog 2. Title and link always come from the item. Artist, album and genre come from
 * trackInfo, or are empty when it is null.
 */
package com.mivorio.dev710560.app757509;

final class Audio273854$17 implements TrackInfoListener {
    final Audio273854 audio;
    final AudioItem item;

    Audio273854$17(Audio273854 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio273854.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoGenre = trackInfo.genre;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
        }
        // The comment field is always cleared, because TrackInfo supplies no comment value here.
        this.audio.trackInfoComment = "";
        this.audio.trackInfoLink = this.item.link;
        Audio273854.access$4900(this.audio);
        // showTrackInfo is set before showDialog(2), after the fields are filled.
        this.audio.showTrackInfo = true;
        Audio273854.access$5300(this.audio);
        this.audio.showDialog(2);
    }

}
