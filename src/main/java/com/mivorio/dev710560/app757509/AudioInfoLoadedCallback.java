/*
 * Receives the result of a track info lookup for one AudioItem. It dismisses dialog 3 and clears
 * the pending request on the owner, then fills the owner's track info fields. Artist, album and
 * year come from the result, or are empty strings when it is null, and title and description come
 * from the item. It then shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class AudioInfoLoadedCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio273872 owner;

    AudioInfoLoadedCallback(Audio273872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio273872.clearTrackInfoRequest(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio273872.updateTrackInfoText(this.owner);
        this.owner.showingTrackInfo = true;
        // The text and the showingTrackInfo flag are set before the dialog is prepared and shown.
        Audio273872.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
