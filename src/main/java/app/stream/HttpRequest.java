/*
 * Wraps one HttpURLConnection for a GET. The constructor opens it with 10-second connect and read
 * timeouts, and the header methods set request properties and return this for chaining. execute,
 * stream, bytes and body send the request and read the answer, so headers must be set before any
 * of them is called. Every checked IOException is rethrown as UncheckedIOException.
 */
package app.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP GET over HttpURLConnection. Failures surface as UncheckedIOException.
 */
public class HttpRequest {
    public static final int TIMEOUT_MS = 10000;
    public HttpURLConnection connection;

    public HttpRequest(String url, boolean followRedirects) {
        try {
            // openConnection only creates the connection object; nothing goes over the network
            // here.
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(url, true);
    }

    /**
     * With followRedirects false, a 3xx answer comes back as it is instead of being followed.
     */
    public static HttpRequest open(String url, boolean followRedirects) {
        return new HttpRequest(url, followRedirects);
    }

    public HttpRequest headers(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                connection.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return this;
    }

    public HttpRequest userAgent(String userAgent) {
        connection.setRequestProperty("User-Agent", userAgent);
        return this;
    }

    public HttpRequest referer(String referer) {
        connection.setRequestProperty("Referer", referer);
        return this;
    }

    /** Sends the request; the answer's code. */
    public int execute() {
        try {
            // The first response call sends the request; later calls return the stored code, so
            // stream can call execute again.
            return connection.getResponseCode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream stream() {
        try {
            // Codes of 400 and above read the error stream, so a 404 still yields its body rather
            // than an exception; getErrorStream can return null.
            return execute() < 400 ? connection.getInputStream() : connection.getErrorStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] bytes() {
        try (InputStream in = stream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The null check gives an empty array when there is no stream to read.
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String body() {
        // Always decodes as UTF-8, whatever charset the response declares.
        return body("UTF-8");
    }

    public String body(String charset) {
        try {
            // An unknown charset name throws UnsupportedEncodingException, which is rethrown
            // unchecked.
            return new String(bytes(), charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
