package com.EvteVex;

/**
 * Used as a callback by the metadata loader. Receives the track metadata.
 */

final class TrackMetadataCallback implements
		MetadataCallback 
{
	final Audio69034 audio;
	final AudioItem item;

	/**
	 * Constructor of the metadata loader callback.
	 * 
	 * @param audio the activity that shows the results.
	 * @param item the item whose metadata is loaded.
	 */
	TrackMetadataCallback(Audio69034 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo metadata) {
		// The progress dialog is removed and the old info cleared first, so the track info dialog
		// is never shown with fields from a previous track.
		audio.removeDialog(Audio69034.DIALOG_PROGRESS);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null metadata object still opens the dialog. Artist, album and year are set to empty
		// strings instead of null.
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// applyTrackInfo runs after every field is assigned, so it sees the complete set.
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoView();
		audio.showDialog(Audio69034.DIALOG_TRACK_INFO);
	} // onMetadataLoaded method

} // TrackMetadataCallback class
