/*
 * Shows the track info dialog with only the item's title and location and every other info field
 * blanked, after closing the fetching dialog. Unlike TrackInfoCallback, it calls both activity
 * helpers before the fields are set.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoFallback implements Runnable {
    final Audio273855 audio;
    final AudioItem item;

    TrackInfoFallback(Audio273855 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Close the fetching dialog
        audio.removeDialog(3);

        Audio273855.access$5100(audio);
        Audio273855.access$5300(audio);

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoExtra = "";
        audio.infoLocation = item.location;

        Audio273855.access$4900(audio);

        audio.showingTrackInfo = true;
        // Show the track info dialog
        audio.showDialog(2);
    }
}
