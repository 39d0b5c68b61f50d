package com.EvteVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. The file is written
 * next to TO_PATH with the suffix ".part" and renamed once complete, so TO_PATH only ever holds a
 * whole download. Every broadcast carries the extras of the request back (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, TIMESTAMP).
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.EvteVex.FileDownloader.action.CANCEL";

	private static final String BROADCAST_PREFIX = "com.EvteVex.FileDownloader.broadcast.";

	/**
	 * PROGRESS is broadcast at most this often, in milliseconds.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * The TIMESTAMP of the latest cancel per source URI. A download whose request is not newer
	 * than that is cancelled, whether it is running or still queued; a later request for the same
	 * URI is not.
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel is recorded here, on the main thread, because onHandleIntent handles intents one at
	 * a time and would only reach it after the running download ends. The intent is still passed
	 * to super, so it is queued and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.EvteVex.extra.FROM_URI");
			if (fromUri != null) {
				// A cancel without TIMESTAMP gets the current time, so it cancels every request
				// for that URI made up to now.
				cancelTimes.put(fromUri, intent.getLongExtra("com.EvteVex.extra.TIMESTAMP",
						System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents reach this method too, because onStartCommand queued them; they were
		// already recorded there.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.EvteVex.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.EvteVex.extra.TO_PATH");
		// A request without TIMESTAMP counts as 0, so any cancel recorded for its URI cancels it.
		long timestamp = intent.getLongExtra("com.EvteVex.extra.TIMESTAMP", 0L);
		// Checked before DOWNLOADING, so a request cancelled while still queued never starts.
		if (isCancelled(fromUri, timestamp)) {
			broadcastManager.sendBroadcast(createBroadcast(intent, "CANCELLED"));
			return;
		}
		broadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADING"));

		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.EvteVex.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int responseCode = connection.getResponseCode();
			if (responseCode >= 400) {
				broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
				return;
			}
			// Only the media type counts, the parameters after ';' do not.
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
					"com.EvteVex.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableTypes != null) {
				String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String type : unacceptableTypes) {
					if (mediaType.equals(type.toLowerCase(Locale.US))) {
						broadcastError(intent, "Unacceptable content type " + mediaType + " from " + fromUri);
						return;
					}
				}
			}

			// getContentLengthLong() is -1 when the length is unknown; clamped to 0, so
			// TOTAL_BYTES 0 means unknown.
			long totalBytes = Math.max(connection.getContentLengthLong(), 0L);
			long bytes = 0;
			boolean cancelled = false;
			// Starting the clock here means the first PROGRESS comes no sooner than 500 ms after
			// the transfer starts.
			long lastProgressTime = System.currentTimeMillis();
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked once per read, so a cancel stops the copy within one buffer of at
					// most 8192 bytes.
					if (isCancelled(fromUri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL) {
						lastProgressTime = now;
						Intent progressIntent = createBroadcast(intent, "PROGRESS");
						progressIntent.putExtra("com.EvteVex.extra.PROGRESS_BYTES", bytes);
						progressIntent.putExtra("com.EvteVex.extra.TOTAL_BYTES", totalBytes);
						broadcastManager.sendBroadcast(progressIntent);
					}
				}
			}
			// The streams are already closed here, so the partial file can be deleted; TO_PATH is
			// not touched.
			if (cancelled) {
				partFile.delete();
				broadcastManager.sendBroadcast(createBroadcast(intent, "CANCELLED"));
				return;
			}
			// Runs only after the output stream is closed, so the renamed file is whole. On
			// failure the .part file goes too, leaving neither.
			if (!partFile.renameTo(new File(toPath))) {
				partFile.delete();
				broadcastError(intent, "Unable to write " + toPath);
				return;
			}
			broadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADED"));
		} catch (IOException e) {
			// The failure may come before the .part file was created; deleting a file that is not
			// there does nothing.
			partFile.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Cancelled when the cancel time is at or after the request time. For example, a cancel at
	 * 1000 cancels a request at 1000 but not one at 1001.
	 */
	private static boolean isCancelled(String fromUri, long timestamp) {
		// A request without a URI is never cancelled.
		Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
		return cancelTime != null && cancelTime >= timestamp;
	}

	private Intent createBroadcast(Intent request, String name) {
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers can match the broadcast to its request.
		broadcastIntent.putExtras(request);
		return broadcastIntent;
	}

	private void broadcastError(Intent request, String message) {
		Intent broadcastIntent = createBroadcast(request, "ERROR");
		broadcastIntent.putExtra("com.EvteVex.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
