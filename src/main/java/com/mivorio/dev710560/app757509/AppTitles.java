package com.mivorio.dev710560.app757509;

import android.content.Context;

/**
 * The app title that share and "listening to" texts fall back to.
 */
public final class AppTitles
{
	/**
	 * The string appNameResId names, or the app name (R.string.app_name) when it is -1, not set.
	 */
	public static String getTitle(Context context, int appNameResId)
	{
		if (appNameResId == -1)
		{
			return context.getString(R.string.app_name);
		}
		return context.getString(appNameResId);
	}
}
