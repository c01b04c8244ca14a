/*
 * Counts start timeouts on the main looper. Message 1 acts as the start deadline, and each
 * delivery bumps count and asks the player for the next stream with reason 45. reset drops a
 * pending deadline and clears the count.
 */
package app.stream;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The start watchdog: message 1 fires when a started stream was not prepared in time, and the
 * rotation moves on with reason 45.
 */
public class BufferHandler extends Handler {
    public LivePlayer player;
    /** Start timeouts on the current channel. */
    public int count;

    public BufferHandler(LivePlayer player) {
        super(Looper.getMainLooper());
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            count++;
            Logger.debug("PlayController", "start timeout " + count + ": " + player.lastPlayLink);
            player.playNext(45);
        }
    }

    public void reset() {
        // Removing the message first keeps a deadline set for an earlier stream from firing after
        // the reset.
        removeMessages(1);
        count = 0;
    }
}
