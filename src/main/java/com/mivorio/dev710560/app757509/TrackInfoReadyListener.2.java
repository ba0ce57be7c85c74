/*
 * Takes fetched TrackInfo for an AudioItem and shows it in the activity's track info dialog. After
 * removing dialog 3 and clearing earlier values, it takes the title and description from the item
 * and the artist, album and year from the result. It uses empty strings when the result is null,
 * then refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoReadyListener
implements TrackInfoListener
{
    private final Audio273885 activity;
    private final AudioItem item;
    
    TrackInfoReadyListener(Audio273885 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        activity.removeDialog(3);
        Audio273885.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if(trackInfo != null){
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio273885.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio273885.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
