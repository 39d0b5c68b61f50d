// Stand-in for the Shoutcast-style stream server the app talks to; it is not the real server.
// It serves the statistics line /7.html from its own counters, a live stream at / that loops
// through the folder's .wav files, and each file of the folder at /<name>.
// Run: java stubs/streamserver/StreamServer.java [port (8000)] [folder (src/main/assets)]
package streamserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on the loopback address with Shoutcast-style statistics.
 */
public class StreamServer {
    static final int MAX_LISTENERS = 32, BITRATE = 128;
    /** One live-stream connection is closed after this time or this many bytes. */
    static final long STREAM_MILLIS = 60000, STREAM_BYTES = 16L << 20;
    /** The stream is written in chunks of this size, one per CHUNK_MILLIS (about a wav's rate). */
    static final int CHUNK = 8192, CHUNK_MILLIS = 50;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> clients = new HashSet<>();
    private int current, peak;
    /** Index, among the folder's .wav files, of the one the stream now plays. */
    private int track;

    public StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(folder, name);
            if (name.equals("7.html")) {
                send(exchange, "text/html", statistics().getBytes(StandardCharsets.UTF_8));
            } else if (name.isEmpty()) {
                stream(exchange);
            } else if (name.indexOf('/') < 0 && file.isFile()) {
                String type = name.endsWith(".wav") ? "audio/x-wav"
                        : name.endsWith(".m3u") ? "audio/x-mpegurl" : "text/plain";
                send(exchange, type, Files.readAllBytes(file.toPath()));
            } else {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The /7.html body: current, status, peak, max, unique, bitrate, song title. */
    private synchronized String statistics() {
        File[] tracks = tracks();
        String song = tracks.length > 0 ? tracks[track % tracks.length].getName().replaceFirst("\\.[^.]*$", "") : "";
        // Stream status is fixed at 1 here, even when the folder has no .wav files to stream; a
        // Shoutcast server reports 0 while no source is connected.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + ","
                + BITRATE + "," + song + "</body></html>";
    }

    private File[] tracks() {
        File[] tracks = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        tracks = tracks != null ? tracks : new File[0];
        Arrays.sort(tracks);
        return tracks;
    }

    /** Writes the tracks one after the other, from the one now playing, for a bounded time and size. */
    private void stream(HttpExchange exchange) throws IOException {
        File[] tracks = tracks();
        if (tracks.length == 0) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            return;
        }
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            long sent = 0;
            while (sent < STREAM_BYTES && System.currentTimeMillis() < end) {
                int index;
                synchronized (this) {
                    index = track % tracks.length;
                }
                byte[] data = Files.readAllBytes(tracks[index].toPath());
                int at = 0;
                while (at < data.length && sent < STREAM_BYTES && System.currentTimeMillis() < end) {
                    int count = Math.min(CHUNK, data.length - at);
                    out.write(data, at, count);
                    out.flush();
                    at += count;
                    sent += count;
                    Thread.sleep(CHUNK_MILLIS);
                }
                synchronized (this) {
                    track = at == data.length ? index + 1 : index;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "src/main/assets");
        StreamServer server = new StreamServer(port, folder);
        server.start();
        System.out.println("Stream server stand-in on http://localhost:" + server.port() + "/ serving " + folder);
    }
}
