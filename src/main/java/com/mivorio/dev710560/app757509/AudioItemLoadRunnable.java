/*
 * Runnable that shows track info using only the item's own data. It dismisses dialog 3, clears the
 * request and fills in the title and description, leaving the other fields blank before it shows
 * dialog 2. Unlike AudioInfoLoadedCallback, it prepares the dialog before it sets the fields.
 */
package com.mivorio.dev710560.app757509;

final class AudioItemLoadRunnable implements Runnable {
    final AudioItem item;
    final Audio273872 owner;

    AudioItemLoadRunnable(Audio273872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio273872.clearTrackInfoRequest(this.owner);
        Audio273872.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio273872.updateTrackInfoText(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
