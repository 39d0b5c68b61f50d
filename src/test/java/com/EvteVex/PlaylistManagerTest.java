/*
 * Runs the Audio68849 playlist manager's LOAD, EXPAND and CANCEL requests through ServiceHost. It
 * checks the last broadcast, its STATUS extra, and the status the manager stores and readStatus
 * reads back. expand seeds the current playlist with a fixed id and asks for the track arrays to
 * be expanded, then saved. The LOAD cases rewrite the saved file's lastModified to put it inside
 * or outside the age limit. Cancellation is checked twice: mid-expand, through a subclass whose
 * Resources send CANCEL on the first array read, and before the expand begins. The last test goes
 * through the Audio69034 screen's refresh menu item.
 */
package com.EvteVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The playlist managers' intents LOAD, EXPAND, SAVE and CANCEL, their stored status and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names start with this prefix; extras use the shorter EXTRA one.
     */
    private static final String PREFIX = "com.EvteVex.Audio68849.PlaylistManager.";
    private static final String EXTRA = "com.EvteVex.PlaylistManager.extra.";
    /**
     * Name of the saved playlist file in the app's private files.
     */
    private static final String FILE = "Audio68849_playlist.json";
    private List<Intent> broadcasts;
    private ServiceHost host;

    @Before
    public void listen() {
        host = new ServiceHost();
        String broadcastPrefix = PREFIX + "broadcast.";
        // Records the five manager broadcasts in the order they arrive.
        broadcasts = ServiceHost.record(host.app, broadcastPrefix + "PLAYLIST_LOADED",
                broadcastPrefix + "PLAYLIST_NOT_LOADED", broadcastPrefix + "PLAYLIST_SAVED",
                broadcastPrefix + "PLAYLIST_EXPANDED", broadcastPrefix + "ERROR");
    }

    private Intent request(String action) {
        // Each request names the manager class explicitly, along with the file to use.
        return new Intent(PREFIX + "action." + action, null, host.app, Audio68849_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand(int filesRes) {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(host.app);
        // EXPAND works on the current playlist set here, and the expanded playlist keeps this id.
        seed.playlistId = "Audio68849/playlist_0";
        Audio68849_PlaylistManager.setCurrentPlaylist(seed.build());
        // The files array is a parameter so a test can point it at another array; the other arrays
        // are fixed, and the result is saved after expanding.
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", filesRes)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio69034_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio69034_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio69034_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent last() {
        host.pump();
        // With nothing recorded this is get(-1), which throws IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return Audio68849_PlaylistManager.readStatus(host.app);
    }

    /** Rewrites the save time of the saved playlist file. */
    private void saveTime(long time) throws Exception {
        // The saved file is JSON; only its lastModified field is replaced, and the rest is written
        // back as read.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        json.put("lastModified", time);
        // MODE_PRIVATE replaces the file's contents.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expandThenLoadWithinTheAgeLimitOnBothSides() throws Exception {
        Intent expand = expand(R.array.Audio69034_track_files);
        // The service holds the seed playlist, so the test can see it replaced by the expanded
        // one.
        host.audioService.setPlaylist(Audio68849_PlaylistManager.getCurrentPlaylist());
        host.run(expand);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(4, Audio68849_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("the service holds the expanded list", 4, host.audioService.getPlaylist().size());

        // With the current playlist cleared, the next one can only come from the file.
        Audio68849_PlaylistManager.setCurrentPlaylist(null);
        // Saved moments ago, the file is within the 60000 ms limit, so LOAD answers
        // PLAYLIST_LOADED and stores FRESH.
        host.run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Episode Two", Audio68849_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        // Two minutes in the past and two minutes in the future both fall outside a one-minute
        // limit, so a save time ahead of the clock is also STALE.
        for (long time : new long[]{System.currentTimeMillis() - 120000L, System.currentTimeMillis() + 120000L}) {
            saveTime(time);
            host.run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
            Intent answer = last();
            assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
            assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
        }
        // The file still holds the future save time from the last pass of the loop.
        host.run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("any age is taken with no limit", PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
    }

    @Test
    public void loadOfAMissingFileIsNotLoadedNotFound() {
        // Deleting first makes the case independent of files other tests saved.
        host.app.deleteFile(FILE);
        host.run(request("LOAD"));
        Intent answer = last();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    /** A manager that is sent CANCEL while its EXPAND reads the arrays. */
    public static class CancelledWhileExpanding extends Audio68849_PlaylistManager {
        @Override
        public Resources getResources() {
            final Resources resources = super.getResources();
            // The wrapper shares the real assets, metrics and configuration, so array reads return
            // the same values.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                    resources.getConfiguration()) {
                private boolean cancelSent;

                @Override
                public String[] getStringArray(int id) {
                    // Only the first array read sends the cancel, so it arrives once, after the
                    // expand has begun.
                    if (!cancelSent) {
                        cancelSent = true;
                        // onStartCommand is called on the running service with startId 2, as a
                        // second start would be.
                        onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
                    }
                    return resources.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelDuringExpandEndsCancelledExpanding() {
        Intent expand = expand(R.array.Audio69034_track_files);
        // handleIntent runs the EXPAND, and the cancel arrives from inside it.
        Robolectric.buildIntentService(CancelledWhileExpanding.class, expand).create().handleIntent();
        Intent answer = last();
        assertEquals(PREFIX + "broadcast.ERROR", answer.getAction());
        assertEquals("CANCELLED_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // A cancel that comes before the expand starts gets the same one answer.
        broadcasts.clear();
        // Created but not yet handled, so the CANCEL below arrives before the EXPAND starts.
        IntentServiceController<Audio68849_PlaylistManager> early = Robolectric.buildIntentService(
                Audio68849_PlaylistManager.class, expand(R.array.Audio69034_track_files)).create();
        early.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        early.handleIntent();
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        // Exactly one broadcast: the early cancel produces no separate answer of its own.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void anUnreadablePlaylistFileEndsTheRefreshInErrorExpanding() {
        // setup() takes the screen through create, start and resume.
        Audio69034 screen = Robolectric.buildActivity(Audio69034.class).setup().get();
        host.pump();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Selecting refresh starts an EXPAND and shows a progress view on the menu item.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // The EXPAND the screen started is taken, and its files array is swapped before it runs.
        Intent expand = shadowOf(host.app).getNextStartedService();
        // the types array names a playlist file "playlist", which the assets do not have
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio69034_track_types);
        host.run(expand);
        host.pump();
        // The failure is stored under the Audio69034 manager's status, and the screen removes the
        // refresh progress view.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio69034_PlaylistManager.readStatus(screen));
        assertNull(refresh.getActionView());
    }
}
