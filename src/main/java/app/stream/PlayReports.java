/*
 * Static entry points the player calls on start, stop and channel switch. Each forwards to the
 * reporter and to the statistics, and either may still be null until ReportTask has run, so every
 * method checks before touching them. Times come from SpiderUtil.getServerTime, so all reports
 * share one clock. On stop, the finished record is handed to its owner's executor and replaced by
 * a fresh one that carries over the id or the start time.
 */
package app.stream;

import android.text.TextUtils;

import java.util.HashSet;

/**
 * Where the play lifecycle reaches the play reports: PlayStatsReporter's channel records and
 * PlayStatistics' stream records, both made at startUp (ReportTask).
 */
public class PlayReports {
    public static PlayStatsReporter reporter;
    public static PlayStatistics statistics;

    public static void onPlayStart() {
        if (reporter != null && reporter.playInfo != null) {
            long now = SpiderUtil.getServerTime();
            ChannelPlayRecord info = reporter.playInfo;
            // A firstType of -1 marks a record that has had no play yet. Only that first start
            // fills the first* fields and opens the reporter's session.
            if (info.firstType == -1) {
                info.firstType = info.type;
                info.firstId = info.id;
                info.firstTime = now;
                reporter.startSession(now);
            }

            if (info.visitedIds == null) {
                info.visitedIds = new HashSet<>();
            }

            info.visitedIds.add(info.id);
            // Adds the time since the last startSession to the channel's total; a lastEventTime of
            // zero means no switch has been recorded.
            if (info.lastEventTime > 0L) {
                info.totalDuration += now - info.lastEventTime;
            }

            BufferRecord session = reporter.session;
            if (session.startTime > 0L) {
                session.totalDuration += now - session.startTime;
            }
        }

        if (statistics != null && statistics.currentRecord != null) {
            long now = SpiderUtil.getServerTime();
            statistics.currentRecord.updateTime = now;
            statistics.updateSession(now);
        }

    }

    public static void onPlayStop() {
        if (reporter != null &&
                reporter.playInfo != null &&
                !TextUtils.isEmpty(reporter.playInfo.url)) {
            long endTime = SpiderUtil.getServerTime();
            // Cancels the reporter's pending message 1, so no timed report fires for the record
            // being closed.
            reporter.timeoutHandler.removeMessages(1);
            if (NetworkUtils.isValidId(reporter.playInfo.id)) {
                ChannelPlayRecord info = reporter.playInfo;
                info.endTime = endTime;
                reporter.reportEnd(info.id);
                reporter.executor.execute(
                        new PlayStatsReporter.ReportPlayTask(reporter, info)
                );
                // The new record keeps only the id, so the stopped channel stays the current one.
                reporter.playInfo = new ChannelPlayRecord();
                reporter.playInfo.id = info.id;
            }
        }

        if (statistics != null &&
                statistics.currentRecord != null &&
                !TextUtils.isEmpty(statistics.currentRecord.playUrl)) {
            statistics.reportHandler.removeMessages(1);
            statistics.currentRecord.endTime = SpiderUtil.getServerTime();
            PlayState currentRecord = statistics.currentRecord;
            statistics.executor.execute(
                    new PlayStatistics.PlayReportTask(statistics, currentRecord)
            );
            // The replacement copies only startTime. updateSession re-arms the three-minute timer,
            // and the timer's handler skips this record until startSession gives it a playUrl.
            statistics.currentRecord = new PlayState();
            PlayState newRecord = statistics.currentRecord;
            newRecord.startTime = currentRecord.startTime;
            statistics.updateSession(newRecord.startTime);
        }

    }

    public static void startSession(String id, int type, int playWays, int quality) {
        if (reporter != null && reporter.playInfo != null) {
            long now = SpiderUtil.getServerTime();
            // A valid previousId means this record has started before, so now is stored as
            // bufferStart; otherwise now opens the reporter's session.
            if (NetworkUtils.isValidId(reporter.playInfo.previousId)) {
                reporter.playInfo.bufferStart = now;
            } else if (reporter.session != null) {
                reporter.session.startTime = now;
            }

            // The order matters: previousId must take the old id before id is overwritten.
            reporter.playInfo.previousId = reporter.playInfo.id;
            reporter.playInfo.lastEventTime = now;
            reporter.playInfo.id = id;
            reporter.playInfo.type = type;
            reporter.playInfo.history.add(id);
        }

        if (statistics != null) {
            statistics.startSession(id, type, playWays, quality);
        }

    }
}
