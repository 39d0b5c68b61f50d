package com.EvteVex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap and
 * registers it in AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND or ERROR,
 * each with FILENAME and MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * A missing file throws FileNotFoundException; a file that is no cache map throws
	 * JSONException or IllegalArgumentException.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
		// AtomicFile falls back to the backup that an interrupted AudioCacheSaver write leaves
		// behind.
		byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
		// The map has no delete listener. A file holding more items than the default size loses
		// its oldest items while being read, and their cached files are deleted.
		AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		audioCache.readJson(new JSONArray(new String(data, StandardCharsets.UTF_8)));
		return audioCache;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent has nothing to load and nobody to answer.
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.EvteVex.extra.FILENAME");
		String result;
		try {
			// A map is registered only when the whole file was read; on failure nothing is
			// registered.
			AudioCacheService.registerCache(filename, readFile(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.EvteVex.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.EvteVex.extra.FILENAME", filename);
		// The flag is passed back untouched, so the receiver knows whether to merge and delete
		// after the load.
		broadcastIntent.putExtra("com.EvteVex.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.EvteVex.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
