/*
 * Resolves a channel link into a playable address served by the local HTTP server, and supplies
 * the helpers that server can call to rewrite and fetch the stream. resolveUrl requests the remote
 * m3u8 endpoint and wraps the Location response header in a local /ahtv.m3u8 URL.
 * buildProxyPlaylist downloads a playlist and points its segment lines at a local /ahtv.ts URL,
 * whose content fetchStream can download. All three requests send the same static header map.
 */
package app.stream;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;

public class AhtvProxySource extends PlayJsonSource {

    /**
     * Filled once by the static block and sent by every request in this class; it is public and
     * mutable, so any change affects all later requests.
     */
    public static final HashMap<String, String> headers = new HashMap<>();

    static {
        headers.put("Referer", "http://v.ahtv.cn/live/");
        headers.put("X-Requested-With", "ShockwaveFlash/23.0.0.162");
        headers.put("User-Agent", NetworkUtils.userAgent());
    }

    @Override
    public String resolveUrl(Context context, String link) {
        link = stripScheme(link);
        if (SpiderUtil.isEmpty(link)) {
            return "";
        }
        try {
            String url = String.format("http://v.ahtv.cn/m2o/m3u8.php?url=http://live.ahtv.cn/live/%s.m3u8", link);
            HttpRequest httpRequest = HttpRequest.open(url, false).headers(headers);
            httpRequest.execute();
            // The stream address comes from the Location header, not the body; a response without
            // that header makes the method return "".
            String value = httpRequest.connection.getHeaderField("Location");
            if (SpiderUtil.isEmpty(value)) {
                return "";
            }
            String address = "http://127.0.0.1:" + LocalServer.port;
            // The redirect target is URL-encoded so the local server receives it intact as one
            // query value.
            return address + "/ahtv.m3u8?url=" + URLEncoder.encode(value);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String buildProxyPlaylist(String link) {
        try {
            String body = HttpRequest.get(link).headers(headers).body();
            Uri uri = Uri.parse(link);
            String authority = uri.getAuthority();
            String proxy = "http://127.0.0.1:" + LocalServer.port;
            String path = uri.getPath();
            String url = proxy + "/ahtv.ts?url=" + URLEncoder.encode("http://" + authority + path.replace(uri.getLastPathSegment(), ""));
            // Example: "#EXTINF:4,\nseg1.ts" becomes "#EXTINF:4,\n" + proxy base + "seg1.ts"; a
            // segment on the very first line has no preceding newline and is left as is.
            if (body.endsWith("\n")) {
                body = body.substring(0, body.lastIndexOf("\n"));
            }
            // prefix every segment line (not starting with '#') with the local proxy address
            return body.trim().replaceAll("\\n(?!#)", "\n" + url);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static InputStream fetchStream(String link) {
        try {
            // Any Throwable, including Errors, yields null, so callers must check for null.
            return HttpRequest.get(link).headers(headers).stream();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
