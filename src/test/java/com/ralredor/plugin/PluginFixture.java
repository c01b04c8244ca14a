/*
 * Shared base for the plug-in tests under Robolectric. Before each test it starts the site server,
 * clears every static log and cached field the plug-in keeps, deletes stored channel streams, and
 * starts LivePlugin with HostPlayer as host. After each test it stops the channel and shuts the
 * plug-in down. The helpers move the main looper forward and poll, so both looper work and
 * background-thread work can finish before assertions. waitForHost and play read HostPlayer.calls,
 * where each entry is a string starting with the call's name.
 */
package com.ralredor.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralredor.analytics.Moneyball;
import com.ralredor.host.HostPlayer;
import com.ralredor.host.SiteServer;
import com.ralredor.tvcore.kuyun.KuyunTracker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stream.AppStats;
import app.stream.Bridge;
import app.stream.DeviceTracker;
import app.stream.KuyunBridge;
import app.stream.SpiderUtil;
import app.stream.StreamsCycleStrategy;

/** Starts the site stand-in and the plug-in with HostPlayer as its host, as the host app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginFixture {
    protected Application app;

    @Before
    public void startPlugin() {
        SiteServer.startAll();
        // The requests and down lists are static, so entries from an earlier test would otherwise
        // carry over into this one.
        SiteServer.requests.clear();
        SiteServer.down.clear();
        HostPlayer.calls.clear();
        Moneyball.events.clear();
        MobclickAgent.events.clear();
        KuyunTracker.calls.clear();
        // These statics keep values computed during earlier tests. Nulling them makes the plug-in
        // compute them again after startUp.
        AppStats.instance.prefs = null;
        AppStats.instance.editor = null;
        SpiderUtil.cachedUuid = null;
        Bridge.params = null;
        DeviceTracker.started = false;
        KuyunBridge.trackerClass = null;
        StreamsCycleStrategy.cycleCount = 0;
        app = RuntimeEnvironment.getApplication();
        // listFiles answers null when the directory does not exist yet, which is why the loop
        // condition checks for null.
        File[] stored = new File(app.getCacheDir(), "channel_streams").listFiles();
        for (int i = 0; stored != null && i < stored.length; i++) {
            stored[i].delete();
        }
        // Runs last, after every static has been reset.
        LivePlugin.startUp(app, HostPlayer.class.getName());
    }

    @After
    public void stopPlugin() {
        // stopChannel is only called when a play controller exists.
        if (LivePlugin.playController != null) {
            LivePlugin.stopChannel();
        }
        LivePlugin.shutDown();
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // 600 rounds of 50 ms give up to 30 s of looper time. The 10 ms real sleep in each round
        // lets background threads make progress between checks.
        for (int i = 0; i < 600; i++) {
            advance(50);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when the condition never held in any round.
        fail("timed out waiting for " + what);
    }

    /** Waits for the next host call, from now on, that starts with prefix, and returns it. */
    protected static String waitForHost(String prefix) {
        // Calls recorded before this point are skipped, so an earlier call with the same prefix
        // cannot satisfy the wait.
        int from = HostPlayer.calls.size();
        // The lambda cannot assign a local variable, so a one-element array carries the match out.
        String[] found = new String[1];
        waitFor("host " + prefix, () -> {
            List<String> calls = HostPlayer.calls;
            for (int i = from; i < calls.size(); i++) {
                if (calls.get(i).startsWith(prefix)) {
                    found[0] = calls.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Plays a channel and answers the URL the host is handed. */
    protected static String play(String channel) {
        LivePlugin.playChannel(channel);
        // Calls read "name argument", so splitting on spaces and taking index 1 gives the URL:
        // "setVideoPath X" yields X. Any space inside the argument would cut it short.
        return waitForHost("setVideoPath").split(" ")[1];
    }

    protected static boolean sent(List<String> events, String prefix) {
        // Matches on prefix only, so "play_next" matches "play_next {reason=60}".
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    /** Waits until the channel list and the default streams have been loaded. */
    protected static void waitForChannelLists() {
        // Waits for both the channel-stream list and a non-empty default list.
        waitFor("channel lists", () -> LivePlugin.playController.streamFetcher.channelStreams != null
                && !LivePlugin.playController.streamFetcher.defaultStreams.isEmpty());
    }
}
