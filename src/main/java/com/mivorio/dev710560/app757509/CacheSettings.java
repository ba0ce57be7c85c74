package com.mivorio.dev710560.app757509;

import android.os.Environment;

/**
 * The audio cache's settings: whether the cache can be used, and whether queued downloads are
 * started again by the screens.
 */
public final class CacheSettings
{
	/** The app has no settings screen: queued downloads are always started again. */
	private static final boolean AUTO_DOWNLOAD = true;

	private CacheSettings()
	{
	}

	/** True when external storage, which holds the cache folder, is mounted for writing. */
	public static boolean isCacheAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when the downloads of QUEUED entries are to be started again. */
	public static boolean isAutoDownloadEnabled()
	{
		return AUTO_DOWNLOAD;
	}
}
