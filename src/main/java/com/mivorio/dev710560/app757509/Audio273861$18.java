/*
 * Shows dialog 2 in place of dialog 3 for one audio item, using only the item's own title and
 * description and leaving every other track-info field blank.
 */
package com.mivorio.dev710560.app757509;

final class Audio273861$18 implements Runnable {
    final Audio273861 owner;
    final AudioItem item;

    Audio273861$18(Audio273861 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio273861.access$5100(owner);
        Audio273861.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio273861.access$4900(owner);
        // showingTrackInfo is set just before showDialog(2), after every field the dialog shows
        // has been filled.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
