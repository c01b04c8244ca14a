/*
 * Resolves a channel id into a URL routed through the local server. keep_alive supplies a current
 * time, and that time must be fetched first because it is a parameter of the program XML request
 * that yields the playing entry's URL. That playlist is then read, and for a master playlist the
 * first variant path is resolved against the playlist's directory. An empty link gives null, and
 * any failure gives "".
 */
package app.stream;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLEncoder;

public class CrawlStreamSource extends PlayJsonSource {

    @Override
    public String resolveUrl(Context context, String link) {
        String playUrl = null;
        if (TextUtils.isEmpty(link)) {
            playUrl = null;
        } else {
            try {
                String appid = stripScheme(link);
                String time = fetchTime(appid);
                playUrl = buildPlayUrl(appid, time);

                if (SpiderUtil.isEmpty(playUrl)) {
                    return "";
                }
                Uri parse = Uri.parse(playUrl);
                String host = parse.getAuthority();
                String m3u8Content = fetchText(playUrl);
                String m3u8File = "";
                // Take the first non-comment line of a master playlist as the variant path
                if (!SpiderUtil.isEmpty(m3u8Content) && !m3u8Content.contains(".ts?")) {
                    // A playlist containing ".ts?" is taken as a media playlist, so m3u8File stays
                    // empty and the playlist URL itself is proxied.
                    for (String line : m3u8Content.split("\\n")) {
                        if (line == null || line.startsWith("#")) {
                            continue;
                        }
                        m3u8File = line;
                        break;
                    }
                }
                // LocalServer.port is read on each call, so the local server must already hold its
                // port.
                String localServer = "http://127.0.0.1:" + LocalServer.port;
                if (!SpiderUtil.isEmpty(m3u8File)) {
                    // The variant path replaces the last path segment. Example: a playlist URL
                    // with path /live/a/index.m3u8 and first line hd/x.m3u8 gives
                    // /live/a/hd/x.m3u8 on the same host, URL-encoded after "/a?url=".
                    playUrl = localServer + "/a?url=" + URLEncoder.encode(
                            "http://" + host + parse.getPath().replace(parse.getLastPathSegment(), "")
                                    + m3u8File);
                } else {
                    playUrl = localServer + "/a?url=" + URLEncoder.encode(playUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return playUrl;
    }


    /**
     * Static GET with 5-second connect and read timeouts and the default headers, decoded as
     * UTF-8; resolveUrl uses it to read the playlist.
     */
    public static String fetchText(String url) {
        HttpRequest request = HttpRequest
                .get(url);
        request.connection.setConnectTimeout(5000);
        request.connection.setReadTimeout(5000);
        request = request.headers(NetworkUtils.defaultHeaders());

        request.connection.setRequestProperty("Accept-Charset", "UTF-8");
        return request.body("UTF-8");
    }

    /**
     * Like fetchText, but it also sends fixed Cookie and X-Requested-With values; it is used for
     * the keep_alive and program XML requests.
     */
    public final String fetchPage(String url) {
        HttpRequest request = HttpRequest.open(url, false);
        request.connection.setConnectTimeout(5000);
        request.connection.setReadTimeout(5000);
        request = request.headers(NetworkUtils.defaultHeaders());
        request.connection.setRequestProperty("Cookie", "UM_distinctid=YOUR_DISTINCT_ID");
        request.connection.setRequestProperty("X-Requested-With", "ShockwaveFlash/30.0.0.134");
        request.connection.setRequestProperty("Accept-Charset", "UTF-8");
        String body = request.body();
        return body;
    }

    // Extracts the URL of the currently playing entry from the program XML
    public final String buildPlayUrl(String appid, String time) {
        String url = String.format("http://www.0515yc.cn/m2o/player/program_xml.php?id=%s&channel_id=%s&time=%s&access_token=", appid, appid, time);
        String text = fetchPage(url);
        String[] split = text.split("now_play=\"1\"");
        int indexOf = split[0].lastIndexOf("http://");
        String tmp = split[0].substring(indexOf).replace("\" display=\"1\"", "").trim();
        return tmp;
    }

    public final String fetchTime(String appid) {
        String url = String.format("http://www.0515yc.cn/m2o/player/keep_alive.php?extend=&id=%s&time=0&access_token=", appid);
        String fetchPage = fetchPage(url);
        // Returns the value of the first current="..." attribute, e.g. current="123" gives "123".
        // A page without it throws on split[1], which resolveUrl catches.
        String[] split = fetchPage.split("current=\"");
        String[] split1 = split[1].split("\"");
        return split1[0];
    }
}
