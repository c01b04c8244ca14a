/*
 * Plays channels through LivePlugin and follows what the host is told. It checks stream order,
 * switching, fallback to stored or default streams, time shift, decoder choice, analytics events,
 * and the handling of buffering and errors. Every test starts with the channel lists loaded,
 * because playing and stream lookups depend on them. CACHE1 and LIVE1 are the two addresses cctv1
 * is expected to offer, with the cached one first.
 */
package com.ralredor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralredor.analytics.Moneyball;
import com.ralredor.host.HostPlayer;
import com.ralredor.host.SiteServer;
import com.ralredor.p2p.P2PManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import app.stream.Bridge;
import app.stream.EventTracker;
import app.stream.PlayInfo;
import app.stream.SpiderUtil;
import app.stream.StreamsCycleStrategy;

public class PlaybackTest extends PluginFixture {
    /**
     * The cached stream of cctv1, expected at index 0.
     */
    static final String CACHE1 = "http://cache.tvcdn.example/cctv1/cache.m3u8";
    /**
     * The live stream of cctv1, expected at index 1. Once chosen, it is remembered as the saved
     * selection.
     */
    static final String LIVE1 = "http://live.tvcdn.example/cctv1/index.m3u8";

    @Before
    public void lists() {
        waitForChannelLists();
    }

    private static List<String> names() {
        return LivePlugin.getCurrentStreams().get("name");
    }

    @Test
    public void playChannelPlaysTheCachedStreamFirstAndThenTheSavedSelection() {
        // An empty channel id must never reach the host, even after 500 ms of looper time.
        LivePlugin.playChannel("");
        advance(500);
        assertFalse(sent(HostPlayer.calls, "setVideoPath"));
        assertEquals(CACHE1, play("cctv1"));
        // Playing cctv1 is expected to query the channel API with channel_id=cctv1.
        assertTrue(SiteServer.requests.stream().anyMatch(r -> r.startsWith("api.tvcdn.example/api/channel/streams?") && r.contains("channel_id=cctv1")));
        assertEquals(Arrays.asList("源0", "源2", "源3", "源4"), names());
        assertEquals(Arrays.asList("", "1080p", "720p", "480p"), LivePlugin.getCurrentStreams().get("rate"));
        int calls = HostPlayer.calls.size();
        // Index 9 is past the four streams. It answers -100 and makes no host call.
        assertEquals(-100, LivePlugin.changeStreamByIndex(9));
        advance(500);
        assertEquals(calls, HostPlayer.calls.size());
        assertEquals(0, LivePlugin.changeStreamByIndex(1));
        assertTrue(waitForHost("setVideoPath").contains(LIVE1));
        // Stopping clears the current streams, yet the next play of cctv1 starts on index 1, the
        // selection made before the stop.
        LivePlugin.stopChannel();
        assertNull(LivePlugin.getCurrentStreams());
        assertEquals(LIVE1, play("cctv1"));
        assertEquals(1, LivePlugin.getCurrentStreamIndex());
    }

    @Test
    public void streamSwitchingWrapsAndSkipsALinkThatCannotBeCrawled() {
        play("cctv1");
        LivePlugin.nextStream();
        assertTrue(waitForHost("setVideoPath").contains(LIVE1));
        // From index 0, nextStream goes to 1 and preStream returns to 0. A second preStream from 0
        // wraps back; the link that cannot be crawled is skipped and logged as play_next reason
        // 60, and playback ends on index 0 again.
        LivePlugin.preStream();
        assertTrue(waitForHost("setVideoPath").contains(CACHE1));
        LivePlugin.preStream();
        assertTrue(waitForHost("setVideoPath").contains(CACHE1));
        assertTrue(sent(Moneyball.events, "play_next {reason=60}"));
        assertEquals(0, LivePlugin.getCurrentStreamIndex());
    }

    @Test
    public void aChannelWhoseLinksAllFailEndsInNoStreams() {
        // Every link of "dead" fails. The expected events are reason 60 for skipped links and
        // reason 47 at the end, followed by noStreams and never a setVideoPath.
        LivePlugin.playChannel("dead");
        waitForHost("noStreams");
        assertTrue(sent(Moneyball.events, "play_next {reason=60}"));
        assertTrue(sent(Moneyball.events, "play_next {reason=47}"));
        assertFalse(HostPlayer.calls.stream().anyMatch(c -> c.startsWith("setVideoPath")));
    }

