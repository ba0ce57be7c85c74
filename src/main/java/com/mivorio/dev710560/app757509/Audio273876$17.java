package com.mivorio.dev710560.app757509;

// Implementation of the TrackInfoListener interface
final class Audio273876$17 implements TrackInfoListener {
    // Container class
    final Audio273876 owner;

    // References and variables local to this listener
    final AudioItem item;

    Audio273876$17(Audio273876 owner, AudioItem item) {
        // Save references
        this.owner = owner;
        this.item = item;
    }

    // Displays a dialog with track information
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Remove the progress dialog
        owner.removeDialog(3);
        owner.hideRefreshSpinner();

        // Use the track title from the original item, and info from the provided trackInfo, if not
        // null
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Fields are blanked so the dialog does not show values left over from a previous
            // track.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The Shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Format the errors before displaying the dialog with the track info
        owner.formatErrors();

        // Dialog with track info
        owner.showingTrackInfo = true;
        // The request is cleared before the dialog opens, so a new request can start afterwards.
        owner.clearTrackInfoRequest();
        owner.showDialog(2);
    }
}
