/*
 * Chooses the first source whose resolved play link passes isP2pTb, records the channel, index and
 * item, and queues a ProbeTask for that link. The single-thread executor runs probes one at a
 * time, off the caller's thread.
 */
package app.stream;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SourceSelector {
    public String channelId;
    public int sourceIndex = -1;
    public ChannelProto.ChannelItem source = null;
    public ExecutorService executor = Executors.newFixedThreadPool(1);

    public void selectSource(Context context, String channelId, List<ChannelProto.ChannelItem> sources) {
        // Returns with no state change when the network is down or any input is missing or empty.
        if (!NetworkUtils.isNetworkAvailable(context) || context == null || SpiderUtil.isEmpty(channelId) ||
                sources == null || sources.isEmpty()) {
            return;
        }
        // A new search runs only for a different channel or when no source is recorded, so
        // repeated calls for the same channel queue no new probe.
        if (!channelId.equals(this.channelId) || this.source == null || this.sourceIndex < 0) {
            for (int i = 0; i < sources.size(); i++) {
                ChannelProto.ChannelItem item = sources.get(i);
                if (item == null || SpiderUtil.isEmpty(item.getUrl())) {
                    continue;
                }
                String playLink = NetworkUtils.resolvePlayLink(item.getUrl(), channelId);
                // Items whose link fails isP2pTb are skipped. If none pass, the previous selection
                // stays as it was.
                if (!SpiderUtil.isP2pTb(playLink)) {
                    continue;
                }
                this.channelId = channelId;
                sourceIndex = i;
                this.source = item;
                executor.execute(new ProbeTask(this, context, playLink));
                return;
            }
        }
    }

    public ChannelProto.ChannelItem getSource() {
        return source;
    }
}
