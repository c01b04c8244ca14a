/*
 * Forwards analytics events by reflection to methods named onEvent or onEventValue on statsClass,
 * passing the stored context as the first argument. Both static fields must be set before any
 * call, or events are dropped without notice. Reflection errors are swallowed, so tracking never
 * interrupts the caller.
 */
package app.stream;

import android.content.Context;

import java.util.Map;

public class EventTracker {
    public static Context context;
    public static Class statsClass;

    public static void onEvent(String eventId) {
        if (statsClass != null && context != null) {
            try {
                SpiderUtil.invokeMethod(null, statsClass, "onEvent", new Object[]{context, eventId});
            } catch (Exception ignore) {
            }
        }
    }

    public static void onEvent(String eventId, String label) {
        if (statsClass != null && context != null) {
            try {
                SpiderUtil.invokeMethod(null, statsClass, "onEvent", new Object[]{context, eventId, label});
            } catch (Exception ignore) {
            }
        }
    }

    public static void onEvent(String eventId, Map<String, String> params) {
        if (statsClass != null && context != null) {
            try {
                SpiderUtil.invokeMethod(null, statsClass, "onEvent", new Object[]{context, eventId, params});
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Same guards as onEvent; params and the int value are appended after context and eventId.
     */
    public static void onEventValue(String eventId, Map<String, String> params, int value) {
        if (statsClass != null && context != null) {
            try {
                SpiderUtil.invokeMethod(null, statsClass, "onEventValue", new Object[]{context, eventId, params, value});
            } catch (Exception ignore) {
            }
        }
    }
}
