package com.mivorio.dev710560.app757509;

import android.widget.Toast;

// Implementation of the error listener
// that just shows a toast
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio273897 activity;
	TrackInfoErrorRunnable(Audio273897 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// Removes dialog 3 and shows a toast; no track fields are changed.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
