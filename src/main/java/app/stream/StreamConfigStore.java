/*
 * Wraps one key-value store, opened under the name "stream_config" with the given context.
 */
package app.stream;

import android.content.Context;

/**
 * The preferred live stream URL per channel id.
 */
public class StreamConfigStore {
    public KeyValueStore prefs;

    public StreamConfigStore(Context context) {
        prefs = new KeyValueStore(context, "stream_config");
    }
}
