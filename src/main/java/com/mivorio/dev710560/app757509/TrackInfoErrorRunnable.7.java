/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio273877 audio;
	
	TrackInfoErrorRunnable(Audio273877 activity)
	{
		this.audio = activity;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
