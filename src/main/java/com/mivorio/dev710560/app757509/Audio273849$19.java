/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; the 1 passed as the
 * duration equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273849$19 implements Runnable
{
    final Audio273849 this$0;
    
    Audio273849$19(final Audio273849 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
