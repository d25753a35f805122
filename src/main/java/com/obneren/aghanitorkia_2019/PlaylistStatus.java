/*
 * Lists the states a playlist manager reports: an in-progress state and its outcomes for loading,
 * expanding and saving, plus UNKNOWN.
 */
package com.obneren.aghanitorkia_2019;

/**
 * Status of the last action of a playlist manager. The managers store it by name() and read it
 * back with valueOf, so the constant names must not change.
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
