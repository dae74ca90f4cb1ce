package com.mivorio.dev614192.app765048;

/**
 * What a PlaylistManager last did with its playlist; stored by name in its preferences and sent
 * in its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so a renamed constant no longer matches values already saved.
	 */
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
