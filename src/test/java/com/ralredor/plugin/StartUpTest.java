package com.ralredor.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.ralredor.analytics.Moneyball;
import com.ralredor.host.HostPlayer;
import com.ralredor.host.SiteServer;
import com.ralredor.tvcore.kuyun.KuyunTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import app.stream.AppStats;
import app.stream.Bridge;
import app.stream.LocalServer;
import app.stream.SpiderUtil;

public class StartUpTest extends PluginFixture {
    /**
     * Nulls AppStats' cached prefs before calling startUp again, so the new start does not keep
     * the prefs object an earlier start left behind; the launch test edits PERMANENT_DATA between
     * restarts and expects each start to see those edits.
     */
    private void restart(String host) {
        AppStats.instance.prefs = null;
        LivePlugin.startUp(app, host);
    }

    /**
     * SiteServer.requests holds "host/path?query", so a prefix ending in "?uuid=" counts only
     * requests whose query begins with uuid.
     */
    private static long count(List<String> list, String prefix) {
        return list.stream().filter(e -> e.startsWith(prefix)).count();
    }

    @Test
    public void startUpCallsTheHostAndGetDnsArrayAnswersAFreshList() {
        assertNotNull(LivePlugin.playController);
        assertEquals("initSce org.robolectric.default", HostPlayer.calls.get(0));
        assertTrue(sent(Moneyball.events, "init"));
        // getDNSArray hands out a new array on each call, so the write to dns[0] below must not
        // show in the next call's first entry.
        String[] dns = LivePlugin.getDNSArray();
        assertArrayEquals(new String[]{"180.76.76.76:80", "119.29.29.29:80", "182.254.116.116:80", "8.8.8.8:53"}, dns);
        dns[0] = "changed";
        assertEquals("180.76.76.76:80", LivePlugin.getDNSArray()[0]);
    }

    @Test
    public void aNullContextDoesNothingAndAnEmptyHostStartsOnlyTheSpider() {
        Object player = LivePlugin.playController;
        LivePlugin.startUp(null, HostPlayer.class.getName());
        assertSame(player, LivePlugin.playController);
        // Shuts down and clears the player first, so assertNull proves that an empty host class
        // name makes no player; LocalServer.instance shows the spider's local server still starts.
        LivePlugin.shutDown();
        LivePlugin.playController = null;
        LivePlugin.startUp(app, "");
        assertNull(LivePlugin.playController);
        assertNotNull(LocalServer.instance);
    }

