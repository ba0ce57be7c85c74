/*
 * When metadata arrives, fills the owner's track-info fields from the item and from the TrackInfo,
 * then removes dialog 3 and shows dialog 2, with the owner's access$5100, access$4900 and
 * access$5300 calls placed between these steps.
 */
package com.mivorio.dev710560.app757509;

final class MetadataCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio273868 owner;

    MetadataCallback(Audio273868 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo info) {
        owner.removeDialog(3);
        Audio273868.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values from a previous
        // track are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio273868.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio273868.access$5300(owner);
        owner.showDialog(2);
    }
}
