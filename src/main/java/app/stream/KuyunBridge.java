/*
 * Both fields are static, so one context and one class serve the whole process.
 */
package app.stream;

import android.content.Context;

/**
 * The viewing tracker loaded by name in startUp, for the host builds that carry it.
 */
public class KuyunBridge {
    public static Context context;
    public static Class trackerClass;
}
