/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info could
 * not be fetched.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273882$19 implements Runnable
{
	final Audio273882 outer;

	Audio273882$19(Audio273882 activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
