/*
 * Runs two delayed messages on the main looper for one player. Message 1 marks the player's stats
 * as stalled, counts the stall and stamps its start; message 2 hands the retry to the current
 * RetryPolicy. cancel drops both messages and clears the stall flag, and release swaps in a fresh
 * policy so retries never carry over to the next channel.
 */
package app.stream;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The buffering timeouts armed on buffering start: message 1 marks a stall after playTimeoutMs,
 * message 2 retries the play after fetchTimeoutMs (RetryPolicy: resume, or the error past it).
 */
public class TimeoutHandler extends Handler {
    public LivePlayer player;
    public long playTimeoutMs = 5000L;
    /**
     * Twice the network default timeout, read once when the handler is built.
     */
    public long fetchTimeoutMs = NetworkUtils.getDefaultTimeout() * 2;
    public RetryPolicy retryPolicy = new RetryPolicy();

    public TimeoutHandler(LivePlayer player) {
        super(Looper.getMainLooper());
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            PlaybackStats stats = player.playbackStats;
            stats.stalled = true;
            stats.stallCount++;
            stats.stallStartTime = System.currentTimeMillis();
        } else if (msg.what == 2) {
            retryPolicy.retry();
        }
    }

    public void cancel() {
        removeMessages(1);
        removeMessages(2);
        player.playbackStats.stalled = false;
    }

    /** Forgets the retries of the channel that is left. */
    public void release() {
        retryPolicy = new RetryPolicy();
    }
}
