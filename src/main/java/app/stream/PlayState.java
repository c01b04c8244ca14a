/*
 * A plain record that PlayStatistics fills at startSession and closes with an endTime when a timed
 * or stop report is made.
 */
package app.stream;

/**
 * The record of one play for PlayStatistics: which link, how it was played and for how long.
 */
public class PlayState {
    public String playUrl;
    public int type;
    public int playWays;
    public int quality;
    public long startTime;
    public long updateTime;
    public long endTime;
}
