/*
 * Stand-in for every outside server the plug-in talks to: the channel server, the channel API,
 * the context API, the report server and the TV stations' sites. It is a small NanoHTTPD server
 * on 127.0.0.1; startAll() makes this JVM reach it for every http and https address (http.proxyHost
 * for http, a URL handler that sends https on as http), so no host or address in the code changes.
 * It answers from files under sites/<host>/<path> on the class path, and computes what the real
 * site would compute from the request (StationSites, ChannelApi).
 */
package com.ralredor.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class SiteServer extends NanoHTTPD {
    private static SiteServer instance;
    /** Every request served, as "host/path?query". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Hosts that answer 500 to everything, for tests of a site that is down. */
    public static final List<String> down = new CopyOnWriteArrayList<>();

    private SiteServer() {
        super("127.0.0.1", 0);
    }

    public static synchronized void startAll() {
        if (instance != null) {
            return;
        }
        try {
            instance = new SiteServer();
            instance.start(SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.getListeningPort()));
        if (System.getProperty("sitestub.https") == null) {
            System.setProperty("sitestub.https", "on");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
                }
            });
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String host = session.getHeaders().getOrDefault("host", "");
        if (uri.startsWith("http://")) {
            int slash = uri.indexOf('/', 7);
            host = uri.substring(7, slash < 0 ? uri.length() : slash);
            uri = slash < 0 ? "/" : uri.substring(slash);
        }
        host = host.replaceFirst(":\\d+$", "");
        String query = session.getQueryParameterString();
        requests.add(host + uri + (query == null ? "" : "?" + query));
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
            params.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        if (down.contains(host)) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "down");
        }
        Response computed = ChannelApi.serve(host, uri, params, session.getHeaders());
        if (computed == null) {
            computed = StationSites.serve(host, uri, params, session.getHeaders());
        }
        if (computed != null) {
            return computed;
        }
        byte[] file = file(host + uri);
        if (file == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
        }
        return newFixedLengthResponse(Response.Status.OK, mime(uri), new ByteArrayInputStream(file), file.length);
    }

    /** The stand-in data file sites/<host><path>, or null. */
    public static byte[] file(String hostAndPath) {
        try (InputStream in = SiteServer.class.getClassLoader().getResourceAsStream("sites/" + hostAndPath)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    public static String text(String hostAndPath) {
        byte[] bytes = file(hostAndPath);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static Response ok(String mime, String body) {
        return newFixedLengthResponse(Response.Status.OK, mime, body);
    }

    public static Response ok(String mime, byte[] body) {
        return newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(body), body.length);
    }

    public static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }

    private static String mime(String uri) {
        if (uri.endsWith(".json")) return "application/json";
        if (uri.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (uri.endsWith(".ts")) return "video/mp2t";
        return "text/plain";
    }
}
