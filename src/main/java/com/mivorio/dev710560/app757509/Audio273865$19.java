/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273865$19 implements Runnable {
    final /* synthetic */ Audio273865 this$0;

    Audio273865$19(Audio273865 audio273865) {
        this$0 = audio273865;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
