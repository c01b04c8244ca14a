/*
 * Downloads a JSON channel list in the background and builds ChannelStreamsCache.channelStreams
 * from it, mapping each channel id to items made from its stream urls and definitions. It writes
 * straight into the cache's public field and returns nothing; any exception is caught and logged.
 */
package app.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamCacheLoader extends AsyncTask {
    public final ChannelStreamsCache cache;

    @Override
    public Object doInBackground() {
        try {
            String url = "http://203.0.113.10/channels.json";
            String raw = HttpRequest.get(url).body();
            if (!SpiderUtil.isEmpty(raw)) {
                JSONObject obj = new JSONObject(raw);
                JSONArray arr = obj.getJSONArray("channels");
                if (arr != null && arr.length() > 0) {
                    // The map is replaced only when the list holds at least one channel; an empty
                    // list leaves the previous map in place.
                    EventTracker.onEvent("miao_kai_count");

                    // The map is assigned before the loop, so getStreams sees entries as they are
                    // added.
                    cache.channelStreams = new HashMap<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject channelObj = arr.getJSONObject(i);
                        if (channelObj == null) continue;

                        String channelId = channelObj.optString("id");
                        JSONArray streamArr = channelObj.optJSONArray("streams");
                        // Channels lacking an id or streams are skipped, and entries without a url
                        // are dropped, so a channel can still map to an empty list.
                        if (SpiderUtil.isEmpty(channelId) || streamArr == null || streamArr.length() <= 0) {
                            continue;
                        }

                        List<ChannelProto.ChannelItem> list = new ArrayList<>();
                        for (int j = 0; j < streamArr.length(); j++) {
                            JSONObject streamObj = streamArr.getJSONObject(j);
                            if (streamObj == null) continue;

                            String streamUrl = streamObj.optString("url");
                            if (SpiderUtil.isEmpty(streamUrl)) continue;

                            String def = streamObj.optString("definition");
                            list.add(ChannelProto.ChannelItem.DEFAULT_INSTANCE.toBuilder()
                                    .setUrl(streamUrl).setDefinition(def).build());
                        }

                        // A repeated id replaces the earlier list.
                        cache.channelStreams.put(channelId, list);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure is logged and leaves the map as filled so far.
            Logger.error("StreamCacheStrategy", t.getMessage());
        }

        return null;
    }

    public StreamCacheLoader(ChannelStreamsCache cache) {
        this.cache = cache;
    }
}
