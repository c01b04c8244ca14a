/*
 * Fetches one JSON report document, splits its data object into four id/name lists and stores them
 * in static holders on PlayReports and NetworkUtils. It then defers to BackgroundTask.load.
 * Parsing runs in order (channel, stream, isp, region), so a failure part way through leaves the
 * later holders unchanged.
 */
package app.stream;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelReportLoader extends BackgroundTask {
    public ChannelReportLoader() {
    }

    @Override
    public Object load() {
        try {
            HttpRequest request = HttpRequest.get("http://api.report-service.example/api/report/umeng");
            JSONObject obj = new JSONObject(request.body());
            // org.json's getJSONObject throws instead of returning null when "data" is missing.
            // That case lands in the catch and still reaches super.load(), while this early return
            // skips super.load().
            if (obj.getJSONObject("data") == null) {
                return null;
            }
            JSONObject data = obj.getJSONObject("data");
            PlayReports.reporter.setChannels(parseChannels(data.getJSONArray("channel")));
            PlayReports.statistics.setStreams(parseChannels(data.getJSONArray("stream")));
            NetworkUtils.isps = parseChannels(data.getJSONArray("isp"));
            NetworkUtils.regions = parseChannels(data.getJSONArray("region"));
        } catch (Exception e) {
        }
        super.load();
        return null;
    }

    /**
     * Returns null for a null array, an empty array, or when no item has a non-empty id. Example:
     * [{"id":"1","name":"A"},{"id":"","name":"B"}] yields one pair ("1","A"). getString throws
     * when "id" or "name" is absent.
     */
    public final List<StreamPair> parseChannels(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        try {
            if (arr.length() > 0) {
                List<StreamPair> result = new ArrayList<StreamPair>();
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject item = arr.getJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String id = item.getString("id");
                    String title = item.getString("name");
                    if (!TextUtils.isEmpty(id)) {
                        StreamPair p = new StreamPair();
                        p.first = id;
                        p.second = title;
                        result.add(p);
                    }
                }
                if (!result.isEmpty()) {
                    return result;
                }
            }
        } catch (Throwable err) {
            // Rethrows the original throwable unchanged and unchecked, so in load() it ends in
            // that method's catch.
            throw sneakyThrow(err);
        }
        return null;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
