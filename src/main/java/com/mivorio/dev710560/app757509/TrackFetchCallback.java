/*
 * Passes the fetched TrackInfo2, together with the item, to the owner through access$3100. On
 * error, it stores the error string in owner.lastBadHtml only for codes -3 and -1 and ignores all
 * other codes.
 */
package com.mivorio.dev710560.app757509;

final class TrackFetchCallback implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio273868 owner;



    TrackFetchCallback(Audio273868 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onFetched(TrackInfo2 info2) {
        Audio273868.access$3100(owner, item, info2);
    }

    @Override
    public final void onFetchError(String str, int error) {
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = str;
                break;
            default:
                break;
        }
    }
}
