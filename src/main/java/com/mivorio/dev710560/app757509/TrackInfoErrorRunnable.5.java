/*
 * Runnable that dismisses dialog 3 on the owner and shows a long toast saying that track info
 * could not be retrieved.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio273872 owner;

    TrackInfoErrorRunnable(Audio273872 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
