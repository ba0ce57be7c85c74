/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio273847 audio;
	
	TrackInfoErrorRunnable(Audio273847 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
