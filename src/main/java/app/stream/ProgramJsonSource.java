/*
 * Maps one of three fixed channel keys to a program id, reads that program's hlsUrl from a JSON
 * details API, then fetches the HLS playlist and returns its first line starting with http, or
 * hlsUrl itself if there is none. Any exception or an unmatched key yields "".
 */
package app.stream;

import android.content.Context;

import org.json.JSONObject;

public class ProgramJsonSource extends PlayJsonSource {

    @Override
    public String resolveUrl(Context context, String url) {
        try {
            url = stripScheme(url);
            String idMap = "nmhhht1=37#nmhhht2=38#nmhhht3=39";
            for (String item : idMap.split("#")) {
                // Prefix match: "nmhhht1" matches "nmhhht1=37" and gives id 37; "nmhhht" or an
                // empty link also matches the first entry.
                if (item.startsWith(url)) {
                    url = String.format("http://livenewsapi.i2863.com/media/details?proId=%s", item.split("=")[1]);
                    url = HttpRequest.get(url).userAgent(NetworkUtils.mobileUserAgent()).body();
                    JSONObject json = new JSONObject(url);
                    url = json.optJSONObject("data").optJSONObject("program").optString("hlsUrl");
                    // "." does not match newlines, so the group runs from the first "http" to the
                    // end of that line.
                    String link = SpiderUtil.regexGroup(HttpRequest.get(url).userAgent(NetworkUtils.mobileUserAgent()).body(), "(http.+)", 1);
                    return SpiderUtil.isEmpty(link) ? url : link;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

}
