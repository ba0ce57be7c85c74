/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * outer object as context.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273870$19 implements Runnable {
	final Audio273870 this$0;

	Audio273870$19(final Audio273870 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
