/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273893$19 implements Runnable {
    final Audio273893 audio;
    Audio273893$19(Audio273893 activity) {
        super();
        audio = activity;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
