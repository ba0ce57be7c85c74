/*
 * On a failed track-info lookup, removes dialog 3 from Audio273871 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio273871 audio;
	
	TrackInfoErrorRunnable(final Audio273871 audio) { 
		this.audio = audio; 
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} 
}
