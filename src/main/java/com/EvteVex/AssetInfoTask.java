package com.EvteVex;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track through its file descriptor.
 */

final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	/**
	 * @param listener receives the tags, or {@link TrackInfo#empty()} when none could be read.
	 */
	AssetInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	/**
	 * Reads the first descriptor's tags and closes the descriptor.
	 */
	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return TrackInfo.empty();
		} finally {
			// On every path the retriever is released and the descriptor closed, so the task owns
			// the descriptor once it is handed over.
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	} // doInBackground method

} // AssetInfoTask class
