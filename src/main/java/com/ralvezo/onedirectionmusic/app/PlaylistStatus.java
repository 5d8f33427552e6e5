/*
 * Names each phase of loading, expanding and saving a playlist, together with the outcomes each
 * phase can end in.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Where a playlist manager stands with its list. The names are stored in shared preferences and
 * sent in broadcasts, so they are read back with valueOf.
 */
public enum PlaylistStatus {

	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
