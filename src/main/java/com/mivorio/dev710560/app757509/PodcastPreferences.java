package com.mivorio.dev710560.app757509;

import android.content.Context;

/**
 * The podcast settings kept in shared preferences.
 */
public final class PodcastPreferences
{
	static final String PREFS_FILE_NAME = "com.mivorio.dev710560.app757509.PodcastPreferences";
	static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
