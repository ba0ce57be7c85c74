/*
 * Runnable that shows the track info dialog using only the item's own title and description. It
 * leaves artist, album, year and shoutcast empty, after dismissing the progress dialog.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoFallbackTask implements Runnable {
    final Audio273896 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio273896 a, AudioItem ai) {
        activity = a;
        item = ai;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog, 2 the track info dialog
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The dialog is prepared here before the fields are set. TrackInfoLoadedHandler prepares
        // it only after updating the views.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
