/*
 * Closes the fetching dialog and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio273855 audio;

    TrackInfoErrorRunnable(Audio273855 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Close the fetching dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
