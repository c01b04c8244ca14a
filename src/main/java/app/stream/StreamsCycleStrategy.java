/*
 * Counts passes over a channel's streams against a cap of two; the count is static, so every
 * instance shares it. After one pass countCycle answers 1, after two or more 0.
 */
package app.stream;

/**
 * Counts full passes over a channel's streams: the rotation may go round twice before it stops.
 */
public class StreamsCycleStrategy {
    public static final int MAX_CYCLES = 2;
    public static int cycleCount;

    /** Counts one full pass; answers how many passes are still allowed, 0 when none. */
    public int countCycle() {
        cycleCount++;
        return Math.max(0, MAX_CYCLES - cycleCount);
    }

    public void resetCycle() {
        cycleCount = 0;
    }
}
