/*
 * Forwards a metadata fetch to the activity for the captured item: a result goes to showTrackInfo,
 * and a failure with code -3 or -1 stores its message in activity.lastBadHtml, while every other
 * code is ignored.
 */
package com.mivorio.dev710560.app757509;

final class Audio273887$16 implements MetadataFetchTask.ResultListener
{
  final Audio273887 activity;
  final AudioItem item;

  Audio273887$16(Audio273887 paramAudio273887, AudioItem paramAudioItem)
  {
    activity = paramAudio273887;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    activity.showTrackInfo(item, paramTrackInfo2);
  }

  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
