/*
 * A mutable record of one track's cache and play state, which AudioCacheMap writes to JSON field
 * by field.
 */
package com.obneren.aghanitorkia_2019;

/**
 * One entry of an AudioCacheMap, keyed there by the track URL.
 */
public class CacheItem {
	/** Download states set by AudioCacheService and play states set by the screens. */
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	// True while the file at fileName holds the whole download
	public boolean downloaded;
	// Absolute path of the cached file, "" before one is assigned
	public String fileName = "";
	// Stored play progress in percent
	public int progress;

	/** A fresh untracked item, for callers that read fields when there is no cache. */
	public static CacheItem empty() {
		// A new object on every call, so a caller that changes it alters nothing shared.
		return new CacheItem();
	}
}
