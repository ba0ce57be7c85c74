/*
 * Handles loaded track info for one AudioItem: it removes dialog 3, fills the activity's trackInfo
 * fields, marks them ready and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class Audio273893$17 implements TrackInfoListener {
    final Audio273893 audio;
    final AudioItem item;
    Audio273893$17(Audio273893 activity, AudioItem item1) {
        super();
        audio = activity;
        item = item1;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo track) {
        audio.removeDialog(3);
        Audio273893.access$5100(audio);
        audio.trackInfoTitle = item.title;
        // Title and location always come from the item. A null track leaves artist, album and year
        // as empty strings, and genre is always empty.
        if (track != null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoGenre = "";
        audio.trackInfoLocation = item.location;
        Audio273893.access$4900(audio);
        audio.trackInfoReady = true;
        Audio273893.access$5300(audio);
        audio.showDialog(2);
    }
}
