/*
 * Maps short names to numeric ids and fetches the channel's schedule through an ajax-style
 * request. It returns the play URL of the first entry whose start and end times contain the
 * current time, or "".
 */
package app.stream;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class XwStreamSource extends PlayJsonSource {
    @Override
    public String resolveUrl(Context context, String link) {
        try {
            link = stripScheme(link);
            // "xw" becomes 40 and "gg" becomes 38; any other id passes through unchanged.
            if (link.equals("xw")) {
                link = "40";
            } else if (link.equals("gg")) {
                link = "38";
            }
            String format = "http://newweb.cznbtv.com/index.php?m=content&c=index&a=show&catid=217&id=%s&xxx=ajax";
            String url = String.format(format, link);
            String content = HttpRequest.get(url).headers(NetworkUtils.ajaxHeaders())
                    .body();
            JSONObject obj = new JSONObject(content);
            JSONArray arr = obj.optJSONArray("data");
            // A response without a data array leaves arr null, so this loop throws and the method
            // returns "".
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                String st = item.optString("startTime");
                String et = item.optString("endTime");
                if (NetworkUtils.isInTimeRange(st, et)) {
                    // playUrl holds comma-separated values and the second is returned, e.g. "a,b"
                    // gives "b". A value without a comma throws and ends in the catch.
                    return item.optJSONArray("videoList").optJSONObject(0).optString("playUrl")
                            .split(",")[1];
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }
}
