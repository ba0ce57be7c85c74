/*
 * Receives fetched track info for an item and fills the activity's info fields, using blank
 * artist, album and comment when the result is null. It then marks the info as shown and opens the
 * track info dialog after closing the fetching one.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio273855 audio;
    final AudioItem item;

    TrackInfoCallback(Audio273855 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Close the fetching dialog
        audio.removeDialog(3);

        Audio273855.access$5100(audio);
        audio.infoTitle = item.title;

        // Blank strings on a null result make sure values left over from an earlier track are
        // overwritten.
        if (track != null) {
            audio.infoArtist = track.artist;
            audio.infoAlbum = track.album;
            audio.infoComment = track.comment;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoComment = "";
        }

        audio.infoExtra = "";
        audio.infoLocation = item.location;

        Audio273855.access$4900(audio);

        audio.showingTrackInfo = true;

        Audio273855.access$5300(audio);
        // Show the track info dialog
        audio.showDialog(2);
    }
}
