/*
 * Shows the track info dialog for the captured item with only its title and description filled in
 * and every other field blank, following the same remove, prepare and show steps as the track info
 * listener.
 */
package com.mivorio.dev710560.app757509;

final class Audio273887$18
  implements Runnable
{
  final Audio273887 activity;
  final AudioItem item;

  Audio273887$18(Audio273887 paramAudio273887, AudioItem paramAudioItem)
  {
    activity = paramAudio273887;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.prepareTrackInfoDialog();
    activity.updateTrackInfoViews();
    // Artist, album, year and shoutcast are always blank here, as no track info is available on
    // this path.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