    @Test
    public void withoutTheChannelApiTheDefaultStreamsPlayOrNothing() {
        // hunan gets no channel API answer, so its default stream plays and the ad image extras go
        // to the host. An unknown channel ends in noStreams.
        assertEquals("http://backup.tvcdn.example/hunan/default.m3u8", play("hunan"));
        assertEquals("{adImg=http://img.tvcdn.example/ad/hunan.png, adImgWidth=320, adImgHeight=180}", HostPlayer.defaultStreamsExtras.toString());
        LivePlugin.playChannel("nowhere");
        waitForHost("noStreams");
    }

    @Test
    public void loadChannelStoresTheResponseThatPlaysWhenTheApiIsDown() {
        LivePlugin.loadChannel("cctv5");
        // loadChannel fills the memory cache. With the API host marked down, the stored copy must
        // still give two streams, and after the memory cache is cleared a stored copy is expected
        // to serve them again.
        waitFor("stored cctv5", () -> LivePlugin.playController.streamFetcher.store.memoryCache.containsKey("cctv5"));
        SiteServer.down.add("api.tvcdn.example");
        play("cctv5");
        assertEquals(2, names().size());
        LivePlugin.playController.streamFetcher.store.memoryCache.clear();
        LivePlugin.stopChannel();
        play("cctv5");
        assertEquals(2, names().size());
    }

    @Test
    public void customStreamsPlayOnceWithTheCachedStreamInFront() {
        Map<String, List<String>> custom = new HashMap<>();
        custom.put("url", Arrays.asList("http://custom.tvcdn.example/a.m3u8", "", "http://custom.tvcdn.example/b.m3u8"));
        // The second, empty call does not cancel the first. The custom list plays once, with the
        // cached stream in front and the empty entry dropped (three names), and without asking the
        // channel API. The next play of cctv1 returns to the API's four streams.
        LivePlugin.setCustomChannelStreams(custom);
        LivePlugin.setCustomChannelStreams(new HashMap<>());
        assertEquals(CACHE1, play("cctv1"));
        assertEquals(Arrays.asList("源0", "源2", "源3"), names());
        assertFalse(SiteServer.requests.stream().anyMatch(r -> r.startsWith("api.tvcdn.example/api/channel")));
        play("cctv1");
        assertEquals(4, names().size());
    }

    @Test
    public void timeShiftPlaysTheSegmentsWithTheOffsetFromServerTime() {
        // getServerTime answers -1 until the server time is known, so the offset can only be
        // checked after this wait.
        waitFor("server time", () -> LivePlugin.getServerTime() != -1);
        long now = LivePlugin.getNetTime();
        // The server clock is expected to be 90 s ahead of the device, give or take 2 s.
        assertTrue(Math.abs(now - System.currentTimeMillis() - 90000) < 2000);
        // Asking for now minus 120 s gives a negative timeshift in seconds. The regex accepts -120
        // through -129.
        LivePlugin.playTimeShiftChannel("cctv5", now - 120000);
        String url = waitForHost("setVideoPath").split(" ")[1];
        assertTrue(url, url.matches("http://ts\\.tvcdn\\.example/cctv5/index\\.m3u8\\?seg=1&timeshift=-12\\d"));
        assertEquals(Arrays.asList("源1", "源2"), LivePlugin.getCurrentShifts().get("name"));
        // nextStream moves from seg=1 to seg=2 among the time-shift sources.
        LivePlugin.nextStream();
        assertTrue(waitForHost("setVideoPath").contains("seg=2&timeshift=-"));
    }

