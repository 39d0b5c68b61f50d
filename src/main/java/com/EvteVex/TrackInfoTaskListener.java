package com.EvteVex;

/**
 * Receives the result of a {@link TrackInfoTask} on the UI thread.
 */

interface TrackInfoTaskListener
{
	/**
	 * Called once when the task has finished and was not cancelled.
	 *
	 * @param info what was read, or {@link TrackInfo#empty()} when nothing could be read.
	 */
	void taskDidComplete(TrackInfo info);

} // TrackInfoTaskListener interface
