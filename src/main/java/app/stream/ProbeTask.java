/*
 * Crawls the link once when run. On an empty result it clears the selector's source and sets
 * sourceIndex to -1; a successful crawl leaves the selection untouched.
 */
package app.stream;

import android.content.Context;

import com.elinkway.spider.SpiderAgent;

/**
 * Checks in the background that the preferred P2P source resolves; one that does not is dropped.
 */
public class ProbeTask implements Runnable {
    public SourceSelector selector;
    public Context context;
    public String link;

    public ProbeTask(SourceSelector selector, Context context, String link) {
        this.selector = selector;
        this.context = context;
        this.link = link;
    }

    @Override
    public void run() {
        if (SpiderUtil.isEmpty(SpiderAgent.crawl(context, link))) {
            Logger.debug("SourceSelector", "probe failed: " + link);
            selector.source = null;
            selector.sourceIndex = -1;
        }
    }
}
