/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio273896 activity;

    TrackInfoErrorToast(Audio273896 a) {
        activity = a;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
