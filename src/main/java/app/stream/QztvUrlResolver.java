/*
 * Builds a fixed-pattern m3u8 address from the identifier and wraps it, together with a user agent
 * and a Referer page, through buildPlayJsonWithHeaders; any exception gives an empty string.
 */
package app.stream;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QztvUrlResolver extends PlayJsonSource {

    @Override
    public String resolveUrl(Context context, String url) {
        String realUrl = "";

        try {
            String id = stripScheme(url);

            realUrl = String.format("http://live.qztvxwgj.com/live/%s.m3u8", id);
            // The Referer's media id is 2 only for the id news and 1 for every other id.
            String mediaId = "2";
            if (!"news".equals(id)) {
                mediaId = "1";
            }

            String referer = String.format(
                    "http://www.qztv.cn/index/Medias/index/media_id/%s/stream_name/%s.html",
                    mediaId, id);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", NetworkUtils.userAgent());
            headers.put("Referer", referer);

            realUrl = buildPlayJsonWithHeaders(realUrl, headers);

        } catch (Exception ex) {
            ex.printStackTrace();
            realUrl = "";
        }

        return realUrl;
    }
}
