/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the
 * activity.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273890$19 implements Runnable {
	final Audio273890 activity;

	Audio273890$19(Audio273890 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
