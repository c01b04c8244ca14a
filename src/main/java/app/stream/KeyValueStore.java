/*
 * Wraps one private SharedPreferences file that is opened at construction. Reads go straight to
 * the preferences. Removals go through the single editor created once, and each one is applied
 * right away with apply().
 */
package app.stream;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences file with its editor.
 */
public class KeyValueStore {
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public KeyValueStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public String getString(String key) {
        // A missing key reads as the empty string rather than null.
        return getString(key, "");
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void remove(String key) {
        editor.remove(key).apply();
    }

    public void clear() {
        editor.clear().apply();
    }
}
