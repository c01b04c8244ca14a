/*
 * Reads the launch counts and the total use time from shared preferences. Every getter answers 0
 * until prefs is set, so a call made before startup does not fail.
 */
package app.stream;

import android.content.SharedPreferences;

/**
 * Launch count and use time in PERMANENT_DATA; prefs and editor are set by LivePlugin.startUp.
 */
public class AppStats {
    public static final AppStats instance = new AppStats();
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public int getLaunchTimes() {
        return prefs == null ? 0 : prefs.getInt("launch_times", 0);
    }

    public int getNewLaunchTimes() {
        return prefs == null ? 0 : prefs.getInt("new_launch_times", 0);
    }

    public long getUseTime() {
        return prefs == null ? 0L : prefs.getLong("use_time", 0L);
    }
}
