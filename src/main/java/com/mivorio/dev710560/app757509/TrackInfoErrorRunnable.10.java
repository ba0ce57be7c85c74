package com.mivorio.dev710560.app757509;

import android.widget.Toast;

/**
 * 
 * <p>Tells the user of {@link Audio273888} that track info could not be fetched.</p>
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio273888 owner;
	
	TrackInfoErrorRunnable(final Audio273888 the_owner) {
		this.owner = the_owner;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3. Unlike the success paths, no track info dialog follows.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
