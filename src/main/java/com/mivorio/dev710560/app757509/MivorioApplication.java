package com.mivorio.dev710560.app757509;

import android.app.Application;

/**
 * Starts analytics when the app starts.
 */
public class MivorioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		com.flurry.android.a.a(this, new AppLaunchListener());
	}
}
