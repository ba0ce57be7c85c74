package com.mivorio.dev710560.app757509;

import android.widget.Toast;

// Shows an error message when the track info could not be fetched
final class Audio273876$19 implements Runnable {
    // Container class
    final Audio273876 owner;

    Audio273876$19(Audio273876 owner) {
        // Save references
        this.owner = owner;
    }

    // Removes the progress dialog and shows a toast message
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast, and LENGTH_LONG keeps the message up
        // longer.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
