package com.EvteVex;

import java.util.HashMap;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a remote (http/https) track file.
 */

final class RemoteInfoTask extends TrackInfoTask<String>
{
	/**
	 * @param listener receives the tags, or {@link TrackInfo#empty()} when none could be read.
	 */
	RemoteInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	/**
	 * Reads the tags of the file at the first URI.
	 */
	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Uses the overload that takes request headers; the empty map adds no extra headers to
			// the http/https request.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return TrackInfo.empty();
		} finally {
			// Runs on both paths, so the retriever is freed whether or not the tags were read.
			release(retriever);
		}
	} // doInBackground method

} // RemoteInfoTask class
