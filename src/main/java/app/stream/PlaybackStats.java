/*
 * Holds the stall counters for one LivePlayer; nothing in this class changes them.
 */
package app.stream;

/**
 * Stalls of the current channel: buffering that outlasted the play timeout.
 */
public class PlaybackStats {
    public LivePlayer player;
    public int stallCount;
    public long stallStartTime;
    public boolean stalled;

    public PlaybackStats(LivePlayer player) {
        this.player = player;
    }
}
