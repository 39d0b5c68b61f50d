package com.EvteVex;

import android.net.Uri;
import android.os.Environment;

import com.EvteVex.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The CacheItems of one cache file, by source URI, and the directory their files are kept in.
 * The map holds at most maxItems items: adding one more drops the oldest item and deletes its
 * file, which is reported to deleteListener. Status changes are reported to statusListener. The
 * receivers of AudioCacheService use a map on the main thread while the loader, saver and
 * updater use it on worker threads, so every access to the items is synchronized.
 */
public class AudioCacheMap {
	/**
	 * Told when the map deletes the file of an item it drops.
	 */
	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * A shared map without items, room or listeners. It stands for "no map" and is never filled.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are volatile, because they are set on one thread and read on others. Each is
	 * read once into a local before use.
	 */
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final int maxItems;
	/**
	 * Insertion order, so the eldest entry is the item added first. Neither get nor putting an
	 * existing key moves an entry.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// With maxItems 3, the fourth new key drops the first one. With maxItems 0, as in
			// EMPTY, every put is dropped at once.
			if (size() <= maxItems) {
				return false;
			}
			String fileName = eldest.getValue().fileName;
			if (fileName != null && fileName.length() > 0) {
				File file = new File(getDirectory(), fileName);
				// A file that was already gone counts as deleted.
				boolean success = file.delete() || !file.exists();
				// This runs inside put, so while its caller holds this map's lock. The listener
				// must not wait on a thread that needs this map.
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDelete(eldest.getKey(), file.getPath(), success);
				}
			}
			return true;
		}
	};

	public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	/**
	 * The directory on external storage that holds the cached files. It is read each time, so it
	 * follows the storage the system reports.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "EvteVex/audio_cache").getAbsolutePath();
	}

	/**
	 * A file name for the key: the hash of the key in hex, followed by the extension of the last
	 * path segment of the URI when it has one ("http://host/a/b.mp3" gives "xxxxxxxx.mp3").
	 */
	public String createPath(String key) {
		String extension = "";
		String segment = Uri.parse(key).getLastPathSegment();
		if (segment != null) {
			int dot = segment.lastIndexOf('.');
			if (dot >= 0) {
				extension = segment.substring(dot);
			}
		}
		// The hash is written as 8 hex digits: hashCode 255 gives "000000ff.mp3", and -1 gives
		// "ffffffff". Keys with the same hash and extension get the same name. The query is no
		// part of the last path segment.
		return String.format(Locale.US, "%08x", key.hashCode()) + extension;
	}

	/**
	 * Returns the item itself, so the caller reads its current fields; for an unknown key a new
	 * empty item that belongs to no map.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The empty item is not stored, so changing it changes nothing in the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItemState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItemState.NONE;
	}

	public synchronized boolean hasFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.fileName != null && item.fileName.length() > 0;
	}

	/**
	 * The item's file name, relative to the directory; empty when the item has none.
	 */
	public synchronized String getRelativePath(String key) {
		CacheItem item = items.get(key);
		return item != null && item.fileName != null ? item.fileName : "";
	}

	/**
	 * The full path of the item's file, or "" when it has none. The screens pass an item's file
	 * name instead of its key: a name that is no key is taken as a file in the directory.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// An unknown key "000000ff.mp3" gives the directory + "/000000ff.mp3".
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() == 0) {
			return "";
		}
		return getDirectory() + "/" + name;
	}

	/**
	 * Stores the file name (relative to the directory) in the item, creating the item if needed.
	 */
	public synchronized void setPath(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	public synchronized void setCompleted(String key, boolean completed) {
		obtain(key).completed = completed;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized void setPlaybackPosition(String key, int positionMs) {
		obtain(key).playbackPosition = positionMs;
	}

	/**
	 * Sets the state, creating the item if needed. statusListener is told only when the state
	 * really changes, and outside the lock.
	 */
	public void setStatus(String key, CacheItemState newState) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			// The old state is compared before it is overwritten.
			changed = item.state != newState;
			item.state = newState;
		}
		// The listener is called outside the lock, so it does its work without holding this map.
		StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, newState);
		}
	}

	public void setStatusWithProgress(String key, int progress, CacheItemState newState) {
		// Progress is stored before the state, so a status listener reads the new progress.
		setProgress(key, progress);
		setStatus(key, newState);
	}

	/**
	 * Adds the items of the other map whose keys this map lacks; items it has are kept as they
	 * are.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			// The other map is copied under its own lock, and this map is locked only afterwards.
			// The two locks are never held together, so merging two maps into each other from two
			// threads cannot deadlock. The CacheItem objects are shared by both maps, not copied.
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					// A put appends the item and may drop this map's oldest item, deleting its
					// file.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * The items as written to a cache file: one object per item, oldest first.
	 */
	public synchronized JSONArray toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject object = new JSONObject();
			object.put("key", entry.getKey());
			object.put("fileName", item.fileName);
			object.put("completed", item.completed);
			// The state is stored by its enum name. Renaming a constant makes readJson reject
			// files that were already written.
			object.put("state", item.state.name());
			object.put("progress", item.progress);
			object.put("playbackPosition", item.playbackPosition);
			array.put(object);
		}
		return array;
	}

	/**
	 * Adds the items of an array written by toJson. An unknown state name throws
	 * IllegalArgumentException.
	 */
	public synchronized void readJson(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.fileName = object.getString("fileName");
			item.completed = object.getBoolean("completed");
			item.state = CacheItemState.valueOf(object.getString("state"));
			item.progress = object.getInt("progress");
			item.playbackPosition = object.getInt("playbackPosition");
			// Oldest first in the array, so these puts restore the age order. A key that is
			// already present keeps its place and takes the new item.
			items.put(object.getString("key"), item);
		}
	}

	/**
	 * Callers hold the map's lock. A new item may drop the oldest one.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
