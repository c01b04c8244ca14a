/*
 * Holds flags for handling player errors; changeStream sets active before it stops playback
 * through the player. toggled is not touched in this class.
 */
package app.stream;

/**
 * What a player error does: change the stream, or once in automatic mode switch the decoder.
 */
public class ErrorStrategy {
    public LivePlayer player;
    public boolean toggled;
    /** Set while a failed stream is being left for the next one. */
    public boolean active;

    public ErrorStrategy(LivePlayer player) {
        this.player = player;
    }

    public void changeStream() {
        active = true;
        player.stopPlayback();
    }
}
