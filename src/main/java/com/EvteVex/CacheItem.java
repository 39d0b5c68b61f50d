package com.EvteVex;

/**
 * One entry of an AudioCacheMap: the state of a track in the cache, the name of its file in the
 * cache directory (relative, empty while there is none), whether that file is complete, the
 * download progress and the saved play position.
 */
public class CacheItem {
	/**
	 * The stages a cached track goes through, from the download to the player.
	 */
	public enum CacheItemState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public boolean completed;
	/**
	 * Relative to the cache directory; empty, never null, while the item has no file.
	 */
	public String fileName = "";
	/**
	 * A new item starts in NONE, before it is queued or downloaded.
	 */
	public CacheItemState state = CacheItemState.NONE;
	/**
	 * Download progress as last reported for the item.
	 */
	public int progress;
	/**
	 * Saved play position in milliseconds.
	 */
	public int playbackPosition;

	/**
	 * A new item with no file, not completed and in state NONE. Each call gives a new item, so a
	 * caller that changes it changes nothing shared.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
