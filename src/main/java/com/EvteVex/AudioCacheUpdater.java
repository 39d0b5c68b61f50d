package com.EvteVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.EvteVex.CacheItem.CacheItemState;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED takes
 * the map of AUDIO_CACHE_FILENAME (the registered one, else read from its file, else a new one),
 * marks KEY completed and DOWNLOADED with the file name of PATH, and saves it. Answers SAVED,
 * CANCELLED (the downloaded file is gone, so there is nothing to record) or ERROR, each with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.EvteVex.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final int NOTIFICATION_ID = 7002;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * startForeground is called for every start, on the main thread, as a service started with
	 * startForegroundService must.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.EvteVex.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.EvteVex.extra.KEY");
		String path = intent.getStringExtra("com.EvteVex.extra.PATH");
		File file = new File(path);
		String result;
		// If the download is gone, no map is read or written.
		if (!file.exists()) {
			result = "CANCELLED";
		} else {
			try {
				// The registered map is changed in place, so the screens using it see the download
				// at once.
				AudioCacheMap audioCache = AudioCacheService.getCache(filename);
				if (audioCache == null) {
					try {
						audioCache = AudioCacheLoader.readFile(this, filename);
					} catch (FileNotFoundException e) {
						// No file yet: a new map, which writeFile then creates.
						audioCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// Only the name is kept. getFilePath joins it to getDirectory(), so the download
				// must lie in that directory.
				audioCache.setPath(key, file.getName());
				audioCache.setCompleted(key, true);
				// The state is set last, so a status listener sees the path and the completed
				// flag.
				audioCache.setStatus(key, CacheItemState.DOWNLOADED);
				AudioCacheSaver.writeFile(this, filename, audioCache);
				result = "SAVED";
			} catch (IOException | JSONException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent("com.EvteVex.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras go back, AUTOPLAY_INTENT included, so the receiver can start
		// playback.
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}
}
