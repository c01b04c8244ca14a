/*
 * Crawls each link scheme through LivePlugin.crawl and compares the answer with the exact URL,
 * proxy address or play JSON expected; an unknown id gives the empty string. Some expected values
 * contain a time the plug-in itself sent, so param reads it back from the site server's request
 * log. playJson builds the expected JSON and proxied builds a local proxy address. The last test
 * drives SourceSelector directly with a plain item and a P2P item.
 */
package com.ralredor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ralredor.host.SiteServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import app.stream.ChannelProto;
import app.stream.LocalServer;
import app.stream.NetworkUtils;
import app.stream.SourceSelector;
import app.stream.SpiderUtil;

/** Each stream source through LivePlugin.crawl, against the stations' sites of the stand-in. */
public class SourcesTest extends PluginFixture {
    private String crawl(String link) {
        return LivePlugin.crawl(app, link);
    }

    /** The play JSON a source builds: url, player, no seek or duration, the headers given in pairs. */
    private static String playJson(String url, int player, String... headers) throws Exception {
        // Headers come as name, value pairs, so an odd count fails at headers[i + 1].
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        JSONObject json = new JSONObject().put("url", url).put("player", player).put("seekTo", -1).put("duration", -1);
        // When no headers are given, the headers key is left out entirely.
        return (headers.length == 0 ? json : json.put("headers", new JSONObject(map))).toString();
    }

    /** The local proxy's address for the route and the real address. */
    private static String proxied(String route, String url) {
        // The whole real address is URL-encoded into the url parameter.
        return "http://127.0.0.1:" + LocalServer.port + route + "?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /** A query parameter of the last request for the page. */
    private static String param(String page, String name) {
        // Later matching requests overwrite earlier ones, so the last one wins; the result is null
        // when none match. For example, a request ending "program_xml.php?id=4&time=123" gives
        // "123" for time.
        String found = null;
        for (String request : SiteServer.requests) {
            Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(request);
            // Because && stops early, find only runs on requests for the page.
            if (request.contains(page) && m.find()) {
                found = m.group(1);
            }
        }
        return found;
    }

    @Test
    public void httpLinksStayButTheDuoleboHostGetsSnAndMac() {
        // sn is the device uuid and mac is the WLAN MAC. They are joined to the link with "?", or
        // with "&" when the link already has a query.
        String sn = "sn=" + SpiderUtil.getUuid(app) + "&mac=" + SpiderUtil.getWlanMac(app);
        assertEquals("http://live.tvcdn.example/cctv1/index.m3u8", crawl("http://live.tvcdn.example/cctv1/index.m3u8"));
        assertEquals("https://live.duolebo.com/cctv1/index.m3u8?" + sn, crawl("https://live.duolebo.com/cctv1/index.m3u8"));
        assertEquals("http://live.duolebo.com/play?id=cctv1&" + sn, crawl("http://live.duolebo.com/play?id=cctv1"));
    }

    @Test
    public void aModeAfterHashGivesPlayJsonAndAnInvalidModeGivesPlayer2() throws Exception {
        String url = "http://live.tvcdn.example/cctv5/index.m3u8";
        // A mode after "#" gives play JSON with that player. 7 is not a valid mode, so it becomes
        // player 2.
        assertEquals(playJson(url, 1), crawl(url + "#1"));
        assertEquals(playJson(url, 2), crawl(url + "#7"));
    }

    @Test
    public void aLinkOfNoKnownFormGivesEmpty() {
        assertEquals("", crawl("bogus://cctv1"));
        assertEquals("", crawl("cctv1"));
        // null is expected to give the empty string, not an exception.
        assertEquals("", crawl(null));
    }

    @Test
    public void ahtvFollowsTheRedirectThroughTheLocalProxy() {
        assertEquals(proxied("/ahtv.m3u8", "http://live.ahtv.cn/live/ahws.m3u8"), crawl("ahtv://ahws"));
        assertEquals(proxied("/ahtv.m3u8", "http://live.ahtv.cn/live/ahjj.m3u8"), crawl("ahtv://ahjj"));
        // An unknown id gives the empty string instead of a proxy address.
        assertEquals("", crawl("ahtv://nosuch"));
    }

    @Test
    public void cetvGivesPlayJsonWithTheRefererOfItsVideoId() throws Exception {
        String referer = "http://vms.site.cetv.cn/player/videojs/index?site_id=10001&id=%s&thumb=&type=stream&version=1"
                + "&page=player";
        String agent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:63.0) Gecko/20100101 Firefox/63.0";
        // Each id maps to a video id placed in the Referer. An id without one is expected to put
        // the text "null" there.
        for (String[] idAndVideo : new String[][]{{"cetv1", "303"}, {"cetv4", "307"}, {"cetv9", "null"}}) {
            assertEquals(playJson("http://liveh.centv.cn/live/" + idAndVideo[0] + ".m3u8", 2,
                    "Referer", String.format(referer, idAndVideo[1]), "Origin", "http://vms.site.cetv.cn",
                    "User-Agent", agent),
                    crawl("cetv://" + idAndVideo[0]));
        }
    }

