/*
 * Fetches one JSON object from the context endpoint and copies the location and network keys it
 * has into the spider prefs through SpiderUtil.putPref. It also stores the server clock's offset
 * in spider_prefs as diff_server_time. Any failure, network or JSON, is logged and leaves the
 * earlier values in place.
 */
package app.stream;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches where this device is (ip, country, region, city, ISP, geo, remote) and the server
 * time, into the spider prefs that the getters and the signed URLs read.
 */
public class ContextTask implements Runnable {
    public static final String CONTEXT_URL = "http://api.tvcdn.example/api/context";
    public static final String[] KEYS = {"ip", "country_id", "region_id", "city_id", "isp_id", "isp", "geo", "remote"};
    public Context context;

    public ContextTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            long sent = System.currentTimeMillis();
            JSONObject json = new JSONObject(HttpRequest.get(CONTEXT_URL).body());
            for (String key : KEYS) {
                // Only keys that are present are written, so a missing key keeps its old saved
                // value.
                if (json.has(key)) {
                    SpiderUtil.putPref(key, json.optString(key));
                }
            }
            long serverTime = json.optLong("time", -1);
            // A missing or non-positive time leaves the stored offset unchanged.
            if (serverTime > 0) {
                // The offset is measured from the midpoint of send and reply, which halves the
                // round trip's effect. Example: sent at 1000, reply at 1200 and server time 5100
                // give 5100 - 1100 = 4000.
                long diff = serverTime - (sent + System.currentTimeMillis()) / 2;
                context.getSharedPreferences("spider_prefs", Context.MODE_PRIVATE).edit().putLong("diff_server_time", diff).apply();
            }
        } catch (Throwable t) {
            Logger.error("ContextTask", String.valueOf(t));
        }
    }
}
