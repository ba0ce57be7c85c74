/*
 * A Runnable that closes dialog 3, stops and hides the refresh indicator, fills track info from
 * only the item's title and description with the other fields blank, then shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class ShowTrackInfoRunnable
    implements Runnable
{
    private final AudioItem item;
    private final Audio273851 activity;

    ShowTrackInfoRunnable(Audio273851 audio273851, AudioItem audioitem)
    {
        activity = audio273851;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        // Set after refreshList and before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
