/*
 * Shows the track info dialog for an AudioItem using only the item's own title and description,
 * with the artist, album, year and shoutcast fields blanked. It removes dialog 3, resets and
 * prepares the track info state, refreshes the views, sets showingTrackInfo, and then shows dialog
 * 2.
 */
package com.mivorio.dev710560.app757509;

final class ShowTrackInfoRunnable
implements Runnable
{
    private final Audio273885 activity;
    private final AudioItem item;
    
    ShowTrackInfoRunnable(Audio273885 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run(){
        activity.removeDialog(3);
        Audio273885.clearTrackInfo(activity);
        Audio273885.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio273885.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
