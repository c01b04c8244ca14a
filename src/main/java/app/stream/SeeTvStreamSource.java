/*
 * Requests media details by program id with fixed Referer and Origin headers and returns
 * data.program.hlsUrl. Any failure gives "".
 */
package app.stream;

import android.content.Context;

import org.json.JSONObject;

public class SeeTvStreamSource extends PlayJsonSource {
    @Override
    public String resolveUrl(Context context, String link) {
        String ret = "";
        try {
            String streamId = stripScheme(link);
            String url = String.format("http://livenewsapi.i2863.com/media/details?proId=%s", streamId);
            HttpRequest request = HttpRequest.get(url).headers(NetworkUtils.defaultHeaders());
            request.connection.setRequestProperty("Referer", "http://www.0937tv.com/tvsLive.html");
            request.connection.setRequestProperty("Origin", "http://www.0937tv.com");
            String content = request.body();
            JSONObject obj = new JSONObject(content);
            // A missing data or program object makes optJSONObject return null. The next call then
            // throws, and ret stays "".
            ret = obj.optJSONObject("data").optJSONObject("program").optString("hlsUrl");
        } catch (Exception e) {
        }
        return ret;
    }
}
