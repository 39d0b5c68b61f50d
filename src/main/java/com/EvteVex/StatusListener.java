package com.EvteVex;

import com.EvteVex.CacheItem.CacheItemState;

/**
 * Told by an AudioCacheMap when the state of one of its items changes.
 */
public interface StatusListener {
	/**
	 * key names the item in the AudioCacheMap; newState is its state after the change.
	 */
	void onStatusChanged(String key, CacheItemState newState);
}
