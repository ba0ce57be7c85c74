/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273884$19 implements Runnable {
	
	final Audio273884 owner;
	
	Audio273884$19(Audio273884 audio) {
		super();
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			
		return;
	}

}
