/*
 * Forwards a fetched TrackInfo2 to the activity and keeps the failure text only for some error
 * codes.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoResultListener
    implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Audio273851 activity;

    TrackInfoResultListener(Audio273851 audio273851, AudioItem audioitem)
    {
        activity = audio273851;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -1 and -3 store the text in lastBadHtml; every other code is ignored.
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
