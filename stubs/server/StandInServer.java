/*
 * A stand-in for the remote web host and the Shoutcast radio server that the app's remote tracks point at
 * (http://localhost:8317/...). It is NOT the real server: a small JDK-only HTTP server for trying the app
 * and for the tests on machines that have no such server. It serves the files of a media folder, an .m3u
 * playlist listing some of them, a live stream sending one file's bytes in a loop to each client, and the
 * stream's Shoutcast 7.html statistics line computed from what it really serves.
 *
 * Run alone from the project folder: java stubs/server/StandInServer.java
 * (port from stubs/server/server.properties, env STANDIN_PORT overrides; serves stubs/server/media).
 * Tests start it in-process with StandInServer.start(port, mediaFolder) and end it with stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The stand-in radio server and web host. */
public class StandInServer {

    /** The file of the media folder that /stream sends in a loop. */
    private static final String STREAM_FILE = "stream_source.wav";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File mediaFolder;
    private final int maxListeners;
    private final String streamTitle;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private StandInServer(final int port, final File mediaFolder, final Properties settings) throws IOException {
        this.mediaFolder = mediaFolder;
        this.maxListeners = Integer.parseInt(settings.getProperty("max_listeners", "32").trim());
        this.streamTitle = settings.getProperty("stream_title", STREAM_FILE).trim();
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        this.executor = Executors.newCachedThreadPool();
        this.server.setExecutor(this.executor);
        this.server.createContext("/files/", this::serveFile);
        this.server.createContext("/playlist.m3u", e -> send(e, "audio/x-mpegurl", read("playlist.m3u")));
        this.server.createContext("/stream", this::serveStream);
        this.server.createContext("/7.html", this::serveStats);
        this.server.createContext("/html/", e -> send(e, "text/html",
                "<html><body><p>A web page, not audio.</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        this.server.start();
    }

    /**
     * Starts a server on the given port serving the given media folder. Its settings (max_listeners,
     * stream_title) come from server.properties beside the media folder, if there is one.
     */
    public static StandInServer start(final int port, final File mediaFolder) throws IOException {
        return new StandInServer(port, mediaFolder, loadSettings(new File(mediaFolder.getAbsoluteFile().getParentFile(), "server.properties")));
    }

    /** Stops the server and ends the streams it is sending. */
    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    /** Runs the server from the project folder until killed. */
    public static void main(final String[] args) throws IOException {
        final File folder = new File("stubs/server");
        final String envPort = System.getenv("STANDIN_PORT");
        final int port = Integer.parseInt(envPort != null && !envPort.isEmpty() ? envPort
                : loadSettings(new File(folder, "server.properties")).getProperty("port", "8317").trim());
        start(port, new File(folder, "media"));
        final String base = "http://localhost:" + port;
        System.out.println("Stand-in radio server and web host (not the real server) on " + base);
        for (final String name : new File(folder, "media").list()) {
            System.out.println("  " + base + "/files/" + name);
        }
        System.out.println("  " + base + "/playlist.m3u\n  " + base + "/stream\n  " + base + "/7.html\n  "
                + base + "/html/page.html");
    }

    private static Properties loadSettings(final File file) throws IOException {
        final Properties settings = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    private byte[] read(final String name) throws IOException {
        return Files.readAllBytes(new File(this.mediaFolder, name).toPath());
    }

    private void serveFile(final HttpExchange exchange) throws IOException {
        final String name = new File(exchange.getRequestURI().getPath().substring("/files/".length())).getName();
        if (!new File(this.mediaFolder, name).isFile()) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, name.endsWith(".wav") ? "audio/x-wav" : "application/octet-stream", read(name));
    }

    /** Sends the stream file's bytes in a loop, at its own byte rate, until the client goes away. */
    private void serveStream(final HttpExchange exchange) throws IOException {
        final byte[] data = read(STREAM_FILE);
        final int byteRate = byteRate(data);
        final int listenersNow = this.listeners.incrementAndGet();
        this.peakListeners.accumulateAndGet(listenersNow, Math::max);
        this.uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        // Only a Content-Type header is set; a Shoutcast server also adds icy- headers such as
        // icy-name and icy-br and, when the client sends Icy-MetaData: 1, weaves title metadata
        // into the audio.
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            final int chunk = Math.max(1, byteRate / 4);
            while (true) {
                for (int offset = 0; offset < data.length; offset += chunk) {
                    out.write(data, offset, Math.min(chunk, data.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException clientGone) {
            // The client disconnected or the server stopped.
        } finally {
            this.listeners.decrementAndGet();
            exchange.close();
        }
    }

    /** The byte rate in the WAV header (offset 28, little-endian). */
    private static int byteRate(final byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    /** Shoutcast 7.html: current listeners, status, peak, max, unique, bitrate (kbps), title. */
    private void serveStats(final HttpExchange exchange) throws IOException {
        final int bitrate = byteRate(read(STREAM_FILE)) * 8 / 1000;
        // The second field, the stream status, is fixed at 1 here, whereas a Shoutcast server
        // reports 0 when no source is connected.
        final String line = this.listeners.get() + ",1," + this.peakListeners.get() + "," + this.maxListeners + ","
                + this.uniqueListeners.size() + "," + bitrate + "," + this.streamTitle;
        send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final String type, final byte[] body) throws IOException {
        send(exchange, HttpURLConnection.HTTP_OK, type, body);
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
