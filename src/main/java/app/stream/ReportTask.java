/*
 * Sets up the reports in a fixed order. The tracker's context and stats class come first, then the
 * reporter and the statistics, each initialized before it is published to PlayReports, and finally
 * the loader. If the stats class cannot be loaded, the error is logged and setup goes on.
 */
package app.stream;

import android.content.Context;

/**
 * Sets up the play reports: the stats class behind EventTracker, PlayReports' reporter and
 * statistics, and the report server's lists (ChannelReportLoader).
 */
public class ReportTask implements Runnable {
    public static final String STATS_CLASS = "com.umeng.analytics.MobclickAgent";
    public Context context;

    public ReportTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        EventTracker.context = context;
        try {
            EventTracker.statsClass = context.getClassLoader().loadClass(STATS_CLASS);
        } catch (Throwable t) {
            Logger.error("ReportTask", "stats class", t);
        }
        PlayStatsReporter reporter = new PlayStatsReporter(context);
        reporter.init();
        PlayReports.reporter = reporter;
        PlayStatistics statistics = new PlayStatistics(context);
        statistics.init();
        PlayReports.statistics = statistics;
        new ChannelReportLoader().start();
    }
}
