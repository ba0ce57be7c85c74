/*
 * On receiving track info, rebuilds the activity's track info dialog for the captured item: dialog
 * 3 is removed, the fields are filled from the item and the info, blanks are used for artist,
 * album and year when the info is null, and dialog 2 is shown.
 */
package com.mivorio.dev710560.app757509;

final class Audio273887$17 implements TrackInfoListener
{
  final Audio273887 activity;
  final AudioItem item;

  Audio273887$17(Audio273887 paramAudio273887, AudioItem paramAudioItem)
  {
    activity = paramAudio273887;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    activity.removeDialog(3);
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Always cleared here, whether or not info arrived.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The fields are all set before applyTrackInfo and updateTrackInfoViews run, so both see the
    // new values.
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoViews();
    activity.showDialog(2);
  }
}
