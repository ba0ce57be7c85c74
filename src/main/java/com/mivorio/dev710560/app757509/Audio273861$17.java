/*
 * Fills the owner's track-info fields for one audio item from a TrackInfo result, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273861$17 implements TrackInfoListener {
    final Audio273861 owner;
    final AudioItem item;

    Audio273861$17(Audio273861 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio273861.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null. Title and
        // description always come from the item itself, and shoutcast is always blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio273861.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio273861.access$5300(owner);
        owner.showDialog(2);
    }
}
