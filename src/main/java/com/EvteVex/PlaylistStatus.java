package com.EvteVex;

/**
 * The last step a playlist manager took, stored by name in its shared preferences and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant loses the values already saved.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
} // PlaylistStatus
