package com.mivorio.dev710560.app757509;

/**
 * Keeps one interstitial ad at a time: a helper acquires the lock before it shows an ad, and
 * InterstitialHelperBase releases it once the waiting action has run.
 */
final class InterstitialLock {
	private static boolean held;

	/** Takes the lock; false when another ad holds it. */
	static synchronized boolean acquire() {
		if (held) {
			return false;
		}
		held = true;
		return true;
	}

	static synchronized void release() {
		held = false;
	}

	private InterstitialLock() {
	}
}
