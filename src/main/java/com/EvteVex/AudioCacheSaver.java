package com.EvteVex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered in AudioCacheService under FILENAME to the file of that name in the
 * app's private files, as JSON. It is started as a foreground service and answers SAVED, ERROR,
 * or CANCELLED when no map is registered under the name, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Nonzero as startForeground requires, and different from AudioCacheUpdater's, so each service
	 * has its own notification.
	 */
	private static final int NOTIFICATION_ID = 7001;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification a cache service started with startForegroundService shows while it works,
	 * on the "audio_cache" channel that AudioCacheService creates.
	 */
	static Notification createNotification(Context context) {
		// On Android 8 and later the channel must exist before this notification is shown.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true).setShowWhen(false)
				.build();
	}

	/**
	 * Writes the whole file or, on failure, leaves the previous one in place.
	 */
	static void writeFile(Context context, String filename, AudioCacheMap audioCache)
			throws IOException, JSONException {
		// The JSON is built before the file is opened, so a JSONException leaves the old file
		// untouched.
		byte[] data = audioCache.toJson().toString().getBytes(StandardCharsets.UTF_8);
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream out = file.startWrite();
		try {
			out.write(data);
			file.finishWrite(out);
		} catch (IOException e) {
			// failWrite discards the partial file and restores the previous one; the error is then
			// rethrown to the caller.
			file.failWrite(out);
			throw e;
		}
	}

	/**
	 * startForeground is called for every start, on the main thread, as a service started with
	 * startForegroundService must.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.EvteVex.extra.FILENAME");
		// toJson is synchronized, so the file is written from one consistent snapshot, even while
		// other threads change the map.
		AudioCacheMap audioCache = AudioCacheService.getCache(filename);
		String result;
		if (audioCache == null) {
			result = "CANCELLED";
		} else {
			try {
				writeFile(this, filename, audioCache);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent("com.EvteVex.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvteVex.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		// The notification is removed once the answer is sent. The next start posts it again.
		stopForeground(true);
	}
}
