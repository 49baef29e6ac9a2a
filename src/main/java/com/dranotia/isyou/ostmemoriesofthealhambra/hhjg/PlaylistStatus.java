package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * Status of a playlist manager's last load, expand or save. The names are stored in preferences
 * and sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVED
}
