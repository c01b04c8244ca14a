/*
 * Holds the plug-in's static state shared with the host: the host class, its params, the channel
 * being played and the play sessions. callHost reaches the host's static methods by reflection and
 * logs failures instead of throwing them. A session runs from setChannel, through startSession,
 * which stamps the URL fetch start, to endSession, which sends its map as a play_session event.
 * prepare keeps one pending session ready, and release ends everything and clears the channel.
 */
package app.stream;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The plug-in's link to its host: the host class named in startUp, the params the host passed,
 * and the current play session. Calls to the host go by reflection to its static methods.
 */
public class Bridge {
    public static Context context;
    public static Class hostClass;
    public static Map<String, String> params;
    public static PlaySession currentSession;
    public static PlaySession pendingSession;
    public static Object hostListener;
    public static Context analyticsContext;
    public static Class analyticsClass;
    public static String channel;
    public static String channelTag;

    public static void callHost(String name, Object... args) {
        try {
            // A null target means a static method; an unknown name or wrong arguments are logged
            // under LiveHost.
            SpiderUtil.invokeMethod(null, hostClass, name, args);
        } catch (Throwable t) {
            Log.e("LiveHost", "", t);
        }
    }

    /** Makes the session that the next start takes up, unless one is already waiting. */
    public static void prepare() {
        // Calling prepare twice keeps the first pending session.
        if (pendingSession == null) {
            pendingSession = newSession();
        }
    }

    /** Makes the current session of a channel play, from the start of its URL fetch. */
    public static void startSession() {
        // Any earlier current session is replaced without being reported; endSession must run
        // first for it to be sent.
        currentSession = newSession();
        currentSession.onURLFetchStart();
    }

    /**
     * The session takes the channel and tag that setChannel holds at this moment.
     */
    private static PlaySession newSession() {
        PlaySession session = new PlaySession();
        session.channel = channel;
        session.tag = channelTag;
        return session;
    }

    /** Reports the current session to the analytics class and ends it. */
    public static void endSession() {
        PlaySession session = currentSession;
        // The field is cleared before reporting, so a second endSession sends nothing.
        currentSession = null;
        if (session != null) {
            Analytics.instance.send("play_session", session.toMap());
        }
    }

    public static void noStreams() {
        callHost("noStreams");
    }

    public static void noSegments() {
        callHost("noSegments");
    }

    public static void setDecoder(int mode) {
        callHost("setDecoder", mode);
    }

    public static void resetDecoder() {
        callHost("resetDecoder");
    }

    public static void onDecoderToggle() {
        callHost("onDecoderToggle");
    }

    public static void setChannel(String url, String tag) {
        channel = url;
        channelTag = tag;
    }

    public static String getValue(String key) {
        // Null until the host's params are set.
        return params == null ? null : params.get(key);
    }

    public static void release() {
        endSession();
        pendingSession = null;
        channel = null;
        channelTag = null;
    }
}
