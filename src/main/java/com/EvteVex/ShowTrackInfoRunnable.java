package com.EvteVex;

/**
 * A runnable that shows the track info.
 */

final class ShowTrackInfoRunnable implements Runnable 
{
	final Audio69034 audio;
	final AudioItem item;

	/**
	 * Constructor of the track-info runnable.
	 * 
	 * @param audio the activity that shows the info.
	 * @param item the item whose info is shown.
	 */
	ShowTrackInfoRunnable(Audio69034 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}
	
	@Override
	public final void run() {
		// Same steps as the metadata callback but without metadata. The view is updated after the
		// fields are set.
		audio.removeDialog(Audio69034.DIALOG_PROGRESS);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoView();
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio69034.DIALOG_TRACK_INFO);
	} // run method

} // ShowTrackInfoRunnable class