    @Test
    public void decoderTogglesRestartWithTheNewDecoderOnlyOnAChange() {
        play("cctv1");
        // The first play uses the hard decoder, reported as useHardPlayer.
        assertTrue(HostPlayer.calls.contains("useHardPlayer"));
        LivePlugin.toggleSoftPlayer();
        assertEquals("setDecoder 1", waitForHost("setDecoder"));
        assertEquals(1, LivePlugin.getCurrentDecoder());
        assertTrue(sent(Moneyball.events, "track {id=61}"));
        int calls = HostPlayer.calls.size();
        // Toggling to the decoder already in use must not call the host at all.
        LivePlugin.toggleSoftPlayer();
        advance(500);
        assertEquals(calls, HostPlayer.calls.size());
        LivePlugin.toggleDSJSoftPlayer();
        assertEquals("setDecoder 0", waitForHost("setDecoder"));
        LivePlugin.toggleHardPlayer();
        waitForHost("useHardPlayer");
        LivePlugin.toggleIntelligentPlayer();
        // toggleIntelligentPlayer selects decoder 2 and restarts with a new setVideoPath.
        assertEquals(2, LivePlugin.getCurrentDecoder());
        waitForHost("setVideoPath");
    }

    @Test
    public void savedDecodersChooseTheDecoderOfTheNextPlay() {
        // 9 is out of range, so nothing is saved and getDefaultDecoder stays -1.
        LivePlugin.saveDefaultDecoder(9);
        assertEquals(-1, LivePlugin.getDefaultDecoder());
        LivePlugin.saveDefaultDecoder(1);
        assertEquals(1, LivePlugin.getDefaultDecoder());
        play("cctv1");
        assertEquals(1, LivePlugin.getCurrentDecoder());
        assertTrue(HostPlayer.calls.contains("setDecoder 1"));
        // The channel decoder is saved for cctv1 only. cctv5 then plays with the default 1 and has
        // no channel decoder, while cctv1 plays again with 0.
        LivePlugin.saveChannelDecoder(0);
        assertTrue(LivePlugin.haveChannelDecoder());
        play("cctv5");
        assertFalse(LivePlugin.haveChannelDecoder());
        assertEquals(1, LivePlugin.getCurrentDecoder());
        play("cctv1");
        assertEquals(0, LivePlugin.getCurrentDecoder());
        LivePlugin.clearChannelDecode();
        LivePlugin.clearDefaultDecode();
        assertFalse(LivePlugin.haveChannelDecoder());
        assertEquals(-1, LivePlugin.getDefaultDecoder());
    }

    @Test
    public void trackParamsAreReportedWithTheNextPlay() {
        // Track parameters are only handled once the stats class has been found.
        waitFor("stats class", () -> EventTracker.statsClass != null);
        Map<String, String> params = new HashMap<>();
        params.put("channelName", "CCTV-1");
        params.put("channelNum", "1");
        params.put("startModel", "x");
        // startModel "x" is expected to keep channel_info from being sent for this play.
        LivePlugin.setTrackParams(params);
        play("cctv1");
        assertFalse(sent(Moneyball.events, "channel_info"));
        // The same map is changed after it was handed over, and the later empty call does not
        // clear it. The test expects cctv5 to report tag news and send channel_info to both
        // trackers.
        params.put("startModel", "2");
        params.put("channelTag", "news");
        LivePlugin.setTrackParams(Collections.emptyMap());
        play("cctv5");
        assertEquals("cctv5", Bridge.channel);
        assertEquals("news", Bridge.channelTag);
        assertTrue(sent(Moneyball.events, "channel_info"));
        assertTrue(sent(MobclickAgent.events, "channel_info"));
    }

    @Test
    public void bufferingArmsTheTimeoutsThatMarkAStallAndThenResume() {
        play("cctv1");
        LivePlugin.onPrepared();
        assertTrue(HostPlayer.calls.contains("onPlay"));
        // 701 marks buffering start and 702 buffering end. After 6 s of buffering the stats mark a
        // stall, and 702 clears it.
        LivePlugin.onInfo(701, 0);
        assertTrue(HostPlayer.calls.contains("onBufferStart"));
        advance(6000);
        assertTrue(LivePlugin.playController.playbackStats.stalled);
        LivePlugin.onInfo(702, 0);
        assertTrue(HostPlayer.calls.contains("onBufferEnd"));
        assertFalse(LivePlugin.playController.playbackStats.stalled);
        // A second buffering start is expected to count as stall number 2 and to restart on the
        // cached stream.
        LivePlugin.onInfo(701, 0);
        assertTrue(waitForHost("setVideoPath").contains(CACHE1));
        assertEquals(2, LivePlugin.playController.playbackStats.stallCount);
    }

