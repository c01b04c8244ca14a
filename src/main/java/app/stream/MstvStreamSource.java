/*
 * Turns a stream id into a local /mstv proxy URL through steps that must run in order: a
 * keep-alive request for the server time, a program list for the current play URL, a fetch of that
 * playlist, then a choice of what to hand to the proxy. If the playlist has no ".ts?" its first
 * non-tag line is proxied, made absolute against the play URL's directory when relative. Otherwise
 * the play URL itself is proxied. fetchUtf8 and getResult are the two HTTP helpers, both with
 * 5-second connect and read timeouts.
 */
package app.stream;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLEncoder;

public class MstvStreamSource extends PlayJsonSource {
    @Override
    public String resolveUrl(Context context, String link) {
        // Blank input returns null here, while later failures return "", so callers can see two
        // different empty results.
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        try {
            String streamId = stripScheme(link);

            // Time is fetched first because getPlayUrl sends it as its time parameter.
            String time = fetchServerTime(streamId);

            String playUrl = getPlayUrl(streamId, time);
            if (SpiderUtil.isEmpty(playUrl)) {
                return "";
            }

            Uri uri = Uri.parse(playUrl);
            String authority = uri.getAuthority();
            String result = fetchUtf8(playUrl);
            String body = "";
            if (!SpiderUtil.isEmpty(result)) {
                // If the body contains ".ts?" the loop is skipped and body stays empty, so the
                // original play URL is proxied below.
                if (!result.contains(".ts?")) {
                    // first line of the playlist that is not a tag
                    for (String line : result.split("\\r?\\n")) {
                        if (line != null && !line.startsWith("#")) {
                            body = line;
                            break;
                        }
                    }
                }
            }
            String proxyUrl = "http://127.0.0.1:" + LocalServer.port;
            if (!SpiderUtil.isEmpty(body)) {
                String segment = uri.getPath().replace(uri.getLastPathSegment(), "");
                return proxyUrl + "/mstv?url=" + URLEncoder.encode(body.startsWith("http") ? body : "http://" + authority + segment + body);
            }
            return proxyUrl + "/mstv?url=" + URLEncoder.encode(playUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Timeouts are set on the connection before body() sends the request; the response is decoded
     * as UTF-8.
     */
    public static String fetchUtf8(String url) {
        HttpRequest httpRequest = HttpRequest.get(url);
        httpRequest.connection.setConnectTimeout(5 * 1000);
        httpRequest.connection.setReadTimeout(5 * 1000);
        httpRequest = httpRequest.userAgent(NetworkUtils.userAgent());
        httpRequest.connection.setRequestProperty("Accept-Charset", "UTF-8");
        return httpRequest.body("UTF-8");
    }

    public final String getPlayUrl(String streamId, String time) {
        String result = getResult(String.format("http://v.mstv.cc/m2o/player/program_xml.php?id=%s&channel_id=%s&time=%s&access_token=", streamId, streamId, time));
        String streamUrl;
        String[] split = result.split("now_play=\"1\"");
        int start = split[0].lastIndexOf("http://");
        streamUrl = split[0].substring(start).replace("\" display=\"1\"", "").trim();
        return streamUrl;
    }

    public final String fetchServerTime(String streamId) {
        String url0 = String.format("http://v.mstv.cc/m2o/player/keep_alive.php?extend=&id=%s&time=0&access_token=", streamId);
        String result = getResult(url0);
        String time = null;
        // The value runs from the first current=" to the next quote, e.g. current="12345" gives
        // "12345"; without that marker split[1] throws and resolveUrl returns "".
        String[] split = result.split("current=\"");
        String[] times = split[1].split("\"");
        time = times[0];
        return time;
    }

    public static String getResult(String url) {
        // Unlike fetchUtf8 this opens with open(url, false) and also sends a cookie and an
        // X-Requested-With header; body() uses the library's default charset handling.
        HttpRequest httpRequest = HttpRequest.open(url, false);
        httpRequest.connection.setConnectTimeout(5 * 1000);
        httpRequest.connection.setReadTimeout(5 * 1000);
        httpRequest = httpRequest.userAgent(NetworkUtils.userAgent());
        httpRequest.connection.setRequestProperty("Cookie", "UM_distinctid=YOUR_UM_DISTINCTID");
        httpRequest.connection.setRequestProperty("X-Requested-With", "ShockwaveFlash/30.0.0.134");
        httpRequest.connection.setRequestProperty("Accept-Charset", "UTF-8");
        return httpRequest.body();
    }

}
