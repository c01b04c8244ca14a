/*
 * Holds what one crawl resolved for the player. The fields are public and the setters only assign,
 * so setting a value either way has the same effect. decoderType has no setter.
 */
package app.stream;

import java.util.Map;

/**
 * What one crawl resolved for the player: the URL, its headers and the player choice.
 */
public class PlayInfo {
    public String url;
    public int decoderType;
    public int playerType;
    public Map<String, String> headers;
    /**
     * Zero unless set, whereas buildPlayJsonWithHeaders writes -1 for both seekTo and duration.
     */
    public long seekPosition;
    public long duration;

    public PlayInfo(String url) {
        this.url = url;
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setSeekTo(long seekPosition) {
        this.seekPosition = seekPosition;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
