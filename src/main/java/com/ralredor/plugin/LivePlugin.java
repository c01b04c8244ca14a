/*
 * Exposes the live player and the spider to a host app as static calls. startUp must come first.
 * It stores the application context and starts the spider. With a non-empty cn it also loads the
 * host class, creates the shared LivePlayer, and, when a network is present, counts the launch and
 * starts report, tracker and analytics work. Later calls all go through playController and
 * Bridge's static fields, so they need a startUp with a non-empty cn before them. Host callbacks
 * such as onError, onPrepared and onCompletion feed player events back, and the host is reached
 * reflectively through SpiderUtil.invokeMethod on the loaded class.
 */
package com.ralredor.plugin;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralredor.p2p.P2PManager;
import com.elinkway.spider.SpiderAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.stream.Analytics;
import app.stream.AppStats;
import app.stream.Bridge;
import app.stream.ChannelLoadCallback;
import app.stream.ChannelProto;
import app.stream.ContextTask;
import app.stream.DecoderConfig;
import app.stream.DeviceTracker;
import app.stream.ErrorStrategy;
import app.stream.FileUtil;
import app.stream.KuyunBridge;
import app.stream.LivePlayer;
import app.stream.Logger;
import app.stream.NetworkUtils;
import app.stream.PlayInfo;
import app.stream.PlaySession;
import app.stream.ReportTask;
import app.stream.SpiderUtil;
import app.stream.StreamsCycleStrategy;

/**
 * 门面
 */
public class LivePlugin {
    /**
     * The application context set by startUp; showSplashAd reads it, so it is null before startUp
     * runs.
     */
    public static Context appContext;
    public static boolean debugMode;

    /**
     * The single player that the play, decoder and stream calls below act on. It is created only
     * when startUp gets a non-empty cn, and each such call replaces it.
     */
    public static LivePlayer playController;

