/*
 * Exercises the audio cache end to end under Robolectric. Each test sends intents to, or calls
 * methods on, a live AudioCacheService. runStarted then drains the intent services it started, and
 * whatever those start in turn, one after another on the test thread, idling the main looper so
 * the local broadcasts arrive. A local StreamServer serves a fixed 100000-byte random file from a
 * temporary folder, and last searches the recorded broadcasts newest first. setUp resets the
 * LocalBroadcastManager singleton and runs AsyncTasks inline. tearDown unregisters every cache
 * file name the tests use, because the registry is reached through static methods and would
 * otherwise carry maps into the next test.
 */
package com.EvteVex;

import static android.os.Looper.getMainLooper;
import static com.EvteVex.CacheItem.CacheItemState.CANCELLED;
import static com.EvteVex.CacheItem.CacheItemState.DOWNLOADED;
import static com.EvteVex.CacheItem.CacheItemState.ERROR;
import static com.EvteVex.CacheItem.CacheItemState.PAUSED;
import static com.EvteVex.CacheItem.CacheItemState.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import streamserver.StreamServer;

/**
 * The cache (DOWNLOAD, DELETE, SAVE_CACHE, selectFile / mergeAndDelete) through AudioCacheService
 * and the services it starts, against the stream-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every extra the cache services read or put; tests append FROM_URI, TO_PATH, FILE
	 * or FILENAME to it.
	 */
	private static final String EXTRA = "com.EvteVex.extra.";

	/**
	 * A fresh folder for each test holds the served files and is removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;
	/**
	 * Filled in setUp from Random(1), so every run serves the same bytes that the downloaded file
	 * is compared with.
	 */
	private final byte[] audio = new byte[100000];
	private StreamServer server;
	/**
	 * Root URL of the server, ending in a slash; a key is this plus a file name, and the bare root
	 * is the endless live stream.
	 */
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Receivers of services built by earlier tests must not hear this test's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// AsyncTasks run on the calling thread, so work the service hands to them finishes before
		// the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new Random(1).nextBytes(audio);
		File served = folder.newFolder("served");
		Files.write(new File(served, "a.wav").toPath(), audio);
		// Port 0 lets the server choose a free port, which port() reads back to build base.
		server = new StreamServer(0, served);
		server.start();
		base = "http://127.0.0.1:" + server.port() + "/";
		String cache = "com.EvteVex.AudioCache.broadcast.";
		// Records only these actions, the cache service's own and the loader's error, in the order
		// they arrive.
		broadcasts = ServiceHost.record(app, cache + "DOWNLOADED", cache + "ALREADY_IN_CACHE", cache + "DELETED",
				cache + "ERROR", cache + "SAVED", "com.EvteVex.AudioCacheLoader.broadcast.ERROR");
		// create() runs onCreate only; the tests then call onStartCommand or the service's methods
		// directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
		// Every file name a test selects or writes is unregistered here, so a map left by one test
		// is never found by the next.
		for (String name : new String[] {"cache.dat", "audio_cache.dat", "Audio68849_cache.dat", "first.dat", "second.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
	}

	@Test
	public void downloadLandsInCacheIsReusedAndDeleted() throws Exception {
		String key = base + "a.wav";
		// Called directly with startId 1; the item is only queued, with one progress notification,
		// until runStarted runs the downloader.
		service.onStartCommand(request("DOWNLOAD", key), 0, 1);
		assertEquals(QUEUED, service.getCacheItem(key).state);
		assertEquals(1, notifications());
		// Runs the FileDownloader the service started, and anything it starts, to completion.
		runStarted();
		String path = service.getFilePath(key);
		// The stored file must equal the served bytes exactly.
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.getCacheItem(key).completed);
		assertEquals(DOWNLOADED, service.getCacheItem(key).state);
		assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(0, notifications());

		// A second request finds the file: no download, no notification left up.
		service.onStartCommand(request("DOWNLOAD", key), 0, 2);
		// No intent service is involved in a cache hit, so idling the looper is enough to deliver
		// the broadcast.
		shadowOf(getMainLooper()).idle();
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, notifications());

		// DELETE removes the file and clears completed but keeps the item; the DELETED broadcast
		// still carries the old path.
		service.onStartCommand(request("DELETE", key), 0, 3);
		shadowOf(getMainLooper()).idle();
		assertFalse(new File(path).exists());
		assertFalse(service.getCacheItem(key).completed);
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void notFoundAndHtmlEndInErrorWithoutFileAndNoNetworkStartsNothing() throws Exception {
		// Keeps each case's error text so both can be checked after the loop.
		String[] messages = new String[2];
		String[] names = {"missing.wav", "7.html"};
		for (int i = 0; i < names.length; i++) {
			String key = base + names[i];
			// downloadFile returns true once it has started a download; the failure shows only
			// after the downloader runs.
			assertTrue(service.downloadFile(key));
			runStarted();
			assertEquals(ERROR, service.getCacheItem(key).state);
			String path = service.getFilePath(key);
			// Neither the final file nor its .part working file may remain after a failed
			// download.
			assertFalse(new File(path).exists());
			assertFalse(new File(path + ".part").exists());
			messages[i] = last("ERROR").getStringExtra(EXTRA + "FILE");
		}
		// For the missing file the message starts with the HTTP status, here 404; for the .html
		// file it names the text/html content type.
		assertTrue(messages[0], messages[0].startsWith("HTTP 404"));
		assertTrue(messages[1], messages[1].contains("text/html"));
		assertEquals(0, notifications());

		// With no active network, downloadFile returns false and starts neither a service nor a
		// notification.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadFile(base + "a.wav"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, notifications());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String key = base; // the live stream: it runs until it is stopped
		service.downloadFile(key);
		// Takes the intent the service would start so the downloader can be run by hand on a
		// separate thread.
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// onHandleIntent blocks while the endless stream is read, so it runs on its own thread
		// while the test sends the cancel.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		File part = new File(service.getFilePath(key) + ".part");
		// Waits up to 200 times 50 ms, 10 seconds in all, for the first bytes to reach the .part
		// file, so the cancel lands on a running download.
		for (int i = 0; i < 200 && part.length() == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(part.length() > 0);

		// cancelDownload starts the downloader again with a cancel intent; the test never touches
		// the worker thread itself.
		service.cancelDownload(key);
		Intent cancel = shadowOf(app).getNextStartedService();
		// onStartCommand, as the system calls it (the controller's startCommand skips it)
		Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
		// Gives the worker 10 seconds to return after the cancel; the next assertion fails if it
		// is still reading.
		worker.join(10000);
		assertFalse(worker.isAlive());
		// Delivers the result posted to the main looper before the state is read.
		shadowOf(getMainLooper()).idle();
		assertEquals(CANCELLED, service.getCacheItem(key).state);
		// A cancelled download leaves neither the partial file nor the final file.
		assertFalse(part.exists());
		assertFalse(new File(service.getFilePath(key)).exists());
		assertEquals(0, notifications());
	}

	@Test
	public void savedMapReadsBackWithItsItemsAndStates() throws Exception {
		service.selectFile("cache.dat");
		runStarted(); // no file yet
		// Two items in different states, one with a playback position, so the round trip checks
		// each kind of field.
		service.setItemStatus("http://h/a.mp3", DOWNLOADED);
		service.setItemCompleted("http://h/a.mp3", true);
		service.setItemStatus("http://h/b.mp3", PAUSED);
		service.setPlaybackPosition("http://h/b.mp3", 1234);
		// SAVE_CACHE starts the saver, which runStarted runs; its SAVED broadcast names the file
		// it wrote.
		service.onStartCommand(new Intent("com.EvteVex.AudioCache.action.SAVE_CACHE"), 0, 1);
		runStarted();
		assertEquals("cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// The JSON of the map in memory is kept as the expected text before that map is
		// unregistered.
		String written = AudioCacheService.getCache("cache.dat").toJson().toString();
		// Unregistering makes runLoader build a new map from the file instead of finding the old
		// one.
		AudioCacheService.registerCache("cache.dat", null);
		runLoader();
		AudioCacheMap loaded = AudioCacheService.getCache("cache.dat");
		// Equal JSON text means every item and field read back as written.
		assertEquals(written, loaded.toJson().toString());
		assertTrue(loaded.getItem("http://h/a.mp3").completed);
		assertEquals(PAUSED, loaded.getState("http://h/b.mp3"));
		assertEquals(1234, loaded.getItem("http://h/b.mp3").playbackPosition);

		// Content that is not a map makes the loader broadcast its own ERROR action.
		Files.write(app.getFileStreamPath("cache.dat").toPath(), "no map".getBytes());
		runLoader();
		assertNotNull(last("com.EvteVex.AudioCacheLoader.broadcast.ERROR"));
	}

	@Test
	public void selectFileAndMergeAndDeleteFoldCacheFilesTogether() throws Exception {
		// Two cache files written directly, each holding one downloaded, completed item.
		writeCacheFile("audio_cache.dat", "http://h/x.mp3");
		writeCacheFile("Audio68849_cache.dat", "http://h/z.mp3");
		// Items set before selectFile, items set while the file loads, and items from both files
		// must all end up in the one selected map.
		service.setItemStatus("http://h/w.mp3", QUEUED); // before any file is chosen
		service.selectFile("audio_cache.dat");
		service.setItemStatus("http://h/y.mp3", QUEUED); // added while the file loads
		runStarted();
		// mergeAndDelete folds the other file's items into the selected map, then deletes that
		// file and unregisters it.
		service.mergeAndDelete("Audio68849_cache.dat");
		runStarted();
		for (String key : new String[] {"http://h/w.mp3", "http://h/x.mp3", "http://h/y.mp3", "http://h/z.mp3"}) {
			assertTrue(key, service.containsItem(key));
		}
		assertTrue(service.getCacheItem("http://h/z.mp3").completed);
		assertFalse(app.getFileStreamPath("Audio68849_cache.dat").exists());
		assertNull(AudioCacheService.getCache("Audio68849_cache.dat"));
		// A second merge of the now missing file starts no service.
		service.mergeAndDelete("Audio68849_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		service.selectFile("first.dat");
		runStarted();
		String key = base + "a.wav";
		service.downloadFile(key);
		Intent download = shadowOf(app).getNextStartedService();
		String missing = base + "missing.wav";
		service.downloadFile(missing);
		Intent failing = shadowOf(app).getNextStartedService();
		// Both downloads have been started but not yet run, so they finish only after second.dat
		// is selected.
		service.selectFile("second.dat"); // saves first.dat and moves on
		runStarted();
		// The failing download runs first and the good one second, each by hand, so their order is
		// fixed.
		Robolectric.buildIntentService(FileDownloader.class, failing).create().handleIntent().destroy();
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
		runStarted(); // the updater records it in first.dat
		// Reading from disk checks what was stored in first.dat, not a map in memory.
		AudioCacheMap first = AudioCacheLoader.readFile(app, "first.dat");
		assertTrue(first.getItem(key).completed);
		assertEquals(DOWNLOADED, first.getState(key));
		assertTrue(new File(first.getFilePath(key)).exists());
		// The key is not added to the map of second.dat, the file now selected.
		assertFalse(service.containsItem(key));
		assertEquals(first.getFilePath(key), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(0, notifications());
		assertTrue(service.downloadFile(missing));
		assertNotNull("the failed key can be asked for again", shadowOf(app).getNextStartedService());
	}

	/**
	 * Builds a cache-service action intent that carries the key as FROM_URI.
	 */
	private Intent request(String action, String key) {
		return new Intent("com.EvteVex.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", key);
	}

	/** Runs the intent services started so far, and those they lead to, delivering the broadcasts. */
	@SuppressWarnings("unchecked")
	private void runStarted() throws Exception {
		shadowOf(getMainLooper()).idle();
		// A handled service may start more, so the loop repeats until none is left, idling the
		// looper after each one so broadcasts and posted work arrive in order.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// The class is looked up from the intent's component; every service started here is an
			// IntentService.
			Class<? extends IntentService> type =
					(Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
			shadowOf(getMainLooper()).idle();
		}
	}

	private void runLoader() {
		// Loads cache.dat the way selectFile's loader would, without going through the service.
		Intent load = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "cache.dat");
		Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent().destroy();
		shadowOf(getMainLooper()).idle();
	}

	private void writeCacheFile(String name, String key) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		// The path is a bare name; the tests check only the completed flag and the DOWNLOADED
		// state.
		map.setPath(key, "f.mp3");
		map.setCompleted(key, true);
		map.setStatus(key, DOWNLOADED);
		AudioCacheSaver.writeFile(app, name, map);
	}

	private Intent last(String action) {
		// Matching is by suffix and newest first, so ERROR also matches the loader's error
		// broadcast, and the newer of the two is returned.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().endsWith(action)) {
				return broadcasts.get(i);
			}
		}
		// Fails the test when no matching broadcast was recorded.
		throw new AssertionError("no broadcast " + action);
	}

	private int notifications() {
		// Counts the notifications still posted, which is how the tests see a progress
		// notification left up.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size();
	}
}
