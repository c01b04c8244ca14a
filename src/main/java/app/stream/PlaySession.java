/*
 * Collects one play's quality figures as the player reaches each stage. Timestamps come from the
 * wall clock, and buffering time is summed from start and end pairs. Only the first error code is
 * kept. toMap turns the figures into string values for a report event.
 */
package app.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The quality record of one play of a channel, from the URL fetch to the stop. Times are in ms.
 */
public class PlaySession {
    public String channel;
    public String tag;
    public long createTime = System.currentTimeMillis();
    public long urlFetchStart;
    public long firstDelay;
    public long playDuration;
    public long playStartTime;
    public long stallDuration;
    public long watchTime;
    public long bufferStart;
    public long bufferTime;
    public int bufferCount;
    public int errorCount;
    public String sessionId;
    public String streamUrl;
    /** The first outcome: 1 prepared, 2 no default streams, 3 crawl failed, 9 host not ready. */
    public int firstCode;
    public String firstMessage;

    public void onURLFetchStart() {
        urlFetchStart = System.currentTimeMillis();
    }

    public void onStart() {
        playStartTime = System.currentTimeMillis();
    }

    public void onBufferStart() {
        bufferStart = System.currentTimeMillis();
        bufferCount++;
    }

    public void endBuffering() {
        // bufferStart goes back to 0, so a second endBuffering with no new start adds nothing. For
        // example, a start at 1000 and an end at 1800 add 800.
        if (bufferStart > 0) {
            bufferTime += System.currentTimeMillis() - bufferStart;
            bufferStart = 0;
        }
    }

    public void updateWatchTime() {
        if (playStartTime > 0) {
            // The value is overwritten, not added to: it is always the full time since the latest
            // onStart, and it stays 0 before any onStart.
            watchTime = System.currentTimeMillis() - playStartTime;
        }
    }

    public void recordFirstError(int code, String msg) {
        // Only a zero firstCode is replaced, so the first non-zero outcome sticks; a call with
        // code 0 leaves the slot open.
        if (firstCode == 0) {
            firstCode = code;
            firstMessage = msg;
        }
    }

    public void onError(int what, int extra) {
        errorCount++;
        // The player's what becomes the code and its extra becomes the message.
        recordFirstError(what, String.valueOf(extra));
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("channel", String.valueOf(channel));
        map.put("tag", String.valueOf(tag));
        map.put("stream_id", String.valueOf(sessionId));
        map.put("stream_url", String.valueOf(streamUrl));
        map.put("first_delay", String.valueOf(firstDelay));
        // Report keys differ from field names: playDuration goes out as parse_time and
        // stallDuration as prepare_time. createTime, urlFetchStart and playStartTime are not sent.
        map.put("parse_time", String.valueOf(playDuration));
        map.put("prepare_time", String.valueOf(stallDuration));
        map.put("watch_time", String.valueOf(watchTime));
        map.put("buffer_count", String.valueOf(bufferCount));
        map.put("buffer_time", String.valueOf(bufferTime));
        map.put("error_count", String.valueOf(errorCount));
        map.put("first_code", String.valueOf(firstCode));
        return map;
    }
}
