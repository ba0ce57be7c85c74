package com.mivorio.dev710560.app757509;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad service: it loads and shows no ad, so the action waiting
 * behind an ad runs at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

	@Override
	protected void load() {
		// No ad to load.
	}

	@Override
	protected int getState() {
		return ActionTiming.ON_CLOSE_OR_FAIL;
	}

	@Override
	protected boolean isReady() {
		return false;
	}

	@Override
	protected boolean canShow(Activity activity) {
		// The lock is taken as before a real ad; with no ad shown, show() releases it.
		return InterstitialLock.acquire() && canShowFor(activity) && isReady();
	}

	@Override
	protected boolean canShowFor(Activity activity) {
		return enabled && !activity.isFinishing();
	}
}
