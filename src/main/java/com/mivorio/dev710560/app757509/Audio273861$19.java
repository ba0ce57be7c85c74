/*
 * Removes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273861$19 implements Runnable {
    final Audio273861 owner;

    Audio273861$19(Audio273861 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
