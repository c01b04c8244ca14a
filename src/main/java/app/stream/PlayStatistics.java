/*
 * Keeps one current PlayState and reports it in slices. A main-thread Handler fires message 1
 * three minutes after the latest updateSession. It then closes the running record, queues it on a
 * single-thread executor and starts a continuation with the same stream fields, and PlayReports
 * does the same on stop. init must run before any other method, since it creates the executor, the
 * record and the handler.
 */
package app.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Per-stream play records, sent as "stream_play" events when a play stops and every three
 * minutes while it runs. The report server's stream list names the streams.
 */
public class PlayStatistics extends ExecutorBase {
    public static final long REPORT_INTERVAL_MS = 3 * 60 * 1000L;
    public PlayState currentRecord;
    public Handler reportHandler;
    public List<StreamPair> streams;

    public PlayStatistics(Context context) {
        this.context = context;
    }

    @Override
    public void init() {
        executor = Executors.newSingleThreadExecutor();
        currentRecord = new PlayState();
        reportHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only a record with a playUrl is reported. For an idle record the timer stays
                // unarmed until updateSession runs again.
                if (msg.what == 1 && currentRecord != null && !SpiderUtil.isEmpty(currentRecord.playUrl)) {
                    PlayState running = currentRecord;
                    running.endTime = SpiderUtil.getServerTime();
                    executor.execute(new PlayReportTask(PlayStatistics.this, running));
                    currentRecord = new PlayState();
                    currentRecord.playUrl = running.playUrl;
                    currentRecord.type = running.type;
                    currentRecord.playWays = running.playWays;
                    currentRecord.quality = running.quality;
                    // Each new slice starts where the old one ended, so reports cover the play
                    // without overlap. A ten-minute play reports three slices of three minutes
                    // each, then the last minute on stop.
                    currentRecord.startTime = running.endTime;
                    updateSession(running.endTime);
                }
            }
        };
    }

    public void setStreams(List<StreamPair> streams) {
        this.streams = streams;
    }

    /** The stream's name from the report server's list, matched by the list's id in the URL. */
    public String getStreamName(String url) {
        if (streams != null && url != null) {
            for (StreamPair pair : streams) {
                // The first pair whose id appears anywhere in the URL wins, so list order decides
                // between ids that contain one another.
                if (url.contains(pair.first)) {
                    return pair.second;
                }
            }
        }
        return "";
    }

    /** Marks the record as current at time t and re-arms the periodic report. */
    public void updateSession(long t) {
        currentRecord.updateTime = t;
        // Removing first keeps at most one pending message, so the timer always counts from the
        // latest call.
        reportHandler.removeMessages(1);
        reportHandler.sendEmptyMessageDelayed(1, REPORT_INTERVAL_MS);
    }

    public void startSession(String id, int type, int playWays, int quality) {
        currentRecord.playUrl = id;
        currentRecord.type = type;
        currentRecord.playWays = playWays;
        currentRecord.quality = quality;
        currentRecord.startTime = SpiderUtil.getServerTime();
    }

    public static class PlayReportTask implements Runnable {
        public WeakReference<PlayStatistics> owner;
        public PlayState state;

        public PlayReportTask(PlayStatistics statistics, PlayState state) {
            // The weak reference lets the task skip its report if the statistics object is gone
            // before the executor reaches it.
            owner = new WeakReference<>(statistics);
            this.state = state;
        }

        @Override
        public void run() {
            PlayStatistics statistics = owner.get();
            if (statistics == null || state == null) {
                return;
            }
            long playTime = NetworkUtils.getPlayDuration(state.startTime, state.endTime);
            Map<String, String> event = new HashMap<>();
            event.put("stream", statistics.getStreamName(state.playUrl));
            event.put("url", state.playUrl);
            event.put("type", String.valueOf(state.type));
            event.put("play_ways", String.valueOf(state.playWays));
            event.put("quality", String.valueOf(state.quality));
            // Joins network type and carrier, e.g. "wifi-" followed by the carrier name.
            event.put("use_local", NetworkUtils.getNetworkType() + "-" + NetworkUtils.getCarrier());
            event.put("play_time_interval", NetworkUtils.formatIntervalSeconds(playTime));
            // The value sent with the event is the slice length in ms.
            EventTracker.onEventValue("stream_play", event, (int) playTime);
        }
    }
}
