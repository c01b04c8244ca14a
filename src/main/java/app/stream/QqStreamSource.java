/*
 * Fetches a JSON info document for the stream id from a URL template that is Base64-decoded once
 * at class load. It returns the document's playurl field, or "" on any failure.
 */
package app.stream;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

public class QqStreamSource extends PlayJsonSource {
    /**
     * Flag 0 is Base64.DEFAULT; the decoded template is built once and shared by all instances.
     */
    public static final String URL_FORMAT = new String(Base64.decode("aHR0cDovL2luZm8uemIucXEuY29tLz9jbmxpZD0lcyZob3N0PXFxLmNvbSZjbWQ9MiZxcT0wJmd1aWQ9NjM5Mjk5MTRkNDM2OGYyMmQ3NGUwMThkOTI0MzI0MmQmdHh2anN2PTIuMCZzdHJlYW09MiZkZWJ1Zz0maXA9JnN5c3RlbT0yJnNkdGZyb209MzEz", 0));

    @Override
    public String resolveUrl(Context context, String link) {
        String url = "";
        try {
            String streamId = stripScheme(link);

            // String.format ignores arguments beyond the template's placeholders, so 313 is used
            // only if the template has a second one.
            HttpRequest httpRequest = HttpRequest.get(String.format(URL_FORMAT, streamId, 313));

            httpRequest.connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 4.3; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2307.2 Safari/537.36");

            String referer = "http://m.v.qq.com/live.html?stream_id=" + streamId;
            httpRequest.connection.setRequestProperty("Referer", referer);
            httpRequest.connection.setRequestProperty("Accept-Charset", "UTF-8");

            String content = httpRequest.body("UTF-8");
            JSONObject obj = new JSONObject(content);
            // optString gives "" when playurl is absent, the same result as a failed request.
            url = obj.optString("playurl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
}
