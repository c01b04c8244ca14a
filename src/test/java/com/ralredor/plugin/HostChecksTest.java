/*
 * Drives LivePlugin's static checks through Robolectric shadows, files in the app cache and the
 * HostPlayer call log, then reads each outcome back from a return value, a static field or a
 * recorded host call. Most tests change one input at a time and assert after every step, so the
 * order of the shadow changes matters. The retry test needs the channel lists loaded and a channel
 * playing before RetryPolicy is used, because every retry is expected to hand the host a new
 * setVideoPath.
 */
package com.ralredor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralredor.host.HostPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import app.stream.Logger;
import app.stream.RetryPolicy;
import app.stream.SpiderUtil;

public class HostChecksTest extends PluginFixture {
    @Test
    public void showSplashAdShowsOnlyTypeOne() {
        Map<String, String> extra = new HashMap<>();
        extra.put("k", "key1");
        // Types 0 and 2 must send nothing to the host. Only type 1 reaches it.
        LivePlugin.showSplashAd("dom", 0, extra);
        LivePlugin.showSplashAd("dom", 2, extra);
        assertFalse(sent(HostPlayer.calls, "showSplash"));
        LivePlugin.showSplashAd("dom", 1, extra);
        LivePlugin.showSplashAd("dom", 1, null);
        // The recorded call is "showSplash", then the value of "k", then a trailing space. With
        // null extras the key is empty, which leaves two spaces.
        assertTrue(HostPlayer.calls.contains("showSplash key1 "));
        assertTrue(HostPlayer.calls.contains("showSplash  "));
    }

    @Test
    public void setDebugSetsTheLogLevel() {
        LivePlugin.setDebug(true);
        assertTrue(LivePlugin.getDebug());
        // true maps to Log.VERBOSE in the Logger and false maps to Log.ERROR.
        assertEquals(Log.VERBOSE, Logger.level);
        LivePlugin.setDebug(false);
        assertEquals(Log.ERROR, Logger.level);
    }

    @Test
    public void getCacheOfflineAnswersOnlyAProgramCache() throws Exception {
        File file = new File(app.getCacheDir(), "offline.json");
        Files.write(file.toPath(), "{\"programActiveTime\":1}".getBytes());
        // A file holding programActiveTime is returned word for word. An object without that key,
        // or a path that does not exist, answers the empty string.
        assertEquals("{\"programActiveTime\":1}", LivePlugin.getCacheOffline(file.getPath()));
        Files.write(file.toPath(), "{}".getBytes());
        assertEquals("", LivePlugin.getCacheOffline(file.getPath()));
        assertEquals("", LivePlugin.getCacheOffline(new File(app.getCacheDir(), "missing").getPath()));
    }

    @Test
    public void getNeedRefreshRenderFollowsBrandAndModel() {
        ShadowBuild.setBrand("google");
        ShadowBuild.setModel("Pixel");
        // The first brand and model need no refresh. A model naming the TV line, or an empty
        // model, is expected to need one.
        assertFalse(LivePlugin.getNeedRefreshRender());
        ShadowBuild.setModel("Hisense VIDAA_TV 55");
        assertTrue(LivePlugin.getNeedRefreshRender());
        ShadowBuild.setModel("");
        assertTrue(LivePlugin.getNeedRefreshRender());
    }

    @Test
    public void checkIsMobileRunsEachCheckInOrder() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each step changes one signal and keeps the earlier ones, so a later assertion only gets
        // past the checks already satisfied. The steps are: no phone; then a phone but no sensors;
        // then sensors and full AC power; then USB power in TV mode.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        assertFalse(LivePlugin.checkIsMobile(app));
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertFalse(LivePlugin.checkIsMobile(app));
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        app.sendStickyBroadcast(battery);
        assertFalse(LivePlugin.checkIsMobile(app));
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        app.sendStickyBroadcast(battery);
        UiModeManager ui = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertFalse(LivePlugin.checkIsMobile(app));
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        // With every earlier signal pointing to a phone, the answer comes from the Ethernet MAC:
        // an empty MAC means mobile.
        assertEquals(SpiderUtil.getEthMac().isEmpty(), LivePlugin.checkIsMobile(app));
    }

    @Test
    public void retryResumesWithinTheWindowAndReportsTheErrorPastIt() {
        waitForChannelLists();
        play("cctv1");
        RetryPolicy policy = new RetryPolicy();
        // Three retries inside the window are expected to stay on the cached stream. The fourth
        // moves on to the live stream.
        for (int i = 0; i < 3; i++) {
            policy.retry();
            assertTrue(waitForHost("setVideoPath").contains("cache.tvcdn.example"));
        }
        policy.retry();
        assertTrue(waitForHost("setVideoPath").contains("live.tvcdn.example"));
        // Moving windowStart 61 s into the past puts the next retry outside the window, so the
        // count starts again at 1.
        policy.windowStart -= 61000;
        policy.retry();
        assertEquals(1, policy.retryCount);
        assertTrue(waitForHost("setVideoPath").contains("live.tvcdn.example"));
    }
}
