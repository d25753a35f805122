/*
 * Declares only the callback through which cache-item changes reach listeners, given the item's
 * key and its new state.
 */
package com.obneren.aghanitorkia_2019;

/**
 * What a cache of audio items offers to the player side; AudioCacheService implements it. Callers
 * reach the service by its own type, so only the listener type is declared here.
 */
public interface PlaybackTask {
	/** Told of every change of a cache item, with the item's state after the change. */
	interface ItemStatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
