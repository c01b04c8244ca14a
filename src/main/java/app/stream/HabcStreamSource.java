/*
 * Looks up a stream id in an inline table of host, stream URL and referer page, then returns the
 * body of that host's drm.php response for the stream. Unknown ids and any failure give "".
 */
package app.stream;

import android.content.Context;

import java.net.URLEncoder;

public class HabcStreamSource extends PlayJsonSource {
    /**
     * The stream URL and referer are URL-encoded into the query, time is the current epoch millis,
     * and the referer page is also sent as the Referer header.
     */
    public final String requestDrmUrl(String host, String url, String referer) {
        String link = String.format("http://%s/m2o/player/drm.php?url=%s&refererurl=%s&time=%s&playerVersion=4.03",
                host, URLEncoder.encode(url),
                URLEncoder.encode(referer),
                System.currentTimeMillis());
        HttpRequest request = HttpRequest.get(link)
                .headers(NetworkUtils.drmHeaders());
        request.connection.setRequestProperty("Referer", referer);

        return request.body();
    }

    @Override
    public String resolveUrl(Context context, String link) {
        try {
            String streamId = stripScheme(link);
            // Entries are separated by "&", the id by "=", and the value holds
            // host#streamUrl#referer. Example: an entry "a=h#u#r" leads to requestDrmUrl("h", "u",
            // "r"). The first matching id wins.
            String mappings = "huaianzh=www.habctv.com#http://stream.habctv.com/xwzh/sd/live.m3u8#http://www.habctv.com/live/&huaiangg=www.habctv.com#http://stream.habctv.com/hagg/sd/live.m3u8#http://www.habctv.com/live/haggpd/&huaianys=www.habctv.com#http://stream.habctv.com/ysyl/sd/live.m3u8#http://www.habctv.com/live/ysylpd/&yinchuangg=www.ycgbtv.com.cn#http://stream.ycgbtv.com.cn/ycgg/sd/live.m3u8#http://www.ycgbtv.com.cn/&yinchuansh=www.ycgbtv.com.cn#http://stream.ycgbtv.com.cn/ycxw/sd/live.m3u8#http://www.ycgbtv.com.cn/folder11/";
            for (String pair : mappings.split("&")) {
                String[] p = pair.split("=");
                if (streamId.equals(p[0])) {
                    String[] value = p[1].split("#");
                    return requestDrmUrl(value[0], value[1], value[2]);
                }
            }
        } catch (Exception ignore) {
        }
        return "";
    }
}
