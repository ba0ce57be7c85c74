package com.mivorio.dev710560.app757509;

/**
 * Where a playlist manager stands with its playlist: loading, expanding and saving, and how each
 * ended. The managers keep its name in their shared preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
