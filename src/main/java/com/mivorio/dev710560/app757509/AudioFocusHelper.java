/*
 * Wraps the system AudioManager. requestFocus asks for focus on the music stream with this object
 * as the change listener, and later focus changes are turned into calls on the AudioFocusCallback.
 */
package com.mivorio.dev710560.app757509;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback listener;
    
    public AudioFocusHelper(Context ctx, AudioFocusCallback listener) {
        this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }
    
    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus(int typeFlags) {
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; any other result returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
            AudioManager.STREAM_MUSIC, typeFlags);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no callback set, every change is ignored; codes not matched below also produce no
        // call.
        if (listener != null)
            switch (focusChange) {
                // A loss that allows ducking passes true, while full and transient losses pass
                // false.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onLostFocus(true);
                    break;
                    
                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onGainedFocus();
                    break;
                    
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    listener.onLostFocus(false);
                    break;
            }
    }
}
