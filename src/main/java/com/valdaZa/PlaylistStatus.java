package com.valdaZa;

/**
 * Status of a playlist manager. The names are broadcast and kept in shared preferences, so they
 * must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, CANCELLED_LOADING, ERROR_LOADING, STALE, FRESH, NOT_FOUND,
	EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
