/*
 * Removes dialog 3 on the outer activity and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio273878 outer;

	TrackInfoErrorRunnable(Audio273878 outer) {
		this.outer = outer;
	}

	@Override
	final public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
