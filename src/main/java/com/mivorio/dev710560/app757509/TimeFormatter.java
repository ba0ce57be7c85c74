package com.mivorio.dev710560.app757509;

import java.util.Locale;

/**
 * Formats playback times as the screens show them.
 */
public final class TimeFormatter
{
	/**
	 * millis as "m:ss" ("0:00", "3:07", "59:59"), or as "h:mm:ss" from one hour on ("1:00:00").
	 */
	public static String format(long millis)
	{
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
