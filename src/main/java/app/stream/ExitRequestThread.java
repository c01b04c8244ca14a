/*
 * Sends one GET to the given URL on its own thread and reads nothing but the response code; any
 * failure is logged under PlayController and dropped. The player reference is kept but not read
 * here.
 */
package app.stream;

/**
 * Tells the stream's server that the player left it.
 */
public class ExitRequestThread extends Thread {
    public LivePlayer player;
    public String url;

    public ExitRequestThread(LivePlayer player, String url) {
        this.player = player;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            HttpRequest.get(url).execute();
        } catch (Throwable t) {
            Logger.warn("PlayController", "exit request: " + t);
        }
    }
}