    /**
     * Repeat calls create a new player and count another launch. The host class, the preferences
     * and the device tracker are set up at most once per process.
     */
    public static void startUp(Context context, String cn) {
        // A null context makes this a no-op. An empty cn starts only the spider service.
        if (context == null) return;

        appContext = context.getApplicationContext();
        // The spider service starts for any non-null context, whatever cn holds.
        SpiderAgent.startService(appContext, null);
        if (!SpiderUtil.isEmpty(cn)) {
            Bridge.context = appContext.getApplicationContext();
            // The host class is loaded only once per process. If loading fails it stays null, and
            // later reflective calls on it fail inside their own try blocks.
            if (Bridge.hostClass == null) {
                try {
                    Bridge.hostClass = Bridge.context.getClassLoader().loadClass(cn);
                } catch (Throwable t) {
                    Log.e("LiveHost", "", t);
                }
            }
            // The player is created before the network check, so the play methods work offline.
            // Launch stats, reports and analytics are skipped when there is no network at startup.
            playController = new LivePlayer(appContext);
            if (!NetworkUtils.isNetworkAvailable(appContext)) {
                return;
            }
            // count launches
            AppStats stats = AppStats.instance;
            // The preferences and their editor are opened once and then reused by later startUp
            // calls.
            if (stats.prefs == null) {
                stats.prefs = appContext.getSharedPreferences("PERMANENT_DATA", Context.MODE_PRIVATE);
                stats.editor = stats.prefs.edit();
            }
            // One-time migration: when only the old "launch_times" key exists, its count and use
            // time are copied under the new keys. Once "new_launch_times" exists this never runs
            // again.
            if (!stats.prefs.contains("new_launch_times") && stats.prefs.contains("launch_times")) {
                stats.editor.putInt("new_launch_times", stats.getLaunchTimes()).apply();
                stats.editor.putLong("use_time", stats.getUseTime()).apply();
            }
            if (stats.editor != null) {
                // The count is read from the new key, so a migrated old count goes on from where
                // it was; for example, a stored 7 saves 8.
                int launchTimes = stats.getNewLaunchTimes() + 1;
                // A launch count of Integer.MAX_VALUE plus one wraps to a negative number, so the
                // count is held at Integer.MAX_VALUE and never stored as negative.
                int savedLaunchTimes = launchTimes < 0 ? Integer.MAX_VALUE : launchTimes;
                stats.editor.putInt("new_launch_times", savedLaunchTimes).apply();
            }
            try {
                // The host's initSce runs after the launch count is saved. A failure is only
                // logged, so the rest of startup goes on.
                SpiderUtil.invokeMethod(null, Bridge.hostClass, "initSce", new Object[]{appContext});
            } catch (Throwable t) {
                Log.e("LiveHost", "", t);
            }
            if (appContext != null) {
                String pkgName = NetworkUtils.getPkgName(appContext);
                int verCode = NetworkUtils.getVersionCode(appContext);
                // The report thread starts for any other package, and for the listed packages up
                // to and including 244, 343 and 159. The tracker init below covers 244, 343 and
                // 159 and up, so a build at exactly one of those codes runs both.
                if (!("com.elinkway.tvlive2".equals(pkgName) && verCode > 244)
                        && !("com.ralredor.newlive".equals(pkgName) && verCode > 343)
                        && !("com.elinkway.tvlive2.beta".equals(pkgName) && verCode > 159)) {
                    new Thread(new ReportTask(appContext)).start();
                }
            }
            // The context task starts on every launch that has a network, with no package or
            // version check.
            if (appContext != null)
                new Thread(new ContextTask(appContext)).start();
            // The device tracker starts at most once per process, and only after an earlier launch
            // count or "al_uuid" has been saved.
            if (!DeviceTracker.started) {
                SharedPreferences prefs = AppStats.instance.prefs;
                if (prefs != null && (prefs.contains("launch_times") || AppStats.instance.prefs.contains("al_uuid"))) {
                    new DeviceTracker.TrackThread(appContext).start();
                    DeviceTracker.started = true;
                }
            }
            // Defaults for a failed lookup: -1 and "" match none of the listed packages below.
            int versionCode = -1;
            String packageName = "";
            try {
                PackageManager packageManager = appContext.getPackageManager();
                PackageInfo packageInfo;
                // A null package manager leaves packageInfo null. Reading its fields then throws
                // into the catch below, which keeps the defaults.
                if (packageManager != null) {
                    packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
                } else {
                    packageInfo = null;
                }
                packageName = packageInfo.packageName;
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This version check reads PackageInfo directly. If the lookup fails, packageName
            // stays "" and the tracker is not loaded.
            if ("com.ralredor.newlive".equals(packageName) && versionCode > 342
                    || "com.elinkway.tvlive2".equals(packageName) && versionCode > 243
                    || "com.elinkway.tvlive2.beta".equals(packageName) && versionCode > 158) {
                // The tracker's context is set before the class load, so it stays set even when
                // the class is missing.
                KuyunBridge.context = appContext;
                try {
                    // When loadClass throws, trackerClass keeps its earlier value and the init
                    // below is skipped.
                    KuyunBridge.trackerClass = appContext.getClassLoader().loadClass("com.ralredor.tvcore.kuyun.KuyunTracker");
                    Class trackerClass = KuyunBridge.trackerClass;
                    Context trackerContext = KuyunBridge.context;
                    if (trackerClass != null && trackerContext != null) {
                        try {
                            // Errors from the tracker's init are dropped without a log, unlike the
                            // host calls above.
                            SpiderUtil.invokeMethod(null, trackerClass, "init", new Object[]{trackerContext});
                        } catch (Exception ignored) {
                        }
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
            // A single assignment gives Bridge.analyticsContext and the local variable the same
            // app context.
            Context analyticsContext = Bridge.analyticsContext = appContext;
            try {
                // Catching Throwable means a missing analytics class is only logged, and
                // analyticsClass keeps its earlier value.
                Bridge.analyticsClass = analyticsContext.getClassLoader().loadClass("com.ralredor.analytics.Moneyball");
            } catch (Throwable t) {
                Logger.error("MbInvoker", "init", t);
            }
            // Analytics init runs whether or not that class loaded.
            Analytics.instance.init(appContext);
        }
    }

    /**
     * Teardown runs in a fixed order: tracker, then Bridge state, then the spider service.
     * playController and appContext are not cleared here.
     */
    public static void shutDown() {
        try {
            // The tracker shutdown goes first, and a failure there is logged without stopping the
            // rest of the teardown.
            Class trackerClass = KuyunBridge.trackerClass;
            if (trackerClass != null) {
                SpiderUtil.invokeMethod(null, trackerClass, "shutDown", new Object[0]);
            }
        } catch (Exception e) {
            Logger.error("KyInvoker", "", e);
        }
        // The session and listener are nulled after Bridge.release, so later calls that check
        // Bridge.currentSession, such as onError, skip it.
        Bridge.release();
        Bridge.currentSession = null;
        Bridge.hostListener = null;
        SpiderAgent.stopService();
    }


    /**
     * set debug mode
     * debug = false -> print error log only
     * debug = true -> print all log
     */
    public static void setDebug(boolean debug) {
        LivePlugin.debugMode = debug;
        // VERBOSE logs everything, and ERROR logs only errors.
        Logger.level = debug ? Log.VERBOSE : Log.ERROR;
    }

    public static boolean getDebug() {
        return debugMode;
    }

    public static String[] getDNSArray() {
        // A new array on each call, so callers may change it. Entries are "host:port".
        return new String[]{"180.76.76.76:80", "119.29.29.29:80", "182.254.116.116:80", "8.8.8.8:53"};
    }

    /**
     * 展示视频贴片广告
     *
     * @param type  为 1 时展示
     * @param extra 取其中的 "k" 与 "p"
     */
    public static void showSplashAd(String dom, int type, Map<String, String> extra) {
        // Any type other than 1, including 0, does nothing.
        switch (type) {
            case 0:
                break;
            // Only type 1 shows the splash. Missing "k" or "p" keys pass null, while a null or
            // empty map passes "".
            case 1:
                String k = "";
                String p = "";
                if (extra != null && !extra.isEmpty()) {
                    k = extra.get("k");
                    p = extra.get("p");
                }
                // The splash uses appContext, which stays null until startUp has run.
                NetworkUtils.showSplash(appContext, k, p);
            default:
                break;
        }
    }

    /**
     * Returns true only when every check passes, in this order: phone radio, a SIM state, light
     * and accelerometer sensors, battery not both full and on AC, normal UI mode, and no Ethernet
     * MAC. A later check runs only if the earlier ones passed. Any exception leaves its flag
     * false, which means "not mobile".
     */
    public static boolean checkIsMobile(Context context) {
        boolean isMobile = false;

        boolean isPhone = false;
        boolean hasSim = false;
        boolean hasSensor = false;
        boolean notFullOnAc = false;
        boolean isNormalMode = false;
        boolean noEth = false;

        try {
            // A null telephony service skips both the SIM check and the phone check, so the result
            // is false.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                switch (telephonyManager.getSimState()) {
                    // SIM_STATE_UNKNOWN and any state not listed leave hasSim false. ABSENT counts
                    // as true here, like the other listed states.
                    case TelephonyManager.SIM_STATE_UNKNOWN:
                        break;
                    case TelephonyManager.SIM_STATE_ABSENT:
                    case TelephonyManager.SIM_STATE_READY:
                    case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                        hasSim = true;
                        break;
                }
                // The phone type is read even when the SIM state left hasSim false; both must hold
                // before the sensor check runs.
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    isPhone = true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (isPhone && hasSim) {
            try {
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                // A null sensor manager throws here and the catch handles it, so hasSensor stays
                // false.
                Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                hasSensor = light != null && accelerometer != null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (hasSensor) {
                try {
                    // Passing a null receiver with the battery action returns the last sticky
                    // battery intent and registers nothing.
                    Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    // When there is no sticky intent, notFullOnAc stays false and the result is
                    // false.
                    if (null != batteryStatus) {
                        // A missing extra gives -1. That matches neither FULL nor AC, so this
                        // check passes.
                        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        boolean full = status == BatteryManager.BATTERY_STATUS_FULL;
                        int plug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                        boolean ac = plug == BatteryManager.BATTERY_PLUGGED_AC;
                        // False only when the battery is full and on AC. For example, a full
                        // battery on USB, or a charging battery on AC, gives true.
                        notFullOnAc = !full || !ac;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (notFullOnAc) {
                    try {
                        UiModeManager uimanager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                        // Any mode other than UI_MODE_TYPE_NORMAL, television for example, fails
                        // this check.
                        isNormalMode = uimanager.getCurrentModeType() == Configuration.UI_MODE_TYPE_NORMAL;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (isNormalMode) {
                        try {
                            // Any non-empty value from getEthMac ends the checks with false.
                            String eth = SpiderUtil.getEthMac();
                            noEth = SpiderUtil.isEmpty(eth);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        if (noEth) {
                            isMobile = true;
                        }
                    }
                }
            }
        }
        return isMobile;
    }

    public static void loadChannel(String channelId) {
        LivePlayer player = playController;
        // Fetches a channel's streams without playing them. The callback wraps the player, and the
        // request passes 1 where the play paths pass 2.
        player.streamFetcher.requestStreams(channelId, new ChannelLoadCallback(player), 1);
    }

    /**
     * 播放某频道
     *
     * @param esid
     */
    public static void playChannel(String esid) {
        // Use time for the old channel is recorded first. The new channel is then reported and
        // selected in the decoder config before the old one is released.
        playController.recordUseTime();
        playController.reportChannelInfo(esid);
        playController.playerConfig.selectChannel(esid);
        // The current channel is released before channelId changes, so the release acts on the old
        // channel.
        playController.releaseChannel();
        playController.channelId = esid;
        // A new session starts on each play. Its URL fetch start is marked only if startSession
        // left a session in place.
        Bridge.startSession();
        if (Bridge.currentSession != null) Bridge.currentSession.onURLFetchStart();
        // Custom backup URLs are used once. Cached streams go in front of them, so index 0 is the
        // cached source. The list is then cleared, so the next play fetches again.
        if (playController.backupUrls == null || playController.backupUrls.isEmpty()) {
            // With no backup URLs, the player's own streams callback receives the fetched list.
            playController.streamFetcher.requestStreams(playController.channelId, playController.streamsCallback, 2);
        } else {
            List<ChannelProto.ChannelItem> cached = playController.streamFetcher.getStreams(esid);
            if (cached != null && !cached.isEmpty()) {
                // For example, cached [A, B] and backups [C] give [A, B, C], so play starts with
                // A.
                playController.backupUrls.addAll(0, cached);
            }
            // The backup list itself is handed over as the streams, with a null second argument,
            // and the field is then dropped.
            playController.onStreamsFetched(playController.backupUrls, null);
            playController.backupUrls = null;
        }
    }

    /**
     * 播放某频道
     *
     * @param esid
     * @param t    时移时间戳
     */
    public static void playTimeShiftChannel(String esid, long t) {
        playController.recordUseTime();
        playController.reportChannelInfo(esid);
        playController.playerConfig.selectChannel(esid);
        playController.releaseChannel();
        // Unlike playChannel, this path marks no URL fetch start on the session.
        playController.channelId = esid;
        Bridge.startSession();
        // A positive timeshiftMs makes preStream and nextStream cycle through segments instead of
        // streams. This path always fetches and ignores backup URLs.
        playController.timeshiftMs = t;
        playController.streamFetcher.requestStreams(playController.channelId, playController.streamsCallback, 2);
    }

    /**
     * 自定义频道
     *
     * @param urls
     */
    public static void setCustomChannelStreams(Map<String, List<String>> urls) {
        // The next playChannel uses whatever backupUrls the player holds at that time, and uses
        // them only once.
        playController.setBackupUrls(urls);
    }

    /**
     * 传递自定义参数
     *
     * @param customParams
     */
    public static void setTrackParams(Map<String, String> customParams) {
        playController.setChannelInfo(customParams);
    }

    /**
     * 停止播放
     */
    public static void stopPlay() {
        // Use time is recorded before playback stops. P2P is then stopped for the last played
        // link.
        playController.recordUseTime();
        try {
            Class trackerClass = KuyunBridge.trackerClass;
            if (trackerClass != null) {
                // The tracker's leaveLiveTV runs before playback stops. A failure is logged and
                // the stop goes on.
                SpiderUtil.invokeMethod(null, trackerClass, "leaveLiveTV", new Object[0]);
            }
        } catch (Exception e) {
            Logger.error("KyInvoker", "", e);
        }
        playController.stopPlayback();
        // The P2P stop uses lastPlayLink as it stands after stopPlayback.
        P2PManager.getInstance().stopPlay(playController.lastPlayLink);
    }

    public static void stopChannel() {
        // Releases the channel without recording use time or telling the tracker, unlike stopPlay.
        playController.releaseChannel();
    }

    /**
     * 获取当前解码器
     *
     * @return 0=硬解 1=软解 2=自动切换
     */
    public static int getCurrentDecoder() {
        return playController.getPlayerType();
    }

    /**
     * 切换到硬解
     */
    public static void toggleHardPlayer() {
        DecoderConfig decoderConfig = playController.playerConfig;
        // oldDecoder is read first because both fields are overwritten before the comparison.
        int oldDecoder = decoderConfig.decoderType;
        // decoderType and pendingType are both set to 0. Playback restarts only when the type
        // actually changed, so repeated calls do nothing.
        decoderConfig.decoderType = 0;
        decoderConfig.pendingType = 0;
        if (oldDecoder != decoderConfig.decoderType) {
            // The event is tracked only on a real change, before the restart.
            Analytics.instance.trackEvent(61);
            int newPlayer = playController.playerConfig.decoderType;
            // Playback is stopped and then started again with the type just set.
            playController.stopPlayback();
            playController.startPlay(newPlayer);
        }
    }

    /**
     * 切换软解
     */
    public static void toggleSoftPlayer() {
        DecoderConfig decoderConfig = playController.playerConfig;
        int oldDecoder = decoderConfig.decoderType;
        // Same as the hard toggle, with type 1.
        decoderConfig.decoderType = 1;
        decoderConfig.pendingType = 1;
        if (oldDecoder != decoderConfig.decoderType) {
            Analytics.instance.trackEvent(61);
            int newPlayer = playController.playerConfig.decoderType;
            playController.stopPlayback();
            playController.startPlay(newPlayer);
        }
    }

    /**
     * 切换默认电视家软解
     */
    public static void toggleDSJSoftPlayer() {
        DecoderConfig decoderConfig = playController.playerConfig;
        int oldDecoder = decoderConfig.decoderType;
        // Same as the hard toggle, with type 3.
        decoderConfig.decoderType = 3;
        decoderConfig.pendingType = 3;
        if (oldDecoder != decoderConfig.decoderType) {
            Analytics.instance.trackEvent(61);
            int newPlayer = playController.playerConfig.decoderType;
            playController.stopPlayback();
            playController.startPlay(newPlayer);
        }
    }

    /**
     * 切换到自动选择播放器
     */
    public static void toggleIntelligentPlayer() {
        DecoderConfig decoderConfig = playController.playerConfig;
        int oldDecoder = decoderConfig.decoderType;
        // Same as the hard toggle, with type 2.
        decoderConfig.decoderType = 2;
        decoderConfig.pendingType = 2;
        if (oldDecoder != decoderConfig.decoderType) {
            Analytics.instance.trackEvent(61);
            int newPlayer = playController.playerConfig.decoderType;
            playController.stopPlayback();
            playController.startPlay(newPlayer);
        }
    }

    /**
     * 清除播放数据
     */
    public static void clearPlayData() {

    }

    /**
     * 简单数据抓取
     *
     * @param context
     * @param url
     */
    public static String crawl(Context context, String url) {
        // Delegates to the spider, so an unknown scheme or a failed source gives "".
        return SpiderAgent.crawl(context, url);
    }

    /**
     * 获取流地址
     *
     * @param context
     * @param url
     */
    public static byte[] getStreams(Context context, String url) {
        // Returns the bytes NetworkUtils fetches for the URL; nothing is decoded here.
        return NetworkUtils.fetchStreams(context, url);
    }

    /**
     * 停止抓取
     */
    public static void stopCrawl(String url) {
        SpiderAgent.stopPlay(url);
    }

    /**
     * merge params
     */
    public static void initParams(Map<String, String> params) {
        // The first non-null map is kept as passed, not copied, and later maps are merged into it.
        // A null argument is ignored.
        if (params != null) {
            // Later maps replace earlier values that have the same key.
            if (Bridge.params != null) {
                Bridge.params.putAll(params);
            } else {
                Bridge.params = params;
            }
        }
    }

    public static void addParams(String key, String value) {
        // Empty keys are dropped. The map is created on first use.
        if (SpiderUtil.isEmpty(key)) return;
        if (Bridge.params == null) {
            Bridge.params = new HashMap<>();
        }
        // A null value is passed to put as given.
        Bridge.params.put(key, value);
    }

    /**
     * clearDefaultDecode
     */
    public static void clearDefaultDecode() {
        // Removes only the "decoder" entry from the default store.
        playController.playerConfig.store.defaultStore.remove("decoder");
    }

    /**
     * saveDefaultDecode
     */
    public static void saveDefaultDecoder(int decoderType) {
        playController.playerConfig.saveDefaultDecoder(decoderType);
    }

    public static int getDefaultDecoder() {
        return playController.playerConfig.store.getDefault();
    }

    public static void saveChannelDecoder(int decoderType) {
        // Saved under the current channelId, so it applies to the channel from the last play call.
        playController.playerConfig.saveChannelDecoder(playController.channelId, decoderType);
    }

    public static boolean haveChannelDecoder() {
        return playController.playerConfig.store.hasChannel();
    }

    public static void clearChannelDecode() {
        // Clears the stored decoders of every channel, not only the current one.
        playController.playerConfig.store.channelStore.clear();
    }

    //    ------------------- 换源 -------------------
    public static Map<String, List<String>> getCurrentStreams() {
        List<ChannelProto.ChannelItem> streams = playController.streams;
        // Returns null, not an empty map, when there are no streams.
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        // These are the cached streams from the fetcher, the same list playChannel puts in front
        // of backup URLs. contains depends on ChannelItem's equals.
        List<ChannelProto.ChannelItem> customUrls = playController.streamFetcher.getStreams(playController.channelId);
        Map<String, List<String>> ret = new HashMap<>();
        List<String> rates = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Names follow list position, not the count of shown items. A null item is skipped and
        // leaves a gap, e.g. "源1", "源3". Any item also found in the cached custom list is named
        // "源0". The name and rate lists stay parallel.
        for (int i = 0; i < playController.streams.size(); ++i) {
            ChannelProto.ChannelItem item = playController.streams.get(i);
            if (item == null) continue;
            // For example, streams [X, null, Y] with only Y cached give the names "源1" and "源0",
            // and two rates.
            if (customUrls != null) {
                if (customUrls.contains(item)) {
                    names.add("源0");
                } else {
                    names.add("源" + (i + 1));
                }
            } else {
                names.add("源" + (i + 1));
            }
            rates.add(item.getRate());
        }
        ret.put("name", names);
        ret.put("rate", rates);
        return ret;
    }

    public static Map<String, List<String>> getCurrentShifts() {
        // One name per segment, e.g. three segments give "源1".."源3". Rates are empty strings so
        // both lists have the same length.
        if (playController.segments == null || playController.segments.isEmpty()) {
            return null;
        }
        Map<String, List<String>> ret = new HashMap<>();
        List<String> rates = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < playController.segments.size(); ++i) {
            names.add(("源" + (i + 1)));
            rates.add("");
        }
        ret.put("name", names);
        ret.put("rate", rates);
        return ret;
    }

    public static int getCurrentStreamIndex() {
        // While timeshiftMs is positive the index points into segments, otherwise into streams, as
        // preStream and nextStream use it.
        return playController.index;
    }

    public static int preStream() {
        // The event is recorded even when there are no streams and nothing changes.
        Analytics.instance.recordEvent(41);
        if (!playController.hasNoStreams()) {
            // Wraps to the last entry. For example, index 0 with 5 streams selects 4. Always
            // returns 0 whatever selectStream does.
            int nextIndex = playController.index - 1;
            if (nextIndex < 0) {
                nextIndex = (playController.timeshiftMs > 0 ? playController.segments.size() : playController.streams.size()) - 1;
            }
            playController.selectStream(nextIndex);
        }
        return 0;
    }

    public static int nextStream() {
        Analytics.instance.recordEvent(41);
        if (!playController.hasNoStreams()) {
            // The upper bound follows the same timeshift rule as preStream.
            int maxAvailable = playController.timeshiftMs > 0 ? playController.segments.size() : playController.streams.size();
            int nextIndex = playController.index + 1;
            // Wraps to the start. For example, index 4 of 5 selects 0.
            if (nextIndex >= maxAvailable) nextIndex = 0;
            playController.selectStream(nextIndex);
        }
        return 0;
    }

    public static int changeStreamByIndex(int index) {
        Analytics.instance.recordEvent(41);
        // Unlike preStream and nextStream, the index is passed as given with no wrapping, and
        // selectStream's result is returned.
        return playController.selectStream(index);
    }

    public static String getIP() {
        // This getter and the ones below return stored preference values by key; nothing is
        // fetched here.
        return SpiderUtil.getPref("ip");
    }

    public static String getCountryID() {
        return SpiderUtil.getPref("country_id");
    }

    public static String getRegionID() {
        return SpiderUtil.getPref("region_id");
    }

    public static String getCityID() {
        return SpiderUtil.getPref("city_id");
    }

    public static String getISPId() {
        return SpiderUtil.getPref("isp_id");
    }

    public static String getISP() {
        return SpiderUtil.getPref("isp");
    }

    public static String getGeo() {
        return SpiderUtil.getPref("geo");
    }

    public static String getRemote() {
        return SpiderUtil.getPref("remote");
    }

    /**
     * @return 本地时间加上服务器时间差，未同步时为 -1
     */
    public static long getServerTime() {
        // Returns -1 until a server time difference has been stored.
        return SpiderUtil.hasPref("diff_server_time") ? SpiderUtil.getServerTimeDiff() + System.currentTimeMillis() : -1L;
    }

    public static String getCacheOffline(String path) {
        // The file's text is kept only when it holds the marker, so an empty read gives "".
        String ret = FileUtil.read(new File(path));
        // Returns "" unless the file content contains "programActiveTime".
        if (SpiderUtil.isEmpty(ret) || !ret.contains("programActiveTime")) ret = "";
        return ret;
    }

    public static long getNetTime() {
        // Unlike getServerTime, this returns SpiderUtil's value directly, with no -1 check.
        return SpiderUtil.getServerTime();
    }

    public static boolean getNeedRefreshRender() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Unknown brand or model counts as needing a refresh. Otherwise the value comes from a
        // substring match on the listed brand and models.
        if (SpiderUtil.isEmpty(brand) || SpiderUtil.isEmpty(model)) {
            return true;
        }
        // Matching is case-sensitive, so "mstar" as a brand does not match.
        return brand.contains("MStar")
                || model.contains("PX8")
                || model.contains("Konka Android TV 638")
                || model.contains("LCD_xxSFFOC470A")
                || model.contains("X4-43R")
                || model.contains("VIDAA_TV")
                || model.contains("ChangHong Android TV")
                || model.contains("UNT401H")
                || model.contains("CM201-2")
                || model.contains("M301H");
    }

    public static void resume() {
        playController.restartPlay();
    }

    public static boolean onError(int what, int extra) {
        // Clears pending message 1 and resets the buffer monitor, the same as in onCompletion, so
        // a stale check does not fire after the error.
        playController.handler.removeMessages(1);
        playController.bufferHandler.reset();
        ErrorStrategy strategy = playController.errorStrategy;
        // The count is the static one shared by all StreamsCycleStrategy instances, so it reflects
        // whichever instance last counted or reset it.
        int cycleCount = StreamsCycleStrategy.cycleCount;
        // On the first error under auto mode (type 2), once streams have cycled at least once, the
        // decoder is switched instead of the stream. The toggled flag makes this happen once, and
        // after that every error changes the stream. Always returns true so the error counts as
        // handled.
        if (strategy.player.getPlayerType() == 2 && !strategy.toggled && cycleCount > 0) {
            Logger.debug("PlayController", "ErrorStrategy, cycleCount: " + cycleCount + ", toggle decoder");
            // The bridge learns of the toggle before the flag is set and the decoder switches.
            Bridge.onDecoderToggle();
            strategy.toggled = true;
            strategy.player.switchAnotherDecoder();
        } else {
            Logger.debug("PlayController", "ErrorStrategy, cycleCount: " + cycleCount + ", change stream");
            PlaySession session = Bridge.currentSession;
            if (session != null) {
                // The session gets the raw what and extra codes before the stream changes.
                session.onError(what, extra);
            }
            strategy.changeStream();
            strategy.player.onErrorEvent(46);
        }
        return true;
    }

    public static void onBufferingUpdate(int i) {

    }

    public static boolean onInfo(int what, final int extra) {
        // Forwards what to the player and always reports the info as handled.
        playController.onPlayerInfo(what);
        return true;
    }

    public static void onPrepared() {
        // When shouldPrepareOnRenderStart is true, the player's onPrepared is skipped here.
        if (!playController.shouldPrepareOnRenderStart()) {
            playController.onPrepared();
        }
        // seek to the saved position
        PlayInfo playInfo = playController.playInfo;
        if (playInfo != null && playInfo.getDuration() > 0) {
            long pos = playController.playInfo.seekPosition;
            // The seek runs only when the stream has a duration and there is a saved position.
            // Casting to int keeps positions correct only up to Integer.MAX_VALUE ms, about 24.8
            // days.
            if (pos > 0) {
                int ms = (int) pos;
                try {
                    // seekTo is called statically on the host class, after the player's prepare
                    // step.
                    SpiderUtil.invokeMethod(null, Bridge.hostClass, "seekTo", new Object[]{ms});
                } catch (Throwable t) {
                    Log.e("LiveHost", "", t);
                }
            }
        }
    }

    public static void onCompletion() {
        playController.handler.removeMessages(1);
        playController.bufferHandler.reset();
        // Unlike onError, this also cancels both timeout messages and clears the stall flag.
        playController.timeoutHandler.cancel();
    }

}
