/*
 * Groups statuses by phase (loading results, expanding results, saving results), with UNKNOWN for
 * before any of them.
 */
package com.lorrolia.djopusremixviral;

/**
 * The statuses a playlist manager stores and broadcasts while it loads, expands and saves.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
