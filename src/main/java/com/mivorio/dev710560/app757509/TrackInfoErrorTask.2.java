/*
 * Runnable that removes dialog 3 on the Audio273886 instance and shows the
 * unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
    final Audio273886 this$0;

    TrackInfoErrorTask(Audio273886 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
