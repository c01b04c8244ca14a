/*
 * Plain fields with no behaviour: the name and number identify the channel, and the time fields
 * and bufferCount hold one period's buffering totals.
 */
package app.stream;

/**
 * The buffering record of a channel over one report period (at most three minutes).
 */
public class BufferRecord {
    public String channelName;
    public String channelNum;
    public int type;
    public long startTime;
    public long endTime;
    public long updateTime;
    public long totalDuration;
    public long bufferTime;
    public int bufferCount;
}
