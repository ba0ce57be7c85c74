/*
 * Closes the owner's please-wait dialog and shows a long toast with the unable_to_get_track_info
 * string; it keeps no state apart from the owner.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {
	private final Audio273859 owner;
	
	AudioTrackErrorRunnable(final Audio273859 context) {
		owner = context;
	}
	
	@Override
	public final void run() {
		// please-wait dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
