/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273889$19 implements Runnable {
	final Audio273889 outer;

	Audio273889$19(Audio273889 audio) {
		outer = audio;
	}

	// Runnable

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
