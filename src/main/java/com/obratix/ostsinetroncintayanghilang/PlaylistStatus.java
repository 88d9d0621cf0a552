/*
 * Constants only, with no fields or methods. Renaming or removing one makes valueOf throw
 * IllegalArgumentException for a name that is already stored.
 */
package com.obratix.ostsinetroncintayanghilang;

/**
 * The playlist managers' stored status. The names are stored in preferences and sent in
 * broadcasts, so they are read back with valueOf.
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
