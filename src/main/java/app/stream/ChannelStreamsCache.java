/*
 * Keeps per-channel stream lists and hands channel responses to listeners. The constructor creates
 * a ProtoStreamCache and starts StartupCacheLoader and StreamCacheLoader; StreamCacheLoader fills
 * channelStreams from a downloaded channel list. requestStreams either fetches at once or first
 * serves a cached response from memory or disk and then fetches. Each fetch runs a FetchTask,
 * which downloads and parses in the background, stores a response that has data, and on completion
 * passes it to deliver. deliver puts any preloaded items for the channel ahead of the response's
 * items and reports status 0 for cached results and 1 for fresh ones.
 */
package app.stream;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TV 频道 url 缓存
 */
public class ChannelStreamsCache {
    public Context context;

    public ProtoStreamCache store;

    /**
     * Channel id to preloaded items, assigned and filled in the background by StreamCacheLoader;
     * readers must allow for null until that load has reached it.
     */
    public Map<String, List<ChannelProto.ChannelItem>> channelStreams;

    public Map<String, String> defaultStreams = new HashMap<>();

    public ChannelStreamsCache(Context context) {
        this.context = context;

        store = new ProtoStreamCache(context);

        // Both loaders run in the background, so channelStreams may still be null when the first
        // request arrives.
        new StartupCacheLoader(this).start();

        new StreamCacheLoader(this).start();
    }

    public interface StreamListener {
        void onStreams(String channelId, List<ChannelProto.ChannelItem> items,
                       List<ChannelProto.Segment> segments, int status);

        void onError(String channelId, Exception e);
    }

    /**
     * Holds the context and listener weakly so a pending download does not keep them alive; if the
     * context is already cleared the task returns null without setting error, so onError receives
     * a null exception.
     */
    public class FetchTask extends AsyncTask {
        public String channelId;
        public WeakReference<Context> contextRef;
        public WeakReference<StreamListener> listenerRef;
        public Exception error;

        @Override
        public Object doInBackground() {
            ChannelProto.ChannelResponse response = null;
            try {
                if (contextRef.get() != null) {
                    byte[] bytes = NetworkUtils.loadChannelBytes(contextRef.get(), channelId);
                    if (bytes != null) {
                        response = ChannelProto.ChannelResponse.PARSER.parseFrom(bytes);
                    }
                    // Only a response with at least one data entry is stored; anything else
                    // becomes an error, so the listener gets onError rather than an empty list.
                    if (response != null && response.getData() != null && response.getData().getCount() > 0) {
                        store.put(channelId, response);
                    } else {
                        error = new Exception("Response data is null.");
                        response = null;
                    }
                }
            } catch (Exception ex) {
                // Network and parse failures also reach the listener through onError, carrying the
                // caught exception.
                error = ex;
                response = null;
            }

            return response;
        }

        @Override
        public void onPostExecute(Object result) {
            ChannelProto.ChannelResponse response = (ChannelProto.ChannelResponse) result;
            if (response == null) {
                if (listenerRef.get() != null) {
                    listenerRef.get().onError(channelId, error);
                }
            } else {
                // A fresh response is passed with stored=false, which deliver turns into status 1.
                deliver(response, listenerRef.get(), channelId, false);
            }
        }

        public FetchTask(Context context, String channelId, StreamListener listener) {
            this.channelId = channelId;
            contextRef = new WeakReference<>(context);
            listenerRef = new WeakReference<>(listener);
        }
    }

    /**
     * Does nothing when the listener is null or already collected. Example: with two preloaded
     * items for the channel and three in the response, the listener receives a new five-item list,
     * preloaded items first; with no preloaded list it receives the response's own item list.
     */
    public final void deliver(ChannelProto.ChannelResponse response, StreamListener listener, String channelId, boolean stored) {
        if (listener != null) {
            List<ChannelProto.ChannelItem> list = getStreams(channelId);
            List<ChannelProto.ChannelItem> allItems;
            if (list == null || list.isEmpty()) {
                allItems = response.getData().items;
            } else {
                allItems = new ArrayList<>();
                allItems.addAll(list);
                allItems.addAll(response.getData().items);
            }

            if (stored) {
                listener.onStreams(channelId, allItems, response.getData().segments, 0);
            } else {
                listener.onStreams(channelId, allItems, response.getData().segments, 1);
            }
        }
    }

    /**
     * Mode 1 fetches from the network only. Mode 2 first delivers any cached response with status
     * 0 and then always starts a fetch, so the listener can be called twice. Other modes do
     * nothing for a non-empty id, and an empty id is reported through onError whatever the mode.
     */
    public void requestStreams(String channelId, StreamListener listener, int mode) {
        if (SpiderUtil.isEmpty(channelId)) {
            listener.onError(channelId, new Exception("Channel id is null."));
        } else if (mode == 1) {
            new FetchTask(context, channelId, listener).start();
        } else if (mode == 2) {
            if (listener == null) return;

            if (SpiderUtil.isEmpty(channelId)) {
                listener.onError(channelId, new Exception("Channel id is null."));
            } else {
                ProtoStreamCache cache = store;
                ProtoStreamCache.CacheEntry entry = cache.memoryCache.get(channelId);
                ChannelProto.ChannelResponse response;
                // only a missing or expired in-memory entry falls back to the disk store
                if (entry == null || System.currentTimeMillis() >= entry.expireAt || entry.value == null) {
                    try {
                        DiskStore.Record record = cache.diskStore.get(channelId);
                        if (record != null) {
                            // The disk record's first stream holds the serialized response; any
                            // read or parse failure is only logged and treated as no cached data.
                            response = ChannelProto.ChannelResponse.parseFrom(record.streams[0]);
                        } else {
                            response = null;
                        }
                    } catch (Throwable t) {
                        Logger.warn("StreamsCache", t.getMessage());
                        response = null;
                    }
                } else {
                    response = entry.value;
                }
                if (response != null) {
                    deliver(response, listener, channelId, true);
                }
                // The fetch runs even after a cache hit, so the listener later receives fresh data
                // or an error.
                new FetchTask(context, channelId, listener).start();
            }
        }
    }

    /**
     * Null for an empty id, before StreamCacheLoader has built the map, or for a channel it did
     * not list.
     */
    public List<ChannelProto.ChannelItem> getStreams(String channelId) {
        if (!SpiderUtil.isEmpty(channelId) && null != channelStreams) {
            return channelStreams.get(channelId);
        }

        return null;
    }

    public String getDefaultStreams(String channelId) {
        if (!SpiderUtil.isEmpty(channelId) && null != defaultStreams) {
            return defaultStreams.get(channelId);
        }

        return null;
    }
}
