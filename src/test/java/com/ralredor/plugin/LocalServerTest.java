/*
 * Compares what the local proxy serves with expected playlist text and segment bytes. HEAD is the
 * header block that every rewritten playlist begins with. ahtvSegment builds the segment address
 * the playlist route is expected to emit.
 */
package com.ralredor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import app.stream.LocalServer;

/** The local proxy's routes, fetched over HTTP at the address a source handed the player. */
public class LocalServerTest extends PluginFixture {
    private static final String HEAD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:1\n";

    private String fetch(String url) {
        byte[] body = LivePlugin.getStreams(app, url);
        // getStreams answers null when nothing was served, so fetch passes that null on rather
        // than failing in the String constructor.
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /** The segment address the ahtv playlist route hands for a segment of live.ahtv.cn/live/. */
    private static String ahtvSegment(String name) {
        // Only the base directory is URL-encoded. The segment name is appended raw, so
        // ahtvSegment("ahws-2.ts") ends in the encoded base followed by ahws-2.ts.
        return "http://127.0.0.1:" + LocalServer.port + "/ahtv.ts?url="
                + URLEncoder.encode("http://live.ahtv.cn/live/", StandardCharsets.UTF_8) + name;
    }

    @Test
    public void ahtvPlaylistRouteSendsTheSegmentsThroughTheTsRoute() {
        assertEquals(HEAD + "#EXTINF:10.0,\n" + ahtvSegment("ahws-1.ts") + "\n#EXTINF:10.0,\n" + ahtvSegment("ahws-2.ts"),
                fetch(LivePlugin.crawl(app, "ahtv://ahws")));
    }

    @Test
    public void ahtvTsRouteServesTheSegmentBytes() {
        assertEquals("G ahws segment 2\n", fetch(ahtvSegment("ahws-2.ts")));
    }

    @Test
    public void crawlRouteMakesTheVariantsSegmentsAbsolute() {
        assertEquals(HEAD + "#EXTINF:10.0,\nhttp://live.0515yc.cn/3/sd/seg-101.ts?k=3\n"
                + "#EXTINF:10.0,\nhttp://live.0515yc.cn/3/sd/seg-102.ts?k=3\n",
                fetch(LivePlugin.crawl(app, "crawl://3")));
    }

    @Test
    public void mstvRouteMakesThePlaylistsSegmentsAbsolute() {
        assertEquals(HEAD + "#EXTINF:10.0,\nhttp://live.mstv.cc/2/seg-21.ts?k=2\n"
                + "#EXTINF:10.0,\nhttp://live.mstv.cc/2/seg-22.ts?k=2\n",
                fetch(LivePlugin.crawl(app, "mstv://2")));
    }

    @Test
    public void stopCrawlClosesTheSegmentStreamsBeingServed() {
        String url = ahtvSegment("ahjj-1.ts");
        assertEquals("G ahjj segment 1\n", fetch(url));
        // The finished fetch is expected to remove its own stream from LocalServer.open, so the
        // list is empty before the test adds an entry of its own.
        waitFor("the sent stream unlisted", LocalServer.open::isEmpty);
        boolean[] closed = {false};
        LocalServer.open.add(() -> closed[0] = true);
        // stopCrawl must run every open entry and then empty the list.
        LivePlugin.stopCrawl(url);
        assertTrue(closed[0]);
        assertTrue(LocalServer.open.isEmpty());
    }
}
