package com.EvteVex;

import android.widget.Toast;

/**
 * A runnable used to display an error message when track metadata cannot be retrieved.
 */

final class TrackInfoErrorRunnable implements Runnable 
{
	final Audio69034 audio;

	/**
	 * Constructor of the track-info error runnable.
	 */
	TrackInfoErrorRunnable(Audio69034 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// The progress dialog is removed before the toast, so it does not stay on screen after a
		// failed fetch.
		audio.removeDialog(Audio69034.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	} // run method

} // TrackInfoErrorRunnable class
