/*
 * Stores each channel's response twice: in a concurrent map with an expiry ten minutes ahead, and
 * as serialized bytes in a "channel_streams" folder under the app cache directory. put overwrites
 * both copies for the id.
 */
package app.stream;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last channel API response per channel, in memory for a while and on disk.
 */
public class ProtoStreamCache {
    public static final long MEMORY_TTL_MS = 10 * 60 * 1000L;
    public Map<String, CacheEntry> memoryCache = new ConcurrentHashMap<>();
    public DiskStore diskStore;

    public ProtoStreamCache(Context context) {
        diskStore = new DiskStore(new File(context.getCacheDir(), "channel_streams"));
    }

    public static class CacheEntry {
        public long expireAt;
        public ChannelProto.ChannelResponse value;

        public CacheEntry(long expireAt, ChannelProto.ChannelResponse value) {
            this.expireAt = expireAt;
            this.value = value;
        }
    }

    public void put(String id, ChannelProto.ChannelResponse response) {
        // expireAt is an absolute wall-clock time, so a put at 1,000,000 ms expires at 1,600,000
        // ms.
        memoryCache.put(id, new CacheEntry(System.currentTimeMillis() + MEMORY_TTL_MS, response));
        diskStore.put(id, response.toByteArray());
    }
}
