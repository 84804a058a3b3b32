/*
 * Because valueOf parses the stored names, renaming or removing a constant makes it reject names
 * stored earlier.
 */
package com.mivorio.dev528355.app507036;

/**
 * Where a playlist manager stands with its playlist. The managers store the name in their shared
 * preferences and in the STATUS extra of their broadcasts, and read it back with valueOf.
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
