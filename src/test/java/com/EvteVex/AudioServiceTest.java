/*
 * Drives AudioService through its start intents and public methods under Robolectric, with
 * shadowed media players. Every source reports a one-second duration, and the source ending in
 * broken fails at 500 ms. send delivers an intent through the service controller and idles the
 * main looper, and pass advances the looper clock so playback reaches completion or failure.
 * events turns the recorded broadcasts into short text and clears them, so each assertion sees
 * only what happened since the previous call. The last test covers a PLAY for a playlist the
 * service does not hold, which waits until that playlist arrives through the static load callback.
 */
package com.EvteVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/**
 * Drives AudioService by its intents, as the screens do, and reads its broadcasts and state.
 * Every medium plays for one second; the one named "broken" fails half a second in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Only a prefix for track URIs; the shadowed player gives its media info without making any
	 * connection.
	 */
	private static final String URL = "http://localhost:8000/";

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// Set before the service is created, so every player the service makes gets this info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// 1000 ms long, with no preparation delay.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			// Sources are compared as DataSource values, so only the exact broken URI fails.
			if (source.equals(DataSource.toDataSource(URL + "broken")))
				info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		});
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		broadcasts = ServiceHost.record(app, AudioService.BROADCAST_STATE_CHANGED,
				AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
				AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
	}

	/**
	 * Titles are T0, T1 and so on, so events can tell tracks apart; no descriptions or types are
	 * given.
	 */
	private static Playlist playlist(String id, String folder, String... files) {
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++)
			titles[i] = "T" + i;
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
		builder.folder = folder;
		return builder.setItems(files, titles, new String[0], new String[0]).build();
	}

	/**
	 * Builds count URIs under URL from id and index, for example a0 and a1, and hands the playlist
	 * to the service before returning it.
	 */
	private Playlist remote(String id, int count) {
		String[] files = new String[count];
		for (int i = 0; i < count; i++)
			files[i] = URL + id + i;
		Playlist playlist = playlist(id, "", files);
		service.setPlaylist(playlist);
		return playlist;
	}

	/**
	 * A negative index sends no track index.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action);
		if (index >= 0)
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		// startCommand delivers the intent through onStartCommand with startId 1; idling then runs
		// what the service posted.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pass(long millis) {
		// Moves the looper clock forward, firing scheduled player events such as completion at
		// 1000 ms or the error at 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The broadcasts since the last call: actions, with the state or message they carry. */
	private String events() {
		StringBuilder text = new StringBuilder();
		for (Intent intent : broadcasts) {
			String action = intent.getAction();
			// Keeps the last dotted segment of the action, for example STATE_CHANGED.
			text.append(action.substring(action.lastIndexOf('.') + 1));
			if (intent.hasExtra(AudioService.EXTRA_STATE))
				text.append(':').append(intent.getStringExtra(AudioService.EXTRA_STATE));
			if (intent.hasExtra(AudioService.EXTRA_NOW_PLAYING_TEXT))
				text.append(':').append(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
			if (intent.hasExtra(AudioService.EXTRA_ERROR_MESSAGE))
				text.append(':').append(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			text.append(' ');
		}
		// Clearing makes the next call report only newer broadcasts.
		broadcasts.clear();
		return text.toString().trim();
	}

	@Test
	public void playPauseResumeSeekStop() {
		Playlist playlist = remote("a", 2);
		send(AudioService.ACTION_PLAY, 1);
		assertEquals("TRACK_CHANGED STATE_CHANGED:Preparing NOW_PLAYING_TEXT_CHANGED:T1 STATE_CHANGED:Playing",
				events());
		assertEquals(1, playlist.currentIndex());
		assertEquals("T1", service.getTitle());
		// The duration comes from the shadow's 1000 ms media info.
		assertEquals(1000, service.getDuration());
		assertSame(AudioService.PlaybackState.Playing, playlist.playerState);

		// 300 ms of playback, so the paused position is at least 300.
		pass(300);
		send(AudioService.ACTION_PAUSE, -1);
		assertEquals("STATE_CHANGED:Paused", events());
		int paused = service.getPosition();
		assertTrue(paused >= 300);
		// PLAY of the paused track resumes it where it was.
		send(AudioService.ACTION_PLAY, 1);
		assertEquals("STATE_CHANGED:Playing", events());
		assertTrue(service.getPosition() >= paused);

		// seekTo is a direct call, so the looper is idled by hand; the first broadcast after it
		// carries the seek position.
		service.seekTo(800);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(800, broadcasts.get(0).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
		// Discards the seek broadcasts.
		events();

		send(AudioService.ACTION_STOP, -1);
		assertEquals("STATE_CHANGED:Stopped", events());
		// After STOP the service reports no track: an empty title and -1 for both position and
		// duration.
		assertFalse(service.hasTrack());
		assertEquals("", service.getTitle());
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertSame(AudioService.PlaybackState.Stopped, playlist.playerState);
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		Playlist playlist = remote("b", 3);
		send(AudioService.ACTION_PLAY, 0);
		send(AudioService.ACTION_NEXT, -1);
		assertEquals(1, playlist.currentIndex());
		assertEquals(URL + "b1", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		send(AudioService.ACTION_PREVIOUS, -1);
		assertEquals(URL + "b0", service.getCurrentItem().uri);
		// Cleared so the next check sees that a PREVIOUS at index 0 broadcasts nothing.
		events();
		// Nothing before the first track without ALL_TRACKS: it keeps playing.
		send(AudioService.ACTION_PREVIOUS, -1);
		assertEquals("", events());
		assertEquals(0, playlist.currentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		Playlist playlist = remote("c", 2);
		// ONE_TRACK replays track 1 when it completes at 1000 ms.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(AudioService.ACTION_PLAY, 1);
		events();
		// One full duration: the track completes and starts over, so the same index is prepared
		// and played again.
		pass(1000);
		assertEquals(1, playlist.currentIndex());
		assertTrue(events().endsWith("STATE_CHANGED:Preparing NOW_PLAYING_TEXT_CHANGED:T1 STATE_CHANGED:Playing"));

		// The mode read at the next completion decides: from the last track, ALL_TRACKS wraps to
		// 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		pass(1000);
		assertEquals(0, playlist.currentIndex());
		assertTrue(service.isPlaying());

		// With OFF, track 0 completes into track 1, which then completes with nothing after it and
		// stops.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		pass(1000);
		assertEquals(URL + "c1", service.getCurrentItem().uri);
		events();
		pass(1000);
		assertEquals("STATE_CHANGED:Stopped", events());
		assertFalse(service.hasTrack());
	}

	@Test
	public void aTrackThatFailsStopsWithAnError() throws Exception {
		// An asset opens through the playlist's folder: there is no "sub/track_one.wav".
		service.setPlaylist(playlist("d", "sub", "track_one.wav"));
		// A file missing from the folder fails at once: Stopped, then an error that names the
		// title.
		send(AudioService.ACTION_PLAY, 0);
		assertEquals("STATE_CHANGED:Stopped ERROR:Unable to play T0", events());
		// Same id with no folder, so track 0 now opens, and the broken URI is track 1.
		service.setPlaylist(playlist("d", "", "track_one.wav", URL + "broken"));
		send(AudioService.ACTION_PLAY, 0);
		assertTrue(service.isPlaying());

		send(AudioService.ACTION_NEXT, -1);
		events();
		// The broken source fails 500 ms in, which stops the service and clears its track.
		pass(500);
		assertEquals("STATE_CHANGED:Stopped ERROR:Unable to play T1", events());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsForItToLoad() {
		Playlist held = remote("e", 2);
		// The load intent is for the playlist manager; the service is expected to send it instead
		// of playing.
		Intent load = new Intent("load", null, app, Audio68849_PlaylistManager.class);
		Intent play = new Intent(AudioService.ACTION_PLAY)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "f")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
						PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// A PLAY for playlist f, which the service does not hold, carrying a pending intent that
		// loads it.
		controller.withIntent(play).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The pending intent was sent, while the held playlist and the stopped state stay as they
		// were.
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertSame(held, service.getPlaylist());
		assertTrue(service.isStopped());

		// Another playlist is not taken; the awaited one is, and its track plays.
		AudioService.onPlaylistLoaded(playlist("g", "", URL + "g0"));
		// The static callback's work reaches the service through the main looper, so each handover
		// is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(held, service.getPlaylist());
		Playlist loaded = playlist("f", "", URL + "f0", URL + "f1");
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		// The awaited PLAY's index 1 is applied to the loaded playlist.
		assertEquals(1, loaded.currentIndex());
		assertTrue(service.isPlaying());

		// A screen handing over its playlist cancels a pending play.
		controller.withIntent(play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "h")).startCommand(0, 1);
		service.setPendingPlay(false);
		// The pending play was cleared first, so the expanded h does not replace the playlist that
		// is playing.
		AudioService.onPlaylistExpanded(playlist("h", "", URL + "h0", URL + "h1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
	}
}
