/*
 * Each holder opens the "play_prefs" store once; reads and writes go through store.
 */
package app.stream;

import android.content.Context;

/**
 * The learned play preferences (play_type and the build stamp it belongs to).
 */
public class PlayPrefsHolder {
    public KeyValueStore store;

    public PlayPrefsHolder(Context context) {
        store = new KeyValueStore(context, "play_prefs");
    }
}
