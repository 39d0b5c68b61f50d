/*
 * Keeps a registry of per-file audio caches, one of which is current, and serves lookups,
 * downloads, deletions, loads and saves against it, either through direct calls on the bound
 * instance or through start-command actions. The work itself is handed to other services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), and their results come
 * back as local broadcasts that four inner receivers apply before re-broadcasting under AudioCache
 * actions. The current map's status listener stamps lastChangeTime on every change, and a finished
 * save sets lastSaveTime, so comparing the two decides whether a save is due. The count of running
 * downloads drives the foreground notification: when it drops to zero, the cache is saved if
 * changed and the notification is removed. loadingFileName and savingFileName let only one load or
 * save per name be in flight, and they make the receivers drop results for other names.
 */
package com.EvteVex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.EvteVex.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance fields carry no synchronization; the receivers are called by LocalBroadcastManager on
 * the main thread, which is where the service lifecycle methods also run.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
	/**
	 * Static, so registered maps outlive one service instance and can be reached by name from
	 * other classes; it stays null until the first registerCache with a non-empty name.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;
	/**
	 * The empty string means no file has been chosen yet, and selectFile treats that case
	 * specially by carrying the unnamed map's entries over.
	 */
	private String currentFileName = "";
	/**
	 * When non-empty, a load of this name is started as soon as the running save reports any
	 * outcome, and loadFile clears it once that name is requested.
	 */
	private String pendingFileName = "";
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Set when a save is requested, not when it finishes, so a change made while the save runs is
	 * still newer than lastSaveTime afterwards.
	 */
	private long savingStartTime;
	/**
	 * Name of the load or save in flight, or "" when idle; a second request for the same name is
	 * dropped until a result broadcast resets it.
	 */
	private String loadingFileName;
	private String savingFileName;
	/**
	 * Keys of downloads this service counts as running; it is set back to null whenever it becomes
	 * empty, so null and empty both mean none.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per notification posted by startDownload and lowered by each counted result; it
	 * is clamped at zero so extra results cannot push it negative.
	 */
	private int activeDownloads;
	private StatusListener statusListener;

	/**
	 * Used both to register the receivers and to send every outgoing broadcast; it is null until
	 * onCreate runs.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Passed as the size argument of every AudioCacheMap this service constructs.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call posts under the same notification id, so concurrent downloads share one foreground
	 * notification and only the counter records how many there are.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty name is ignored; a null map removes the entry, so registerCache("a.cache",
	 * null) unregisters "a.cache".
	 */
	public static void registerCache(String filename, AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (audioCacheMaps != null) {
				if (audioCache != null) {
					audioCacheMaps.put(filename, audioCache);
				} else {
					audioCacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for an unknown name, and before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0) {
			if (audioCacheMaps != null) {
				cache = audioCacheMaps.get(filename);
			}
		}
		return cache;
	}

	/**
	 * The flag is stored in private preferences under "notfound_" plus the name and written
	 * asynchronously by apply(); this class only ever sets it to true, so a marked name stays
	 * skipped by mergeAndDelete.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * An unset flag reads as false, as does any null or empty name.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		boolean status = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				status = preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return status;
	}

	/**
	 * The map is registered under the name before the intent is sent, because the intent carries
	 * only the file name. A request for the name already being saved is dropped, not queued.
	 */
	private void startSaving(String filename, AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0 && audioCache != null) {
			if (!filename.equals(savingFileName)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, audioCache);
				saverIntent.putExtra("com.EvteVex.extra.FILENAME", filename);
				savingFileName = filename;
				savingStartTime = System.currentTimeMillis();
				// On Android 8 and later a service started this way must call startForeground
				// promptly after it starts.
				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}

	/**
	 * For an unknown name, a fresh map is registered right away and filled later by the
	 * asynchronous loader. For a known name, this service's listeners are re-attached to the map.
	 * With deletePrevious set, the entries of the map being left are merged into the target map.
	 */
	private void switchToFile(String filename, boolean deletePrevious) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			AudioCacheMap previous = currentCache;
			// A new empty map becomes current immediately, before the load finishes, so calls made
			// during loading write into it.
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			if (deletePrevious && previous != null) {
				currentCache.mergeFrom(previous);
			}
			currentCache.statusListener = cacheListener;
			registerCache(filename, currentCache);
			// When the loader later reports LOADED for this name, switchToFile runs again and
			// takes the map found in the registry.
			loadFile(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheListener;
			// The identity check keeps a map from being merged into itself when the registered map
			// is already current.
			if (deletePrevious && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentFileName = filename;
	}

	/**
	 * Starts a save only when something changed after the last completed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, currentCache);
		}
	}

	private void broadcastAlreadyInCache(String url, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvteVex.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.EvteVex.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Re-registers the current map under its name and starts a save, so the map can still be
	 * looked up by name after currentCache points elsewhere.
	 */
	private void refreshCurrent() {
		registerCache(currentFileName, currentCache);
		saveCache(currentFileName);
	}

	/**
	 * Both values are System.currentTimeMillis() values. lastChangeTime is set by status changes
	 * and by finished loads, and lastSaveTime is set only when the saver reports SAVED, to the time
	 * that save started.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so text and progress set by earlier calls stay on the builder until
	 * they are overwritten; the channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Whatever name is passed, the map saved is currentCache, and startSaving registers it under
	 * that name.
	 */
	private void saveCache(String filename) {
		startSaving(filename, currentCache);
	}

	/**
	 * The set is created lazily; adding a key that is already present leaves it unchanged.
	 */
	private void addPendingDownload(String itemName) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(itemName);
	}

	/**
	 * Only one load per name can be requested until a loader result resets loadingFileName; unlike
	 * a save, the loader is started with startService.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFileName)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.EvteVex.extra.FILENAME", filename);
				loadingFileName = filename;
				startService(loaderIntent);
				if (filename.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * These forwarding methods do nothing once currentCache is null, which is the case after
	 * onDestroy.
	 */
	public final void setItemProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	public final void setItemStatusWithProgress(String key, int progress, CacheItemState newState) {
		if (currentCache != null) {
			currentCache.setStatusWithProgress(key, progress, newState);
		}
	}

	public final void setItemStatus(String key, CacheItemState newState) {
		if (currentCache != null) {
			currentCache.setStatus(key, newState);
		}
	}

	final void broadcastDownloaded(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvteVex.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.EvteVex.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public final void setItemCompleted(String key, boolean completed) {
		if (currentCache != null) {
			currentCache.setCompleted(key, completed);
		}
	}

	/**
	 * The saved play position of a cached item, in milliseconds.
	 */
	public final void setPlaybackPosition(String key, int positionMs) {
		if (currentCache != null) {
			currentCache.setPlaybackPosition(key, positionMs);
		}
	}

	/**
	 * Returns true when the key is already downloading, when a cached file still exists, or when a
	 * download was queued; it returns false for a null or empty key, a null cache, or no network.
	 * The overwrite argument only decides whether an existing file short-circuits the download.
	 */
	public final boolean startDownload(String key, boolean overwrite,
									   boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloading(key)) {
			return true;
		}
		if (currentCache != null && key != null && key.length() > 0) {
			// If the map has a path but the file is gone from disk, the code falls through and
			// downloads again.
			if (!overwrite && currentCache.hasFile(key)) {
				String path = currentCache.getFilePath(key);
				File file = new File(path);
				if (file.exists()) {
					currentCache.setStatus(key, CacheItemState.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			if (NetworkState.isAvailable()) {
				// Setting QUEUED triggers the status listener, so a STATUS_CHANGE broadcast goes
				// out before the downloader starts.
				currentCache.setStatus(key, CacheItemState.QUEUED);
				File directory = new File(currentCache.getDirectory());
				// The result of mkdirs is not checked; the directory only has to exist by the time
				// the downloader writes.
				directory.mkdirs();
				String filename = currentCache.createPath(key);
				// The target path is stored in the map before the downloader starts, so
				// getFilePath already returns it while the download runs.
				currentCache.setPath(key, filename);

				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.EvteVex.extra.FROM_URI", key);
				downloaderIntent.putExtra("com.EvteVex.extra.TO_PATH", currentCache.getFilePath(key));
				downloaderIntent.putExtra("com.EvteVex.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.EvteVex.extra.AUTOPLAY", autoplay);
				// The receivers compare this name with currentFileName, which tells them whether
				// the result belongs to the map that is current when it arrives.
				downloaderIntent.putExtra("com.EvteVex.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloaderIntent.putExtra("com.EvteVex.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloaderIntent.putExtra("com.EvteVex.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader receives false here regardless of the overwrite argument.
				downloaderIntent.putExtra("com.EvteVex.extra.OVERWRITE", false);
				ArrayList<String> invalidTypes = new ArrayList<>();
				invalidTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.EvteVex.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
				startService(downloaderIntent);
				// Raises activeDownloads and resets the notification text to empty; progress from
				// an earlier download stays on the shared builder until the next PROGRESS
				// broadcast.
				showForegroundNotification(getNotificationBuilder()
						.setContentText("").build());

				// The key is added after the downloader start, so isDownloading is true for it
				// from here on.
				addPendingDownload(key);

				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "" when there is no current map.
	 */
	public final String getCacheDirectory() {
		String directory = "";
		if (currentCache != null) {
			directory = currentCache.getDirectory();
		}
		return directory;
	}

	final void broadcastDeleted(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvteVex.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.EvteVex.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Unlike broadcastErrorMessage, this sends an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvteVex.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The name must not be null, because length() is called on it. Names already marked not found
	 * and the current file are skipped; the loaded result comes back through the loader receiver
	 * with MERGE_AND_DELETE set.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
			if (!isMarkedNotFound(this, filename)) {
				if (!filename.equals(currentFileName)) {
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra("com.EvteVex.extra.FILENAME", filename);
					loaderIntent.putExtra("com.EvteVex.extra.MERGE_AND_DELETE", true);
					startService(loaderIntent);
				}
			}
		}
	}

	final void broadcastErrorMessage(String key, String error) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvteVex.extra.ERROR_MESSAGE", error);
		broadcastIntent.putExtra("com.EvteVex.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The same name does nothing. With no name chosen yet, the unnamed map's entries are merged
	 * into the new file. Otherwise the current map is re-registered and saved before switching
	 * without a merge; with no current map, it switches without a save. A null name throws.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					return;
				} else if (currentFileName == null || currentFileName.length() <= 0) {
					switchToFile(filename, true);
					return;
				}
				refreshCurrent();
			}
			switchToFile(filename, false);
		}
	}

	/**
	 * False for a null key or when nothing is pending.
	 */
	final boolean isDownloading(String key) {
		return pendingDownloads != null && key != null
				&& pendingDownloads.contains(key);
	}

	public final boolean downloadFile(String key) {
		return startDownload(key, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request, and no state is changed here; the
	 * item changes only when a result broadcast arrives.
	 */
	public final void cancelDownload(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			CacheItemState state = currentCache.getState(key);
			if (state == CacheItemState.QUEUED
					|| state == CacheItemState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.EvteVex.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.EvteVex.extra.FROM_URI", key);
				cancelIntent.putExtra("com.EvteVex.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.EvteVex.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Reports deletions carried out by AudioCacheMap itself; a failure is sent as an ERROR
	 * broadcast whose message names the path.
	 */
	private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Needs a non-empty key, an available network and a path in the map, otherwise it returns
	 * false. It returns true once that holds, even while the delete is still running in
	 * FileDeleteTask, and even when the stored path turns out to be empty.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (currentCache != null) {
			if (key != null && key.length() > 0
					&& NetworkState.isAvailable()
					&& currentCache.hasFile(key)) {
				final String path = currentCache.getFilePath(key);
				if (path != null && path.length() > 0) {
					final File file = new File(path);
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									currentCache.setCompleted(key, false);
									currentCache.setStatus(key, CacheItemState.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						// When the file is already gone, the item is reset at once and no DELETED
						// broadcast is sent.
						currentCache.setCompleted(key, false);
						currentCache.setStatus(key, CacheItemState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * With no current map, an empty item is returned instead of null.
	 */
	public final CacheItem getCacheItem(String key) {
		CacheItem result;
		if (currentCache != null) {
			result = currentCache.getItem(key);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	public final boolean containsItem(String key) {
		boolean result = false;
		if (currentCache != null) {
			result = currentCache.contains(key);
		}
		return result;
	}

	public final boolean hasFile(String key) {
		boolean result = false;
		if (currentCache != null) {
			result = currentCache.hasFile(key);
		}
		return result;
	}

	public final String getFilePath(String key) {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getFilePath(key);
		}
		return result;
	}

	public final String getRelativePath(String key) {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getRelativePath(key);
		}
		return result;
	}

	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvteVex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvteVex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Service lifecycle

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service instance.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first, because the channel setup and the receiver registration below both rely on
		// the broadcast manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8 on; this one is low importance, silent,
		// and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already made a map, so it is only replaced when it is null or
		// the shared EMPTY map.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// cacheListener is declared after currentCache's initializer, which runs first and cannot
		// use it, so the initial map gets its status listener here.
		currentCache.statusListener = cacheListener;

		// Each receiver is registered only while its field is null, and onDestroy clears the
		// fields, so a recreated service registers each one exactly once.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.EvteVex.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.EvteVex.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.EvteVex.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.EvteVex.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.EvteVex.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.EvteVex.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.EvteVex.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.EvteVex.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.EvteVex.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.EvteVex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.EvteVex.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.EvteVex.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.EvteVex.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.EvteVex.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.EvteVex.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * A result is applied to the current map when the download was started for the current file or
	 * when the current map holds the key, so downloads survive a file switch if the new map knows
	 * the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();

			String intentCacheFilename = intent.getStringExtra("com.EvteVex.extra.AUDIO_CACHE_FILENAME");
			boolean thisFile = intentCacheFilename != null && intentCacheFilename.equals(currentFileName);

			if ("com.EvteVex.FileDownloader.broadcast.DOWNLOADING"
					.equals(broadcastAction)) {
				String key = intent.getStringExtra("com.EvteVex.extra.FROM_URI");
				if (key != null && key.length() > 0 && (thisFile || currentCache.contains(key))) {
					String path = intent.getStringExtra("com.EvteVex.extra.TO_PATH");
					currentCache.setStatus(key, CacheItemState.DOWNLOADING);
					// Also records downloads that reach DOWNLOADING without going through
					// startDownload; a key that is already present stays a single entry.
					addPendingDownload(key);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.EvteVex.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.EvteVex.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.EvteVex.FileDownloader.broadcast.DOWNLOADED"
					.equals(broadcastAction)) {
				String key = intent.getStringExtra("com.EvteVex.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (thisFile || currentCache.contains(key)) {
						String path = intent.getStringExtra("com.EvteVex.extra.TO_PATH");
						// The item is marked complete before DOWNLOADED is set, so listeners
						// reacting to the status change already see it as complete.
						currentCache.setCompleted(key, true);
						currentCache.setStatus(key, CacheItemState.DOWNLOADED);
						if (intent.getBooleanExtra("com.EvteVex.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.EvteVex.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
									//  ignore
								}
							}
						}
						// Evaluated before the key is removed below, because isDownloading reads
						// the same set.
						boolean decrement = thisFile || isDownloading(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (decrement) {
							activeDownloads--;
							// The last counted download triggers the save and then
							// stopForeground(true), which also removes the notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// a download that belongs to another cache file is recorded there by AudioCacheUpdater
					if (!thisFile) {
						String path = intent.getStringExtra("com.EvteVex.extra.TO_PATH");
						if (intentCacheFilename != null && !intentCacheFilename.isEmpty() &&
								key != null && !key.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.EvteVex.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All of the downloader's extras, including any autoplay ones, are
								// copied onto the updater intent before the explicit cache name,
								// key and path are added.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.EvteVex.extra.AUDIO_CACHE_FILENAME", intentCacheFilename);
							updaterIntent.putExtra("com.EvteVex.extra.KEY", key);
							updaterIntent.putExtra("com.EvteVex.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.EvteVex.FileDownloader.broadcast.PROGRESS"
					.equals(broadcastAction)) {
				String key = intent.getStringExtra("com.EvteVex.extra.FROM_URI");
				if (key != null && key.length() > 0 && (thisFile || currentCache.contains(key))) {
					// Missing byte counts default to 0.
					long bytes = intent.getLongExtra(
							"com.EvteVex.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra(
							"com.EvteVex.extra.TOTAL_BYTES", 0L);
					String filename = intent.getStringExtra("com.EvteVex.extra.TO_PATH");
					if (filename == null) {
						filename = "";
					} else {
						// keep only the name part of the path
						int pos = filename.lastIndexOf('/');
						if (pos < 0) {
							pos = filename.lastIndexOf('\\');
						}
						if (pos >= 0) {
							filename = filename.substring(pos + 1);
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) bytes, false)
							.build();
					// Posting under the foreground notification's id updates that same
					// notification instead of adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.EvteVex.FileDownloader.broadcast.CANCELLED"
					.equals(broadcastAction)) {
				String key = intent.getStringExtra("com.EvteVex.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (thisFile || currentCache.contains(key)) {
						currentCache.setStatus(key, CacheItemState.CANCELLED);
					}
					// Only downloads this service counted lower activeDownloads, including those
					// started for a file that is no longer current.
					if (thisFile || isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.EvteVex.FileDownloader.broadcast.ERROR"
					.equals(broadcastAction)) {
				String key = intent.getStringExtra("com.EvteVex.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (thisFile || currentCache.contains(key)) {
						// Here the downloader's message goes into the FILE extra and no
						// ERROR_MESSAGE extra is set; without a message, an ERROR with an empty
						// FILE is sent instead.
						currentCache.setStatus(key, CacheItemState.ERROR);
						String errorMessage = intent.getStringExtra("com.EvteVex.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.EvteVex.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
					}
					if (thisFile || isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the outcome of recording a download in a cache file that is not current; the current
	 * map is not touched. Any of its results only adjusts the counts when the key is still
	 * pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();

			if ("com.EvteVex.AudioCacheUpdater.broadcast.SAVED"
					.equals(broadcastAction)) {
				String key = intent.getStringExtra("com.EvteVex.extra.KEY");
				if (key == null || key.length() == 0) {
					return;
				}
				String path = intent.getStringExtra("com.EvteVex.extra.PATH");
				if (intent.getBooleanExtra("com.EvteVex.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.EvteVex.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
							//  ignore
						}
					}
				}
				if (isDownloading(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					// DOWNLOADED is broadcast whether or not the key was counted, and only a
					// counted key lowers activeDownloads.
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
				return;
			}

			if ("com.EvteVex.AudioCacheUpdater.broadcast.CANCELLED"
					.equals(broadcastAction)) {
				String key = intent.getStringExtra("com.EvteVex.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}

			if ("com.EvteVex.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
				String key = intent.getStringExtra("com.EvteVex.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Applies loader results. A plain load is used only when it is for the current file. A
	 * merge-and-delete load folds the current map's entries into the loaded map, removes the
	 * source file and marks it as not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();

			if ("com.EvteVex.AudioCacheLoader.broadcast.LOADED"
					.equals(broadcastAction)) {
				String filename = intent
						.getStringExtra("com.EvteVex.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.EvteVex.extra.MERGE_AND_DELETE", false)) {
						if (filename.length() > 0
								&& !filename.equals(currentFileName)) {
							// The loaded map is looked up by its own name, and it becomes current
							// while keeping currentFileName, because it is re-registered under the
							// current name.
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								cache.deleteListener = deleteListener;
								cache.statusListener = cacheListener;
								if (cache != currentCache && currentCache != null) {
									cache.mergeFrom(currentCache);
								}
								currentCache = cache;
								registerCache(currentFileName, currentCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete result is ignored.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(
												boolean deleteStatus) {
										}
									}).execute(path);
								}
								// Marking the name and removing it from the registry stop a later
								// mergeAndDelete from reloading the same file.
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && audioCacheMaps != null) {
									audioCacheMaps.remove(filename);
								}
								// Stamping the change time makes hasUnsavedChanges true, so the
								// next conditional save writes out the merged map.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
								return;
							}
						}
					} else {
						if (filename.equals(currentFileName)) {
							// When the map registered under this name differs from currentCache,
							// the entries added to the interim map during loading are merged into
							// it.
							switchToFile(filename, true);
							if (filename.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// A LOADED for a name other than currentFileName changes nothing here,
							// and loadingFileName stays set.
							loadingFileName = "";
						}
					}
				}
				return;
			}

			if ("com.EvteVex.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
				String filename = intent.getStringExtra("com.EvteVex.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}

			if ("com.EvteVex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
				String filename = intent.getStringExtra("com.EvteVex.extra.FILENAME");
				if (intent.getBooleanExtra("com.EvteVex.extra.MERGE_AND_DELETE", false)) {
					// A merge source that does not exist is marked, so mergeAndDelete skips it
					// from now on; no error is broadcast for it.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}

			if ("com.EvteVex.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
				String filename = intent
						.getStringExtra("com.EvteVex.extra.FILENAME");
				// Errors from merge-and-delete loads are not reported to listeners.
				if (!intent
						.getBooleanExtra(
								"com.EvteVex.extra.MERGE_AND_DELETE",
								false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Every outcome for the name being saved clears savingFileName, so another save of that name
	 * can start, and then any pending load is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();

			if ("com.EvteVex.AudioCacheSaver.broadcast.SAVED"
					.equals(broadcastAction)) {
				String filename = intent.getStringExtra("com.EvteVex.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Uses the time the save started, not now, so changes made during the save
					// keep hasUnsavedChanges true.
					lastSaveTime = savingStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.EvteVex.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}

			if ("com.EvteVex.AudioCacheSaver.broadcast.CANCELLED"
					.equals(broadcastAction)) {
				String filename = intent.getStringExtra("com.EvteVex.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}

			if ("com.EvteVex.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
				String filename = intent.getStringExtra("com.EvteVex.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no result broadcast can change state while the
		// service shuts down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The map being saved stays registered under its name in the static registry, so the saver
		// can still reach it after currentCache is cleared below.
		saveIfChanged();
		if (currentCache != null) {
			// Detaching the listeners leaves the registered map holding no references back to this
			// service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * deleteListener is declared earlier in the class, so it is already set when this initializer
	 * runs.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Every status change of a map holding this listener stamps lastChangeTime, broadcasts
	 * STATUS_CHANGE with the state's enum name and the key, and is passed on to statusListener
	 * when one is set.
	 */
	private final StatusListener cacheListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItemState newState) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.EvteVex.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.EvteVex.extra.STATUS", newState.name());
			broadcastIntent.putExtra("com.EvteVex.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, newState);
			}
		}
	};

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Every action returns START_NOT_STICKY, so the system does not restart the service with a
	 * null intent. The intent and its action are read without null checks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM only start the service and change no state.
		if (action.equals("com.EvteVex.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.EvteVex.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.EvteVex.extra.FILENAME");
			// A missing name falls back to the current file; if that is empty too, startSaving
			// ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer than
			// lastSaveTime.
			boolean changedOnly = intent.getBooleanExtra("com.EvteVex.extra.ONLY_IF_CHANGED", false);
			if (!changedOnly || hasUnsavedChanges()) {
				saveCache(filename);
			}
			return START_NOT_STICKY;
		} else if (action.equals("com.EvteVex.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.EvteVex.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			loadFile(filename);
			return START_NOT_STICKY;
		} else if (action.equals("com.EvteVex.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		} else if (action.equals("com.EvteVex.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.EvteVex.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.EvteVex.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.EvteVex.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.EvteVex.extra.AUTOPLAY_INTENT");
			// The boolean result is ignored; callers learn the outcome only from the broadcasts.
			startDownload(key, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		} else if (action.equals("com.EvteVex.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.EvteVex.extra.FROM_URI");
			deleteCachedFile(key);
			return START_NOT_STICKY;
		}
		// Unknown actions are ignored.
		return START_NOT_STICKY;
	}
}
