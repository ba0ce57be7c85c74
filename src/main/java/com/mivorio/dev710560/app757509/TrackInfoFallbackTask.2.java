/*
 * Closes dialog 3, clears the owner's track info and then opens dialog 2 filled only from the
 * item's own title and description. Artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoFallbackTask implements Runnable {
    final Audio273874 owner;
    final AudioItem item;

    TrackInfoFallbackTask (Audio273874 audio273874, AudioItem item) {
        this.owner = audio273874;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog (3);

        Audio273874.clearTrackInfo (owner);
        // Here the state update runs before the fields are refilled, whereas the load listener
        // calls it after refreshing the views.
        Audio273874.updateTrackInfoState(owner);

        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;

        Audio273874.refreshTrackInfoViews (owner);
        owner.showingTrackInfo = true;
        owner.showDialog (2);
    }
}
