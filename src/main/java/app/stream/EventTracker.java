package app.stream;

import android.content.Context;

import java.util.Map;

public class EventTracker {
    public static Context context;
    public static Class statsClass;

    public static void onEvent(String uuid) {
        if (statsClass != null && context != null) {
            try {
                SpiderUtil.invokeMethod(null, statsClass, "onEvent", new Object[]{context, uuid});
            } catch (Exception ignore) {
            }
        }
    }

    public static void onEvent(String uuid, String label) {
        if (statsClass != null && context != null) {
            try {
                SpiderUtil.invokeMethod(null, statsClass, "onEvent", new Object[]{context, uuid, label});
            } catch (Exception ignore) {
            }
        }
    }

    public static void onEvent(String uuid, Map<String, String> params) {
        if (statsClass != null && context != null) {
            try {
                SpiderUtil.invokeMethod(null, statsClass, "onEvent", new Object[]{context, uuid, params});
            } catch (Exception ignore) {
            }
        }
    }

    public static void onEventValue(String uuid, Map<String, String> params, int value) {
        if (statsClass != null && context != null) {
            try {
                SpiderUtil.invokeMethod(null, statsClass, "onEventValue", new Object[]{context, uuid, params, value});
            } catch (Exception ignore) {
            }
        }
    }
}
