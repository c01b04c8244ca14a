/*
 * Checks the analytics a play produces, as Moneyball and MobclickAgent events, once the ISP and
 * report lists have been fetched. The first test plays cctv1 and then leaves it, to collect the
 * start, play and quality events. The second leaves a slow channel after an error and reads the
 * fields of its play_session. value pulls one field out of an event string.
 */
package com.ralredor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralredor.analytics.Moneyball;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import app.stream.NetworkUtils;
import app.stream.PlayReports;

public class ReportingTest extends PluginFixture {
    @Test
    public void aChannelPlayedAndStoppedSendsItsStartPlayAndQualityEvents() throws InterruptedException {
        // The report lists load in the background, and the channel group and carrier lookups below
        // depend on them.
        waitFor("report lists", () -> NetworkUtils.isps != null && !LivePlugin.getISP().isEmpty());
        assertEquals(5, PlayReports.reporter.getChannelGroup("CCTV-5"));
        assertEquals(0, PlayReports.reporter.getChannelGroup("Hunan TV"));
        assertEquals("China Telecom", NetworkUtils.getCarrier());
        waitForChannelLists();
        Map<String, String> params = new HashMap<>();
        params.put("channelName", "CCTV-1");
        params.put("channelNum", "1");
        params.put("startModel", "1");
        LivePlugin.setTrackParams(params);
        play("cctv1");
        LivePlugin.onPrepared();
        // A short real pause lets some play time pass before nextStream ends this play.
        Thread.sleep(30);
        LivePlugin.nextStream();
        // record id 41 is sent at once. The MobclickAgent reports come later, hence the wait that
        // follows.
        assertTrue(sent(Moneyball.events, "record {id=41}"));
        waitFor("reports", () -> sent(MobclickAgent.events, "channel_quality_play_1")
                && sent(MobclickAgent.events, "channel_play_1 ") && sent(MobclickAgent.events, "stream_play"));
        assertTrue(sent(MobclickAgent.events, "channel_start_all"));
        assertTrue(sent(MobclickAgent.events, "channel_start_1 "));
        assertTrue(sent(MobclickAgent.events, "channel_play_all"));
        assertTrue(MobclickAgent.events.stream().anyMatch(e -> e.startsWith("channel_play_1 ")
                && e.contains("play_time_service_48hh_interval=") && e.contains("buffer_rate_local_service_interval=")));
        assertTrue(sent(Moneyball.events, "start_play {link=http://cache.tvcdn.example/cctv1/cache.m3u8"));
        assertTrue(sent(Moneyball.events, "playing"));
    }

    @Test
    public void aChannelPlayReportsItsSessionFromTheUrlFetchWhenLeft() {
        waitFor("report lists", () -> NetworkUtils.isps != null && !LivePlugin.getISP().isEmpty());
        waitForChannelLists();
        Map<String, String> params = new HashMap<>();
        params.put("channelTag", "news");
        LivePlugin.setTrackParams(params);
        play("slow");
        // The error on the slow channel moves it to its next stream, which shows up as error_count
        // 1.
        LivePlugin.onError(1, 0);
        waitForHost("setVideoPath");
        // Playing another channel ends the slow channel's session and sends its play_session.
        play("cctv1");
        String session = Moneyball.events.stream().filter(e -> e.startsWith("play_session")).findFirst().get();
        assertEquals("slow", value(session, "channel"));
        assertEquals("news", value(session, "tag"));
        assertEquals("1", value(session, "error_count"));
        long delay = Long.parseLong(value(session, "first_delay"));
        // first_delay must fall between 400 ms and 10 s.
        assertTrue(session, delay >= 400 && delay < 10000);
        assertTrue(session, Long.parseLong(value(session, "parse_time")) >= 0);
        waitFor("channel_start_all", () -> sent(MobclickAgent.events, "channel_start_all"));
        String start = MobclickAgent.events.stream().filter(e -> e.startsWith("channel_start_all")).findFirst().get();
        // start_mode of channel_start_all carries the same delay, formatted by
        // NetworkUtils.formatSeconds.
        assertEquals(NetworkUtils.formatSeconds(delay), value(start, "start_mode"));
    }

    private static String value(String event, String key) {
        // The key must follow "{" or a space, so it cannot match the end of a longer key. In
        // "play_session {channel=slow, tag=news}", value(event, "tag") gives news. The method
        // answers null when the key is absent.
        Matcher m = Pattern.compile("[{ ]" + key + "=([^,}]*)").matcher(event);
        return m.find() ? m.group(1) : null;
    }
}
