package com.mivorio.dev710560.app757509;

import android.widget.Toast;

/**
 * Shows a message indicating that track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio273892 context;

	TrackInfoErrorRunnable(Audio273892 context) {
		this.context = context;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first, then a long toast reports the failure.
		context.removeDialog(3);
		Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
