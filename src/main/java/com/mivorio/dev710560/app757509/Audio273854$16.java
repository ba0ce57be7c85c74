/*
 * Listener for expanding one AudioItem. A successful result is passed with the item to
 * Audio273854.access$3100. An error is stored in audio.errorMessage only for codes -3 and -1.
 */
package com.mivorio.dev710560.app757509;

import com.mivorio.dev710560.app757509.TrackExpander.ExpandListener;

final class Audio273854$16 implements ExpandListener {
    final Audio273854 audio;
    final AudioItem item;

    Audio273854$16(Audio273854 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onExpanded(TrackInfo2 info) {
        Audio273854.access$3100(this.audio, this.item, info);
    }

    @Override
    public final void onError(String msg, int error) {
        // For any other error code the message is dropped and errorMessage keeps its old value.
        switch (error) {
            case -3:
            case -1:
                this.audio.errorMessage = msg;
                break;
        }
    }

}
