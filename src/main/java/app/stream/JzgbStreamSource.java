/*
 * Queries a program API for the channel id, with a share-page Referer. It returns the first
 * entry's m3u8 value that contains "playlist.m3u8?_upt=", or "".
 */
package app.stream;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class JzgbStreamSource extends PlayJsonSource {
    @Override
    public String resolveUrl(Context context, String link) {
        try {
            String url = String.format(
                    "http://mobile.jzgbdst.cn/share/program.php?appid=1&appkey=YOUR_APP_KEY&zone=0&channel_id=%s",
                    stripScheme(link));
            HttpRequest request = HttpRequest.get(url)
                    .referer(String.format(
                            "http://share.jzgbdst.cn/pages/live/index.html?id=%s&from=singlemessage&isappinstalled=0",
                            stripScheme(link)));
            // The body must be a JSON array. Entries with an empty m3u8 are skipped. A non-object
            // entry makes optJSONObject return null, which throws on optString and ends the scan
            // through the catch.
            JSONArray array = new JSONArray(request.body());
            String m3u8;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                m3u8 = obj.optString("m3u8");
                if (SpiderUtil.isEmpty(m3u8)) continue;
                if (m3u8.contains("playlist.m3u8?_upt=")) return m3u8;
            }
        } catch (Exception ignore) {
        }
        return "";
    }
}
