/*
 * Receives the result of a channel stream prefetch and only logs it: the stream count on success,
 * the exception on failure. The player reference is kept but not read here.
 */
package app.stream;

import java.util.List;

/**
 * The listener of a prefetch: the fetch task already stored the response, so this only logs.
 */
public class ChannelLoadCallback implements ChannelStreamsCache.StreamListener {
    public LivePlayer player;

    public ChannelLoadCallback(LivePlayer player) {
        this.player = player;
    }

    @Override
    public void onStreams(String channelId, List<ChannelProto.ChannelItem> items, List<ChannelProto.Segment> segments, int status) {
        // items must not be null here, since its size is read.
        Logger.debug("LoadChannel", channelId + ": " + items.size() + " streams");
    }

    @Override
    public void onError(String channelId, Exception e) {
        Logger.warn("LoadChannel", channelId + ": " + e);
    }
}
