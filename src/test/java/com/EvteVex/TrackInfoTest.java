/*
 * Tests MetadataFetchTask, which reads the statistics line over HTTP, and AssetInfoTask, which
 * reads tags from an asset, using a StreamServer on a free port over a temporary folder. Each task
 * is started with execute, and the run helper waits for it and idles the main looper so the
 * listener stores its TrackInfo in reported. Failed or malformed input must give the very same
 * TrackInfo.empty() instance, which is checked with assertSame.
 */
package com.EvteVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

/**
 * The track-info tasks: stream statistics from the stream-server stand-in and the 7.html rules,
 * asset tags, cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StreamServer server;
    private String streamUri;
    /** What the listener received; null while it has not been called. */
    private TrackInfo reported;
    private final TrackInfoTaskListener listener = new TrackInfoTaskListener() {
        @Override
        public void taskDidComplete(TrackInfo info) {
            reported = info;
        }
    };

    @Before
    public void startServer() throws Exception {
        File folder = temp.newFolder("music");
        // The two names sort so that "first song" plays first, and its 1,000,000 bytes take about
        // 122 chunks of 8192 bytes at 50 ms each, about 6 s, so the title cannot move on during
        // the test.
        Files.write(new File(folder, "first song.wav").toPath(), new byte[1000000]);
        Files.write(new File(folder, "second song.wav").toPath(), new byte[1000]);
        // Port 0 lets the system choose a free port, which port() then reads back for the URI.
        server = new StreamServer(0, folder);
        server.start();
        streamUri = "http://localhost:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the started task's end and delivers its result on the main looper. */
    private TrackInfo run(AsyncTask<?, ?, TrackInfo> started) throws Exception {
        // get() only waits for the background work; the listener call is queued on the main
        // looper, and idling the looper delivers it.
        started.get();
        shadowOf(Looper.getMainLooper()).idle();
        return reported;
    }

    @Test
    public void streamStatisticsComeFromTheServerAndAFailedFetchGivesEmpty() throws Exception {
        // An open stream connection counts as a listener.
        InputStream stream = new URL(streamUri).openStream();
        // Once one byte arrives, the server has already counted this connection, so the counters
        // that follow include it.
        stream.read();
        TrackInfo info = run(new MetadataFetchTask(listener).execute(streamUri));
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        // Unique listeners are counted by host address, and every connection here comes from the
        // loopback address, so the count is one.
        assertEquals(1, info.uniqueListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("first song", info.getTitle());
        stream.close();

        server.stop();
        // Clearing the field means a listener that is never called makes run return null, not the
        // earlier result.
        reported = null;
        assertSame(TrackInfo.empty(), run(new MetadataFetchTask(listener).execute(streamUri)));
    }

    @Test
    public void statisticsLineRules() {
        TrackInfo info = MetadataFetchTask.parse(
                "<html><head><meta content=\"no-cache\"></head><body>3,1,7,50,5,64,Band - Song, Part 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Band - Song, Part 2", info.getTitle());

        // Six fields with no title still parse, giving an empty title.
        assertEquals("", MetadataFetchTask.parse("<body>0,0,0,32,0,128</body>").getTitle());
        assertSame(TrackInfo.empty(), MetadataFetchTask.parse("<body>1,1,1,32,128</body>"));
        assertSame(TrackInfo.empty(), MetadataFetchTask.parse("<body>1,1,x,32,1,128,Song</body>"));
        assertSame(TrackInfo.empty(), MetadataFetchTask.parse("Not Found"));
    }

    private AssetFileDescriptor asset(String name) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), new byte[64]);
        // The contents only have to exist, because the tags come from the shadow retriever and not
        // from the bytes.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    @Test
    public void assetTagsAndUntaggedAsset() throws Exception {
        AssetFileDescriptor tagged = asset("tagged.wav");
        // Built from the same descriptor, offset and length as the asset, so the tags registered
        // here are the ones found when the task reads it.
        DataSource source = DataSource.toDataSource(
                tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190301T000000.000Z");
        TrackInfo info = run(new AssetInfoTask(listener).execute(tagged));
        assertEquals("Intro", info.getTitle());
        assertEquals("Host", info.artist);
        assertEquals("", info.album);
        // The year is taken from the start of the date value, so "20190301T000000.000Z" becomes
        // "2019".
        assertEquals("2019", info.year);

        // An asset with no registered tags gives the empty result.
        assertSame(TrackInfo.empty(), run(new AssetInfoTask(listener).execute(asset("plain.wav"))));
    }

    @Test
    public void taskCancelledBeforeItsResultArrivesReportsNothing() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(streamUri).get();
        // The result is still queued when cancel is called, so AsyncTask delivers a cancellation
        // instead and the listener is never called.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reported);
    }
}
