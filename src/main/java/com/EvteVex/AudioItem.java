package com.EvteVex;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset path relative to the playlist folder, or an
 * http/https URL), what the list shows for it, and what kind of track it is. It is Parcelable
 * because the screens keep the item whose track info is pending in their saved state.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, from the resource strings "file", "stream" and "playlist". A STREAM is
	 * a live broadcast; a PLAYLIST is a playlist file (M3U) whose entries replace it when the
	 * playlist is expanded.
	 */
	public enum TrackType {
		FILE, STREAM, PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		} // isLive

		/**
		 * Reads a resource string, in any case. A missing or unknown word is a plain FILE.
		 */
		public static TrackType fromString(String text) {
			// equalsIgnoreCase(null) is false, so a null text falls through to FILE.
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(text)) {
					return type;
				} // if name matches
			} // for each type
			return FILE;
		} // fromString
	} // TrackType

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType streamType;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = type;
	} // AudioItem(String, String, String, TrackType)

	/**
	 * Fields are read in the order writeToParcel writes them; the two must change together.
	 */
	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		streamType = TrackType.valueOf(in.readString());
	} // AudioItem(Parcel)

	/**
	 * An item with no track: the screens compare the rows against it when the player holds
	 * another playlist, so that no row matches.
	 */
	public static AudioItem empty() {
		// An empty uri is neither asset nor stream, and matches only another empty FILE item.
		return new AudioItem("", "", "", TrackType.FILE);
	} // empty

	/**
	 * True when the uri has no URL scheme, so it names a file in the app's assets.
	 */
	public boolean isAsset() {
		return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
	} // isAsset

	/**
	 * True when the uri is a remote http or https address.
	 */
	public boolean isStream() {
		String scheme = (uri != null) ? Uri.parse(uri).getScheme() : null;
		// A null scheme is neither http nor https.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	} // isStream

	/**
	 * A remote track that has an end, so it can be fetched into the cache; a live stream cannot.
	 */
	public boolean isDownloadable() {
		// Only STREAM is live, so a PLAYLIST at an http address counts as downloadable.
		return isStream() && !streamType.isLive();
	} // isDownloadable

	/**
	 * True when the other item plays the same file (same uri and kind), whatever its title or
	 * description say.
	 */
	public boolean matches(AudioItem other) {
		// A null uri matches nothing, not even another null uri.
		return other != null
				&& uri != null && uri.equals(other.uri)
				&& streamType == other.streamType;
	} // matches

	/**
	 * True when both are the same entry: the same file with the same title and description, or
	 * both null.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		} // if same object or both null
		// When only one of the two is null, the result is false.
		return a != null && a.matches(b)
				&& equal(a.title, b.title)
				&& equal(a.description, b.description);
	} // isSame

	private static boolean equal(String a, String b) {
		return (a == null) ? b == null : a.equals(b);
	} // equal

	@Override
	public int describeContents() {
		return 0;
	} // describeContents

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(streamType.name());
	} // writeToParcel

	public static final Parcelable.Creator<AudioItem> CREATOR
			= new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		} // createFromParcel

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		} // newArray
	}; // CREATOR

} // AudioItem
