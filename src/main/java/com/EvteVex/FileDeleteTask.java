package com.EvteVex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Receives the result of a FileDeleteTask on the main thread.
	 */
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * A file that is already gone counts as deleted.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// delete() also returns false for a path that does not exist, so exists() decides: a
			// missing path leaves success true.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The callback must not be null; it always runs on the main thread.
		callback.onResult(success);
	}
}
