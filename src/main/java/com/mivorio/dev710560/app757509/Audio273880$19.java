/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as context.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273880$19 implements Runnable {
	private final Audio273880 owner;
	
	Audio273880$19(Audio273880 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
	
}
