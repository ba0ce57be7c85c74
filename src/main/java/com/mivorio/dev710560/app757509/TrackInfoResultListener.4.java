/*
 * Sends the results of a metadata fetch back to the activity. A result goes to showTrackInfo, and
 * for response codes -3 and -1 the body text is kept in lastBadHtml. All other errors are ignored.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio273896 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio273896 a, AudioItem ai) {
        activity = a;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String bodyContent, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                activity.lastBadHtml = bodyContent;
                break;
            default:
                break;
        }
    }
}
