/*
 * Forwards a successful metadata fetch for an item to the activity, and on error keeps the message
 * only for certain codes.
 */
package com.mivorio.dev710560.app757509;

final class TrackResultListener implements MetadataFetchTask.ResultListener {
    final Audio273855 audio;
    final AudioItem item;

    TrackResultListener(Audio273855 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackResult) {
        Audio273855.access$3100(audio, item, trackResult);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 store the message in metadataError; any other code leaves it
        // unchanged.
        switch(errorCode) {
            case -3:
            case -1:
                audio.metadataError = error;
                break;
        }
    }
}
