/*
 * Allows at most maxRetries resumes within a window that starts at the first retry; past that it
 * reports an error through LivePlugin.
 */
package app.stream;

import com.ralredor.plugin.LivePlugin;

public class RetryPolicy {
    public long windowMillis = 60 * 1000L;
    public int maxRetries = 3;
    public int retryCount = 0;
    public long windowStart = 0L;

    /**
     * Example with the defaults: calls 1 to 3 resume, and a 4th call within 60 s of the first
     * calls onError. A call more than 60 s after windowStart resets the count to 1 and starts a
     * new window. Because windowStart starts at 0, the first call always resets.
     */
    public void retry() {
        long now = System.currentTimeMillis();
        if (now - windowStart > windowMillis) {
            retryCount = 0;
        }
        retryCount++;
        if (retryCount == 1) {
            windowStart = System.currentTimeMillis();
        }

        if (retryCount <= maxRetries) {
            LivePlugin.resume();
        } else {
            LivePlugin.onError(-20000, 600);
        }
    }
}
