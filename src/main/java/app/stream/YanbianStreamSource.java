/*
 * Maps a link id to a stream key, formats the HLS URL, and returns it wrapped with a fixed Referer
 * by buildPlayJsonWithHeaders.
 */
package app.stream;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class YanbianStreamSource extends PlayJsonSource {
    @Override
    public String resolveUrl(Context context, String link) {
        String url = "";
        try {
            link = stripScheme(link);
            // Entries are separated by "#" and split into id=key, e.g. "yanbian1" becomes "ybtv1".
            // Unmatched ids are used as the key unchanged.
            String mappings = "yanbianws=cys#yanbian1=ybtv1#yanbian2=ybtv2";
            for (String pair : mappings.split("#")) {
                String[] kv = pair.split("=");
                if (link.equals(kv[0])) {
                    link = kv[1];
                    break;
                }
            }
            String format = "http://live.ybtvyun.com/video/s10006-%s-sd/index.m3u8";
            url = String.format(format, link);
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "http://www.yb983.com/live/index.html");
            url = buildPlayJsonWithHeaders(url, headers);
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure, including one inside buildPlayJsonWithHeaders, returns "" rather than
            // the bare URL.
            url = "";
        }
        return url;
    }
}
