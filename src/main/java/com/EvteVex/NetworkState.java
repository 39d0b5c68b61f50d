package com.EvteVex;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can run: the network is up and the cache storage is mounted. The callers have
 * no Context at hand, so the connectivity service is reached through the application of the
 * running process.
 */
public final class NetworkState {
	private NetworkState() {
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) ActivityThread.currentApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which counts as unavailable.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * True when the external storage that holds the cache directory is mounted for reading and
	 * writing.
	 */
	public static boolean isCacheAccessible() {
		// Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state do not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
