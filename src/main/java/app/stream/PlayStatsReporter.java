/*
 * Reports channel playback analytics through EventTracker on a single background thread. init
 * creates the executor, the main-looper TimeoutHandler and the current ChannelPlayRecord and
 * BufferRecord that the other methods use. startSession opens a buffering session and arms a
 * timeout; when that fires, finishSession reports the session and opens the next one, so long
 * playback is reported in intervals. reportStart sends the play record and the open session, while
 * reportEnd finishes the session without opening another. Channels receive the extra per-group
 * events only when getChannelGroup finds them in the list passed to setChannels.
 */
package app.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class PlayStatsReporter extends ExecutorBase {
    public ChannelPlayRecord playInfo;
    /**
     * The open buffering session; finishSession queues it and then replaces it with a fresh
     * BufferRecord, so each queued task keeps its own record.
     */
    public BufferRecord session;
    public TimeoutHandler timeoutHandler;

    /**
     * Builds and sends the start event for one ChannelPlayRecord, plus the play event when playback
     * lasted. It holds the reporter weakly so a queued task does not keep it alive.
     */
    public static class ReportPlayTask implements Runnable {
        public WeakReference<PlayStatsReporter> owner;
        public ChannelPlayRecord playInfo;

        public ReportPlayTask(PlayStatsReporter reporter, ChannelPlayRecord playInfo) {
            owner = new WeakReference<>(reporter);
            this.playInfo = playInfo;
        }

        @Override
        public void run() {
            // Nothing is sent once the reporter has been collected.
            if (owner == null || owner.get() == null || playInfo == null) {
                return;
            }

            // Group 0 means only the overall events are sent.
            int n = owner.get().getChannelGroup(playInfo.channelName);

            String localNetworkType = NetworkUtils.getNetworkType();
            String carrier = NetworkUtils.getCarrier();
            String localService = localNetworkType + "-" + carrier;
            long playTime = NetworkUtils.getPlayDuration(playInfo.playStartTime, playInfo.endTime);
            // Startup runs from startTime to the first frame, or to endTime when playback never
            // began (negative playStartTime); e.g. start 1000 and first frame 1800 give 800.
            long startupTime = ((playInfo.playStartTime >= 0) ? playInfo.playStartTime : playInfo.endTime) - playInfo.startTime;
            String startMode = NetworkUtils.formatSeconds(playInfo.startMode);
            String endMode = NetworkUtils.formatSeconds(playInfo.endMode);
            // The status is 成功 (success) unless playback never began, in which case it is 失败
            // (failure).
            String status = "成功";
            if (playInfo.playStartTime < 0) {
                status = "失败";
            }
            String startTimeRet = NetworkUtils.formatSeconds(startupTime);
            String playTimeRet = NetworkUtils.formatIntervalSeconds(playTime);
            String rate = NetworkUtils.getBufferRate(playInfo.bufferTime, playTime);
            String time48hh = NetworkUtils.formatHours(playInfo.startTime);
            String sourceUseStatus = "";
            // Builds source|flag pairs joined by ';', with flag 1 when the source also appears in
            // playedSources; e.g. used [a, b] and played [b] give a|0;b|1. A null usedSources
            // leaves the string empty.
            if (playInfo.usedSources != null) {
                StringBuffer buffer = new StringBuffer();
                boolean first = true;
                for (String item : playInfo.usedSources) {
                    int success = playInfo.playedSources == null ? 0 : (playInfo.playedSources.contains(item) ? 1 : 0);
                    if (first) {
                        buffer.append(item).append("|").append(success);
                        first = false;
                    } else {
                        buffer.append(";");
                        buffer.append(item).append("|").append(success);
                    }
                }
                sourceUseStatus = buffer.toString();
            }

            // The overall start event goes out for every record, valued by the startup time.
            Map<String, String> event = new HashMap<>();
            String numName = playInfo.channelNum + "-" + playInfo.channelName;
            String startSourceNumber = (playInfo.sourceIndex + 1) + "";
            String sourceUseCount = (playInfo.usedSources == null ? 0 : playInfo.usedSources.size()) + "";
            String sourcePlayCount = (playInfo.playedSources == null ? 0 : playInfo.playedSources.size()) + "";
            event.put("num_name", numName);
            event.put("start_mode", startMode);
            event.put("start_source_num", startSourceNumber);
            event.put("source_use_count", sourceUseCount);
            event.put("source_play_count", sourcePlayCount);
            event.put("end_mode", endMode);
            event.put("start_time_interval", startTimeRet);
            event.put("hh48", time48hh);
            event.put("type", String.valueOf(playInfo.type));
            event.put("channel_local", playInfo.channelLocal);
            event.put("use_local", localNetworkType);
            // The int cast truncates the long value.
            EventTracker.onEventValue("channel_start_all", event, (int) startupTime);

            // Grouped events append the group number to the event name and fold network type,
            // carrier, hour bucket and status into combined dimension strings.
            if (n > 0) {
                Map<String, String> event2 = new HashMap<>();
                event2.put("num_name", numName);
                event2.put("start_mode", startMode);
                event2.put("start_source_local_service", localService + "-" + playInfo.startSource);
                event2.put("source_use_status_local_service",
                        localService + "-" + sourceUseStatus);
                event2.put("end_mode", endMode);
                event2.put("start_time_local_service_interval",
                        localService + "-" + status + "-" + startTimeRet);
                event2.put("start_time_service_48hh_interval",
                        carrier + "-" + time48hh + "-" + status + "-" + startTimeRet);
                event2.put("start_time_local_service_48hh_interval",
                        localService + "-" + time48hh + "-" + status + "-" + startTimeRet);
                event2.put("hh48", time48hh);
                event2.put("use_local", localNetworkType);
                EventTracker.onEventValue("channel_start_" + n, event2, (int) startupTime);
            }

            // Play events are sent only when a positive play duration was measured.
            if (playTime > 0) {
                event = new HashMap<>();
                event.put("num_name", numName);
                event.put("start_mode", startMode);
                event.put("start_source_num", startSourceNumber);
                event.put("source_use_count", sourceUseCount);
                event.put("source_play_count", sourcePlayCount);
                event.put("end_mode", endMode);
                event.put("start_time_interval", startTimeRet);
                event.put("buffer_rate", rate);
                event.put("play_time_interval", playTimeRet);
                event.put("time_shift_rate", "");
                EventTracker.onEventValue("channel_play_all", event, (int) playTime);

                if (n > 0) {
                    Map<String, String> event2 = new HashMap<>();
                    event2.put("num_name", numName);
                    event2.put("start_mode", startMode);
                    event2.put("start_time_local_service_48hh_interval",
                            localService + "-" + time48hh + "-" + status + "-" + startTimeRet);
                    event2.put("play_time_local_service_48hh_interval",
                            localService + "-" + time48hh + "-" + status + "-" + playTimeRet);
                    event2.put("play_time_service_48hh_interval",
                            carrier + "-" + time48hh + "-" + status + "-" + playTimeRet);
                    event2.put("play_time_local_service_interval", localService + "-" + status + "-" + playTimeRet);
                    event2.put("buffer_rate_local_service_48hh_interval", localService + "-" + time48hh + "-" + status + "-" + rate);
                    event2.put("buffer_rate_service_48hh_interval", carrier + "-" + time48hh + "-" + status + "-" + rate);
                    event2.put("buffer_rate_local_service_interval", localService + "-" + status + "-" + rate);
                    event2.put("time_shift_rate", "");
                    event2.put("hh48", time48hh);
                    event2.put("use_local", localNetworkType);
                    EventTracker.onEventValue("channel_play_" + n, event2, (int) playTime);
                }
            }
        }
    }

    /**
     * Sends one quality event per buffering session, only for channels that have a group, with
     * every status part set to 成功. Holds the reporter weakly, as ReportPlayTask does.
     */
    public static class ReportBufferTask implements Runnable {
        public WeakReference<PlayStatsReporter> owner;
        public BufferRecord session;

        public ReportBufferTask(PlayStatsReporter reporter, BufferRecord session) {
            owner = new WeakReference<>(reporter);
            this.session = session;
        }

        @Override
        public void run() {
            if (owner == null || owner.get() == null || session == null) {
                return;
            }

            int n = owner.get().getChannelGroup(session.channelName);
            if (n > 0) {
                String localNetworkType = NetworkUtils.getNetworkType();
                String carrier = NetworkUtils.getCarrier();
                String localService = localNetworkType + "-" + carrier;
                // The duration spans the session's start to its end.
                long playTime = NetworkUtils.getPlayDuration(session.startTime, session.endTime);
                String time48hh = NetworkUtils.formatHours(session.startTime);
                String rate = NetworkUtils.getBufferRate(session.bufferTime, playTime);

                String bufferRateLocalServiceHH48Interval = localService + "-" + time48hh + "-" + "成功" + "-" + rate;
                String bufferRateServiceHH48Interval = carrier + "-" + time48hh + "-" + "成功" + "-" + rate;
                String bufferRateLocalServiceInterval = localService + "-" + "成功" + "-" + rate;
                // Buffer time per unit of play time, scaled by 1000 and truncated. E.g. bufferTime
                // 300 over playTime 6000 gives 50; no play time gives 0.
                int rateInt = playTime <= 0 ? 0 : (int) (session.bufferTime / ((float) playTime) * 1000f);

                Map<String, String> event = new HashMap<>();
                event.put("num_name", session.channelNum + "-" + session.channelName);
                event.put("local_service", localService);
                event.put("play_48hh", time48hh);
                event.put("buffer_rate_local_service_48hh_interval", bufferRateLocalServiceHH48Interval);
                event.put("buffer_rate_service_48hh_interval", bufferRateServiceHH48Interval);
                event.put("buffer_rate_local_service_interval", bufferRateLocalServiceInterval);
                // bufferCount is the number of heartbeats counted by onHeartbeat during the
                // session.
                event.put("buffer_count", session.bufferCount + "");
                event.put("buffer_count_local_service_48hh_interval", localService + "-" + time48hh + "-" + session.bufferCount);
                event.put("buffer_count_service_48hh_interval", carrier + "-" + time48hh + "-" + session.bufferCount);
                event.put("buffer_count_local_service_interval", localService + "-" + session.bufferCount);

                EventTracker.onEventValue("channel_quality_play_" + n, event, rateInt);
            }
        }
    }

    /**
     * Runs on the main looper. Message 1 is the session timeout armed by startSession; handling it
     * finishes the session with code 200, so a new session begins.
     */
    public static class TimeoutHandler extends Handler {
        public WeakReference<PlayStatsReporter> owner;

        public TimeoutHandler(PlayStatsReporter reporter) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(reporter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (owner != null && owner.get() != null) {
                    owner.get().finishSession(200);
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Stamps one server time as the end of both the play record and the open session and queues
     * both reports; the session itself is not replaced.
     */
    public void reportStart() {
        if (playInfo != null) {
            long s = SpiderUtil.getServerTime();
            reportPlay(s, playInfo);
            reportBuffer(s, session);
        }
    }

    /**
     * Each heartbeat refreshes both update times and adds one to the session's bufferCount, which
     * ReportBufferTask sends as buffer_count. Relies on session being non-null, which init and
     * finishSession maintain.
     */
    public void onHeartbeat() {
        if (playInfo != null) {
            long s = SpiderUtil.getServerTime();
            playInfo.updateTime = s;
            session.updateTime = s;
            ++session.bufferCount;
        }
    }

    /**
     * Acts only when the session names a channel. The report is queued before the field is
     * replaced, so the task keeps the old record. Only code 200, the timeout path, opens a new
     * session from the same timestamp, so intervals abut; any other code, as from reportEnd,
     * leaves a blank session until startSession runs again.
     */
    public void finishSession(int code) {
        if (session != null && !TextUtils.isEmpty(session.channelName)) {
            long s = SpiderUtil.getServerTime();
            session.endTime = s;
            int n = getChannelGroup(session.channelName);
            if (n > 0) {
                executor.execute(new ReportBufferTask(this, session));
            }
            session = new BufferRecord();
            if (code == 200) {
                startSession(s);
            }
        }
    }

    public void startSession(long startTime) {
        if (playInfo == null || TextUtils.isEmpty(playInfo.channelName)) {
            return;
        }
        // Channel identity is copied from the current play record, so playInfo must already name
        // the channel.
        session.startTime = startTime;
        session.channelName = playInfo.channelName;
        session.channelNum = playInfo.channelNum;
        session.type = playInfo.type;
        // Dropping any pending timeout first keeps at most one armed.
        timeoutHandler.removeMessages(1);
        timeoutHandler.sendEmptyMessageDelayed(1, PlayStatistics.REPORT_INTERVAL_MS);
    }

    @Override
    public void init() {
        // A single thread keeps reports in the order they were queued.
        executor = Executors.newSingleThreadExecutor();
        timeoutHandler = new TimeoutHandler(this);
        playInfo = new ChannelPlayRecord();
        session = new BufferRecord();
    }

    /**
     * Pairs of group number (first) and channel name (second) searched by getChannelGroup.
     */
    public List<StreamPair> channels;

    public void setChannels(List<StreamPair> channels) {
        this.channels = channels;
    }

    /**
     * The channel's group from the report server's channel list (id is the group, name the
     * channel); 0 when the channel is not listed.
     */
    public int getChannelGroup(String channelName) {
        if (channels != null && channelName != null) {
            for (StreamPair pair : channels) {
                if (channelName.equals(pair.second)) {
                    try {
                        // The first matching name decides, and a non-numeric group counts as 0.
                        return Integer.parseInt(pair.first);
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /** The stream that stopped ends the current buffering session, which is reported. */
    public void reportEnd(String id) {
        Logger.debug("PlayStatsReporter", "reportEnd: " + id);
        // Code 0 reports the session without opening a new one.
        finishSession(0);
    }

    public void reportPlay(long time, ChannelPlayRecord info) {
        // The end time is set on the record before queuing, so the task reads that value.
        info.endTime = time;
        executor.execute(new ReportPlayTask(this, info));
    }

    public void reportBuffer(long time, BufferRecord session) {
        session.endTime = time;
        executor.execute(new ReportBufferTask(this, session));
    }

    /**
     * Only stores the context; init creates the executor, handler and records.
     */
    public PlayStatsReporter(Context context) {
        this.context = context;
    }
}
