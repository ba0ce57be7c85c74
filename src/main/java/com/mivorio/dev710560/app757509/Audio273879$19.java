/*
 * Runnable that removes dialog 3 and shows unable_to_get_track_info as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273879$19 implements Runnable{

	Audio273879$19(Audio273879 audioPlayer)
	{
		owner = audioPlayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
	final Audio273879 owner;
}
