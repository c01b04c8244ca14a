/*
 * Fetches one JSON document, walks its "channels" array and stores each channel object, serialized
 * again, under its id in the cache. Entries without an id are skipped, and a later duplicate id
 * replaces the earlier entry. Any network or parse failure is logged and ends the walk, and
 * channels already stored stay in place. The task always returns null.
 */
package app.stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the default streams in the background and fills the cache's defaultStreams map from
 * channel id to that channel's JSON (adImg, adImgWidth, adImgHeight, streams), which
 * LivePlayer.showDefaultStreams plays when the channel API fails.
 */
public class StartupCacheLoader extends AsyncTask {
    public final ChannelStreamsCache cache;

    public StartupCacheLoader(ChannelStreamsCache cache) {
        this.cache = cache;
    }

    @Override
    public Object doInBackground() {
        try {
            String raw = HttpRequest.get("http://203.0.113.10/defaults.json").body();
            JSONArray arr = new JSONObject(raw).getJSONArray("channels");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject channel = arr.getJSONObject(i);
                String channelId = channel.optString("id");
                if (!SpiderUtil.isEmpty(channelId)) {
                    cache.defaultStreams.put(channelId, channel.toString());
                }
            }
        } catch (Throwable t) {
            Logger.error("StartupCacheLoader", t.getMessage());
        }
        return null;
    }
}
