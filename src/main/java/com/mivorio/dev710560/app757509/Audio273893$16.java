/*
 * Receives the result of a metadata fetch for one AudioItem on behalf of an Audio273893 activity.
 * A fetched track is passed with the item to the activity's access$3100, and some errors store the
 * returned HTML.
 */
package com.mivorio.dev710560.app757509;

final class Audio273893$16 implements MetadataFetchTask.ResultListener {
    final Audio273893 audio;
    final AudioItem item;
    Audio273893$16(Audio273893 activity, AudioItem item1) {
        super();
        audio = activity;
        item = item1;
    }
    @Override
    public final void onMetadataError(String html, int errorCode) {
        // Only codes -1 and -3 fall through the switch to store the HTML; any other code returns
        // and leaves the activity unchanged.
        switch(errorCode) {
            default: 
                return;
            case -1: 
            case -3: 
        }
        audio.metadataErrorHtml = html;
    }
    @Override
    public final void onMetadataFetched(TrackInfo2 track) {
        Audio273893.access$3100(audio, item, track);
    }
}
