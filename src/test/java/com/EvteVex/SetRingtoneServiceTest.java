/*
 * Runs SetRingtoneService directly, without a screen: each case handles one intent for one item
 * and one sound type, then checks the single local broadcast, the system sound setting, the copied
 * file and the media row. A provider registered under the media authority keeps every inserted row
 * so the test can read it. Setup seeds a known notification sound, so failing cases can show it
 * stays unchanged.
 */
package com.EvteVex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions are named with this prefix.
     */
    private static final String PREFIX = "com.EvteVex.SetRingtoneService.";
    private static final String OLD_SOUND = "content://media/internal/audio/media/7";

    /** The host's stand-in for the device's media provider: keeps the inserted rows. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Copies of the inserted values, in insert order; insert returns the uri with the 1-based
         * row number appended, so the first insert gives .../1 and getType reads rows.get(0).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }
        @Override public String getType(Uri uri) {
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1)
                    .getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Delete and update change nothing and query returns null; the service's success is judged
         * by the inserted rows alone.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private MediaProvider media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Seeds the current notification sound that failed runs must leave in place.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, OLD_SOUND);
        broadcasts = ServiceHost.record(app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    /**
     * handleIntent runs the service's work synchronously; the idle then delivers the local
     * broadcasts, exactly one of which must arrive, and it is removed so the next call starts from
     * an empty list.
     */
    private Intent setAs(String uri, AudioItem.TrackType kind, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Track one", "", kind))
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    /**
     * Where the service is expected to copy a notification sound.
     */
    private static File soundFile(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), name);
    }

    @Test
    public void assetBecomesDefaultNotificationSound() throws Exception {
        // A FILE item here is an asset name, read from the app's assets.
        Intent done = setAs("track_one.wav", AudioItem.TrackType.FILE, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "RINGTONE_SET", done.getAction());
        String newUri = done.getStringExtra(PREFIX + "RINGTONE_URI");
        assertEquals(newUri, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals(Uri.parse(newUri), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        File file = soundFile("track_one.wav");
        try (InputStream asset = app.getAssets().open("track_one.wav")) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        ContentValues row = media.rows.get(0);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // Only the flag for the requested type is set; ringtone and alarm stay false.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void missingAssetOrLiveStreamSendsErrorAndKeepsDefault() {
        // Both calls run before the loop starts, each checking its own single broadcast; a missing
        // asset and a stream both fail.
        for (Intent failed : new Intent[] {
                setAs("missing.wav", AudioItem.TrackType.FILE, RingtoneManager.TYPE_NOTIFICATION),
                setAs("http://localhost:8000/live", AudioItem.TrackType.STREAM, RingtoneManager.TYPE_NOTIFICATION) }) {
            assertEquals(PREFIX + "ERROR", failed.getAction());
            assertFalse(failed.getStringExtra(PREFIX + "ERROR_MESSAGE").isEmpty());
        }
        // Neither failure may change the setting, leave a file or add a media row.
        assertEquals(OLD_SOUND, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertFalse(soundFile("missing.wav").exists());
        assertTrue(media.rows.isEmpty());
    }
}
