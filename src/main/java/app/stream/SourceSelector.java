package app.stream;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SourceSelector {
    public String link;
    public int sourceIndex = -1;
    public ChannelProto.ChannelItem source = null;
    public ExecutorService executor = Executors.newFixedThreadPool(1);

    public void selectSource(Context context, String link, List<ChannelProto.ChannelItem> sources) {
        if (!NetworkUtils.isNetworkAvailable(context) || context == null || SpiderUtil.isEmpty(link) ||
                sources == null || sources.isEmpty()) {
            return;
        }
        if (!link.equals(this.link) || this.source == null || this.sourceIndex < 0) {
            for (int i = 0; i < sources.size(); i++) {
                ChannelProto.ChannelItem item = sources.get(i);
                if (item == null || SpiderUtil.isEmpty(item.getUrl())) {
                    continue;
                }
                String source = NetworkUtils.resolvePlayLink(item.getUrl(), link);
                if (!SpiderUtil.isP2pTb(source)) {
                    continue;
                }
                this.link = link;
                sourceIndex = i;
                this.source = item;
                executor.execute(new ProbeTask(this, context, source));
                return;
            }
        }
    }

    public ChannelProto.ChannelItem getSource() {
        return source;
    }
}
