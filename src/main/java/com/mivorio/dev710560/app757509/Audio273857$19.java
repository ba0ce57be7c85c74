/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273857$19 implements Runnable {
	final Audio273857 audio;

	Audio273857$19(Audio273857 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
