/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched,
 * using the owner as the Context.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273895$19
	implements Runnable
{
	final Audio273895 this$0;

	Audio273895$19( Audio273895 this$0 )
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
