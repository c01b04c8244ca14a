/*
 * Mutable record of one link's start and play, filled by the analytics callbacks: start and play
 * times, buffering totals and the links tried. The two sets keep each link once, in insertion
 * order.
 */
package app.stream;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The start and play record of one stream link, reported when it stops. Times are server times
 * in ms; playStartTime stays -1 when the stream never started.
 */
public class ChannelPlayRecord {
    /** The link being played. */
    public String id;
    public String previousId;
    public String url;
    public int type;
    /**
     * -1 until a first type is recorded.
     */
    public int firstType = -1;
    public String firstId;
    public long firstTime;
    public String channelName;
    public String channelNum;
    public String channelLocal;
    /** How long the channel API took and how long the link's crawl took, in ms. */
    public long startMode;
    public long endMode;
    public int sourceIndex;
    public String startSource;
    public long startTime;
    public long playStartTime = -1;
    public long endTime;
    public long updateTime;
    public long lastEventTime;
    public long totalDuration;
    /**
     * Nonzero only while a stall is open; Analytics.onBufferEnd adds the stall to bufferTime and
     * resets this to 0.
     */
    public long bufferStart;
    public long bufferTime;
    /**
     * Every link that onStartPlay gave to this record.
     */
    public Set<String> usedSources = new LinkedHashSet<>();
    /**
     * The links that actually reached playing.
     */
    public Set<String> playedSources = new LinkedHashSet<>();
    public Set<String> visitedIds;
    public List<String> history = new ArrayList<>();
}
