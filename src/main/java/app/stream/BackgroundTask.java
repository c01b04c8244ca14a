/*
 * Runs load on a fresh thread each time start is called; the base load only logs and returns null,
 * and the result is discarded.
 */
package app.stream;

/**
 * A load that runs on its own thread once started.
 */
public class BackgroundTask {
    public Object load() {
        Logger.debug("BackgroundTask", getClass().getSimpleName() + " loaded");
        return null;
    }

    public void start() {
        new Thread(this::load).start();
    }
}
