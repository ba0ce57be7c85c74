/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the Toast context.
 */
package com.mivorio.dev710560.app757509;

import android.widget.Toast;

final class Audio273852$19 implements Runnable {
  final Audio273852     owner;

  Audio273852$19(Audio273852 p1) {
    owner = p1;
  }

  public final void run() {
    owner.removeDialog(3);
    CharSequence text = owner.getText(R.string.unable_to_get_track_info);
    Toast toast = Toast.makeText(owner, text, Toast.LENGTH_LONG);
    toast.show();
  }
}
