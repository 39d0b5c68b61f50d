package com.EvteVex;

/**
 * What is known about a track: the statistics a stream server reports for a live stream, or the
 * tags read from a file. One class serves both; the fields a source does not give stay 0 or "".
 */

final class TrackInfo
{
	/**
	 * The one "nothing could be read" instance; callers compare with it by identity.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("");

	/**
	 * The song now played by the stream, or the file's title tag; never null.
	 */
	private final String title;

	/**
	 * The stream server's status: 0 when it is down, anything else when it is online.
	 */
	int status;
	/**
	 * Listener counts come from the stream server; tags read from a file leave them 0.
	 */
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/**
	 * The stream's bitrate in kbit/s.
	 */
	int bitrate;

	/**
	 * Tags from a file; a live stream leaves them "".
	 */
	String artist = "";
	String album = "";
	String year = "";

	/**
	 * @param title the song or file title; null is kept as "".
	 */
	TrackInfo(String title) {
		this.title = title != null ? title : "";
	}

	/**
	 * @return the shared instance that stands for "no info".
	 */
	static TrackInfo empty() {
		// Always the same object, so == with it works. Its fields are not final, and writing to
		// them would change them for every holder.
		return EMPTY;
	}

	/**
	 * @return the title, "" when there is none.
	 */
	String getTitle() {
		return title;
	}

} // TrackInfo class
