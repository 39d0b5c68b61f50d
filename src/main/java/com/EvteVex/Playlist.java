package com.EvteVex;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, in display order, with the current track and the way the player moves
 * through them. The items do not change once built; the current index, the repeat mode and the
 * playback order do. With SHUFFLE the rows keep their order and a permutation of the indexes
 * gives the order of play.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Why the player moves on: MANUAL is the next button, COMPLETED is the end of a track.
	 */
	public enum TrackAdvance { MANUAL, COMPLETED }

	/**
	 * How a playlist was made: AUTOMATIC is from the screen's resource arrays.
	 */
	public enum CreationMode { AUTOMATIC }

	/**
	 * One generator is shared by every shuffle of every playlist.
	 */
	private static final Random RANDOM = new Random();

	public String playlistId;
	public String title;
	public String folder;
	public String tag;
	public String prefix;
	public String source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode playbackOrder = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track; setCurrentIndex keeps it either in range or -1.
	 */
	private int current = -1;
	/** The order of play under SHUFFLE: a permutation of the item indexes, made by shuffle(). */
	private int[] order;

	Playlist(String playlistId, String title, List<AudioItem> items) {
		this.playlistId = playlistId;
		this.title = title;
		// Copied and wrapped, so later changes to the caller's list do not reach the playlist, and
		// items cannot be changed through it.
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	} // Playlist

	/**
	 * Called by the screens before they compare a playlist from their manager with the service's
	 * one. A playlist holds everything those comparisons read (id, items, order, current index)
	 * and the class keeps no shared state, so there is nothing to get ready: the comparisons
	 * may run as they are.
	 */
	public static void prepare() {
		// No shared state to prepare; see the Javadoc.
	} // prepare

	/**
	 * True when any entry of the arrays is a playlist file (type "playlist", or a file that ends in
	 * .m3u or .m3u8), so the playlist must be expanded by the screen's playlist manager.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			// When the types array is shorter, the missing types count as null and only the file
			// extension decides.
			String type = (i < types.length) ? types[i] : null;
			if (isPlaylistFile(files[i], AudioItem.TrackType.fromString(type))) {
				return true;
			} // if playlist file
		} // for each file
		return false;
	} // isExpandable

	static boolean isPlaylistFile(String uri, AudioItem.TrackType type) {
		// Lower-cased, so "List.M3U" counts. A null uri counts only by its type.
		String path = (uri != null) ? uri.toLowerCase(Locale.ROOT) : "";
		return type == AudioItem.TrackType.PLAYLIST
				|| path.endsWith(".m3u") || path.endsWith(".m3u8");
	} // isPlaylistFile

	//------------------------------------------------------------

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	} // getItem

	public int size() {
		return items.size();
	} // size

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	} // isValidIndex

	public int currentIndex() {
		return current;
	} // currentIndex

	/**
	 * An index outside the list leaves no current track.
	 */
	public void setCurrentIndex(int index) {
		// For example, 5 on a three-item list gives -1.
		current = isValidIndex(index) ? index : -1;
	} // setCurrentIndex

	public AudioItem getCurrentItem() {
		return getItem(current);
	} // getCurrentItem

	/**
	 * The player's commands (pause, stop, restart) act on a row only when it is the current track.
	 */
	public boolean canModify(int index) {
		// With no current track (-1), no row can be modified.
		return isValidIndex(index) && index == current;
	} // canModify

	/**
	 * The item's uri, the key its cache entry and playback position are kept under.
	 */
	public String getFileName(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	} // getFileName

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			} // if same entry
		} // for each item
		return -1;
	} // indexOf

	public int indexOfFile(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Entries with a null uri never match, not even a null argument.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			} // if same file
		} // for each item
		return -1;
	} // indexOfFile

	/**
	 * The same playlist, perhaps in another copy: the ids are equal.
	 */
	public boolean sameAs(Playlist other) {
		// Two playlists whose ids are both null count as the same.
		return other != null
				&& (playlistId == null ? other.playlistId == null
						: playlistId.equals(other.playlistId));
	} // sameAs

	/**
	 * Identity only. sameAs compares ids and sameContentAs compares items and order.
	 */
	public boolean identicalTo(Object other) {
		return this == other;
	} // identicalTo

	/**
	 * The same entries in the same rows, and the same order of play.
	 */
	public boolean sameContentAs(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		} // if no list or other length
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
				return false;
			} // if entries differ
		} // for each item
		// Two never-shuffled lists (order null) are equal here; a shuffled list never equals an
		// unshuffled one with the same items.
		return Arrays.equals(order, other.order);
	} // sameContentAs

	//------------------------------------------------------------

	/**
	 * Makes a new order of play that starts with the current track, followed by the others in
	 * random order. The rows and the current track stay as they are.
	 */
	public void shuffle() {
		// For example, with 4 items and current 2, the order is 2 followed by 0, 1 and 3 in random
		// order. With no current track, all indexes are shuffled.
		List<Integer> others = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != current) {
				others.add(i);
			} // if not the current track
		} // for each item
		Collections.shuffle(others, RANDOM);
		int[] newOrder = new int[items.size()];
		int next = 0;
		// With current -1, others already holds every index, so newOrder is still filled
		// completely.
		if (isValidIndex(current)) {
			newOrder[next++] = current;
		} // if current track
		for (int index : others) {
			newOrder[next++] = index;
		} // for each other track
		order = newOrder;
	} // shuffle

	/**
	 * The place of the current track in the order of play, -1 when there is none.
	 */
	private int position() {
		if (playbackOrder != ShuffleMode.SHUFFLE || !isValidIndex(current)) {
			// In sequential order the place is the index itself. -1 stays -1, so advance goes to
			// place 0.
			return current;
		} // if sequential or no current track
		int[] playOrder = playOrder();
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == current) {
				return i;
			} // if found
		} // for each place
		return -1;
	} // position

	/**
	 * The track at a place in the order of play.
	 */
	private int trackAt(int position) {
		// position must be between 0 and size() - 1.
		return (playbackOrder == ShuffleMode.SHUFFLE) ? playOrder()[position] : position;
	} // trackAt

	/**
	 * A playlist set to SHUFFLE without a shuffle() of its own (built or loaded that way) gets its
	 * order of play the first time it moves.
	 */
	private int[] playOrder() {
		// Reading the order may replace it, so position() and trackAt() can change order as a side
		// effect.
		if (order == null || order.length != items.size()) {
			shuffle();
		} // if no order for these items
		return order;
	} // playOrder

	/**
	 * Moves to the next track in the order of play. A completed track is repeated with ONE_TRACK;
	 * past the last track the list starts again only with ALL_TRACKS. With no current track it
	 * moves to the first one.
	 *
	 * @return true when the current index moved to a track that should now play, false at the end
	 */
	public boolean advance(TrackAdvance reason) {
		if (items.isEmpty()) {
			return false;
		} // if no tracks
		// ONE_TRACK repeats only when a track completes; the next button still moves on.
		if (reason == TrackAdvance.COMPLETED
				&& repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(current)) {
			return true;
		} // if repeating this track
		// With no current track, position is -1, so the next place is 0. Under SHUFFLE that is a
		// random track.
		int position = position();
		if (position + 1 < items.size()) {
			current = trackAt(position + 1);
			return true;
		} // if not at the end
		// For example, 3 tracks with current 2: place 3 is past the end, so the list wraps to
		// place 0 only with ALL_TRACKS.
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			current = trackAt(0);
			return true;
		} // if wrapping round
		return false;
	} // advance

	/**
	 * Moves to the track before the current one in the order of play; before the first track it
	 * goes to the last one only with ALL_TRACKS.
	 *
	 * @return true when the current index moved, false at the start
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		} // if no tracks
		// With no current track, position is -1. With ALL_TRACKS this goes to the last place,
		// otherwise it returns false.
		int position = position();
		if (position > 0) {
			current = trackAt(position - 1);
			return true;
		} // if not at the start
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			current = trackAt(items.size() - 1);
			return true;
		} // if wrapping round
		return false;
	} // previous

	//------------------------------------------------------------

	/**
	 * Makes a playlist from resource arrays (addTracks, kept as they are) or from string arrays
	 * (setItems, whose playlist-file entries build() replaces by the entries of the file).
	 *
	 * Reading an asset playlist file needs a Context, and the managers make their builder with
	 * (id, title) only. Every screen makes a builder with (Context) before it starts its manager,
	 * so that constructor keeps the application context in a static field and build() reads the
	 * assets through it.
	 */
	public static class PlaylistBuilder {
		/**
		 * Static and shared by every builder; the last Context-built builder sets it.
		 */
		private static volatile Context appContext;

		public String playlistId;
		public String title;
		public CreationMode creationMode;
		public ShuffleMode playbackOrder = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String folder = "";
		public String tag;
		public String prefix;
		public String source;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private boolean expandPlaylistFiles;
		private volatile boolean running;
		private volatile boolean active;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			// The application context is kept, not the screen, so the static field does not hold
			// on to an activity.
			appContext = context.getApplicationContext();
		} // PlaylistBuilder(Context)

		/**
		 * This builder has no Context of its own; reading an asset playlist relies on appContext
		 * set by another builder.
		 */
		public PlaylistBuilder(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		} // PlaylistBuilder(String, String)

		/**
		 * Adds the tracks of the resource arrays. Playlist-file entries are kept as they are.
		 */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			addAll(resources.getStringArray(filesRes),
					resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes),
					resources.getStringArray(typesRes));
			return this;
		} // addTracks

		/**
		 * Sets the tracks from the arrays; build() expands their playlist-file entries.
		 */
		public PlaylistBuilder setItems(String[] files, String[] titles,
				String[] descriptions, String[] types) {
			// setItems replaces the tracks, while addTracks appends to them.
			items.clear();
			addAll(files, titles, descriptions, types);
			expandPlaylistFiles = true;
			return this;
		} // setItems

		private void addAll(String[] files, String[] titles,
				String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				// Arrays shorter than files give an empty title or description and a null type.
				items.add(new AudioItem(files[i],
						(i < titles.length) ? titles[i] : "",
						(i < descriptions.length) ? descriptions[i] : "",
						AudioItem.TrackType.fromString(
								(i < types.length) ? types[i] : null)));
			} // for each file
			// Stays true until a build ends.
			active = true;
		} // addAll

		/**
		 * Builds the playlist; its first track is the current one.
		 *
		 * @return the playlist, or null when the build was cancelled or a playlist file could not
		 *         be read
		 */
		public Playlist build() {
			running = true;
			try {
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for (AudioItem item : items) {
					if (cancelled) {
						return null;
					} // if cancelled
					// Only builders that went through setItems expand; with addTracks,
					// playlist-file entries stay single items.
					if (expandPlaylistFiles && isPlaylistFile(item.uri, item.streamType)) {
						tracks.addAll(readPlaylistFile(item));
					} // if playlist file to expand
					else {
						tracks.add(item);
					} // else track
				} // for each item
				// readEntries stops at a cancel and returns a partial list; this check discards
				// it.
				if (cancelled) {
					return null;
				} // if cancelled while reading the last file
				Playlist playlist = new Playlist(playlistId, title, tracks);
				playlist.folder = folder;
				playlist.tag = tag;
				playlist.prefix = prefix;
				playlist.source = source;
				playlist.repeatMode = repeatMode;
				playlist.playbackOrder = playbackOrder;
				// An empty playlist ends up with no current track, because index 0 is out of
				// range.
				playlist.setCurrentIndex(0);
				return playlist;
			} // try
			catch (IOException e) {
				e.printStackTrace();
				return null;
			} // catch could not read a playlist file
			finally {
				// Reset even after a cancel or an error, so isActive() is false after any build.
				running = false;
				active = false;
			} // finally
		} // build

		/**
		 * A build in progress.
		 */
		public boolean isRunning() {
			return running;
		} // isRunning

		/**
		 * The builder holds tracks that build() has not finished with: it is about to build or
		 * building (and expanding).
		 */
		public boolean isActive() {
			return active;
		} // isActive

		/**
		 * Makes a running build stop at its next entry or playlist-file line and return null; a
		 * later build returns null at once.
		 */
		public void cancel() {
			// Never reset, so this builder cannot build again.
			cancelled = true;
		} // cancel

		public boolean isCancelled() {
			return cancelled;
		} // isCancelled

		/**
		 * Reads the entries of a playlist file: an asset path (under the folder) or an http(s)
		 * URL.
		 */
		private List<AudioItem> readPlaylistFile(AudioItem playlistEntry) throws IOException {
			if (!playlistEntry.isStream()) {
				if (appContext == null) {
					throw new IOException("no context to read the asset " + playlistEntry.uri);
				} // if no builder was made with a Context
				// With no folder, the uri is the asset path; otherwise folder "music" and uri
				// "list.m3u" give "music/list.m3u".
				String path = (folder == null || "".equals(folder))
						? playlistEntry.uri : folder + "/" + playlistEntry.uri;
				return readEntries(appContext.getAssets().open(path), playlistEntry, null);
			} // if asset
			URL url = new URL(playlistEntry.uri);
			HttpURLConnection download = (HttpURLConnection) url.openConnection();
			try {
				return readEntries(download.getInputStream(), playlistEntry, url);
			} // try
			finally {
				download.disconnect();
			} // finally
		} // readPlaylistFile

		/**
		 * Reads M3U lines: an "#EXTINF:length,title" line gives the title of the entry that
		 * follows (else the entry's file name is its title); other "#" lines are skipped. Entries
		 * of a downloaded file are taken relative to its URL. An entry of length -1 on a server
		 * is a live stream. Each entry keeps the description of the playlist file.
		 */
		private List<AudioItem> readEntries(InputStream in, AudioItem playlistEntry, URL base)
				throws IOException {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			BufferedReader reader
					= new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				String entryTitle = null;
				boolean unbounded = false;
				String line;
				// The cancel is checked before each line, so a long file stops early.
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:" has 8 characters. "#EXTINF:-1,Radio" gives length "-1" and
						// title "Radio"; without a comma, the rest is the length and there is no
						// title.
						String length = line.substring(8, (comma < 0) ? line.length() : comma);
						unbounded = length.trim().startsWith("-");
						entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
					} // if entry info
					else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = (base != null) ? new URL(base, line).toString() : line;
						AudioItem entry = new AudioItem(uri, entryTitle,
								playlistEntry.description, AudioItem.TrackType.FILE);
						if (entry.title == null || entry.title.length() == 0) {
							String name = Uri.parse(uri).getLastPathSegment();
							entry.title = (name != null) ? name : uri;
						} // if no title
						// A length of -1 makes a live stream only for entries that are streams;
						// other entries stay FILE.
						if (unbounded && entry.isStream()) {
							entry.streamType = AudioItem.TrackType.STREAM;
						} // if live
						entries.add(entry);
						// An EXTINF line applies only to the entry right after it.
						entryTitle = null;
						unbounded = false;
					} // else if entry
				} // while lines
			} // try
			finally {
				reader.close();
			} // finally
			return entries;
		} // readEntries
	} // PlaylistBuilder

	//------------------------------------------------------------

	/**
	 * A playlist saved as JSON in the app's private files, with the time it was saved. A manager
	 * may set state to CANCELLED from another thread; open() then stops.
	 */
	public static class PlaylistFile {
		public enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

		/**
		 * Volatile because a manager may set CANCELLED from another thread.
		 */
		public volatile PlaylistFileState state = PlaylistFileState.IDLE;
		/** The time of the save, in milliseconds since the epoch. */
		public long lastModified;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		} // PlaylistFile()

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		} // PlaylistFile(Playlist)

		public boolean isLoading() {
			return state == PlaylistFileState.LOADING;
		} // isLoading

		public boolean isSaving() {
			return state == PlaylistFileState.SAVING;
		} // isSaving

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		} // isCancelled

		public boolean hasError() {
			return state == PlaylistFileState.ERROR;
		} // hasError

		/**
		 * Writes the playlist to the private file; lastModified becomes the time of the save.
		 */
		public void save(Context context, String name) throws IOException {
			state = PlaylistFileState.SAVING;
			try {
				// The same time goes into the file and into lastModified, so they match after a
				// save.
				long now = System.currentTimeMillis();
				JSONObject root = new JSONObject();
				root.put("playlistId", playlist.playlistId);
				root.put("title", playlist.title);
				root.put("folder", playlist.folder);
				root.put("tag", playlist.tag);
				root.put("prefix", playlist.prefix);
				root.put("source", playlist.source);
				// Enum names are stored, and toPlaylist reads them back with valueOf, so renaming
				// a constant makes older files fail to load.
				root.put("repeatMode", playlist.repeatMode.name());
				root.put("playbackOrder", playlist.playbackOrder.name());
				root.put("currentIndex", playlist.currentIndex());
				root.put("lastModified", now);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("type", item.streamType.name());
					tracks.put(track);
				} // for each item
				root.put("items", tracks);
				// MODE_PRIVATE replaces the previous content of the file.
				FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(root.toString().getBytes(StandardCharsets.UTF_8));
				} // try
				finally {
					out.close();
				} // finally
				// Set only after the write succeeds; a failed save keeps the old time.
				lastModified = now;
				state = PlaylistFileState.SAVED;
			} // try
			catch (JSONException e) {
				state = PlaylistFileState.ERROR;
				throw new IOException("cannot write playlist " + name, e);
			} // catch JSON
			catch (IOException e) {
				state = PlaylistFileState.ERROR;
				throw e;
			} // catch IO
		} // save

		/**
		 * Reads the private file and its save time. A missing file throws FileNotFoundException.
		 * When state is set to CANCELLED meanwhile, it stops and leaves it so.
		 */
		public void open(Context context, String name) throws IOException {
			// A cancelled file stays cancelled; open() does nothing more.
			if (isCancelled()) {
				return;
			} // if cancelled before start
			state = PlaylistFileState.LOADING;
			try {
				InputStream in = context.openFileInput(name);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The cancel is checked before each block of up to 8192 bytes.
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						text.write(buffer, 0, count);
					} // while reading
				} // try
				finally {
					in.close();
				} // finally
				if (isCancelled()) {
					return;
				} // if cancelled while reading
				JSONObject root = new JSONObject(text.toString("UTF-8"));
				// A file without lastModified fails with a JSONException and ends in ERROR.
				lastModified = root.getLong("lastModified");
				// json is set only on a complete read, so toPlaylist works only after a successful
				// open().
				json = root;
				state = PlaylistFileState.LOADED;
			} // try
			catch (JSONException e) {
				state = PlaylistFileState.ERROR;
				throw new IOException("cannot read playlist " + name, e);
			} // catch JSON
			catch (IOException e) {
				state = PlaylistFileState.ERROR;
				throw e;
			} // catch IO
		} // open

		/**
		 * The playlist that open() read. The items are already expanded, so they are taken as
		 * they are; the context is not needed for that.
		 */
		public Playlist toPlaylist(Context context) throws IOException {
			if (json == null) {
				throw new IOException("no playlist file has been opened");
			} // if nothing read
			try {
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject track = array.getJSONObject(i);
					AudioItem item = new AudioItem(
							track.optString("uri", null),
							track.optString("title", null),
							track.optString("description", null),
							AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					tracks.add(item);
				} // for each track
				Playlist result = new Playlist(json.optString("playlistId", null),
						json.optString("title", null), tracks);
				result.folder = json.optString("folder", null);
				result.tag = json.optString("tag", null);
				result.prefix = json.optString("prefix", null);
				result.source = json.optString("source", null);
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// The order of play is not saved, so a SHUFFLE playlist gets a new order on its
				// first move.
				result.playbackOrder = ShuffleMode.valueOf(json.getString("playbackOrder"));
				// A saved index outside the tracks leaves no current track.
				result.setCurrentIndex(json.getInt("currentIndex"));
				return result;
			} // try
			catch (JSONException | IllegalArgumentException e) {
				throw new IOException("bad playlist file", e);
			} // catch
		} // toPlaylist
	} // PlaylistFile

} // Playlist