    @Test
    public void crawlAndMstvTakeTheNowPlayingStreamThroughTheLocalProxy() {
        assertEquals(proxied("/a", "http://live.0515yc.cn/3/sd/index.m3u8"), crawl("crawl://3"));
        String direct = crawl("crawl://4");
        String time = param("www.0515yc.cn/m2o/player/program_xml.php", "time");
        assertEquals(proxied("/a", "http://live.0515yc.cn/4/index.m3u8?time=" + time), direct);
        assertEquals("", crawl("crawl://99"));
        assertEquals(proxied("/mstv", "http://live.mstv.cc/1/hd/index.m3u8"), crawl("mstv://1"));
        direct = crawl("mstv://2");
        time = param("v.mstv.cc/m2o/player/program_xml.php", "time");
        assertEquals(proxied("/mstv", "http://live.mstv.cc/2/index.m3u8?time=" + time), direct);
        assertEquals("", crawl("mstv://99"));
    }

    @Test
    public void cztvPutsTheIdInTheConfiguredAddress() {
        assertEquals("http://l.cztvcloud.com/live/101/720p.m3u8", crawl("cztv://101"));
        assertEquals("http://l.cztvcloud.com/live/102/720p.m3u8", crawl("cztv://102"));
        // With the configuration host down, the address cannot be built and the answer is empty.
        SiteServer.down.add("d.cztvcloud.com");
        assertEquals("", crawl("cztv://101"));
    }

    @Test
    public void habcGivesTheTokenOfItsStationsDrmPage() {
        // the token runs out two hours after the time the page was asked about
        String huaian = crawl("habc://huaianzh");
        long asked = Long.parseLong(param("www.habctv.com/m2o/player/drm.php", "time"));
        // For example, asked = 1700000000000 ms gives 1700000000 s, plus 7200 makes
        // _upt=1700007200.
        assertEquals("http://stream.habctv.com/xwzh/sd/live.m3u8?_upt=" + (asked / 1000 + 7200), huaian);
        String yinchuan = crawl("habc://yinchuangg");
        asked = Long.parseLong(param("www.ycgbtv.com.cn/m2o/player/drm.php", "time"));
        assertEquals("http://stream.ycgbtv.com.cn/ycgg/sd/live.m3u8?_upt=" + (asked / 1000 + 7200), yinchuan);
        assertEquals("", crawl("habc://nosuch"));
    }

    @Test
    public void jjnFindsTheIdInTheScript() {
        assertEquals("http://stream.jjntv.cn/live/xwzh/index.m3u8", crawl("jjn://361"));
        assertEquals("http://stream.jjntv.cn/live/jjgg/index.m3u8", crawl("jjn://362"));
        // 36 is a prefix of both 361 and 362 but must match neither.
        assertEquals("", crawl("jjn://36"));
    }

    @Test
    public void jzgbTakesTheLivePlaylistOfTheProgramList() {
        // The _upt value is expected exactly as the program list gives it.
        assertEquals("http://live.jzgbdst.cn/jzxw/playlist.m3u8?_upt=3f9a21c81700000000", crawl("jzgb://11"));
        assertEquals("http://live.jzgbdst.cn/jzgg/playlist.m3u8?_upt=7c0d55e21700000000", crawl("jzgb://12"));
        assertEquals("", crawl("jzgb://99"));
    }

    @Test
    public void liaozhaiReadsThePlayerPageOfTheRegion() {
        assertEquals("http://live.liaozhai.tv/channel1/index.m3u8", crawl("zibo://1"));
        assertEquals("http://live.qhdcm.com/channel3/index.m3u8", crawl("qinhuangdao://3"));
        assertEquals("", crawl("zibo://3"));
    }

    @Test
    public void pandaNamesTheHdLivePlaylist() {
        assertEquals("http://pandalive.sctv.com/hdlive/cctv1hd/index.m3u8", crawl("panda://cctv1hd"));
        assertEquals("http://pandalive.sctv.com/hdlive/cctv5hd/index.m3u8", crawl("panda://cctv5hd"));
        // An empty id gives the empty string.
        assertEquals("", crawl("panda://"));
    }

