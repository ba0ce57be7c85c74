/*
 * Fills the activity's track-info fields with only the item's title and location, leaving every
 * other field empty, then marks them ready and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app757509;

final class Audio273893$18 implements Runnable {
    final Audio273893 audio;
    final AudioItem item;
    Audio273893$18(Audio273893 activity, AudioItem item1) {
        super();
        audio = activity;
        item = item1;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio273893.access$5100(audio);
        // Unlike the track-info listener, access$5300 runs here before the fields are filled
        // rather than after.
        Audio273893.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoGenre = "";
        audio.trackInfoLocation = item.location;
        Audio273893.access$4900(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
