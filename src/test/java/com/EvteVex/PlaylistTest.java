/*
 * Checks Playlist and AudioItem without any service. It covers how advance and previous behave at
 * each end under each repeat mode, and that shuffling keeps the rows and starts from the current
 * track. It also covers how playlist-type entries expand from M3U text served by a local
 * HttpServer, how a saved playlist file reopens, and that an AudioItem survives a Parcel. The
 * server is created on the first serve call and stopped after each test.
 */
package com.EvteVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.EvteVex.Playlist.PlaylistBuilder;
import com.EvteVex.Playlist.RepeatMode;
import com.EvteVex.Playlist.TrackAdvance;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The playlist rules: moving at both ends by repeat mode, shuffle, M3U expansion, the saved file
 * and the parcelled item.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer() {
		// Only tests that called serve have a server to stop.
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Builds size rows named t0.wav, t1.wav and so on, each used as file, title and description,
	 * all of type file.
	 */
	private static Playlist playlist(int size, RepeatMode mode) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
			types[i] = "file";
		}
		PlaylistBuilder builder = new PlaylistBuilder("test/list", "Test");
		builder.repeatMode = mode;
		return builder.setItems(files, files, files, types).build();
	}

	/** Serves each path's text; a handler may run a step first. */
	private String serve(String path, String text, Runnable beforeReply) throws Exception {
		// One server per test, bound to a free loopback port; each path gets its own context on
		// it.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			// beforeReply runs on the server's thread before the body is sent, letting a test act
			// while a request is in flight.
			if (beforeReply != null) {
				beforeReply.run();
			}
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent as the content length.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode() {
		Playlist off = playlist(3, RepeatMode.OFF);
		// A new list starts at index 0.
		assertEquals(0, off.currentIndex());
		// OFF: previous at the first row returns false and leaves the index, and so do both kinds
		// of advance at the last row.
		assertFalse(off.previous());
		assertTrue(off.advance(TrackAdvance.MANUAL));
		assertTrue(off.advance(TrackAdvance.COMPLETED));
		assertEquals(2, off.currentIndex());
		assertFalse(off.advance(TrackAdvance.MANUAL));
		assertFalse(off.advance(TrackAdvance.COMPLETED));
		assertEquals(2, off.currentIndex());

		// ONE_TRACK: a completed track keeps its index, but a manual advance moves on and stops at
		// the ends as OFF does.
		Playlist one = playlist(3, RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		assertTrue(one.advance(TrackAdvance.COMPLETED));
		assertEquals(2, one.currentIndex());
		assertFalse(one.advance(TrackAdvance.MANUAL));
		one.setCurrentIndex(0);
		assertFalse(one.previous());
		assertTrue(one.advance(TrackAdvance.MANUAL));
		assertEquals(1, one.currentIndex());

		// ALL_TRACKS wraps both ways: completion or a manual advance from 2 gives 0, and previous
		// from 0 gives 2.
		Playlist all = playlist(3, RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		assertTrue(all.advance(TrackAdvance.COMPLETED));
		assertEquals(0, all.currentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.currentIndex());
		assertTrue(all.advance(TrackAdvance.MANUAL));
		assertEquals(0, all.currentIndex());
	}

	@Test
	public void shuffleStartsItsOrderWithTheCurrentTrackAndKeepsTheRows() {
		Playlist list = playlist(6, RepeatMode.OFF);
		list.setCurrentIndex(3);
		// Setting the order does not reorder by itself; shuffle() builds the order, starting from
		// the current track 3.
		list.playbackOrder = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		assertEquals(3, list.currentIndex());
		// Right after shuffling the current track is first in the order, so previous returns
		// false.
		assertFalse(list.previous());
		Set<Integer> played = new HashSet<>();
		played.add(list.currentIndex());
		// Walking the order by hand visits each of the six rows exactly once before advance
		// returns false.
		while (list.advance(TrackAdvance.MANUAL)) {
			assertTrue(played.add(list.currentIndex()));
		}
		assertEquals(6, played.size());
		// Shuffling changes only the playing order; getItem(i) still returns the rows in their
		// built order.
		for (int i = 0; i < 6; i++) {
			assertEquals("t" + i + ".wav", list.getItem(i).uri);
		}
	}

	@Test
	public void playlistFileEntriesAreReplacedByTheirEntries() throws Exception {
		// Three entries: a relative path with an EXTINF title, a live entry whose EXTINF duration
		// is -1, and an absolute URL without EXTINF.
		String m3u = serve("/lists/list.m3u", "#EXTM3U\n#EXTINF:12,First Song\nsongs/first.mp3\n\n"
				+ "#EXTINF:-1,Radio\nhttp://radio.test/live\nhttp://other.test/a/second.mp3\n", null);
		Playlist list = new PlaylistBuilder("id", "Title").setItems(
				new String[] {"intro.wav", m3u, "outro.wav"},
				new String[] {"Intro", "List", "Outro"},
				new String[] {"", "From the list", ""},
				new String[] {"file", "playlist", "file"}).build();

		// The playlist row is replaced by its three entries: 1 + 3 + 1 = 5.
		assertEquals(5, list.size());
		assertEquals("Intro", list.getItem(0).title);
		AudioItem first = list.getItem(1);
		// A relative entry resolves against the M3U's URL, replacing its last segment.
		assertEquals(m3u.replace("list.m3u", "songs/first.mp3"), first.uri);
		assertEquals("First Song", first.title);
		// Entries from the file take the playlist row's description.
		assertEquals("From the list", first.description);
		assertTrue(first.isDownloadable());
		// The Radio entry, with EXTINF duration -1, comes out live.
		assertTrue(list.getItem(2).streamType.isLive());
		assertEquals("http://other.test/a/second.mp3", list.getItem(3).uri);
		// Without EXTINF, the title falls back to the file name in the URL.
		assertEquals("second.mp3", list.getItem(3).title);
		assertEquals(AudioItem.TrackType.FILE, list.getItem(3).streamType);
		assertEquals("outro.wav", list.getItem(4).uri);
	}

	@Test
	public void unreadableOrCancelledPlaylistFileGivesNoPlaylist() throws Exception {
		String[] one = {"x"};
		String[] playlistType = {"playlist"};
		// A path with no context on the running server, which answers 404.
		String missingUrl = serve("/present.m3u", "a.mp3\n", null).replace("present", "missing");
		assertNull(new PlaylistBuilder("id", "t")
				.setItems(new String[] {missingUrl}, one, one, playlistType).build());
		// Built from a context, a relative playlist name that is not present also gives null.
		assertNull(new PlaylistBuilder(context)
				.setItems(new String[] {"no_such_list.m3u"}, one, one, playlistType).build());

		// A one-element array lets the server's handler reach the builder, which is created after
		// serve returns.
		PlaylistBuilder[] running = new PlaylistBuilder[1];
		// The handler cancels the builder while its request is in flight, so the build ends
		// cancelled.
		String slow = serve("/slow.m3u", "a.mp3\nb.mp3\n", () -> running[0].cancel());
		running[0] = new PlaylistBuilder("id", "t");
		assertNull(running[0].setItems(new String[] {slow}, one, one, playlistType).build());
		assertTrue(running[0].isCancelled());
		assertFalse(running[0].isRunning());
	}

	@Test
	public void savedPlaylistOpensAsItWasAndMissingFileIsNotFound() throws Exception {
		Playlist list = playlist(3, RepeatMode.ALL_TRACKS);
		list.folder = "music";
		list.playbackOrder = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(1);
		list.getItem(2).artist = "Artist";
		// Taken before saving so lastModified can be bounded between this and now.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(list).save(context, "test_playlist.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.open(context, "test_playlist.json");
		assertTrue(file.lastModified >= before && file.lastModified <= System.currentTimeMillis());
		Playlist copy = file.toPlaylist(context);
		assertTrue(copy.sameAs(list));
		assertEquals(3, copy.size());
		// Each item must match, and the artist, folder, modes and current index set above must all
		// be kept.
		for (int i = 0; i < 3; i++) {
			assertTrue(AudioItem.isSame(list.getItem(i), copy.getItem(i)));
		}
		assertEquals("Artist", copy.getItem(2).artist);
		assertEquals("music", copy.folder);
		assertEquals(RepeatMode.ALL_TRACKS, copy.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.playbackOrder);
		assertEquals(1, copy.currentIndex());

		try {
			new Playlist.PlaylistFile().open(context, "no_such_playlist.json");
			fail("a missing file must throw");
		} catch (FileNotFoundException expected) {
			// the managers report NOT_FOUND
		}
	}

	@Test
	public void audioItemSurvivesAParcel() {
		// A STREAM item is live and not downloadable, and the copy must be too.
		AudioItem item = new AudioItem("http://host.test/x.mp3", "T", "D", AudioItem.TrackType.STREAM);
		item.year = "2001";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so CREATOR reads from the start of what was written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(AudioItem.isSame(item, copy));
		assertEquals("2001", copy.year);
		assertTrue(copy.streamType.isLive());
		assertFalse(copy.isDownloadable());
	}

	@Test
	public void expandableScreenKeepsItsPlaylistEntryUntilExpanded() {
		assertTrue(Playlist.isExpandable(context,
				R.array.Audio69034_track_types, R.array.Audio69034_track_files));
		assertFalse(Playlist.isExpandable(context,
				R.array.Audio68849_track_types, R.array.Audio68849_track_files));

		// addTracks keeps each row as given: the count equals the files array, and a PLAYLIST row
		// is still there, not expanded.
		Playlist kept = new PlaylistBuilder(context).addTracks(context,
				R.array.Audio69034_track_files, R.array.Audio69034_track_titles,
				R.array.Audio69034_track_descriptions, R.array.Audio69034_track_types).build();
		String[] files = context.getResources().getStringArray(R.array.Audio69034_track_files);
		assertEquals(files.length, kept.size());
		boolean playlistEntry = false;
		for (int i = 0; i < kept.size(); i++) {
			playlistEntry |= kept.getItem(i).streamType == AudioItem.TrackType.PLAYLIST;
		}
		assertTrue(playlistEntry);
	}
}
