package com.mivorio.dev710560.app757509;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public final class StatsTracker {
	
	/**
	 * Every event from this class carries this value under package_name.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev710560.app757509";

	/**
	 * Track page view with specific name
	 * @param activityType where view occurs
	 */
	public static void trackPageView(String activityType) {
		// Nothing is built or sent unless a.a() returns true.
		if (a.a()) {
			Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("package_name", PACKAGE_NAME);
            // A null or empty activity type is left out, so the event then carries only
            // package_name.
            if (activityType != null && !activityType.equals("")) {
                parameters.put("activity_type", activityType);
            }
            a.a("page_view", parameters);
		}
	}

	/**
	 * Returns true if analytics is enabled
	 * @return true if analytics is enabled
	 */
	public static boolean isEnabled() {
		return a.a();
	}

	/**
	 * Ends the analytics session when analytics is enabled
	 */
	public static void endSession() {
		if (a.a()) {
			a.b();
		}
	}

	/**
	 * Track banner ad shown
	 */
	public static void trackBannerAd() {
		if (a.a()) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("package_name", PACKAGE_NAME);
			a.a("banner_ad", parameters);
		}
	}
	
}
