/*
 * The states of loading, expanding and saving a playlist, with the outcomes and cancellation of
 * each.
 */
package com.elvelix.dj.remix.house;

/**
 * The outcome of a playlist manager's most recent operation. The managers store it by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
