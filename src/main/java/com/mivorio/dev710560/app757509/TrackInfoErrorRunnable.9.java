/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
    private final Audio273885 activity;
    
    TrackInfoErrorRunnable(Audio273885 activity){
        this.activity = activity;
    }
    
    @Override
    public final void run(){
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
