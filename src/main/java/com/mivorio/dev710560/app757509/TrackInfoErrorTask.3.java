/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

class TrackInfoErrorTask implements Runnable {
	final Audio273898 owner;
	
	TrackInfoErrorTask(Audio273898 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