    @Test
    public void onPreparedSeeksToTheSavedPositionOfAStreamWithADuration() {
        play("cctv1");
        PlayInfo info = new PlayInfo(CACHE1);
        // A seek position on its own is ignored. onPrepared seeks only once the info also has a
        // duration, here 60 s.
        info.setSeekTo(5000);
        LivePlugin.playController.playInfo = info;
        LivePlugin.onPrepared();
        assertFalse(sent(HostPlayer.calls, "seekTo"));
        info.setDuration(60000);
        LivePlugin.onPrepared();
        assertTrue(HostPlayer.calls.contains("seekTo 5000"));
    }

    @Test
    public void theFirstFrameCountsAsPreparedOnceTheHardDecoderLearnedIt() {
        play("cctv1");
        // Info code 3 is expected to count as prepared only on its seventh arrival, so six calls
        // give no onPlay.
        for (int i = 0; i < 6; i++) {
            LivePlugin.onInfo(3, 0);
        }
        assertFalse(HostPlayer.calls.contains("onPlay"));
        LivePlugin.onInfo(3, 0);
        assertTrue(HostPlayer.calls.contains("onPlay"));
    }

    @Test
    public void errorsChangeTheStreamAndInAutoModeOnceSwitchTheDecoder() {
        play("cctv1");
        LivePlugin.onError(1, 0);
        assertTrue(waitForHost("setVideoPath").contains(LIVE1));
        // With cycleCount at 1, the next error still changes the stream but also switches the
        // decoder once (onDecoderToggle, then setDecoder 1). The third error moves on to the next
        // source.
        StreamsCycleStrategy.cycleCount = 1;
        LivePlugin.onError(1, 0);
        assertTrue(waitForHost("setVideoPath").contains(LIVE1));
        assertTrue(HostPlayer.calls.contains("onDecoderToggle"));
        assertTrue(HostPlayer.calls.contains("setDecoder 1"));
        LivePlugin.onError(1, 0);
        assertTrue(waitForHost("setVideoPath").contains("pandalive.sctv.com"));
    }

    @Test
    public void theStartWatchdogMovesOnUnlessCompletionCancelsIt() {
        play("cctv1");
        // Without any callback, the start watchdog is expected to move from the cached stream to
        // LIVE1.
        assertTrue(waitForHost("setVideoPath").contains(LIVE1));
        // onCompletion cancels the watchdog, so 15 s of looper time bring no host call. resume
        // then plays LIVE1 again.
        LivePlugin.onCompletion();
        int calls = HostPlayer.calls.size();
        advance(15000);
        assertEquals(calls, HostPlayer.calls.size());
        LivePlugin.resume();
        assertTrue(waitForHost("setVideoPath").contains(LIVE1));
    }

    @Test
    public void stopPlayStopsTheHostAndP2pAndSendsTheExitRequest() {
        Map<String, List<String>> custom = new HashMap<>();
        custom.put("url", Collections.singletonList("http://tv.duolebo.com/c1/live.m3u8"));
        LivePlugin.setCustomChannelStreams(custom);
        // The uuid parameter is expected to appear as sn in the custom link's URL.
        LivePlugin.addParams("uuid", "u-42");
        assertTrue(play("cctv1").contains(CACHE1));
        LivePlugin.nextStream();
        assertTrue(waitForHost("setVideoPath").contains("http://tv.duolebo.com/c1/live.m3u8?sn=u-42&mac="));
        // stopPlay must end with stopPlayback as the last host call. It must also stop the P2P
        // stream of the custom link and send its exit request carrying the same sn.
        LivePlugin.stopPlay();
        assertTrue(HostPlayer.calls.get(HostPlayer.calls.size() - 1).equals("stopPlayback"));
        assertTrue(P2PManager.getInstance().stopped.contains("http://tv.duolebo.com/c1/live.m3u8"));
        waitFor("exit request", () -> SiteServer.requests.stream().anyMatch(r -> r.startsWith("tv.duolebo.com/c1/exit.do?sn=u-42")));
        // stopChannel closes the session, sends play_session and leaves channelId empty rather
        // than null.
        LivePlugin.stopChannel();
        assertTrue(sent(Moneyball.events, "play_session"));
        assertNull(Bridge.currentSession);
        assertEquals("", LivePlugin.playController.channelId);
        assertTrue(SpiderUtil.isEmpty(LivePlugin.playController.channelId));
    }
}