    @Test
    public void getStreamsGivesTheBytesAtAPlayUrl() {
        byte[] playlist = LivePlugin.getStreams(app, crawl("panda://cctv1hd"));
        assertEquals(SiteServer.text("pandalive.sctv.com/hdlive/cctv1hd/index.m3u8"), new String(playlist));
        // The cctv5hd address serves no bytes, so getStreams answers null.
        assertNull(LivePlugin.getStreams(app, crawl("panda://cctv5hd")));
    }

    @Test
    public void programTakesTheFirstAddressOfTheHlsPlaylist() {
        // Only the first address in the playlist is taken. nmhhht3 and ids of no known program
        // give empty.
        assertEquals("http://live.i2863.com/hhht1/720/index.m3u8", crawl("program://nmhhht1"));
        assertEquals("http://live.i2863.com/hhht2/index.m3u8", crawl("program://nmhhht2"));
        assertEquals("", crawl("program://nmhhht3"));
        assertEquals("", crawl("program://other"));
    }

    @Test
    public void qqAsksTheLiveInfoApiForTheStreamId() {
        assertEquals("http://zb.live.example/live/100001.m3u8", crawl("qq://100001"));
        assertEquals("http://zb.live.example/live/100002.m3u8", crawl("qq://100002"));
        assertEquals("", crawl("qq://100009"));
    }

    @Test
    public void qztvPutsTheMediaIdOfNewsOrOtherInTheReferer() throws Exception {
        // Both links use the plug-in's user agent. The media id in the Referer is 2 for news and 1
        // for life.
        String agent = NetworkUtils.userAgent();
        assertEquals(playJson("http://live.qztvxwgj.com/live/news.m3u8", 2, "User-Agent", agent,
                "Referer", "http://www.qztv.cn/index/Medias/index/media_id/2/stream_name/news.html"), crawl("qztv://news"));
        assertEquals(playJson("http://live.qztvxwgj.com/live/life.m3u8", 2, "User-Agent", agent,
                "Referer", "http://www.qztv.cn/index/Medias/index/media_id/1/stream_name/life.html"), crawl("qztv://life"));
    }

    @Test
    public void seeTvGivesTheHlsUrlOfTheProgramDetails() {
        assertEquals("http://live.i2863.com/tianshui1/index.m3u8", crawl("seetv://21"));
        assertEquals("http://live.i2863.com/tianshui2/index.m3u8", crawl("seetv://22"));
        assertEquals("", crawl("seetv://99"));
    }

    @Test
    public void xwTakesTheProgramOnNow() {
        assertEquals("http://live.cznbtv.com/live/xwzh/index.m3u8", crawl("xw://xw"));
        assertEquals("http://live.cznbtv.com/live/ggpd/index.m3u8", crawl("xw://gg"));
        assertEquals("", crawl("xw://12"));
    }

    @Test
    public void yanbianMapsItsChannelNamesAndPassesOthersOn() throws Exception {
        String url = "http://live.ybtvyun.com/video/s10006-%s-sd/index.m3u8";
        String[] referer = {"Referer", "http://www.yb983.com/live/index.html"};
        // yanbianws maps to cys and yanbian2 maps to ybtv2. Any other name goes into the address
        // unchanged.
        assertEquals(playJson(String.format(url, "cys"), 2, referer), crawl("yanbian://yanbianws"));
        assertEquals(playJson(String.format(url, "ybtv2"), 2, referer), crawl("yanbian://yanbian2"));
        assertEquals(playJson(String.format(url, "other"), 2, referer), crawl("yanbian://other"));
    }

    @Test
    public void aP2pLinkIsSelectedUntilItsProbeFails() throws Exception {
        ChannelProto.ChannelItem http = ChannelProto.ChannelItem.DEFAULT_INSTANCE.toBuilder()
                .setUrl("http://live.tvcdn.example/cctv1/index.m3u8").build();
        ChannelProto.ChannelItem p2p = http.toBuilder().setUrl("p2p://tb_cctv1").build();
        List<ChannelProto.ChannelItem> streams = List.of(http, p2p);
        SourceSelector selector = new SourceSelector();
        CountDownLatch probe = new CountDownLatch(1);
        // A task that blocks on the latch is handed to the selector's executor first. The test
        // expects the P2P item at index 1 to stay selected while its probe has not finished.
        selector.executor.execute(() -> {
            try {
                probe.await();
            } catch (InterruptedException ignored) {
            }
        });
        selector.selectSource(app, "cctv1", streams);
        assertEquals(1, selector.sourceIndex);
        assertSame(p2p, selector.getSource());
        // Releasing the latch lets the probe run. When it fails, the selection clears to index -1
        // and a null source.
        probe.countDown();
        waitFor("the probe", () -> selector.getSource() == null && selector.sourceIndex == -1);
    }
}
