package com.mivorio.dev710560.app757509;

// Shows the track info dialog with only the item's own details
final class Audio273876$18 implements Runnable {
    // Container class
    final Audio273876 owner;

    // References and variables local to this runnable
    final AudioItem item;

    Audio273876$18(Audio273876 owner, AudioItem item) {
        // Save references
        this.owner = owner;
        this.item = item;
    }

    // Displays a dialog with track information
    @Override
    public final void run() {
        // Remove the progress dialog
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        // The request is cleared first, before the fields are filled.
        owner.clearTrackInfoRequest();

        // Use the details from the item, but set other values to blank
        owner.trackInfoTitle = item.title;

        // Fields are blanked so values from an earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Format the errors before displaying the dialog with the track info
        owner.formatErrors();

        // Show the dialog with track info
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
