/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable { 

	final Audio273862 audio;
    
    ShowTrackInfoErrorTask(Audio273862 audio) {
    	this.audio = audio;
    }

	@Override
	public final void run() {
       	audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
