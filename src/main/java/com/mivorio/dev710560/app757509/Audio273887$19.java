/*
 * Removes dialog 3 from the activity and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273887$19
  implements Runnable
{
  final Audio273887 activity;

  Audio273887$19(Audio273887 paramAudio273887)
  {
    activity = paramAudio273887;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
