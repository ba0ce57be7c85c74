package com.mivorio.dev710560.app757509;

/**
 * Told by AudioFocusHelper when audio focus is lost or gained again.
 */
public interface AudioFocusCallback {
	/** canDuck is true when playback may go on at a lower volume. */
	void onLostFocus(boolean canDuck);

	void onGainedFocus();
}
