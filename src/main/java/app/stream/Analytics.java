/*
 * Collects the play lifecycle's events into name-and-params maps and hands each to the analytics
 * class through send, so nothing goes out until Bridge.analyticsClass is set. The play callbacks
 * also write into PlayReports' current record before sending. onStartPlay opens a session and
 * fills the record, onPlayingStarted stamps when play began, and the buffer pair adds up stall
 * time. onStop copies the session's duration and closes the report. Channel details from
 * onChannelInfo stay on the shared instance, so the next onStartPlay can copy them into its
 * record.
 */
package app.stream;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The play lifecycle's events: each goes to the analytics class loaded in startUp
 * (Bridge.analyticsClass), and the lifecycle drives the play reports (PlayReports).
 */
public class Analytics {
    /**
     * The single shared instance; its channel fields carry state from one call to the next.
     */
    public static final Analytics instance = new Analytics();
    public Context context;
    public String channelName;
    public String channelNum;
    public String channelArea;
    public int startMode;

    public void init(Context context) {
        this.context = context;
        send("init", new HashMap<>());
    }

    /** Hands one event to the analytics class; without one it is dropped. */
    public void send(String name, Map<String, String> params) {
        if (Bridge.analyticsClass == null) {
            return;
        }
        try {
            // A static onEvent is called reflectively with a null target; any failure, including a
            // missing method, is logged and swallowed, so a play never stops because of analytics.
            SpiderUtil.invokeMethod(null, Bridge.analyticsClass, "onEvent", new Object[]{Bridge.analyticsContext, name, params});
        } catch (Throwable t) {
            Logger.error("MbInvoker", name, t);
        }
    }

    /**
     * Wraps one key and value into a map; String.valueOf turns a null value into the text "null".
     */
    private void send(String name, String key, Object value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, String.valueOf(value));
        send(name, params);
    }

    public void trackEvent(int id) {
        send("track", "id", id);
    }

    public void recordEvent(int id) {
        send("record", "id", id);
    }

    public void reportDecoder(String decoder) {
        send("decoder", "type", decoder);
    }

    /**
     * String.valueOf turns null arguments into "null" rather than failing.
     */
    public void onChannelInfo(String url, String num, String area, String category, int startMode) {
        this.channelNum = num;
        this.channelArea = area;
        this.startMode = startMode;
        Map<String, String> params = new HashMap<>();
        params.put("channel", String.valueOf(url));
        params.put("num", String.valueOf(num));
        params.put("area", String.valueOf(area));
        params.put("category", String.valueOf(category));
        params.put("start_mode", String.valueOf(startMode));
        send("channel_info", params);
    }

    public void onStartPlay(String link, int index, int cycleCount, int retryCount) {
        // The session is opened first so that PlayReports.reporter and its record belong to this
        // link when they are filled below.
        PlayReports.startSession(link, cycleCount, index, retryCount);
        PlayStatsReporter reporter = PlayReports.reporter;
        if (reporter != null && reporter.playInfo != null) {
            ChannelPlayRecord info = reporter.playInfo;
            info.url = link;
            info.channelName = channelName;
            info.channelNum = channelNum;
            info.channelLocal = channelArea;
            info.sourceIndex = index;
            info.startSource = link;
            info.usedSources.add(link);
            // Keeps the first start time across retries of the same record, so a later onStartPlay
            // does not move it forward.
            if (info.startTime == 0) {
                info.startTime = SpiderUtil.getServerTime();
            }
            PlaySession session = Bridge.currentSession;
            // startMode takes the current session's firstDelay, or 0 when there is no session.
            info.startMode = session == null ? 0 : session.firstDelay;
        }
        Map<String, String> params = new HashMap<>();
        // Unlike the other params, link is put as it is, so a null link stays null in the map.
        params.put("link", link);
        params.put("index", String.valueOf(index));
        params.put("cycle", String.valueOf(cycleCount));
        params.put("retry", String.valueOf(retryCount));
        send("start_play", params);
    }

    public void onPlayingStarted() {
        PlayStatsReporter reporter = PlayReports.reporter;
        if (reporter != null && reporter.playInfo != null) {
            reporter.playInfo.playStartTime = SpiderUtil.getServerTime();
            // Marks the link as played; the set keeps each link once, in first-seen order.
            reporter.playInfo.playedSources.add(reporter.playInfo.id);
        }
        PlayReports.onPlayStart();
        send("playing", new HashMap<>());
    }

    public void onStop() {
        PlayStatsReporter reporter = PlayReports.reporter;
        PlaySession session = Bridge.currentSession;
        if (reporter != null && reporter.playInfo != null && session != null) {
            // endMode takes the session's playDuration; without a session it keeps its earlier
            // value.
            reporter.playInfo.endMode = session.playDuration;
        }
        PlayReports.onPlayStop();
        send("stop", new HashMap<>());
    }

    public void onPlayNext(int reason) {
        send("play_next", "reason", reason);
    }

    public void onBufferStart() {
        PlayStatsReporter reporter = PlayReports.reporter;
        if (reporter != null && reporter.playInfo != null) {
            // A heartbeat goes out before the new stall starts being timed.
            reporter.onHeartbeat();
            reporter.playInfo.bufferStart = SpiderUtil.getServerTime();
        }
        send("buffer_start", new HashMap<>());
    }

    public void onBufferEnd() {
        PlayStatsReporter reporter = PlayReports.reporter;
        // bufferStart > 0 means a buffer start was seen and not yet closed, so an end without a
        // start adds nothing.
        if (reporter != null && reporter.playInfo != null && reporter.playInfo.bufferStart > 0) {
            // Example: a stall begun at 10000 and ended at 12500 adds 2500 to both the record and
            // the session.
            long buffered = SpiderUtil.getServerTime() - reporter.playInfo.bufferStart;
            reporter.playInfo.bufferTime += buffered;
            reporter.session.bufferTime += buffered;
            // Zeroing closes the stall, so a repeated buffer end cannot count it twice.
            reporter.playInfo.bufferStart = 0;
        }
        send("buffer_end", new HashMap<>());
    }
}
