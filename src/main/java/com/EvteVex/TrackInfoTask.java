package com.EvteVex;

import java.io.IOException;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's info in the background and report one {@link TrackInfo}
 * to their listener on the UI thread. A cancelled task reports nothing.
 *
 * @param <P> the kind of source the task reads (a URI, an asset's file descriptor).
 */

abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo>
{
	private final TrackInfoTaskListener listener;

	/**
	 * @param listener receives the result when the task completes.
	 */
	TrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	/**
	 * Not called for a cancelled task (AsyncTask calls onCancelled instead), so nothing opens
	 * after a cancel.
	 */
	@Override
	protected void onPostExecute(TrackInfo result) {
		// Runs on the UI thread, and the listener must not be null.
		listener.taskDidComplete(result);
	} // onPostExecute method

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set. The year is
	 * the year tag, or else the first four digits of the date tag.
	 *
	 * @return the tags, or {@link TrackInfo#empty()} when the track has none of them.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// The date tag is read only when the year tag is missing or blank.
		if (year.length() == 0) {
			String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
			// Only a date that starts with four digits gives a year, taken from its first four
			// characters; any other date form leaves the year empty.
			if (date.matches("\\d{4}.*")) {
				year = date.substring(0, 4);
			}
		}
		// A track with none of the four tags gets the shared empty instance, so callers can test
		// it by identity.
		if (title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0) {
			return TrackInfo.empty();
		}
		TrackInfo info = new TrackInfo(title);
		info.artist = artist;
		info.album = album;
		info.year = year;
		return info;
	} // readTags method

	/**
	 * Frees the retriever's native resources; a failure to do so changes nothing for the caller.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			// The failure is only logged, so calling this in a finally block never replaces the
			// result or the exception.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	} // release method

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Trimmed, so a tag of only whitespace counts as missing.
		return value != null ? value.trim() : "";
	} // tag method

} // TrackInfoTask class
