/*
 * Sends the outcome of a MetadataFetchTask for one AudioItem back to the Audio273885 activity. A
 * result is applied through applyTrackInfo; for error codes -3 and -1 the returned HTML is kept in
 * lastBadHtml.
 */
package com.mivorio.dev710560.app757509;

final class MetadataResultListener
implements MetadataFetchTask.ResultListener
{
    private final Audio273885 activity;
    private final AudioItem item;
    
    MetadataResultListener(Audio273885 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo){
        Audio273885.applyTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode){
        // Any other error code is ignored.
        switch(errorCode){
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
            default:
        }
    }
}
