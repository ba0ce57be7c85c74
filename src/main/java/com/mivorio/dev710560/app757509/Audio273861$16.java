/*
 * Receives the result of a metadata fetch for one audio item and hands it, with that item, back to
 * its owning Audio273861 through access$3100.
 */
package com.mivorio.dev710560.app757509;

final class Audio273861$16 implements MetadataFetchTask.ResultListener {
    final Audio273861 owner;
    final AudioItem item;

    Audio273861$16(Audio273861 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        Audio273861.access$3100(owner, item, result);
    }

    @Override
    public final void onError(String error, int resultCode) {
        // Only result codes -3 and -1 keep the error text in owner.metadataError; every other code
        // is ignored.
        switch (resultCode) {
            default:
                break;
            case -3:
            case -1:
                owner.metadataError = error;
                break;
        }
    }
}
