/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio273874 owner;

    TrackInfoErrorToast (Audio273874 audio273874) {
        owner = audio273874;
    }

    @Override
    public final void run() {
        owner.removeDialog (3);
        Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
