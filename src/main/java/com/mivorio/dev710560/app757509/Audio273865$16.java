/*
 * Receives the result of a track info expansion for one AudioItem and hands it to
 * Audio273865.showTrackInfo with that item.
 */
package com.mivorio.dev710560.app757509;

final class Audio273865$16 implements TrackInfoFetcher.ExpandListener {
    final /* synthetic */ Audio273865 this$0;
    final /* synthetic */ AudioItem val$audio;

    Audio273865$16(Audio273865 audio273865, AudioItem audioItem) {
        this$0 = audio273865;
        val$audio = audioItem;
    }

    @Override
    public final void onExpanded(TrackInfo2 trackInfo) {
        Audio273865.showTrackInfo(this$0, val$audio, trackInfo);
    }

    @Override
    public final void onError(String baseURL, int errorType) {
        // For these error types the failing URL is remembered.
        switch(errorType) {
            case -3:
            case -1:
                this$0.lastBadHtml = baseURL;
                break;
            // Other error types leave lastBadHtml unchanged.
            default:
                break;
        }
    }
}
