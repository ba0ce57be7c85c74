/*
 * Runnable that, when run, removes dialog 3 from the owner and then shows
 * R.string.unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio273863 owner;

	TrackInfoErrorToast(Audio273863 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
