/*
 * Runnable that removes dialog 3 from its owner and then shows a long toast saying that track info
 * could not be fetched.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273844$TrackInfoErrorToast implements Runnable {
	Audio273844$TrackInfoErrorToast(final Audio273844 owner) {
		this.owner = owner;
	}

	private final Audio273844 owner;

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
