/*
 * Once track info has loaded, closes dialog 3, rebuilds the owner's track-info fields from the
 * item and the loaded info, refreshes the views, updates the state and opens dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio273874 owner;
    final AudioItem item;

    TrackInfoLoadListener (Audio273874 audio273874, AudioItem item) {
        this.owner = audio273874;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded (TrackInfo trackInfo) {
        owner.removeDialog (3);
        Audio273874.clearTrackInfo (owner);

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with empty artist, album and year; the title and
        // description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum  = trackInfo.album;
            owner.trackInfoYear   = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
            owner.trackInfoYear   = "";
        }

        owner.trackInfoShoutcast  = ""           ;
        owner.trackInfoDescription  = item.description;

        Audio273874.refreshTrackInfoViews (owner);
        owner.showingTrackInfo = true;
        Audio273874.updateTrackInfoState(owner);
        owner.showDialog (2);
    }
}
