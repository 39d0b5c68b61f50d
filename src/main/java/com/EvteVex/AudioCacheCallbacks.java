package com.EvteVex;

import android.app.PendingIntent;

import com.EvteVex.CacheItem.CacheItemState;

/**
 * What a bound client (a playlist screen) may ask of the audio cache: select and merge cache
 * files, start, cancel and delete downloads, and read and update the items of the current map.
 * AudioCacheService implements it.
 */
public interface AudioCacheCallbacks {
	/**
	 * Keys in these calls are the source URIs the current map's items are stored under.
	 */
	void selectFile(String filename);

	void mergeAndDelete(String filename);

	/**
	 * Returns whether the download was started.
	 */
	boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadFile(String key);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	CacheItem getCacheItem(String key);

	boolean containsItem(String key);

	boolean hasFile(String key);

	String getFilePath(String key);

	String getRelativePath(String key);

	String getCacheDirectory();

	void setItemProgress(String key, int progress);

	void setItemStatusWithProgress(String key, int progress, CacheItemState newState);

	void setItemStatus(String key, CacheItemState newState);

	void setItemCompleted(String key, boolean completed);

	/**
	 * The position is in milliseconds.
	 */
	void setPlaybackPosition(String key, int positionMs);
}
