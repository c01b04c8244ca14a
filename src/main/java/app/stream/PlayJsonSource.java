/*
 * Subclasses supply resolveUrl for their kind of link. The shared helpers strip a scheme and
 * serialize the play fields into one JSON object. buildPlayJsonWithHeaders is the shortcut for a
 * URL with headers and no seek position or duration.
 */
package app.stream;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * A stream source: turns its kind of link into a play URL, or into the play JSON (url, headers,
 * player, seekTo, duration) that the player's PlayTask reads.
 */
public abstract class PlayJsonSource {
    public abstract String resolveUrl(Context context, String link);

    /** The part after "scheme://"; the whole link when it has no scheme, "" for null. */
    public String stripScheme(String link) {
        if (link == null) {
            return "";
        }
        int i = link.indexOf("://");
        return i < 0 ? link : link.substring(i + 3);
    }

    public String buildPlayJson(String url, int player, long seekTo, long duration, Map<String, String> headers) {
        try {
            JSONObject json = new JSONObject();
            json.put("url", url);
            json.put("player", player);
            json.put("seekTo", seekTo);
            json.put("duration", duration);
            // With null headers the key is left out rather than written as null.
            if (headers != null) {
                json.put("headers", new JSONObject(headers));
            }
            return json.toString();
        } catch (Exception e) {
            // Any JSON error yields "" rather than null, so callers test for an empty result.
            return "";
        }
    }

    public String buildPlayJsonWithHeaders(String url, Map<String, String> headers) {
        return buildPlayJson(url, 2, -1, -1, headers);
    }
}
