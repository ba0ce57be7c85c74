package com.mivorio.dev710560.app757509;

/**
 * When an interstitial helper runs the action that waits behind an ad: the values that
 * InterstitialHelperBase.getState() returns.
 */
final class ActionTiming {
	/** Before the ad is shown. */
	static final int BEFORE_SHOW = 0;
	/** Right after the ad is shown. */
	static final int AFTER_SHOW = 1;
	/** When the ad is closed. */
	static final int ON_CLOSE = 2;
	/** When the ad is closed or fails to show. */
	static final int ON_CLOSE_OR_FAIL = 3;

	private ActionTiming() {
	}
}
