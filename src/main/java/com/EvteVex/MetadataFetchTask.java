package com.EvteVex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its Shoutcast-style server: the line of its
 * {@code /7.html} page, "current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, song title", comma-separated inside the page body.
 */

final class MetadataFetchTask extends TrackInfoTask<String>
{
	/**
	 * Connect and read timeout of the statistics request, in milliseconds.
	 */
	private static final int TIMEOUT = 5000;

	/**
	 * Receives the result of a stream metadata load: the info, or the page text and an error code
	 * when the page could not be used.
	 */
	interface LoadListener
	{
		void onLoaded(TrackInfo info);

		void onError(String html, int errorCode);
	}

	/**
	 * @param listener receives the statistics, or {@link TrackInfo#empty()} when none could be
	 *            read.
	 */
	MetadataFetchTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	/**
	 * Fetches {@code /7.html} from the server of the first stream URI.
	 */
	@Override
	protected TrackInfo doInBackground(String... uris) {
		try {
			// Only the first URI is used. Any IOException, including a malformed URI, gives empty
			// info and no error.
			return parse(fetch(uris[0]));
		} catch (IOException e) {
			return TrackInfo.empty();
		}
	} // doInBackground method

	/**
	 * @param streamUri the stream's URI, e.g. http://host:8000/ ; only scheme, host and port are
	 *            used.
	 * @return the body of the server's statistics page.
	 * @throws IOException when the server cannot be reached or answers with an error.
	 */
	private static String fetch(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		// getPort() is -1 when the URI names no port; URL then uses the scheme's default port.
		URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
		try {
			// Shoutcast servers answer a non-browser agent with the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any code other than 200 counts as a failure, including other 2xx codes.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + stats);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					body.write(buffer, 0, count);
				}
				return new String(body.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	} // fetch method

	/**
	 * Reads the statistics line out of a {@code /7.html} body. The song title is everything after
	 * the sixth comma, so it may hold commas itself.
	 *
	 * @return the statistics; {@link TrackInfo#empty()} when the line has fewer than six fields or
	 *         a numeric field is not a number.
	 */
	static TrackInfo parse(String body) {
		// Strips the tags, e.g. "<html><body>5,1,9,100,7,128,Artist - Song</body></html>" gives
		// "5,1,9,100,7,128,Artist - Song".
		String line = body.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas in the title: "5,1,9,100,7,128,A, B" gives the title "A, B".
		String[] fields = line.split(",", 7);
		if (fields.length < 6) {
			return TrackInfo.empty();
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// trim() allows spaces around the numbers, e.g. " 128".
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return TrackInfo.empty();
		}
		// Exactly six fields mean no title field, so the title is empty.
		TrackInfo info = new TrackInfo(fields.length > 6 ? fields[6].trim() : "");
		info.currentListeners = numbers[0];
		info.status = numbers[1];
		info.peakListeners = numbers[2];
		info.maxListeners = numbers[3];
		info.uniqueListeners = numbers[4];
		info.bitrate = numbers[5];
		return info;
	} // parse method

} // MetadataFetchTask class
