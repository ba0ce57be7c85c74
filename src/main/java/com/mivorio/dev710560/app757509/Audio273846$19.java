/*
 * Removes dialog 3 and shows a toast, with duration value 1, saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273846$19
implements Runnable {
    final /* synthetic */ Audio273846 this$0;

    Audio273846$19(Audio273846 audio273846) {
        this.this$0 = audio273846;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
