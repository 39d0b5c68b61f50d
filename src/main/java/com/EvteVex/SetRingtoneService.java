package com.EvteVex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset
 * relative to the playlist folder, or a remote file) is copied into the shared Ringtones,
 * Notifications or Alarms folder, added to MediaStore with the matching flag and made the default
 * of its type. The work runs on the IntentService worker thread. The outcome is reported with the
 * local broadcast RINGTONE_SET, or ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.EvteVex.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.EvteVex.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
	public static final String EXTRA_RINGTONE_TYPE = "com.EvteVex.SetRingtoneService.RINGTONE_TYPE";
	/** The new MediaStore uri, as a string, in a RINGTONE_SET broadcast. */
	public static final String EXTRA_RINGTONE_URI = "com.EvteVex.SetRingtoneService.RINGTONE_URI";
	public static final String EXTRA_ERROR_MESSAGE = "com.EvteVex.SetRingtoneService.ERROR_MESSAGE";
	public static final String ACTION_RINGTONE_SET = "com.EvteVex.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.EvteVex.SetRingtoneService.ERROR";

	private static final int BUFFER_SIZE = 8192;
	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// An absent extra means TYPE_RINGTONE. Any value other than 1, 2 or 4 fails in
		// getDirectoryType and is reported as ERROR.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			Uri ringtoneUri = setAs(item, folder, type);
			Intent broadcastIntent = new Intent(ACTION_RINGTONE_SET);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
			broadcastIntent.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		}
		catch (IOException | RuntimeException e) {
			// Some exceptions carry no message; toString gives at least the class name.
			String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
			sendError(message);
		}
	}

	/**
	 * Copies the track into the folder of its type, adds it to MediaStore and makes it the
	 * default sound of that type.
	 * @return The MediaStore uri of the new entry.
	 * @throws IOException When the track cannot be read or written, or MediaStore refuses it.
	 */
	private Uri setAs(AudioItem item, String folder, int type) throws IOException {
		// A live stream never ends, so there is nothing that could be copied.
		if (item.streamType.isLive())
			throw new IOException("A live stream cannot be set as a sound: " + item.uri);

		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists.
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Could not create " + directory);
		// The copy keeps the uri's last segment as its name; for example the path songs/a.mp3
		// gives a.mp3.
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.isEmpty())
			throw new IOException("No file name in " + item.uri);
		// A file of the same name already in the folder is overwritten by copy.
		File file = new File(directory, fileName);

		if (item.isAsset()) {
			// Assets are opened relative to the playlist folder, for example folder "music" and
			// uri "a.mp3" give "music/a.mp3".
			String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
			try (InputStream in = getAssets().open(path)) {
				copy(in, file);
			}
		}
		else {
			download(item.uri, file);
		}

		// The MediaStore entry has to exist before it can become the default, because the default
		// is set to its uri.
		Uri ringtoneUri = addToMediaStore(file, item.title, type);
		RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		return ringtoneUri;
	}

	/**
	 * Maps a ringtone type to its shared folder type.
	 * @throws IllegalArgumentException For any type other than 1, 2 and 4.
	 */
	private static String getDirectoryType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Fetches a remote file with a GET request into the given file.
	 */
	private static void download(String uri, File file) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		// Both timeouts are 15 s, so a stalled server ends in an IOException instead of holding
		// the worker thread.
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setRequestMethod("GET");
				// This sends the request. Any code but 200 fails, including other 2xx codes.
				int responseCode = httpConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + responseCode + " for " + uri);
			}
			// Non-HTTP connections reach this line with no status check.
			try (InputStream in = connection.getInputStream()) {
				copy(in, file);
			}
		}
		finally {
			// Disconnects on success, on a bad status and on a read error alike.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}
	}

	/**
	 * Writes the stream into the file, replacing it. A partly written file is deleted.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		catch (IOException e) {
			// The partial file is removed so no truncated track stays in the shared folder; the
			// original error is still thrown.
			file.delete();
			throw e;
		}
	}

	/**
	 * Adds the file to MediaStore as a sound of the given type only.
	 * @return The uri of the new entry.
	 */
	private Uri addToMediaStore(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		String name = file.getName();
		ContentValues values = new ContentValues();
		// DATA links the new entry to the copied file's path.
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, (title == null || title.isEmpty()) ? name : title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
		// Read after the copy, so it is the size of the bytes actually written.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// Only the flag of the requested type is true, and IS_MUSIC is false, so the entry is
		// marked as a sound of that type only.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// insert returns null when the provider does not accept the row.
		if (newUri == null)
			throw new IOException("Could not add " + name + " to the media store");
		return newUri;
	}

	/**
	 * The MIME type for the file name's extension, or "audio/*" when it is not known.
	 */
	private static String getMimeType(String name) {
		int dot = name.lastIndexOf('.');
		String mimeType = (dot < 0) ? null :
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		return (mimeType != null) ? mimeType : "audio/*";
	}

	private void sendError(String message) {
		Intent broadcastIntent = new Intent(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
