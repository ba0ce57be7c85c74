/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273854$19 implements Runnable {
    final Audio273854 audio;

    Audio273854$19(Audio273854 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
