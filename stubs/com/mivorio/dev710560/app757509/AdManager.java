package com.mivorio.dev710560.app757509;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the banner ad service: it shows no ad and never blocks the screen. The screen's
 * ad layout stays empty; where a banner would show, StatsTracker records it.
 */
public final class AdManager
{
	private static WeakReference<LinearLayout> bannerLayout;

	/**
	 * Would load a banner into layout (R.id.contentAdLayout); the layout stays empty and the
	 * banner is recorded.
	 */
	public static void loadBanner(Activity activity, LinearLayout layout)
	{
		if (layout != null)
		{
			bannerLayout = new WeakReference<LinearLayout>(layout);
			StatsTracker.trackBannerAd();
		}
	}

	/**
	 * Would reload the banner last loaded when its screen returns; while that layout lives, the
	 * banner is recorded again.
	 */
	public static void refresh()
	{
		if (bannerLayout != null && bannerLayout.get() != null)
		{
			StatsTracker.trackBannerAd();
		}
	}
}
