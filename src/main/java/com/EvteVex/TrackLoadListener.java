package com.EvteVex;

/**
 * Used as a callback by the metadata loader. Receives the track info.
 */

final class TrackLoadListener implements
		MetadataFetchTask.LoadListener 
{
	/**
	 * Holds the activity and item given at construction; results are applied to this activity when
	 * the loader calls back.
	 */
	final Audio69034 audio;
	final AudioItem item;

	/**
	 * Constructor of the metadata loader callback.
	 * 
	 * @param audio the activity that receives the results.
	 * @param item the item whose info is loaded.
	 */
	TrackLoadListener(Audio69034 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo info) {
		audio.showTrackInfo(item, info);
	} // onLoaded method

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned text. Every error shows the item's info
		// without metadata, which also removes the loading dialog.
		if(errorCode == -3 || errorCode == -1) {
			// Keep the returned text for these error codes.
			audio.lastBadHtml = html;
		}
		audio.showTrackInfo(item, TrackInfo.empty());
	} // onError method
	
} // TrackLoadListener class
