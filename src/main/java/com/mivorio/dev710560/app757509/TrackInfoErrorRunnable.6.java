/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the
 * activity as its context.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio273873 audio;

	TrackInfoErrorRunnable(final Audio273873 audio) {
		this.audio = audio;
	}

	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
