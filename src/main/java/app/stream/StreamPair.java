package app.stream;

/**
 * Mutable pair of strings; PlayStatsReporter reads first as a group number and second as a channel
 * name.
 */
public class StreamPair {
    public String first;
    public String second;
}
