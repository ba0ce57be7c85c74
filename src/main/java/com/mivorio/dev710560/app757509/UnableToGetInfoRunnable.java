/*
 * Closes dialog 3 and shows a long toast; the literal 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{
    private final Audio273851 activity;

    UnableToGetInfoRunnable(Audio273851 audio273851)
    {
        activity = audio273851;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
