/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * empty, and then shows dialog 2. Unlike MetadataCallback, it calls access$5300 before setting the
 * fields, not after.
 */
package com.mivorio.dev710560.app757509;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio273868 owner;



    ShowTrackInfoTask(Audio273868 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio273868.access$5100(owner);
        Audio273868.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio273868.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
