/*
 * Runs one NanoHTTPD server on the loopback address, on a port the system picks, and keeps it in
 * static fields so the rest of the program can read port. serve takes the url query parameter and
 * dispatches on the path. The playlist routes fetch text from a source class and return it whole,
 * while the segment route streams the upstream body in chunks. Segment streams are tracked in a
 * shared list so stopPlayback can cut every transfer in progress. stopServer always does that
 * before it stops the listener.
 */
package app.stream;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

/**
 * The local proxy on 127.0.0.1 that some sources hand the player: it fetches the real playlist
 * or segment with the headers its site wants. Routes: /ahtv.m3u8, /ahtv.ts, /a and /mstv, each
 * with the real address in the url parameter.
 */
public class LocalServer extends NanoHTTPD {
    /**
     * Zero until startServer succeeds; it is read back from the server because the constructor
     * asks for port 0.
     */
    public static int port;
    public static LocalServer instance;
    public static final List<Closeable> open = new CopyOnWriteArrayList<>();

    public LocalServer() {
        super("127.0.0.1", 0);
    }

    /**
     * Synchronized with stopServer so two callers cannot both create a server. A failed start
     * leaves instance null, so a later call tries again.
     */
    public static synchronized void startServer() {
        if (instance == null) {
            try {
                LocalServer server = new LocalServer();
                // The second argument asks NanoHTTPD to run its listener as a daemon thread.
                server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
                port = server.getListeningPort();
                instance = server;
            } catch (IOException e) {
                Logger.error("LocalServer", "start", e);
            }
        }
    }

    public static synchronized void stopServer() {
        stopPlayback();
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    /** Ends the upstream streams that are being served. */
    public static void stopPlayback() {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, List<String>> params = session.getParameters();
        List<String> urls = params.get("url");
        // Only the first url value is used; a missing parameter becomes "" and is rejected just
        // below.
        String url = urls == null || urls.isEmpty() ? "" : urls.get(0);
        if (SpiderUtil.isEmpty(url)) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "no url");
        }
        String mpegUrl = "application/vnd.apple.mpegurl";
        switch (session.getUri()) {
            case "/ahtv.m3u8":
                return playlist(mpegUrl, AhtvProxySource.buildProxyPlaylist(url));
            case "/ahtv.ts":
                InputStream upstream = AhtvProxySource.fetchStream(url);
                if (upstream == null) {
                    return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "");
                }
                // Listed while it is being sent; closing it, by the server or by stopPlayback, unlists it.
                InputStream in = new FilterInputStream(upstream) {
                    @Override
                    public void close() throws IOException {
                        open.remove(this);
                        super.close();
                    }
                };
                // The wrapper itself is listed, so it is the same object its close() removes from
                // the list.
                open.add(in);
                return newChunkedResponse(Response.Status.OK, "video/mp2t", in);
            case "/a":
                // Relative lines of the fetched playlist are rewritten against url, so the player
                // fetches those entries from the upstream host directly instead of through this
                // server.
                return playlist(mpegUrl, absolute(url, CrawlStreamSource.fetchText(url)));
            case "/mstv":
                return playlist(mpegUrl, absolute(url, MstvStreamSource.fetchUtf8(url)));
            default:
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
        }
    }

    /**
     * A null or empty body means the fetch gave nothing, and it is answered with 503 rather than
     * an empty playlist.
     */
    private Response playlist(String mime, String body) {
        if (SpiderUtil.isEmpty(body)) {
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "");
        }
        return newFixedLengthResponse(Response.Status.OK, mime, body);
    }

    /** Relative URI lines of a playlist made absolute against the playlist's own address. */
    public static String absolute(String base, String playlist) {
        if (playlist == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        // URI.create throws IllegalArgumentException for a malformed base, and nothing in this
        // method catches it.
        URI baseUri = URI.create(base);
        // Splitting on "\n" keeps any "\r" at line ends. Non-URI lines are copied untrimmed, and
        // every output line ends with "\n".
        for (String line : playlist.split("\n")) {
            String trimmed = line.trim();
            // A line is resolved only when it is not blank, is not a "#" tag and contains no
            // "://". For example, a base ending ".../live/index.m3u8" turns the line "seg1.ts"
            // into ".../live/seg1.ts".
            boolean uriLine = !trimmed.isEmpty() && !trimmed.startsWith("#") && !trimmed.contains("://");
            out.append(uriLine ? baseUri.resolve(trimmed).toString() : line).append('\n');
        }
        return out.toString();
    }
}