    @Test
    public void offlineTheStartStopsAfterMakingThePlayer() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the restart must still build a new player object yet make no host
        // call; calls is cleared first so that even an initSce would show.
        shadowOf(cm).setActiveNetworkInfo(null);
        HostPlayer.calls.clear();
        Object player = LivePlugin.playController;
        restart(HostPlayer.class.getName());
        assertNotNull(LivePlugin.playController);
        assertFalse(player == LivePlugin.playController);
        assertTrue(HostPlayer.calls.isEmpty());
    }

    @Test
    public void launchesAreCountedMigratedOnceAndStartTheDeviceTrackerOnce() {
        SharedPreferences prefs = app.getSharedPreferences("PERMANENT_DATA", 0);
        // Worked case: the fixture's start leaves 1. With the old launch_times at 5, the restart
        // gives 6 and keeps use_time at 7000. Raising launch_times to 50 then gives 7, not 51, so
        // the old count is carried over only once.
        assertEquals(1, prefs.getInt("new_launch_times", 0));
        prefs.edit().clear().putInt("launch_times", 5).putLong("use_time", 7000).commit();
        restart(HostPlayer.class.getName());
        assertEquals(6, prefs.getInt("new_launch_times", 0));
        assertEquals(7000, prefs.getLong("use_time", 0));
        prefs.edit().putInt("launch_times", 50).commit();
        restart(HostPlayer.class.getName());
        assertEquals(7, prefs.getInt("new_launch_times", 0));
        // At Integer.MAX_VALUE the count stays put rather than wrapping to a negative number.
        prefs.edit().putInt("new_launch_times", Integer.MAX_VALUE).commit();
        restart(HostPlayer.class.getName());
        assertEquals(Integer.MAX_VALUE, prefs.getInt("new_launch_times", 0));
        // Four starts have run here, yet exactly one device report is expected, and still one
        // after advancing 500 ms.
        waitFor("device report", () -> count(SiteServer.requests, "api.report-service.example/api/report/device?uuid=") == 1);
        advance(500);
        assertEquals(1, count(SiteServer.requests, "api.report-service.example/api/report/device"));
    }

    @Test
    public void theTrackerOfTheListedHostBuildsFollowsStartStopAndShutDown() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Renames the package to com.ralredor.newlive; the tracker must not start at versionCode
        // 342 and must start once, with init, at 343.
        info.packageName = "com.ralredor.newlive";
        info.versionCode = 342;
        restart(HostPlayer.class.getName());
        assertTrue(KuyunTracker.calls.isEmpty());
        info.versionCode = 343;
        restart(HostPlayer.class.getName());
        assertEquals(Collections.singletonList("init"), KuyunTracker.calls);
        waitForChannelLists();
        play("cctv1");
        LivePlugin.nextStream();
        waitForHost("setVideoPath");
        // Stopping play records leaveLiveTV; shutDown then records shutDown, sends play_session,
        // and clears the bridge session and the local server.
        LivePlugin.stopPlay();
        assertTrue(KuyunTracker.calls.contains("leaveLiveTV"));
        LivePlugin.shutDown();
        assertTrue(KuyunTracker.calls.contains("shutDown"));
        assertTrue(sent(Moneyball.events, "play_session"));
        assertNull(Bridge.currentSession);
        assertNull(LocalServer.instance);
    }

    @Test
    public void theGettersAnswerWhatTheContextServerSent() {
        // The context answer arrives asynchronously, so the test waits until both the server time
        // and the remote address are set.
        waitFor("context", () -> LivePlugin.getServerTime() != -1 && !LivePlugin.getRemote().isEmpty());
        assertEquals("198.51.100.23", LivePlugin.getIP());
        assertEquals("CN", LivePlugin.getCountryID());
        assertEquals("430000", LivePlugin.getRegionID());
        assertEquals("430100", LivePlugin.getCityID());
        assertEquals("100017", LivePlugin.getISPId());
        assertEquals("telecom", LivePlugin.getISP());
        assertEquals("28.19,112.98", LivePlugin.getGeo());
        assertEquals("198.51.100.1", LivePlugin.getRemote());
        // The server clock is expected to run 90000 ms ahead of this one, within 2 s; once
        // diff_server_time is removed, getServerTime answers -1 while getNetTime stays near the
        // local clock.
        assertTrue(Math.abs(LivePlugin.getServerTime() - System.currentTimeMillis() - 90000) < 2000);
        app.getSharedPreferences("spider_prefs", 0).edit().remove("diff_server_time").commit();
        assertEquals(-1, LivePlugin.getServerTime());
        assertTrue(Math.abs(LivePlugin.getNetTime() - System.currentTimeMillis()) < 1000);
    }

    @Test
    public void paramsReachTheSignedUrlsAndGateGslbLinks() {
        // A null map leaves Bridge.params null; a real map is kept as the same object, and an
        // empty key is dropped.
        LivePlugin.initParams(null);
        assertNull(Bridge.params);
        Map<String, String> params = new HashMap<>();
        params.put("uuid", "host-uuid");
        LivePlugin.initParams(params);
        LivePlugin.addParams("", "dropped");
        assertSame(params, Bridge.params);
        assertFalse(params.containsValue("dropped"));
        assertEquals("host-uuid", SpiderUtil.getUuid(app));
        waitForChannelLists();
        Map<String, List<String>> custom = new HashMap<>();
        custom.put("url", Collections.singletonList("http://gslb.tvcdn.example/live/a.m3u8"));
        LivePlugin.setCustomChannelStreams(custom);
        // Without sceInitStatus=success, the gslb custom link is not played: "dead" ends in
        // noStreams and a play_next event with reason 48.
        LivePlugin.playChannel("dead");
        waitForHost("noStreams");
        assertTrue(sent(Moneyball.events, "play_next {reason=48}"));
        // After success is recorded and the custom streams are set again, "dead" plays the gslb
        // link.
        LivePlugin.addParams("sceInitStatus", "success");
        LivePlugin.setCustomChannelStreams(custom);
        assertEquals("http://gslb.tvcdn.example/live/a.m3u8", play("dead"));
        play("cctv1");
        // The host's uuid reaches the channel API query next to channel_id.
        assertTrue(SiteServer.requests.stream().anyMatch(r -> r.contains("channel_id=cctv1") && r.contains("uuid=host-uuid")));
    }
}
