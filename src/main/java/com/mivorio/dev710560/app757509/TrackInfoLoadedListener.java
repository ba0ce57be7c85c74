/*
 * Callback that fills the activity's track-info fields from a loaded TrackInfo and the item, then
 * shows dialog 2 as ShowTrackInfoRunnable does, but hides the refresh action last.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoLoadedListener
    implements TrackInfoListener
{
    private final Audio273851 activity;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio273851 audio273851, AudioItem audioitem)
    {
        activity = audio273851;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank instead of
        // missing.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.hideRefreshAction();
        activity.showDialog(2);
    }
}
