/*
 * Listener that fills the activity's track info fields from a loaded TrackInfo and then shows the
 * track info dialog. The title and description always come from the AudioItem, never from the
 * loaded info.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoLoadedHandler implements TrackInfoListener {
    final Audio273896 activity;
    final AudioItem item;

    TrackInfoLoadedHandler(Audio273896 a, AudioItem ai) {
        activity = a;
        item = ai;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // 3 is the progress dialog, 2 the track info dialog
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
