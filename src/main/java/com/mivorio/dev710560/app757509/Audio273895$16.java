/*
 * Receives the outcome of a metadata fetch for one AudioItem. Track info is handed to the owner's
 * showTrackInfo, and the status text for codes -3 and -1 is stored in lastBadHtml.
 */
package com.mivorio.dev710560.app757509;

final class Audio273895$16
  implements MetadataFetchTask.ResultListener
{
  final Audio273895 this$0;
  final AudioItem audioItem;
  
  Audio273895$16(Audio273895 this$0, AudioItem audioItem)
  {
    this.this$0 = this$0;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this$0.showTrackInfo(audioItem, trackInfo);
  }

  @Override
  public final void onStatus(String text, int code)
  {
    switch (code)
    {
    case -3:  
    case -1:
    	this$0.lastBadHtml = text;
    	break;
    default: 
    	break;
    }
  }
}
